package me.fenmedor.brevent.ui;

import android.content.Context;
import android.util.AttributeSet;

public class MultiLinePreference extends u3bcu397u3a1 {

    /**
     * Preference XML inflation calls this two-argument constructor, so it must stay public.
     */
    public MultiLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

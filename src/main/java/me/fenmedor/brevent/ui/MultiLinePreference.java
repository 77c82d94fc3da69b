package me.fenmedor.brevent.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class MultiLinePreference extends Preference {

    /**
     * Preference XML inflation calls this two-argument constructor, so it must stay public.
     */
    public MultiLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLineTitle(false);
    }

}

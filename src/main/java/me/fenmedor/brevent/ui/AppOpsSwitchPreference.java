/*
 * Declares the "brevent_appops" payment switch. Its level is the constant 3 returned by getValue;
 * everything else is inherited from PaymentSwitchPreference.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The "brevent_appops" switch. OpsController enables the op screens only with this switch on and
 * at least this level paid.
 */
public class AppOpsSwitchPreference extends PaymentSwitchPreference {

    public AppOpsSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getValue() {
        // A constant: the superclass constructor reads it before any field is set.
        return 3;
    }

}

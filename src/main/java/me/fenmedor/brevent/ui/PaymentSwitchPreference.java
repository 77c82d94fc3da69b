/*
 * Switch preference whose summary gains a line naming the paid feature it requires. Subclasses
 * supply the value that picks that feature name.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import me.fenmedor.brevent.R;

abstract class PaymentSwitchPreference extends SwitchPreference implements ValueSupplier {

    PaymentSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshSummary(context);
    }

    /**
     * Either summary may be null; when both exist they are separated by a blank line.
     */
    private static CharSequence joinSummaries(CharSequence summary, CharSequence summaryOn) {
        if (summary == null) {
            return summaryOn;
        } else if (summaryOn == null) {
            return summary;
        } else {
            return summary + "\n\n" + summaryOn;
        }
    }

    private void refreshSummary(Context context) {
        // getValue is implemented by the subclass and is called here during construction.
        String brefoilName = BreventBaseApplication.getBrefoilName(context, getValue());
        String payBreventRequire = context.getString(R.string.pay_brevent_require, brefoilName);
        setSummary(joinSummaries(getSummary(), payBreventRequire));
    }

}

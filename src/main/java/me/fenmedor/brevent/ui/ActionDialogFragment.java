/*
 * Base for dialogs where cancelling and the positive button both confirm: either path reaches
 * onConfirm, which notifies the hosting AdbSettingsActivity and dismisses, while other buttons do
 * nothing.
 */
package me.fenmedor.brevent.ui;

import android.content.DialogInterface;
import android.os.Bundle;

public abstract class ActionDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public void onCancel(DialogInterface dialog) {
        onConfirm();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.onConfirm();
                break;
            default:
                // ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    protected void onConfirm() {
        AdbSettingsActivity activity = (AdbSettingsActivity) this.getActivity();
        // Without an attached activity nothing happens, not even the dismiss, so the dialog stays
        // up.
        if (activity != null) {
            activity.onDialogConfirmed();
            this.dismiss();
        }
    }

}

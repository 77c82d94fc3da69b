/*
 * A base dialog for the adb set-up whose only button is ok, under a title made of the app name and
 * a fixed version text. A positive click calls onDialogConfirmed on the host, which makes
 * AdbSettingsActivity check the server again.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import me.fenmedor.brevent.R;

/**
 * A dialog of the adb set-up on the main screen: its ok button tells the host to go on.
 */
public class AdbSettingsActivityDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts; any other button or a dismiss leaves the host alone.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // getActivity is null once the fragment is detached, so a late click does nothing. The
            // cast requires the host to be an AdbSettingsActivity.
            AdbSettingsActivity activity = (AdbSettingsActivity) getActivity();
            if (activity != null) {
                activity.onDialogConfirmed();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        builder.setTitle(getString(R.string.brevent) + " 4.2.9");
        builder.setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }

}

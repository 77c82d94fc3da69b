/*
 * Shows a single-choice dialog of sort methods and stores the chosen index in the host activity's
 * preferences under ops_sort_method. It asks the host to re-sort when the choice changes.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import me.fenmedor.brevent.R;

public class OpsSortDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static int getSortMethod(Activity activity) {
        // If the stored value has another type, getInt throws ClassCastException, and method 0 is
        // used, as it is for a missing value.
        try {
            return PreferenceHelper.getActivityPreferences(activity)
                    .getInt("ops_sort_method", 0);
        } catch (ClassCastException e) {
            return 0;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BreventOps ops = (BreventOps) getHostActivity();
        if (ops == null || ops.isStopped()) {
            return;
        }
        // Choosing the same index again writes nothing and does not re-sort; the dialog closes
        // either way.
        if (getSortMethod(ops) != which) {
            PreferenceHelper.getActivityPreferences(ops).edit()
                    .putInt("ops_sort_method", which)
                    .apply();
            ops.sortOps();
        }
        dismissDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BreventOps ops = (BreventOps) getHostActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ops);
        builder.setTitle(R.string.menu_sort);
        builder.setSingleChoiceItems(R.array.ops_sort_method, getSortMethod(ops), this);
        return builder.create();
    }

}

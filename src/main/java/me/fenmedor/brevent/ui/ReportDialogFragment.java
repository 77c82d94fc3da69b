/*
 * Shows a report dialog with a message resource and optional details text, offering OK and a
 * button that sends feedback logs. Arguments set by setMessageAndDetails feed onCreateDialog.
 * Clicks other than the feedback button are passed to the parent class.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import me.fenmedor.brevent.R;

public class ReportDialogFragment extends AdbSettingsActivityDialog {

    public ReportDialogFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The neutral button is the feedback_logs button set up in onCreateDialog.
        if (DialogInterface.BUTTON_NEUTRAL == which) {
            BreventActivity activity = (BreventActivity) getActivity();
            if (activity != null) {
                activity.sendFeedback();
            }
        } else {
            // OK and any other button keep the parent's handling.
            super.onClick(dialog, which);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        super.onCreateDialog(bundle);
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = DialogFactory.createBuilder(activity);
        builder.setTitle(getString(R.string.brevent) + " 4.2.9");
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_report, null);
        Bundle arguments = getArguments();
        TextView messageView = view.findViewById(R.id.message);
        // Expects setMessageAndDetails to have stored a string resource id before the dialog is
        // built.
        messageView.setText(arguments.getInt("message"));
        TextView detailsView = view.findViewById(R.id.details);
        String details = arguments.getString("details");
        // Null or empty details hide the second view completely instead of leaving a blank line.
        if (TextUtils.isEmpty(details)) {
            detailsView.setVisibility(View.GONE);
        } else {
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setText(details);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNeutralButton(R.string.feedback_logs, this);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Must be called before the dialog is created; details may be null.
     */
    public void setMessageAndDetails(int message, String details) {
        Bundle arguments = getArguments();
        arguments.putInt("message", message);
        arguments.putString("details", details);
    }
}

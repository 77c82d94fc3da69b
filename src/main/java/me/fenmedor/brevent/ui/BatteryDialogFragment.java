/*
 * Non-cancelable message dialog that keeps its message and a battery flag in the fragment
 * arguments, so both outlive fragment re-creation. When the flag is set, which is the default,
 * onCreateDialog adds a neutral button with no listener, and onStart later attaches this
 * fragment's click handler to it so that tapping it opens the application's power-usage screen.
 * The positive button goes to the inherited handler.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.util.Objects;

import me.fenmedor.brevent.R;

public class BatteryDialogFragment extends MessageDialogFragment implements View.OnClickListener {

    public BatteryDialogFragment() {
        this.setArguments(new Bundle());
        this.setCancelable(false);
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // the neutral button is handled by this fragment's own click listener
        AlertDialog alertDialog = (AlertDialog) this.getDialog();
        // Setting the listener on the button itself replaces the dialog's own handler, so this tap
        // does not dismiss the dialog.
        Objects.requireNonNull(alertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((BreventBaseApplication) Objects.requireNonNull(this.getActivity()).getApplication()).openPowerUsage();
    }

    public boolean getBattery() {
        // An absent key reads as true.
        return Objects.requireNonNull(this.getArguments()).getBoolean("battery", true);
    }

    public void setBattery(boolean battery) {
        Objects.requireNonNull(this.getArguments()).putBoolean("battery", battery);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(this.getActivity());
        builder.setTitle(this.getString(R.string.brevent) + " 4.2.9");
        builder.setMessage(this.getMessage());
        builder.setPositiveButton(android.R.string.ok, this);
        if (this.getBattery()) {
            builder.setNeutralButton(R.string.battery_system, null);
        }
        return builder.create();
    }

    @Override
    public String getMessage() {
        return Objects.requireNonNull(this.getArguments()).getString("message");
    }

    @Override
    public void setMessage(String message) {
        Objects.requireNonNull(this.getArguments()).putString("message", message);
    }

}

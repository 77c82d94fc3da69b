/*
 * Non-cancelable dialog that shows a message kept in the fragment arguments and has one OK button;
 * the click is passed to the hosting activity when it implements DialogInterface.OnClickListener
 * and is ignored otherwise.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import me.fenmedor.brevent.R;

public class MessageDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public MessageDialogFragment() {
        // Arguments are set here so getMessage and setMessage can use them before the dialog
        // exists and after re-creation.
        this.setArguments(new Bundle());
        this.setCancelable(false);
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity instanceof DialogInterface.OnClickListener) {
            ((DialogInterface.OnClickListener) activity).onClick(dialog, which);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(this.getActivity());
        builder.setTitle(this.getString(R.string.brevent) + " 4.2.9");
        builder.setMessage(this.getMessage());
        builder.setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }

    public String getMessage() {
        return this.getArguments().getString("message");
    }

    public void setMessage(String message) {
        this.getArguments().putString("message", message);
    }

}

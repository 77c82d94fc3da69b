/*
 * A dialog that cannot be canceled collects a trade number, a name and an account id for a payment
 * lookup. Pressing OK checks all three and passes them to the hosting activity, which runs the
 * query. The OK button's listener is replaced in onResume, so a failed check leaves the dialog
 * open. Cancel goes through the dialog callback, which saves the typed text before the dialog
 * closes.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import me.fenmedor.brevent.R;

public class AlipayDialog extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    public AlipayDialog() {
        super();
        setArguments(new Bundle());
        setCancelable(false);
    }

    /**
     * Checks the fields in the order given, stops at the first bad one and focuses it.
     */
    private boolean validateInputs(int... ids) {
        for (int id : ids) {
            EditText editText = getDialog().findViewById(id);
            String value = editText.getText().toString();
            if (TextUtils.isEmpty(value)) {
                editText.requestFocus();
                return false;
            }
            switch (id) {
                case R.id.trade_no:
                    // The trade number must be exactly 32 characters, all digits; 31 digits, or 32
                    // characters with one letter, fails.
                    if (value.length() != 32 || !TextUtils.isDigitsOnly(value)) {
                        editText.requestFocus();
                        return false;
                    }
                    break;
                case R.id.alipay_name:
                    // Names shorter than two characters, or containing an asterisk, are rejected.
                    if (value.length() < 2 || value.contains("*")) {
                        editText.requestFocus();
                        return false;
                    }
                    break;
                case R.id.alipay_id:
                    // Ids need at least six characters and no asterisk; for example, "12345" fails
                    // on length.
                    if (value.length() < 6 || value.contains("*")) {
                        editText.requestFocus();
                        return false;
                    }
                    break;
                // Any other id passes once it is non-empty.
                default:
                    break;
            }
        }
        return true;
    }

    private void saveFields() {
        saveTexts(R.id.trade_no, R.id.alipay_name, R.id.alipay_id);
    }

    private String getFieldText(int id) {
        return ((EditText) getDialog().findViewById(id)).getText().toString();
    }

    @Override
    public void onResume() {
        // Overriding the OK button's listener after the base resume stops it from closing the
        // dialog, so invalid input can be corrected in place.
        super.onResume();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs for Cancel, and for OK only until onResume replaces that listener; it saves the
        // text before the dialog closes.
        saveFields();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        builder.setTitle(getString(R.string.brevent) + " 4.2.9");
        builder.setView(R.layout.fragment_alipay);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Nothing is sent unless all three fields pass, and this method never dismisses the
        // dialog.
        if (validateInputs(R.id.trade_no, R.id.alipay_name, R.id.alipay_id)) {
            saveFields();
            String tradeNo = getFieldText(R.id.trade_no);
            String alipayName = getFieldText(R.id.alipay_name);
            String alipayId = getFieldText(R.id.alipay_id);
            ((BreventSettings) getActivity()).queryAlipay(tradeNo, alipayName, alipayId);
        }
    }

}

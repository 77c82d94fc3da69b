/*
 * Collects a 23-character redeem code, checks it locally and hands a valid one to the settings
 * activity. verifyCode parses the code as base 36, checks the byte length and a weighted checksum,
 * and maps a field of the bytes to a masked result. XOR with a fixed mask turns that result into
 * the string resource shown under the field. The positive button's listener is replaced in onStart
 * so an invalid code keeps the dialog open, while typing updates the result text live.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;

import me.fenmedor.brevent.R;

public class RedeemCodeDialogFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnClickListener, TextWatcher {

    public RedeemCodeDialogFragment() {
        setArguments(new Bundle());
        setCancelable(false);
    }

    /**
     * Allows only ASCII digits and letters; an empty string passes.
     */
    private static boolean isValidCode(String code) {
        char[] codeChars = code.toCharArray();
        for (char codeChar : codeChars) {
            if (!isAlphanumeric(codeChar)) {
                return false;
            }
        }
        return true;
    }

    private String readCode() {
        EditText codeEditText = getDialog().findViewById(R.id.code);
        String code = codeEditText.getText().toString();
        // For any length other than 23, refocuses the field and returns null, so the caller keeps
        // the dialog open.
        if (TextUtils.isEmpty(code) || code.length() != 23) {
            codeEditText.requestFocus();
            return null;
        }
        TextView valueTextView = getDialog().findViewById(R.id.value);
        int value = verifyCode(code);
        if (value == 0x6d91e941) {
            valueTextView.setText(R.string.redeem_code_invalid);
            codeEditText.requestFocus();
            return null;
        }
        // Unmasking the verifier's result gives the string resource id shown for a valid code.
        valueTextView.setText(value ^ 0x1281eb7c);
        return code;
    }

    @Override
    protected void dismissDialog() {
        // Hides the keyboard before the dialog and its field go away.
        hideSoftInput(R.id.code);
        super.dismissDialog();
    }

    // Checks a base-36 redeem code's length and checksum byte, then returns a masked value for its type
    public static int verifyCode(String code) {
        if (code == null || code.length() != 23 || !isValidCode(code)) {
            return 0x6d91e941;
        }
        // Character.MAX_RADIX is 36, so the code is read as digits 0-9 and letters a-z, with
        // upper-case letters accepted too.
        BigInteger bigInteger = new BigInteger(code, Character.MAX_RADIX);
        byte[] bytes = bigInteger.toByteArray();
        // toByteArray gives the minimal big-endian two's-complement form, so only numbers that
        // fill exactly 15 bytes pass.
        if (bytes.length != 15) {
            return 0x6d91e941;
        }
        int sum = 0;
        // Bytes are signed and weighted by position, with byte 0 weighted by zero. For example,
        // byte 1 = 3 and byte 2 = -128 give 3 - 256 = -253, whose low byte 0x03 must match byte
        // 14.
        for (int i = 0; i < 14; ++i) {
            sum += bytes[i] * i;
        }
        if ((bytes[14] & 0xff) != (sum & 0xff)) {
            return 0x6d91e941;
        }
        // Both bytes are sign-extended, so a negative byte sets high bits and falls to the default
        // branch.
        int value = (bytes[3] << 8) | bytes[5];
        switch (value) {
            case 0x6277:
                return 0x6d91e947;
            case 0x667a:
                return 0x6d91e940;
            case 0x6273:
                return 0x6d91e944;
            case 0x6274:
                return 0x6d91e945;
            case 0x6275:
                return 0x6d91e946;
            default:
                return 0x6d91e941;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Replacing the button's own listener stops AlertDialog from dismissing on every press;
        // the dialog closes only when onClick(View) accepts a code.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(this);
        EditText codeEditText = getDialog().findViewById(R.id.code);
        // Removing the watcher first keeps repeated onStart calls from stacking duplicate
        // watchers.
        codeEditText.removeTextChangedListener(this);
        codeEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        TextView valueTextView = getDialog().findViewById(R.id.value);
        // Empty text and well-formed but incomplete text clear the result, while any disallowed
        // character shows the invalid result at once.
        if (editable == null || editable.length() == 0) {
            valueTextView.setText(null);
        } else if (!isValidCode(editable.toString())) {
            valueTextView.setText(verifyCode(null) ^ 0x1281eb7c);
        } else if (editable.length() != 23) {
            valueTextView.setText(null);
        } else {
            valueTextView.setText(verifyCode(editable.toString()) ^ 0x1281eb7c);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reached only by the negative button, since the positive one was rebound in onStart.
        dismissDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        builder.setTitle(getString(R.string.brevent) + " 4.2.9");
        builder.setView(R.layout.fragment_redeem);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        AlertDialog dialog = builder.create();
        // Keeps the keyboard hidden when the dialog first appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        String code = readCode();
        // readCode returns null for a bad code, leaving the dialog open with its field focused.
        if (!TextUtils.isEmpty(code)) {
            dismissDialog();
            BreventSettings settings = (BreventSettings) getActivity();
            settings.submitRedeemCode(code);
        }
    }

    private static boolean isAlphanumeric(char codeChar) {
        return codeChar >= '0' && codeChar <= '9' ||
            codeChar >= 'a' && codeChar <= 'z' ||
            codeChar >= 'A' && codeChar <= 'Z';
    }

}

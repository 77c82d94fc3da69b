package me.fenmedor.brevent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;

import me.fenmedor.brevent.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final int INVALID = 0x6d91e941;

    /**
     * A 23-character code from verifyCode's own rules: 15 bytes, type in bytes 3 and 5, byte 14
     * the index-weighted sum of bytes 0..13 (plus {@code sumError}).
     */
    static String code(int high, int low, int sumError) {
        byte[] bytes = new byte[15];
        for (int i = 0; i < 14; ++i) {
            bytes[i] = (byte) (0x10 + i * 13);
        }
        bytes[3] = (byte) high;
        bytes[5] = (byte) low;
        int sum = sumError;
        for (int i = 0; i < 14; ++i) {
            sum += bytes[i] * i;
        }
        bytes[14] = (byte) sum;
        String code = new BigInteger(bytes).toString(Character.MAX_RADIX);
        assertEquals(23, code.length());
        return code;
    }

    @Before
    public void setUp() {
        // a device has an android id; Robolectric has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    private static void waitForToast() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static BreventSettings openSettings() {
        return Robolectric.buildActivity(BreventSettings.class).setup().get();
    }

    private static AlertDialog openDialog(BreventSettings activity, String key, String tag) {
        BreventSettings.SettingsFragment fragment = (BreventSettings.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) dialog.getDialog();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String networkOrServerError(BreventSettings activity, String toast) {
        assertTrue(toast, activity.getString(R.string.toast_error_network).equals(toast)
                || activity.getString(R.string.toast_error_server).equals(toast));
        return toast;
    }

    @Test
    public void settingsScreenAndRedeemDialog() throws InterruptedException {
        BreventSettings activity = openSettings();
        BreventSettings.SettingsFragment fragment = (BreventSettings.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PaymentSwitchPreference appops = fragment.findPreference("brevent_appops");
        assertTrue(appops.getSummary().toString().contains(BreventBaseApplication.getBrefoilName(activity, 3)));
        appops.setChecked(true);
        assertTrue(PreferenceHelper.getContextPreferences(activity).getBoolean("brevent_appops", false));

        AlertDialog dialog = openDialog(activity, BreventSettings.KEY_REDEEM, "redeem");
        EditText codeView = dialog.findViewById(R.id.code);
        TextView valueView = dialog.findViewById(R.id.value);
        // wrong length: refused at once, the dialog stays
        codeView.setText("abc123");
        clickOk(dialog);
        assertTrue(dialog.isShowing());
        // wrong character: the invalid result is shown while typing (its text is hidden, empty)
        codeView.setText("abc-123");
        assertEquals("", valueView.getText().toString());
        // well formed, bad checksum: refused with the invalid text
        codeView.setText(code(0x62, 0x77, 1));
        clickOk(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.redeem_code_invalid), valueView.getText().toString());
        // a code that passes verifyCode closes the dialog and goes to RedeemTask, which ends in the
        // request's error path
        codeView.setText(code(0x66, 0x7a, 0));
        clickOk(dialog);
        assertFalse(dialog.isShowing());
        waitForToast();
        networkOrServerError(activity, ShadowToast.getTextOfLatestToast());
        BreventBaseApplication application = (BreventBaseApplication) activity.getApplication();
        assertEquals(0, application.getTotalRemaining() + application.getServerDays());
        assertFalse(application.isLoggedIn());
    }

    @Test
    public void verifyCodeRules() {
        int[][] types = {{0x62, 0x77, 0x6d91e947}, {0x66, 0x7a, 0x6d91e940}, {0x62, 0x73, 0x6d91e944},
                {0x62, 0x74, 0x6d91e945}, {0x62, 0x75, 0x6d91e946}, {0, 0, INVALID}};
        for (int[] type : types) {
            if (type[2] != INVALID) {
                assertEquals(type[2], RedeemCodeDialogFragment.verifyCode(code(type[0], type[1], 0)));
            }
            // each result the dialog shows is a string resource at its fixed id
            assertTrue(RuntimeEnvironment.getApplication().getResources()
                    .getResourceEntryName(type[2] ^ 0x1281eb7c).startsWith("redeem_hidden_"));
        }
        // either case
        assertEquals(0x6d91e946, RedeemCodeDialogFragment.verifyCode(code(0x62, 0x75, 0).toUpperCase()));
        // checksum off by one, unknown type, low byte sign-extended
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode(code(0x62, 0x75, 1)));
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode(code(0x62, 0x76, 0)));
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode(code(0x62, 0xf7, 0)));
        // 14 bytes padded to 23 characters
        String shorter = new BigInteger(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14})
                .toString(Character.MAX_RADIX);
        while (shorter.length() < 23) {
            shorter = "0" + shorter;
        }
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode(shorter));
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode(null));
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode(code(0x62, 0x75, 0).substring(1)));
        assertEquals(INVALID, RedeemCodeDialogFragment.verifyCode("_" + code(0x62, 0x75, 0).substring(1)));
    }

    @Test
    public void alipayFieldRules() throws InterruptedException {
        BreventSettings activity = openSettings();
        AlertDialog dialog = openDialog(activity, BreventSettings.KEY_ALIPAY, "alipay");
        EditText tradeNo = dialog.findViewById(R.id.trade_no);
        EditText name = dialog.findViewById(R.id.alipay_name);
        EditText id = dialog.findViewById(R.id.alipay_id);
        String digits32 = "20201213200040011100120012345678";
        // each case: trade number, name, id, and the field that takes the focus
        String[][] bad = {
                {"", "Li Lei", "123456", "0"},
                {digits32.substring(1), "Li Lei", "123456", "0"},
                {digits32.substring(1) + "x", "Li Lei", "123456", "0"},
                {digits32, "L", "123456", "1"},
                {digits32, "L*", "123456", "1"},
                {digits32, "Li Lei", "12345", "2"},
                {digits32, "Li Lei", "1234*6", "2"},
        };
        EditText[] fields = {tradeNo, name, id};
        for (String[] values : bad) {
            for (int i = 0; i < 3; ++i) {
                fields[i].setText(values[i]);
            }
            fields[(Integer.parseInt(values[3]) + 1) % 3].requestFocus();
            clickOk(dialog);
            assertTrue(dialog.isShowing());
            assertTrue(values[0] + "|" + values[1] + "|" + values[2],
                    fields[Integer.parseInt(values[3])].hasFocus());
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // a good query goes to AlipayQueryTask; the request ends in its error path and the dialog
        // stays for another try
        tradeNo.setText(digits32);
        name.setText("Li Lei");
        id.setText("123456");
        clickOk(dialog);
        waitForToast();
        networkOrServerError(activity, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

}

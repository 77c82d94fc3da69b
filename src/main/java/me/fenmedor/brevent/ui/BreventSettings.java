/*
 * Hosts the settings preferences in a fragment and opens the redeem or Alipay dialog when its
 * preference row is clicked. submitRedeemCode and queryAlipay start RedeemTask and AlipayQueryTask
 * with this activity as their context.
 */
package me.fenmedor.brevent.ui;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import me.fenmedor.brevent.R;

/**
 * Settings screen: the preferences that the app reads, the redeem code and the Alipay query.
 */
public class BreventSettings extends PaymentActivity {

    static final String KEY_REDEEM = "brevent_redeem";

    static final String KEY_ALIPAY = "brevent_alipay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation. After a recreate, such as the one in onPaymentResult,
        // the fragment manager restores the existing fragment, and adding another would stack a
        // second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public void showRedeemDialog() {
        // showDialog does nothing while a dialog with this tag exists, so repeated clicks open
        // only one.
        showDialog(new RedeemCodeDialogFragment(), FRAGMENT_REDEEM);
    }

    public void showAlipayDialog() {
        showDialog(new AlipayDialog(), FRAGMENT_ALIPAY);
    }

    public void submitRedeemCode(String code) {
        new RedeemTask(this).execute(code);
    }

    public void queryAlipay(String tradeNo, String name, String id) {
        new AlipayQueryTask(this).execute(tradeNo, name, id);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The app reads its preferences through PreferenceHelper, from device protected
            // storage on N and later: the screen must write them there too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getPreferenceManager().setStorageDeviceProtected();
            }
            setPreferencesFromResource(R.xml.brevent_settings, rootKey);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            BreventSettings activity = (BreventSettings) getActivity();
            if (KEY_REDEEM.equals(preference.getKey())) {
                activity.showRedeemDialog();
                // Returning true marks the click as consumed, so the default preference handling
                // does not run.
                return true;
            } else if (KEY_ALIPAY.equals(preference.getKey())) {
                activity.showAlipayDialog();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

    }

}

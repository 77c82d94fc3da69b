/*
 * Shows the wireless ADB pairing dialog for its host activity and sends each button press back to
 * that host. onCreateDialog decides which buttons exist. onClick maps the same three button ids to
 * cancelling, starting pairing or opening notification settings.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Objects;

import me.fenmedor.PairingUtils;
import me.fenmedor.brevent.R;

public class PairDialogFragment extends ActionDialogFragment {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The host must be an AdbSettingsActivity: a null host throws NullPointerException, and
        // any other host throws ClassCastException.
        AdbSettingsActivity adbSettingsActivity = Objects.requireNonNull((AdbSettingsActivity) getHost());
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            adbSettingsActivity.cancelPairing();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            adbSettingsActivity.startPairing();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            // Opens this app's notification settings page. The positive button is only added when
            // notifications are disabled.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, "me.fenmedor.brevent");
            adbSettingsActivity.startActivity(intent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = (BreventActivity) getHost();
        AlertDialog.Builder builder = DialogFactory.createBuilder(activity);
        builder.setTitle(R.string.adb_wifi_pair);
        // Without pairing support the neutral button is never added, so onClick cannot reach
        // startPairing, and only a different message is shown.
        if (PairingUtils.supportsPairing(activity)) {
            builder.setMessage(R.string.adb_wifi_pair_guide);
            builder.setNeutralButton(R.string.adb_wifi_pair, this);
        } else {
            builder.setMessage(R.string.adb_wifi_pair_https);
        }
        builder.setNegativeButton(android.R.string.cancel, this);
        if (!((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
            builder.setPositiveButton(R.string.adb_wifi_pair_notification, this);
        }
        return builder.create();
    }

}

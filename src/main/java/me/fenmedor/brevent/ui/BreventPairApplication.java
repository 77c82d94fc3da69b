/*
 * Drives adb pairing from a notification. startPairing posts a notification with a text-reply
 * action, and the reply comes back as an ACTION_PAIR broadcast to PairReceiver. handlePairIntent
 * then parses the reply and pairs on one worker thread. Every outcome replaces the same
 * notification, which asks again after a bad reply or a failure and shows a plain message after
 * success. A successful pairing refreshes the TLS port so that its listener hears the new port.
 */
package me.fenmedor.brevent.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.fenmedor.PairingUtils;
import me.fenmedor.brevent.R;

/**
 * Application part for wireless debugging pairing (Android 11 and up): a notification takes the
 * pairing port and code shown by the system's "pair device with pairing code" screen, its reply
 * arrives as the PAIR action, and the pairing runs off the main thread.
 */
public abstract class BreventPairApplication extends TlsPortApplication {

    static final String ACTION_PAIR = "me.fenmedor.brevent.intent.action.PAIR";

    static final String KEY_PAIRING = "pairing";

    static final int NOTIFICATION_PAIR = 59529;

    /**
     * A single thread pairs the replies in the order they arrive and never runs two at once.
     */
    private final ExecutorService pairExecutor = Executors.newSingleThreadExecutor();

    /**
     * input adds the reply action; without it the notification only shows the message.
     */
    private void notifyPairing(String message, boolean input) {
        Notification.Builder builder = BreventNotifications.createBuilder(this, "pair",
                R.string.adb_wifi_pair, NotificationManager.IMPORTANCE_HIGH);
        builder.setSmallIcon(R.drawable.ic_stat_brevent);
        builder.setContentTitle(getString(R.string.adb_wifi_pair));
        builder.setContentText(message);
        builder.setCategory(Notification.CATEGORY_STATUS);
        if (input) {
            Intent intent = new Intent(ACTION_PAIR).setClass(this, PairReceiver.class);
            // FLAG_MUTABLE lets the system add the typed reply to the intent. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent across posts.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_PAIRING)
                    .setLabel(getString(R.string.adb_wifi_pair_input)).build();
            builder.addAction(new Notification.Action.Builder(null, getString(R.string.adb_wifi_pair), pi)
                    .addRemoteInput(remoteInput).build());
        }
        // Because the id is fixed, each call replaces the previous pairing notification instead of
        // adding a new one.
        BreventNotifications.getNotificationManager(this).notify(NOTIFICATION_PAIR, builder.build());
    }

    /**
     * Shows the notification that asks for the pairing port and code.
     */
    public void startPairing() {
        notifyPairing(getString(R.string.adb_wifi_pair_input), true);
    }

    public void cancelPairing() {
        BreventNotifications.getNotificationManager(this).cancel(NOTIFICATION_PAIR);
    }

    /**
     * The port and code from a reply such as "37123 482915" (or "37123:482915"); null unless it
     * holds a valid port and a numeric code.
     */
    static String[] parsePairing(CharSequence reply) {
        if (reply == null) {
            return null;
        }
        // Splits on runs of whitespace or colons. "37123 482915" and "37123:482915" both give
        // ["37123", "482915"], while "37123" alone gives one part and is refused.
        String[] parts = reply.toString().trim().split("[\\s:]+");
        // TextUtils.isDigitsOnly returns true for an empty string, so an empty code has to be
        // refused separately.
        if (parts.length != 2 || !PortUtils.isValidPortText(parts[0])
                || parts[1].isEmpty() || !TextUtils.isDigitsOnly(parts[1])) {
            return null;
        }
        return parts;
    }

    /**
     * Pairs with adbd on this device using the reply of the pairing notification. On success the
     * wireless port is read again, so a waiting port dialog takes it.
     */
    public void handlePairIntent(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        final String[] pairing = parsePairing(results == null ? null : results.getCharSequence(KEY_PAIRING));
        if (pairing == null) {
            // A reply that cannot be parsed brings back the input notification so the user can try
            // again.
            notifyPairing(getString(R.string.adb_wifi_pair_invalid), true);
            return;
        }
        final Context context = this;
        pairExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // pairing[0] has already passed isValidPortText, so parseInt cannot throw
                    // here.
                    PairingUtils.pair(PairingUtils.LOOPBACK, Integer.parseInt(pairing[0]), pairing[1]);
                    notifyPairing(context.getString(R.string.adb_wifi_pair_done), false);
                    // Called from this worker thread, the refresh is posted to the main thread, so
                    // a port listener hears the newly opened port.
                    getTlsPort();
                } catch (IOException e) {
                    DebugLog.w("cannot pair", e);
                    // The error's message goes into the text and the reply action comes back, so
                    // another code can be entered.
                    notifyPairing(context.getString(R.string.adb_wifi_pair_failed, e.getMessage()), true);
                }
            }
        });
    }

}

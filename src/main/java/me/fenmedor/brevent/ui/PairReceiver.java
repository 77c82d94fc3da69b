/*
 * Logs each received broadcast action and, on Android R or later, passes intents carrying the
 * pairing action to the application's pair handler.
 */
package me.fenmedor.brevent.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PairReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.d("received: " + action);
        if (BreventPairApplication.ACTION_PAIR.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ((BreventApplication) context.getApplicationContext()).handlePairIntent(intent);
        }
    }

}

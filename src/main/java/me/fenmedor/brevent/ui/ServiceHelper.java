/*
 * Hands a context to BreventNotifications so that the app's notifications are refreshed.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;

public final class ServiceHelper {

    private ServiceHelper() {

    }

    /**
     * Called when the server hands its binder over.
     */
    static void updateNotification(Context context) {
        BreventNotifications.updateNotifications(context);
    }

}

/*
 * An IntentService that asks the server whether it is running on the service's background thread.
 * Only when the server answers does it post the start notification, passing the user's hide
 * setting.
 */
package me.fenmedor.brevent.ui;

import android.app.IntentService;
import android.content.Intent;

/**
 * Checks the server off the main thread and shows the start notification once it answers; the
 * application stops this service when it updates that notification.
 */
public class BreventIntentService extends IntentService {

    public BreventIntentService() {
        super("BreventIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        // On a false result nothing is shown.
        if (application.checkDaemon(false)) {
            application.showNotificationOnStart(application.isHideNotification());
        }
    }

}

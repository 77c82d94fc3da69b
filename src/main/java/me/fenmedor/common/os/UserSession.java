/*
 * Reports the foreground user's id by asking ActivityManager; it holds no state of its own.
 */
package me.fenmedor.common.os;

import android.app.ActivityManager;

public class UserSession {

    private UserSession() {
    }

    /**
     * The user in the foreground.
     */
    public static int currentUserId() {
        return ActivityManager.getCurrentUser();
    }

}

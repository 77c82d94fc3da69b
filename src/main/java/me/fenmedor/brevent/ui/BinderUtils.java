/*
 * Keeps the last binder the server handed over that passed the liveness checks, in one static
 * field shared across threads.
 */
package me.fenmedor.brevent.ui;

import android.os.IBinder;

/**
 * Holds the binder the server hands over.
 */
public final class BinderUtils {

    /**
     * volatile, so a binder stored on one thread is seen by the others.
     */
    private static volatile IBinder binder;

    private BinderUtils() {

    }

    static boolean isBinderValid(IBinder binder) {
        // All three checks must pass. pingBinder makes a call to the remote process and is false
        // when that process has died.
        return binder != null && binder.isBinderAlive() && binder.pingBinder();
    }

    /**
     * Keeps the binder when it is alive; returns whether it was.
     */
    static boolean updateBinder(IBinder newBinder) {
        // A dead or null binder leaves the binder kept before it in place.
        if (isBinderValid(newBinder)) {
            binder = newBinder;
            return true;
        }
        return false;
    }

}

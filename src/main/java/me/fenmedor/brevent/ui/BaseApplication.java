/*
 * Root of the application chain: it gives a PackageManager lookup and the version hooks
 * needsUpdate, reset and clearVersion. In this base class reset and clearVersion only log;
 * subclasses add the real work.
 */
package me.fenmedor.brevent.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Root of the application chain: version bookkeeping hooks that subclasses extend.
 */
public abstract class BaseApplication extends Application {

    static PackageManager packageManager(Context context) {
        // Prefers the application context's PackageManager and falls back to the given context
        // when there is no application context.
        return context.getApplicationContext() != null
                ? context.getApplicationContext().getPackageManager() : context.getPackageManager();
    }

    /**
     * Whether this version runs for the first time; reset() then records it.
     */
    public abstract boolean needsUpdate();

    /**
     * Called once a new version has been seen; subclasses drop what the old version left.
     */
    public void reset() {
        DebugLog.i("reset for version update");
    }

    /**
     * Forgets the recorded version, so the next start counts as an update.
     */
    public void clearVersion() {
        DebugLog.i("version cleared");
    }

}

/*
 * Gets the package manager by walking down through ContextWrapper layers to the innermost base
 * context.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public final class PackageUtils {

    private PackageUtils() {

    }

    /**
     * The package manager of the innermost base context, so that a context overriding
     * getPackageManager with this method does not call itself.
     */
    public static PackageManager getPackageManager(Context context) {
        Context base = context;
        // The walk stops at a wrapper with no base context and uses that wrapper's own
        // getPackageManager. A context that is not a wrapper is used as given.
        while (base instanceof ContextWrapper && ((ContextWrapper) base).getBaseContext() != null) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        return base.getPackageManager();
    }

}

/*
 * Gives code started from a short-lived context, such as a broadcast receiver's, a context that
 * lasts longer.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.content.ContextWrapper;

public final class ContextUtils {

    private ContextUtils() {

    }

    /**
     * A receiver's context may not register receivers or bind services, and lives only as long as
     * onReceive: wrap the application context (already localized) instead.
     */
    static Context wrap(Context context) {
        Context application = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        return new ContextWrapper(application != null ? application : context);
    }

}

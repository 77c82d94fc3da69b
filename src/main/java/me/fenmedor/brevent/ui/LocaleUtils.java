/*
 * Compares the system locales with the context's and creates a new configuration context only when
 * they differ.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Contexts whose resources follow the system's current locales, even when the given context was
 * created before a locale change.
 */
public class LocaleUtils {

    private LocaleUtils() {

    }

    public static Context localizedContext(Context context) {
        Configuration system = Resources.getSystem().getConfiguration();
        Configuration current = context.getResources().getConfiguration();
        // When the locales are equal the same context is returned, so nothing new is created on
        // each call.
        if (system.getLocales().equals(current.getLocales())) {
            return context;
        }
        // Copying the current configuration keeps all its other settings and changes only the
        // locales.
        Configuration configuration = new Configuration(current);
        configuration.setLocales(system.getLocales());
        return context.createConfigurationContext(configuration);
    }

}

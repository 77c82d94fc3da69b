/*
 * Reads one system property, treating an empty value the same as an unset one, so callers get
 * either a non-empty value or their default.
 */
package me.fenmedor.common.util;

import android.os.SystemProperties;

public final class PropertyUtils {

    private PropertyUtils() {

    }

    /**
     * The system property's value, or the default when it is unset or empty.
     */
    public static String getString(String key, String defaultValue) {
        String value = SystemProperties.get(key, "");
        return value.isEmpty() ? defaultValue : value;
    }

}

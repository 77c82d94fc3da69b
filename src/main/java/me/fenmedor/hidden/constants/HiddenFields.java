/*
 * Wraps one reflective static-field read and narrows the result to the expected type.
 */
package me.fenmedor.hidden.constants;

import java.lang.reflect.Field;

/**
 * Reads a framework constant by name at run time, so the value is the running release's, and a
 * constant the release lacks gives the fallback.
 */
final class HiddenFields {

    private HiddenFields() {

    }

    private static Object get(String className, String name) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            // Opens non-public fields; a refusal arrives as a RuntimeException and becomes null.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * -1 when the release has no such constant.
     */
    static int getInt(String className, String name) {
        Object value = get(className, name);
        // A field of another type, such as a long, also gives -1.
        return value instanceof Integer ? (Integer) value : -1;
    }

    /**
     * An empty string when the release has no such constant.
     */
    static String getString(String className, String name) {
        Object value = get(className, name);
        return value instanceof String ? (String) value : "";
    }

}

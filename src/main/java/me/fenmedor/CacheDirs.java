/*
 * Holds the app's cache directory path in a volatile static, so a value set on one thread is seen
 * by the others.
 */
package me.fenmedor;

/**
 * The app's cache directory, set once the application starts.
 */
public final class CacheDirs {

    private static volatile String path;

    private CacheDirs() {

    }

    public static void setPath(String path) {
        CacheDirs.path = path;
    }

}

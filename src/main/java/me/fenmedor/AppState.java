/*
 * Holds state that the whole process shares through static members. The paid flag is a volatile
 * boolean written by markPaid and read by isPaid from any thread, root is judged by whether an su
 * binary exists at a few fixed paths, and exit hooks are registered as JVM shutdown hooks.
 */
package me.fenmedor;

import java.io.File;

/**
 * Process-wide app state: the paid mark, the root check and hooks run when the process exits.
 */
public final class AppState {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    /**
     * Volatile so a markPaid on one thread is seen by isPaid on any other; it is never reset to
     * false.
     */
    private static volatile boolean paid;

    private AppState() {

    }

    /**
     * Runs the hook when the process shuts down.
     */
    public static void addExitHook(Runnable hook) {
        // Shutdown hooks run only when the VM exits in an orderly way; a process killed outright
        // runs none of them.
        Runtime.getRuntime().addShutdownHook(new Thread(hook, "exit-hook"));
    }

    /**
     * Set only once a stored receipt was verified with days left.
     */
    public static void markPaid() {
        paid = true;
    }

    public static boolean isPaid() {
        return paid;
    }

    /**
     * Whether the device offers su, so the server can be started as root rather than by adb.
     */
    public static boolean isRoot() {
        // Only existence is checked, not whether the file can be executed; the first path found
        // returns true.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

}

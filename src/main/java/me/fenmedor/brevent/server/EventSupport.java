/*
 * Static helpers shared by the server. They cover service lookup with binders a host registers
 * first, the stop and exit hooks into ServerBootstrap, lenient number parsing, uid lookup by path
 * owner, and package names from component strings. ServerBootstrap sets filterUserId when it
 * starts. The parsing helpers report failure as -1 instead of throwing.
 */
package me.fenmedor.brevent.server;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.ServiceManager;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.fenmedor.common.os.UserSession;

final class EventSupport {

    /**
     * The user whose events are read: events are taken while the switch id (the user in the
     * foreground, from am_switch_user) equals it. Set at start to the app's user.
     */
    static volatile int filterUserId;

    /**
     * Binders of services the host's ServiceManager lacks; a host registers them here before the
     * start (under Robolectric, the stand-ins of the device's dumps).
     */
    static final Map<String, IBinder> services = new ConcurrentHashMap<>();

    private EventSupport() {

    }

    static IBinder getService(String name) {
        IBinder binder = services.get(name);
        // A binder in the map wins over ServiceManager, so a name present in both resolves to the
        // map entry.
        return binder != null ? binder : ServiceManager.getService(name);
    }

    /**
     * Stops the server; the thread in BreventServer.main returns.
     */
    static void exit() {
        ServerBootstrap.shutdown();
    }

    /**
     * The event reader stopped: the server goes on answering requests, the app is told.
     */
    static void stop() {
        EventHandlerBridge bridge = ServerBootstrap.getBridge();
        // After shutdown the bridge is null, so a late stop does nothing.
        if (bridge != null) {
            bridge.obtainMessage(17, "stop").sendToTarget();
        }
    }

    /**
     * -1 when value is not a number.
     */
    static int parseInt(String value) {
        if (value == null) {
            return -1;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42, while "4x" and "" give -1. A
            // real "-1" cannot be told apart from a failure.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static int parsePid(String value) {
        return parseInt(value);
    }

    static int parseUserId(String value) {
        return parseInt(value);
    }

    /**
     * The owner uid of a path (for /proc/pid, the process's uid); -1 when it cannot be read.
     */
    static int getUid(String path) {
        try {
            return Os.stat(path).st_uid;
        } catch (ErrnoException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * "pkg/.Activity" or "pkg/pkg.Activity" to "pkg"; a name without '/' stays as it is.
     */
    static String toPackageName(String component) {
        if (TextUtils.isEmpty(component)) {
            return component;
        }
        // unflattenFromString expands a leading '.' against the package and returns null when
        // there is no '/'. The fallback splits the untrimmed text at the first '/'. "com.a/.Main"
        // gives "com.a", and "/x" is returned unchanged because index 0 fails the > 0 check.
        ComponentName name = ComponentName.unflattenFromString(component.trim());
        if (name != null) {
            return name.getPackageName();
        }
        int index = component.indexOf('/');
        return index > 0 ? component.substring(0, index) : component;
    }

    /**
     * The user in the foreground now; am_switch_user events change it later.
     */
    static int currentUserId() {
        return UserSession.currentUserId();
    }

}

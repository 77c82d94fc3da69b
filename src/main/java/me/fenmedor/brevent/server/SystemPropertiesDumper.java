/*
 * Builds an ordered, unmodifiable table of platform constant values once, during class
 * initialization, choosing entries by the running SDK level. Each entry is also copied into the
 * JVM system properties as a string. dump prints the table one entry per line as key, colon and
 * value, in insertion order. ensureLoaded lets callers force that initialization without touching
 * the table.
 */
package me.fenmedor.brevent.server;

import android.os.Build;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import me.fenmedor.hidden.constants.CommonConstants;
import me.fenmedor.hidden.constants.AndroidRConstants;
import me.fenmedor.hidden.constants.LegacyConstants;
import me.fenmedor.hidden.constants.NougatConstants;
import me.fenmedor.hidden.constants.OreoConstants;
import me.fenmedor.hidden.constants.PieConstants;

public class SystemPropertiesDumper {

    /**
     * Its order follows the put calls in fillProperties, and dump reproduces that order.
     */
    static final Map<String, Object> properties;

    static {
        Map<String, Object> map = new LinkedHashMap<>();
        fillProperties(map);
        // Wrapped read-only after filling, so the table cannot change once initialization ends.
        properties = Collections.unmodifiableMap(map);
    }

    public static void dump(String[] args) {
        Iterator<Entry<String, Object>> iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object valueObj = entry.getValue();
            if (valueObj == null) {
                // A null value prints as the key followed by a bare colon.
                System.out.println(key + ":");
            } else {
                System.out.println(key + ":" + valueObj);
            }
        }
    }

    /**
     * The table holds the Integer while the system property gets its decimal string, e.g. 7 is
     * stored as 7 and set as "7".
     */
    private static void putIntProperty(Map<String, Object> map, String key, int value) {
        map.put(key, value);
        System.setProperty(key, Integer.toString(value));
    }

    private static void putProperty(Map<String, Object> map, String key, String value) {
        map.put(key, value);
        System.setProperty(key, value);
    }

    /**
     * The first nine entries are added on every SDK level; the rest depend on the comparisons
     * below.
     */
    private static void fillProperties(Map<String, Object> map) {
        int version = Build.VERSION.SDK_INT;

        putIntProperty(map, "ActivityManager.PROCESS_STATE_CACHED_ACTIVITY",
                CommonConstants.processStateCachedActivity());
        putIntProperty(map, "ActivityManager.PROCESS_STATE_HOME",
                CommonConstants.processStateHome());
        putIntProperty(map, "ActivityManager.PROCESS_STATE_TOP",
                CommonConstants.processStateTop());
        putIntProperty(map, "AppOpsManager.MODE_ASK",
                CommonConstants.appOpsModeAsk());
        putProperty(map, "Settings.Secure.ASSISTANT",
                CommonConstants.assistant());
        putProperty(map, "Settings.Secure.ENABLED_NOTIFICATION_LISTENERS",
                CommonConstants.enabledNotificationListeners());
        putProperty(map, "Settings.Secure.SMS_DEFAULT_APPLICATION",
                CommonConstants.smsDefaultApplication());
        putProperty(map, "UsbManager.ACTION_USB_STATE",
                CommonConstants.usbActionState());
        putProperty(map, "UsbManager.USB_CONNECTED",
                CommonConstants.usbConnected());

        // N and every later level get both entries.
        if (version >= Build.VERSION_CODES.N) {
            putProperty(map, "Settings.Global.WEBVIEW_PROVIDER",
                    NougatConstants.webviewProvider());
            putProperty(map, "Settings.Secure.QS_TILES",
                    NougatConstants.qsTiles());
        }

        // Exactly one branch runs: O and later add only the HTTPS URL, N_MR1 adds the URL and the
        // server from NougatConstants, and older levels, N included, add only the server from
        // LegacyConstants.
        if (version >= Build.VERSION_CODES.O) {
            putProperty(map, "Settings.Global.CAPTIVE_PORTAL_HTTPS_URL",
                    OreoConstants.captivePortalHttpsUrl());
        } else if (version == Build.VERSION_CODES.N_MR1) {
            putProperty(map, "Settings.Global.CAPTIVE_PORTAL_HTTPS_URL",
                    NougatConstants.captivePortalHttpsUrl());
            putProperty(map, "Settings.Global.CAPTIVE_PORTAL_SERVER",
                    NougatConstants.captivePortalServer());
        } else {
            putProperty(map, "Settings.Global.CAPTIVE_PORTAL_SERVER",
                    LegacyConstants.captivePortalServer());
        }

        // R and later only.
        if (version >= Build.VERSION_CODES.R) {
            putProperty(map, "Settings.Global.ADB_WIFI_ENABLED",
                    AndroidRConstants.adbWifiEnabled());
        }

        // An equality test, not a lower bound: only P gets this key, so on every other level dump
        // does not list it.
        if (version == Build.VERSION_CODES.P) {
            putIntProperty(map, "AppOpsManager.MODE_FOREGROUND",
                    PieConstants.appOpsModeForeground());
        }

    }

    // Calling this makes sure the static initializer has run.
    static void ensureLoaded() {
    }

}

/*
 * Exposes hidden ActivityManager, AppOpsManager, Settings.Secure and UsbManager constants, each
 * read by reflection through HiddenFields on every call, with no caching. When the running release
 * lacks a field, int constants come back as -1 and string constants as an empty string. Callers
 * must check for those values before use.
 */
package me.fenmedor.hidden.constants;

/**
 * Hidden constants every supported release has.
 */
public final class CommonConstants {

    /**
     * These are binary class names, so the nested Settings.Secure is spelled with $ for
     * Class.forName.
     */
    private static final String ACTIVITY_MANAGER = "android.app.ActivityManager";
    private static final String APP_OPS_MANAGER = "android.app.AppOpsManager";
    private static final String SECURE = "android.provider.Settings$Secure";
    private static final String USB_MANAGER = "android.hardware.usb.UsbManager";

    private CommonConstants() {

    }

    /**
     * Like the other process-state getters, this gives -1 rather than throwing when the field is
     * missing.
     */
    public static int processStateCachedActivity() {
        return HiddenFields.getInt(ACTIVITY_MANAGER, "PROCESS_STATE_CACHED_ACTIVITY");
    }

    public static int processStateHome() {
        return HiddenFields.getInt(ACTIVITY_MANAGER, "PROCESS_STATE_HOME");
    }

    public static int processStateTop() {
        return HiddenFields.getInt(ACTIVITY_MANAGER, "PROCESS_STATE_TOP");
    }

    /**
     * -1 where the system has no ask mode.
     */
    public static int appOpsModeAsk() {
        return HiddenFields.getInt(APP_OPS_MANAGER, "MODE_ASK");
    }

    public static String assistant() {
        return HiddenFields.getString(SECURE, "ASSISTANT");
    }

    public static String enabledNotificationListeners() {
        return HiddenFields.getString(SECURE, "ENABLED_NOTIFICATION_LISTENERS");
    }

    public static String smsDefaultApplication() {
        return HiddenFields.getString(SECURE, "SMS_DEFAULT_APPLICATION");
    }

    public static String usbActionState() {
        return HiddenFields.getString(USB_MANAGER, "ACTION_USB_STATE");
    }

    public static String usbConnected() {
        return HiddenFields.getString(USB_MANAGER, "USB_CONNECTED");
    }

}

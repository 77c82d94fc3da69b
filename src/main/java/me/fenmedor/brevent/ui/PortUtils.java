/*
 * Checks and parses TCP port numbers, which are valid from 1 to 65535.
 */
package me.fenmedor.brevent.ui;

import android.text.TextUtils;

public class PortUtils {

    private PortUtils() {

    }

    public static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    /**
     * Digits only, with no sign or spaces, naming a port from 1 to 65535.
     */
    public static boolean isValidPortText(String text) {
        // The length check comes before parseInt, so "99999999999" is refused without overflowing
        // an int; "70000" passes this check and fails the range.
        if (TextUtils.isEmpty(text) || text.length() > 5 || !TextUtils.isDigitsOnly(text)) {
            return false;
        }
        return isValidPort(Integer.parseInt(text));
    }

    /**
     * The port, or -1 when the text is no valid port.
     */
    public static int parsePort(String text) {
        return isValidPortText(text) ? Integer.parseInt(text) : -1;
    }

}

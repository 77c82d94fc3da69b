/*
 * Null-tolerant string helpers for reading dump lines that report missing markers by their return
 * value instead of throwing.
 */
package me.fenmedor.brevent.server;

import android.text.TextUtils;

final class StringParser {

    private StringParser() {

    }

    /**
     * The text after the first start, up to the next end after it, or to the end of the line when
     * end is empty. An empty string when start is not in the line, null when end is not after it.
     */
    static String substringBetween(String line, String start, String end) {
        // A null line and a missing start both give "", while a missing end gives null, so callers
        // can tell the cases apart. substringBetween("a{b}c", "{", "}") is "b". With end "" it is
        // "b}c", and with end "]" it is null.
        if (line == null) {
            return "";
        }
        int index = line.indexOf(start);
        if (index < 0) {
            return "";
        }
        index += start.length();
        // The search for end begins after start, so an end that appears before start is never
        // matched.
        int endIndex = TextUtils.isEmpty(end) ? -1 : line.indexOf(end, index);
        if (endIndex < 0) {
            return TextUtils.isEmpty(end) ? line.substring(index) : null;
        }
        return line.substring(index, endIndex);
    }

    /**
     * true for a non-empty string of ASCII digits.
     */
    static boolean isDigits(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Signs, spaces and non-ASCII digits fail, so "-1" and " 5" are both false.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

}

/*
 * Talks to a local adbd-side endpoint with one line per connection through DaemonClient.exchange,
 * using a fixed 10-second connect timeout. pair sends "pair CODE" and accepts only a trimmed "OK";
 * shell sends "shell COMMAND", waits up to 60 seconds, and splits the answer at its last "exit "
 * marker into output and status, throwing unless the status is "0". supportsPairing gates the
 * feature on the Android version and the presence of a Wi-Fi manager.
 */
package me.fenmedor;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Talks to adbd on this device: pairing with the code from wireless debugging, and running a
 * shell command over the wireless debugging port. Each exchange is one request line ("pair
 * CODE" or "shell COMMAND"), then the whole answer: "OK" or "FAIL reason" for pairing; the
 * command's output followed by an "exit STATUS" line for the shell.
 */
public final class PairingUtils {

    public static final String LOOPBACK = "127.0.0.1";

    private static final int TIMEOUT = 10000;

    private PairingUtils() {

    }

    /**
     * Wireless debugging pairing came with Android 11, and needs Wi-Fi.
     */
    public static boolean supportsPairing(Context context) {
        // Requires Android 11 (API R) and a WifiManager system service from the application
        // context.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) instanceof WifiManager;
    }

    private static String exchange(String host, int port, String request, int timeout) throws IOException {
        // The connect timeout is always 10000 ms; only the read timeout differs per call.
        return DaemonClient.exchange(new InetSocketAddress(host, port), request, TIMEOUT, timeout);
    }

    /**
     * Pairs with adbd's pairing port; throws with adbd's reason when it refuses.
     */
    public static void pair(String host, int port, String code) throws IOException {
        // Trimming removes the newline or spaces around the answer before comparing with "OK".
        String answer = exchange(host, port, "pair " + code, TIMEOUT).trim();
        if (!"OK".equals(answer)) {
            // Example: "FAIL wrong code" throws with "wrong code"; any other text throws with "bad
            // answer: " and that text.
            throw new IOException(answer.startsWith("FAIL") ? answer.substring(4).trim() : "bad answer: " + answer);
        }
    }

    /**
     * Runs the command as adb's shell user and returns its output; throws with the output when
     * it exits with a non-zero status.
     */
    public static String shell(String host, int port, String command) throws IOException {
        // The shell gets a 60-second read timeout, so a command silent for longer fails with a
        // timeout.
        String answer = exchange(host, port, "shell " + command, 60000);
        // The last marker is used, so earlier occurrences of "exit " in the command's own output
        // stay part of the output.
        int index = answer.lastIndexOf("exit ");
        if (index < 0) {
            throw new IOException("no exit status: " + answer);
        }
        String output = answer.substring(0, index);
        // Example: "hello\nexit 0\n" gives output "hello\n" and status "0", so "hello\n" is
        // returned untrimmed.
        String status = answer.substring(index + 5).trim();
        if (!"0".equals(status)) {
            // With no output the message is the exit line itself, e.g. "exit 1".
            throw new IOException(output.isEmpty() ? "exit " + status : output.trim());
        }
        return output;
    }

}

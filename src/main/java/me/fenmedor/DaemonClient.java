/*
 * Carries one text exchange over TCP: exchange connects with a connect timeout, writes the request
 * as one UTF-8 line, half-closes its side, and reads until the peer closes, returning everything
 * as one string. sendCommand aims it at the loopback relay port with 5-second timeouts and turns
 * any IOException into a logged null; PairingUtils reuses exchange for other hosts and ports.
 */
package me.fenmedor;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one command line to the server's command relay on loopback port 59788 and reads the
 * whole answer.
 */
public final class DaemonClient {

    public static final int PORT = 59788;

    private static final int TIMEOUT = 5000;

    private DaemonClient() {

    }

    /**
     * The answer, or null when the relay is down or the exchange failed.
     */
    public static String sendCommand(Context context, String command) {
        try {
            // Both the connect and the read timeout are 5000 ms; the context argument is not
            // consulted.
            return exchange(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), command, TIMEOUT, TIMEOUT);
        } catch (IOException e) {
            Log.w("DaemonClient", "cannot send " + command + ": " + e);
            return null;
        }
    }

    /**
     * One line out, the whole answer back: the exchange of the relay and of the adbd stand-in.
     */
    static String exchange(InetSocketAddress address, String request, int connectTimeout, int timeout) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(address, connectTimeout);
            // The read timeout applies to each read; a peer silent for longer makes the read throw
            // SocketTimeoutException, an IOException.
            socket.setSoTimeout(timeout);
            OutputStream os = socket.getOutputStream();
            os.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
            // Half-closing the output lets the peer see end of stream after the single line, while
            // the socket stays open for the answer.
            socket.shutdownOutput();
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The answer is complete only when the peer closes its side; an answer of any length
            // is buffered whole in memory.
            while ((read = is.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            // An empty answer (peer closed without writing) gives an empty string, not null.
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

}

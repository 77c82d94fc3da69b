/*
 * Each connection carries one request line and one answer and is then closed, whereas adb
 * multiplexes many streams over one lasting connection.
 */
package me.fenmedor.stub;

import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for adbd's wireless debugging (a device program): a pairing port that takes
 * "pair CODE" and answers "OK" or "FAIL reason", and a connect port, published like adbd does in
 * service.adb.tls.port, that runs "shell COMMAND" with sh once paired and answers the output and
 * "exit STATUS". Both listen on loopback only; the real adb wire protocol (SPAKE2, TLS) is not
 * rebuilt. The shell finds the device programs' stand-ins (stubs/bin) first on its PATH.
 */
public class AdbdStandIn {

    private final String pairingCode;

    private ServerSocket pairingSocket;

    private ServerSocket connectSocket;

    private volatile boolean paired;

    private int programsPort;

    public AdbdStandIn(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public int getPairingPort() {
        return pairingSocket.getLocalPort();
    }

    public int getConnectPort() {
        return connectSocket.getLocalPort();
    }

    /**
     * Where the shell's pm and app_process reach their host (DevicePrograms).
     */
    public void setProgramsPort(int port) {
        programsPort = port;
    }

    public boolean isPaired() {
        return paired;
    }

    /**
     * Opens both ports and publishes the connect port, as turning wireless debugging on does.
     */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pairingSocket = new ServerSocket(0, 5, loopback);
        connectSocket = new ServerSocket(0, 5, loopback);
        serve(pairingSocket, true);
        serve(connectSocket, false);
        SystemProperties.set("service.adb.tls.port", String.valueOf(getConnectPort()));
    }

    public void stop() {
        SystemProperties.set("service.adb.tls.port", "");
        close(pairingSocket);
        close(connectSocket);
    }

    private static void close(ServerSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void serve(final ServerSocket server, final boolean pairing) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                socket.getInputStream(), StandardCharsets.UTF_8));
                        String request = reader.readLine();
                        String answer = pairing ? pair(request) : shell(request);
                        OutputStream os = socket.getOutputStream();
                        os.write(answer.getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, pairing ? "adbd-pairing" : "adbd-connect");
        thread.setDaemon(true);
        thread.start();
    }

    private String pair(String request) {
        if (request == null || !request.startsWith("pair ")) {
            return "FAIL bad request\n";
        }
        if (!pairingCode.equals(request.substring(5).trim())) {
            return "FAIL wrong pairing code\n";
        }
        // One successful pairing authorizes every later client of the connect port, unlike adbd,
        // which only accepts a client whose key it stored when that client paired.
        paired = true;
        return "OK\n";
    }

    private String shell(String request) {
        if (request == null || !request.startsWith("shell ")) {
            return "bad request\nexit 255\n";
        }
        if (!paired) {
            return "unauthorized: not paired\nexit 255\n";
        }
        try {
            // Stderr is merged into stdout here, while adb's shell protocol keeps the two streams
            // apart.
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", request.substring(6)).redirectErrorStream(true);
            builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator
                    + System.getenv("PATH"));
            builder.environment().put("DEVICE_PROGRAMS_PORT", String.valueOf(programsPort));
            Process process = builder.start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            int status = process.waitFor();
            return new String(output.toByteArray(), StandardCharsets.UTF_8) + "exit " + status + "\n";
        } catch (IOException e) {
            return e.getMessage() + "\nexit 127\n";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted\nexit 130\n";
        }
    }

}

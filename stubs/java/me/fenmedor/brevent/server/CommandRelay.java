/*
 * The constructor binds a server socket to DaemonClient.PORT on the loopback address and starts a
 * daemon thread running run. run takes one connection at a time, reads a single line, writes
 * answer's text with no line ending and closes the socket. close ends the loop: accept then throws
 * and isClosed turns true.
 */
package me.fenmedor.brevent.server;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import me.fenmedor.DaemonClient;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.brevent.protocol.RestoreRequest;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.BaseResult;
import me.fenmedor.parcel.SinglePackage;

/**
 * Stand-in for the device program that relays the app's commands to the server (DaemonClient's
 * loopback port 59788): "hidden" answers what BreventServer prints with the "hidden" argument
 * (SystemPropertiesDumper's key:value lines); "mock PACKAGE" asks the running server for the
 * package's state and answers "ERROR0" and the Base64 of the StateResponse as BaseResult.writeTo
 * writes it; "launch-instant PACKAGE" and "launch-gms PACKAGE" (BreventCmd's shortcut commands) ask
 * the server to restore the package, then start its launcher activity. When the server cannot
 * answer, the answer is "ERROR1" and the reason.
 */
public final class CommandRelay implements Runnable {

    private static final Object OUTPUT_LOCK = new Object();

    private final ServerSocket serverSocket;

    public CommandRelay() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DaemonClient.PORT));
        Thread thread = new Thread(this, "CommandRelay");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    static String answer(String command) {
        if ("hidden".equals(command)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            synchronized (OUTPUT_LOCK) {
                PrintStream out = System.out;
                System.setOut(new PrintStream(bytes, true));
                try {
                    BreventServer.main(new String[]{"hidden"});
                } catch (ReflectiveOperationException e) {
                    return "ERROR1" + e;
                } finally {
                    System.setOut(out);
                }
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } else if (command.startsWith("mock ")) {
            try {
                BaseParcel response = ParcelTransport.send(new SinglePackage(command.substring(5).trim()));
                if (response == null) {
                    return "ERROR1no state";
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                BaseResult.writeTo(response, new DataOutputStream(bytes));
                return "ERROR0" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                return "ERROR1" + e.getMessage();
            }
        } else if (command.startsWith("launch-instant ") || command.startsWith("launch-gms ")) {
            return launch(command.substring(command.indexOf(' ') + 1).trim());
        }
        return "ERROR1unknown command";
    }

    /**
     * A shortcut's launch: the server lets the package run again, then its launcher activity starts.
     */
    private static String launch(String packageName) {
        try {
            if (!(ParcelTransport.send(new RestoreRequest(Collections.singleton(packageName), false)) instanceof RestoreRequest)) {
                return "ERROR1cannot restore " + packageName;
            }
        } catch (IOException e) {
            return "ERROR1" + e.getMessage();
        }
        Context context = ActivityThread.currentApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return "ERROR1no launcher activity: " + packageName;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "ERROR0";
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String command = reader.readLine();
                OutputStream os = socket.getOutputStream();
                os.write(answer(command == null ? "" : command.trim()).getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

}

/*
 * Every app_process request runs its main inside this one JVM, on a thread of its own, and all of
 * them share one relay, whereas each real app_process call starts a separate process.
 */
package me.fenmedor.stub;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import me.fenmedor.brevent.server.CommandRelay;
import me.fenmedor.brevent.server.DeviceStandIn;

/**
 * Stand-in for the device programs pm and app_process, on the host side: their scripts in
 * stubs/bin, first on the adbd stand-in's shell PATH, send their command line here (loopback,
 * port in DEVICE_PROGRAMS_PORT). "pm path PACKAGE" answers "package:" and the apk path that the
 * run's package manager knows, and fails for an unknown package. "app_process [options] DIR
 * [--options] CLASS ARGS" runs CLASS's main with ARGS in this host, with the device stand-in and
 * the command relay stand-in, as ServerMainRun hosts BreventServer.main; its answer, the exit
 * status, comes when that main returns.
 */
public class DevicePrograms {

    private final Context context;

    private ServerSocket serverSocket;

    private CommandRelay relay;

    public DevicePrograms(Context context) {
        this.context = context;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        serve(serverSocket.accept());
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "device-programs");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        if (relay != null) {
            relay.close();
        }
    }

    private void serve(final Socket socket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket client = socket) {
                    String request = new BufferedReader(new InputStreamReader(client.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    String[] args = request == null ? new String[0] : request.trim().split("\\s+");
                    String answer = args.length > 0 && "pm".equals(args[0]) ? pm(args)
                            : args.length > 0 && "app_process".equals(args[0]) ? appProcess(args)
                            : "unknown program\nexit 127\n";
                    OutputStream os = client.getOutputStream();
                    os.write(answer.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (IOException e) {
                    // the script went away
                }
            }
        }, "device-program");
        thread.setDaemon(true);
        thread.start();
    }

    private String pm(String[] args) {
        if (args.length != 3 || !"path".equals(args[1])) {
            return "usage: pm path PACKAGE\nexit 1\n";
        }
        try {
            // Only sourceDir is answered, while pm path also lists a package's split apks.
            return "package:" + context.getPackageManager().getApplicationInfo(args[2], 0).sourceDir + "\nexit 0\n";
        } catch (PackageManager.NameNotFoundException e) {
            return "exit 1\n";
        }
    }

    private String appProcess(String[] args) {
        int index = 1;
        while (index < args.length && args[index].startsWith("-")) {
            ++index;
        }
        // then the command's folder, and the options for the runtime
        ++index;
        while (index < args.length && args[index].startsWith("--")) {
            ++index;
        }
        if (index >= args.length) {
            return "usage: app_process [options] DIR [--options] CLASS [ARGS]\nexit 1\n";
        }
        try {
            synchronized (this) {
                DeviceStandIn.install(context);
                if (relay == null) {
                    relay = new CommandRelay();
                }
            }
            // The class is looked up on this host's classpath, and the skipped options and folder
            // are ignored, unlike app_process, which passes its options to the runtime it starts.
            Class.forName(args[index]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, index + 1, args.length));
            return "exit 0\n";
        } catch (InvocationTargetException e) {
            return e.getCause() + "\nexit 1\n";
        } catch (ReflectiveOperationException | IOException e) {
            return e + "\nexit 1\n";
        }
    }

}

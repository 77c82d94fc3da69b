/*
 * Starts every server part once under the class lock and stops them together, with a latch linking
 * the two so the start call can block until shutdown. Static fields hold the running parts. A
 * non-null bridge means the server is running, and shutdown clears it so a later start can run
 * again. startFromArgs and startWithVersion both end in startServer. The getters are synchronized
 * so other threads see the fields as set or cleared under the same lock.
 */
package me.fenmedor.brevent.server;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ILauncherApps;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.RemoteException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import me.fenmedor.brevent.protocol.ParcelTransport;

/**
 * Starts the server: the EventHandlerBridge on its own looper thread, the loopback socket served by
 * ConnectionHandler, the BinderSender for the app's uid, the package and process observers and the
 * event reader. Stopped by EventSupport.exit.
 */
final class ServerBootstrap {

    private static EventHandlerBridge bridge;
    private static HandlerThread handlerThread;
    private static ServerSocket serverSocket;
    private static ForegroundProcessObserver processObserver;
    private static PackageChangeListener packageListener;
    private static Thread monitorThread;
    private static CountDownLatch stopped;

    private ServerBootstrap() {

    }

    static synchronized EventHandlerBridge getBridge() {
        return bridge;
    }

    static synchronized PackageChangeListener getPackageListener() {
        return packageListener;
    }

    /**
     * app_process form: "hidden" prints the hidden constants; otherwise the first argument, when
     * given, is the version name.
     */
    static void startFromArgs(String[] args) {
        // "hidden" anywhere in args selects the dump, e.g. {"1.0", "hidden"}, and then no server
        // starts.
        if (args != null && Arrays.asList(args).contains("hidden")) {
            SystemPropertiesDumper.dump(args);
            return;
        }
        // Passes code 0 and testClass false, so this call blocks until shutdown.
        startWithVersion(Build.VERSION.SDK_INT, args != null && args.length > 0 ? args[0] : null);
    }

    static void startWithVersion(int sdk, String version) {
        startServer(sdk, version, 0, false);
    }

    private static Context getContext() {
        // Falls back to the system context when the process has no application.
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            context = ActivityThread.systemMain().getSystemContext();
        }
        return context;
    }

    /**
     * Starts the server and, unless testClass (a host that goes on with its own work), waits until
     * it stops.
     */
    static void startServer(int sdk, String version, long code, boolean testClass) {
        CountDownLatch latch;
        synchronized (ServerBootstrap.class) {
            // A second start while the server runs only logs and returns, without waiting.
            if (bridge != null) {
                ServerLog.logWarning("server is running");
                return;
            }
            ServerLog.logInfo("sdk: " + sdk + ", version: " + version + ", code: " + code);
            SystemPropertiesDumper.ensureLoaded();
            Context context = getContext();
            int uid;
            try {
                // If the package is missing, the exception is thrown before any field is set, so
                // bridge stays null.
                uid = context.getPackageManager().getApplicationInfo(EventHandlerBridge.APP_PACKAGE, 0).uid;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("cannot find " + EventHandlerBridge.APP_PACKAGE, e);
            }
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                // Bound only to the loopback address, and with address reuse set before bind, so a
                // port left by an earlier run can be bound again.
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ParcelTransport.PORT));
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on " + ParcelTransport.PORT, e);
            }
            handlerThread = new HandlerThread("BreventServer");
            handlerThread.start();
            bridge = new EventHandlerBridge(handlerThread.getLooper(), context, uid);
            // Set before the event reader starts, so its first event is already filtered by the
            // app's user.
            EventSupport.filterUserId = bridge.getUserId();
            // The latch goes into the field for shutdown and into a local for waiting outside the
            // lock. shutdown is synchronized on the same class and could not run while the wait
            // held the lock.
            stopped = latch = new CountDownLatch(1);

            Thread connections = new Thread(new ConnectionHandler(bridge, serverSocket), "ConnectionHandler");
            connections.setDaemon(true);
            connections.start();

            BinderSender sender = new BinderSender(bridge, uid);
            processObserver = new ForegroundProcessObserver(sender, uid);
            processObserver.register();
            packageListener = new PackageChangeListener(bridge);
            // A failure here is only logged, and the server runs without package-change notices.
            try {
                ILauncherApps launcherApps = ILauncherApps.Stub.asInterface(EventSupport.getService(Context.LAUNCHER_APPS_SERVICE));
                launcherApps.addOnAppsChangedListener(context.getOpPackageName(), packageListener);
            } catch (RemoteException | RuntimeException e) {
                ServerLog.logWarning("cannot add package listener: " + e);
            }
            try {
                monitorThread = new Thread(new EventLogMonitor(bridge), "EventLogMonitor");
                monitorThread.setDaemon(true);
                monitorThread.start();
            } catch (IOException e) {
                ServerLog.logWarningException("cannot read events", e);
                // The bridge is already set, so stop can send its message, and the server keeps
                // answering requests.
                EventSupport.stop();
            }
            // The app is told only after every part is set up.
            sender.send(uid, "started", false);
            ServerLog.logInfo("listening on " + ParcelTransport.PORT);
        }
        if (!testClass) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt restores the flag and returns early while the server keeps running.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops every part started above; the waiting start returns.
     */
    static synchronized void shutdown() {
        if (bridge == null) {
            return;
        }
        ServerLog.logInfo("exit");
        // Parts are stopped before the fields are cleared. quitSafely lets messages already due
        // run first. The latch is released last, so the waiting start returns only after
        // everything is torn down.
        processObserver.unregister();
        try {
            serverSocket.close();
        } catch (IOException e) {
            ServerLog.logWarningException("cannot close server socket", e);
        }
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        handlerThread.quitSafely();
        bridge = null;
        packageListener = null;
        stopped.countDown();
    }

}

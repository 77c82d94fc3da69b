/*
 * Reads adbd's TLS port from a system property and reports it to a single listener on the main
 * thread. Setting a listener posts the current port to it and starts a poll that calls refresh
 * every second. The poll reschedules itself only while a listener is set, so setting null stops
 * it. port is written only on the main thread and is volatile so that other threads can read it.
 */
package me.fenmedor.brevent.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

/**
 * Follows the port on which adbd takes wireless (TLS) connections. adbd publishes it in the
 * system property service.adb.tls.port while wireless debugging is on.
 */
public class TlsPortManager {

    static final String TLS_PORT_PROPERTY = "service.adb.tls.port";

    private static final long POLL_INTERVAL = 1000L;

    public interface PortListener {
        void onPortChanged(int port);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because setPortListener may be called from any thread, while the poll reads the
     * listener on the main thread.
     */
    private volatile PortListener listener;

    private volatile int port = -1;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            // A poll that runs after the listener was cleared does not post itself again.
            if (listener != null) {
                handler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    public static int readTlsPort() {
        // An unset property reads as "", which parsePort turns into -1.
        int value = PortUtils.parsePort(SystemProperties.get(TLS_PORT_PROPERTY, ""));
        return PortUtils.isValidPort(value) ? value : -1;
    }

    public int getPort() {
        return port;
    }

    /**
     * Reads the port again and tells the listener when it changed, always on the main thread.
     */
    public void refresh() {
        // A call from another thread re-runs this method on the main looper and returns at once.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return;
        }
        int current = readTlsPort();
        // The listener hears only changes, for example from -1 to 37123 when wireless debugging
        // turns on and back to -1 when it turns off.
        if (current != port) {
            port = current;
            DebugLog.d("tls port: " + current);
            // The listener is read once, so a listener cleared on another thread between the check
            // and the call cannot cause a call on null.
            PortListener portListener = listener;
            if (portListener != null) {
                portListener.onPortChanged(current);
            }
        }
    }

    /**
     * A new listener hears the current port, then each change while it is set.
     */
    public void setPortListener(PortListener portListener) {
        // Removes any poll left from an earlier listener, so at most one poll is ever scheduled.
        handler.removeCallbacks(poll);
        listener = portListener;
        if (portListener != null) {
            // posted, so the listener hears the current port once it has finished setting up
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The current port is delivered even if it has not changed. port is
                        // updated too, so the next refresh compares against it.
                        port = readTlsPort();
                        listener.onPortChanged(port);
                    }
                }
            });
            // The first poll comes one second after the initial report.
            handler.postDelayed(poll, POLL_INTERVAL);
        }
    }

}

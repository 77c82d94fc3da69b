/*
 * Watches activity manager process callbacks for one uid and posts a message through the sender
 * the first time each process of that uid gains foreground activities. Callbacks arrive only after
 * register succeeds. unregister returns false without calling the service unless registration
 * succeeded. The pids set remembers processes already reported, and onProcessDied removes a pid so
 * that pid is reported again if it returns to the foreground.
 */
package me.fenmedor.brevent.server;

import android.app.ActivityManagerNative;
import android.app.IProcessObserver;
import android.os.RemoteException;

import android.util.ArraySet;

public class ForegroundProcessObserver extends IProcessObserver.Stub {

    private final BinderSender sender;
    private final int uid;
    /**
     * Pids already reported; add returns false for a pid already present, so repeated foreground
     * changes from one process post only once.
     */
    private final ArraySet<Integer> pids;
    /**
     * Volatile because register, unregister and the binder callbacks may run on different threads.
     */
    private volatile boolean registered;

    ForegroundProcessObserver(BinderSender sender, int uid) {
        this.sender = sender;
        this.uid = uid;
        this.pids = new ArraySet<>();
    }

    boolean register() {
        try {
            ActivityManagerNative.getDefault().registerProcessObserver(this);
            ServerLog.logInfo("registerProcessObserver");
            registered = true;
            return true;
        } catch (RuntimeException | RemoteException e) {
            ServerLog.logWarning("cannot registerProcessObserver(" + e.getMessage() + ")");
            return false;
        }
    }

    boolean unregister() {
        if (!registered) {
            return false;
        }
        try {
            ActivityManagerNative.getDefault().unregisterProcessObserver(this);
            ServerLog.logInfo("unregisterProcessObserver");
            return true;
        } catch (RuntimeException | RemoteException e) {
            ServerLog.logWarning("cannot unregisterProcessObserver(" + e.getMessage() + ")");
            return false;
        } finally {
            // Cleared even when the service call fails, so a second unregister returns false
            // without calling the service again.
            registered = false;
        }
    }

    @Override
    public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
        // Only changes into the foreground count; a false flag never posts and never removes the
        // pid.
        if (this.uid == uid && foregroundActivities && pids.add(pid)) {
            ServerLog.logInfo("onForegroundActivitiesChanged, pid: " + pid + ", uid: " + uid);
            sender.post("onForegroundActivitiesChanged");
        }
    }

    @Override
    public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
        // ignore
    }

    public void onProcessStateChanged(int pid, int uid, int procState) {
        // ignore
    }

    @Override
    public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
        // ignore
    }

    @Override
    public void onProcessDied(int pid, int uid) {
        // Dropping the pid lets a later process that reuses the same pid be reported again.
        if (this.uid == uid) {
            ServerLog.logInfo("onProcessDied, pid: " + pid + ", uid: " + uid);
            pids.remove(pid);
        }
    }

}

/*
 * Keeps the server's policy state (brevented, priority, aggressive, pending and stopped package
 * sets, the op-mode template and per-package stop records) and is driven from two sides: dispatch
 * answers the app's requests under the object lock, and messages posted to this Handler's looper
 * carry events that move the top package and the pending set and trigger checkBackground.
 * checkBackground builds a keep set from system dumps (windows, top tasks, processes, audio
 * clients, home-screen widgets, accounts, power), then force-stops the remaining brevented
 * candidates and broadcasts BREVENTED. Package changes arrive through the handlePackage methods
 * and are reported to the app package by broadcast.
 */
package me.fenmedor.brevent.server;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.fenmedor.brevent.protocol.BinderParcel;
import me.fenmedor.brevent.protocol.DisableRequest;
import me.fenmedor.brevent.protocol.RestoreRequest;
import me.fenmedor.common.os.Uids;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.parcel.BaseResult;
import me.fenmedor.parcel.EmptyRequest;
import me.fenmedor.parcel.OpList;
import me.fenmedor.parcel.PackageInfoParcel;
import me.fenmedor.parcel.PackageOpList;
import me.fenmedor.parcel.PackageTimeList;
import me.fenmedor.parcel.PriorityRequest;
import me.fenmedor.parcel.PropertyMap;
import me.fenmedor.parcel.RecordListResponse;
import me.fenmedor.parcel.SinglePackage;
import me.fenmedor.parcel.StateResponse;
import me.fenmedor.parcel.StringRequest;
import me.fenmedor.parcel.UidPackageIds;
import me.fenmedor.parcel.UnknownResult;

/**
 * The server's core, on its own looper: answers the app's requests, and acts on the brevented
 * packages that the event log and the system dumps show in the background.
 */
public class EventHandlerBridge extends Handler {

    /**
     * Every broadcast is restricted to this package through setPackage.
     */
    static final String APP_PACKAGE = "me.fenmedor.brevent";
    /**
     * A package name that setModes and resetModes treat as the template instead of a real package.
     */
    static final String TEMPLATE = "ops-template";
    private static final String ACTION = "me.fenmedor.brevent.intent.action.";
    private static final String EXTRA = "me.fenmedor.brevent.intent.extra.";
    private static final String AUTHORITY = "me.fenmedor.brevent.binder";

    /**
     * A random UUID made once per instance.
     */
    public final String token = UUID.randomUUID().toString();

    private final Context context;
    /**
     * Derived from the uid by Uids.getUserId; dumps, event filtering and broadcasts are all scoped
     * to this user.
     */
    private final int userId;
    /**
     * Wall-clock time of construction; getState reports it and the uptime computed from it.
     */
    private final long startTime = System.currentTimeMillis();
    private final PackageManager packageManager;
    private final AppOpsManager appOps;
    private final ActivityManager activityManager;

    /**
     * Op to mode; filled through requests for the template name and applied by setModes with mode
     * -2.
     */
    private final SparseIntArray template = new SparseIntArray();
    /**
     * Packages the server acts on; checkBackground stops only members of this set.
     */
    private final Set<String> brevented = new ArraySet<>();
    /**
     * Packages never stopped, whatever else holds.
     */
    private final Set<String> priority = new ArraySet<>();
    /**
     * Packages stopped even while the device is plugged in.
     */
    private final Set<String> aggressive = new ArraySet<>();
    /**
     * Brevented packages seen leaving the top or starting in the background since the last check;
     * emptied by every checkBackground that gets past its early return.
     */
    private final Set<String> pending = new ArraySet<>();
    /**
     * Packages stopped by this server; a package leaves it when it comes to the top, is restored
     * or is removed.
     */
    private final Set<String> stopped = new ArraySet<>();
    /**
     * package to {count of stops, elapsed time of the first}
     */
    private final ArrayMap<String, long[]> stops = new ArrayMap<>();
    /**
     * The last package reported on top by an event of type 5; null until the first one.
     */
    private String top;
    /**
     * Set by requestReclaim and consumed, then reset, by the next checkBackground.
     */
    private boolean reclaimNeeded;

    EventHandlerBridge(Looper looper, Context context, int uid) {
        super(looper);
        this.context = context;
        this.userId = Uids.getUserId(uid);
        this.packageManager = context.getPackageManager();
        this.appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public int getUserId() {
        return userId;
    }

    // ---- requests ----

    /**
     * The answer to one request of the app, in the form its code checks.
     */
    public BaseResult dispatch(BaseResult request) {
        // Only the listed exceptions become UnknownResult; any other runtime exception propagates
        // to the caller.
        try {
            return handleRequest(request);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException | SecurityException e) {
            ServerLog.logWarning("cannot handle " + request + ": " + e);
            return UnknownResult.INSTANCE;
        }
    }

    /**
     * Synchronized with handleEvent and the locked parts of checkBackground, so one request never
     * sees the sets changing midway; the first two branches compare identity, so only those exact
     * singleton instances match.
     */
    private synchronized BaseResult handleRequest(BaseResult request) throws PackageManager.NameNotFoundException {
        if (request == PropertyMap.EMPTY) {
            // Answers with a new map built from SystemPropertiesDumper.properties.
            return new PropertyMap(SystemPropertiesDumper.properties);
        } else if (request == ExitResult.INSTANCE) {
            return ExitResult.INSTANCE;
        } else if (request instanceof PriorityRequest) {
            PriorityRequest priorityRequest = (PriorityRequest) request;
            // Example: priority true and aggressive false adds the packages to priority and
            // removes them from aggressive in one request.
            setFlag(priority, priorityRequest.priority, priorityRequest.packageNames);
            setFlag(aggressive, priorityRequest.aggressive, priorityRequest.packageNames);
            return request;
        } else if (request instanceof RestoreRequest) {
            // Only brevented and stopped are cleared; stops records and pending entries stay, and
            // pending ones are ignored later because they are no longer brevented.
            brevented.removeAll(((RestoreRequest) request).packageNames);
            stopped.removeAll(((RestoreRequest) request).packageNames);
            return request;
        } else if (request instanceof DisableRequest) {
            DisableRequest disableRequest = (DisableRequest) request;
            for (String packageName : disableRequest.packageNames) {
                // Enabling returns the package to its default state rather than forcing it
                // enabled; flags 0 leave DONT_KILL_APP unset, so the package's processes may be
                // killed on the change.
                packageManager.setApplicationEnabledSetting(packageName, disableRequest.enable
                        ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
            }
            return request;
        } else if (request instanceof OpList) {
            return getOps();
        } else if (request instanceof PackageOpList) {
            return getPackageOps(((PackageOpList) request).packageName);
        } else if (request instanceof RecordListResponse) {
            return getTemplate();
        } else if (request instanceof UidPackageIds) {
            UidPackageIds ids = (UidPackageIds) request;
            for (String packageName : ids.packageNames) {
                // Packages are handled in order; an unknown name throws midway, earlier packages
                // keep their new modes, and dispatch answers UnknownResult.
                setModes(packageName, ids.mode, ids.ops);
            }
            return EmptyRequest.EMPTY;
        } else if (request instanceof StringRequest) {
            resetModes(((StringRequest) request).text);
            return EmptyRequest.EMPTY;
        } else if (request instanceof PackageTimeList) {
            return getPackageTimes(((PackageTimeList) request).op);
        } else if (request instanceof SinglePackage) {
            return getState(((SinglePackage) request).packageName);
        }
        // A request of any other type, or another instance of a singleton type, is answered with
        // UnknownResult.
        return UnknownResult.INSTANCE;
    }

    private static void setFlag(Set<String> set, boolean flag, Collection<String> packageNames) {
        if (flag) {
            set.addAll(packageNames);
        } else {
            set.removeAll(packageNames);
        }
    }

    private int getPackageUid(String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(packageName, 0).uid;
    }

    /**
     * Every op: its switch (parent) op in mode, its default mode in flags, its name, and its
     * permission in extra.
     */
    private OpList getOps() {
        List<OpList.Op> ops = new ArrayList<>();
        // Op numbers run from 0 to _NUM_OP - 1, one entry per op in that order.
        for (int i = 0; i < AppOpsManager._NUM_OP; ++i) {
            OpList.Op op = new OpList.Op();
            op.op = i;
            op.switchOp = AppOpsManager.opToSwitch(i);
            op.defaultMode = AppOpsManager.opToDefaultMode(i);
            op.name = AppOpsManager.opToName(i);
            op.permission = AppOpsManager.opToPermission(i);
            ops.add(op);
        }
        return new OpList(ops);
    }

    /**
     * The ops the package used (with their times) and the ops whose mode is not the default.
     */
    private PackageOpList getPackageOps(String packageName) throws PackageManager.NameNotFoundException {
        int packageUid = getPackageUid(packageName);
        SparseArray<PackageOpList.OpTime> entries = new SparseArray<>();
        // A null op array asks for every op that has an entry for this uid and package.
        List<AppOpsManager.PackageOps> packageOps = appOps.getOpsForPackage(packageUid, packageName, (int[]) null);
        if (packageOps != null) {
            for (AppOpsManager.PackageOps ops : packageOps) {
                for (AppOpsManager.OpEntry entry : ops.getOps()) {
                    PackageOpList.OpTime opTime = new PackageOpList.OpTime();
                    opTime.op = entry.getOp();
                    // OP_FLAGS_ALL takes the latest access and rejection from any kind of caller.
                    opTime.time = entry.getLastAccessTime(AppOpsManager.OP_FLAGS_ALL);
                    opTime.rejectTime = entry.getLastRejectTime(AppOpsManager.OP_FLAGS_ALL);
                    // Keyed by op number, so a later entry for the same op replaces an earlier
                    // one.
                    entries.put(opTime.op, opTime);
                }
            }
        }
        List<PackageOpList.OpTime> list = new ArrayList<>();
        for (int op = 0; op < AppOpsManager._NUM_OP; ++op) {
            // the stored mode, as set: a foreground-only op reads as MODE_FOREGROUND, not as allowed
            int mode = appOps.unsafeCheckOpRawNoThrow(op, packageUid, packageName);
            PackageOpList.OpTime opTime = entries.get(op);
            // Example: an op never used and still at its default mode is left out; one never used
            // but set away from default is listed with zero times.
            if (opTime == null && mode != AppOpsManager.opToDefaultMode(op)) {
                opTime = new PackageOpList.OpTime();
                opTime.op = op;
            }
            if (opTime != null) {
                // Every listed entry, used or not, carries the raw mode from the check above
                // rather than the mode of the used entry.
                opTime.mode = mode;
                list.add(opTime);
            }
        }
        return new PackageOpList(list);
    }

    private RecordListResponse getTemplate() {
        List<RecordListResponse.Record> records = new ArrayList<>();
        // A snapshot in the order of op numbers, since SparseIntArray keeps its keys sorted.
        for (int i = 0; i < template.size(); ++i) {
            RecordListResponse.Record record = new RecordListResponse.Record();
            record.op = template.keyAt(i);
            record.mode = template.valueAt(i);
            records.add(record);
        }
        return new RecordListResponse(records);
    }

    /**
     * mode -2 applies the template's modes; the template itself stores the modes given.
     */
    private void setModes(String packageName, int mode, Collection<Integer> ops) throws PackageManager.NameNotFoundException {
        // For the template any mode, -2 included, is stored as given for each op.
        if (TEMPLATE.equals(packageName)) {
            for (int op : ops) {
                template.put(op, mode);
            }
            return;
        }
        int packageUid = getPackageUid(packageName);
        // With -2 the ops argument is ignored; example: a template {10 -> 1} leads to setMode(10,
        // uid, package, 1).
        if (mode == -2) {
            for (int i = 0; i < template.size(); ++i) {
                appOps.setMode(template.keyAt(i), packageUid, packageName, template.valueAt(i));
            }
        } else {
            for (int op : ops) {
                appOps.setMode(op, packageUid, packageName, mode);
            }
        }
    }

    /**
     * For the template this empties it; for a package it resets every op that getPackageOps lists,
     * the used ones and those away from default.
     */
    private void resetModes(String packageName) throws PackageManager.NameNotFoundException {
        if (TEMPLATE.equals(packageName)) {
            template.clear();
            return;
        }
        int packageUid = getPackageUid(packageName);
        for (PackageOpList.OpTime entry : getPackageOps(packageName).entries) {
            appOps.setMode(entry.op, packageUid, packageName, AppOpsManager.opToDefaultMode(entry.op));
        }
    }

    private PackageTimeList getPackageTimes(int op) {
        List<PackageTimeList.PackageTime> entries = new ArrayList<>();
        // One entry per package and op entry that the framework reports for this single op.
        List<AppOpsManager.PackageOps> packageOps = appOps.getPackagesForOps(new int[]{op});
        if (packageOps != null) {
            for (AppOpsManager.PackageOps ops : packageOps) {
                for (AppOpsManager.OpEntry entry : ops.getOps()) {
                    PackageTimeList.PackageTime time = new PackageTimeList.PackageTime();
                    time.packageName = ops.getPackageName();
                    time.mode = entry.getMode();
                    time.time = entry.getLastAccessTime(AppOpsManager.OP_FLAGS_ALL);
                    time.rejectTime = entry.getLastRejectTime(AppOpsManager.OP_FLAGS_ALL);
                    entries.add(time);
                }
            }
        }
        return new PackageTimeList(entries);
    }

    /**
     * The state the app's status call shows: stopped and brevented packages, the package's op
     * modes, the enabled and disabled packages; the server and its relay are up.
     */
    private StateResponse getState(String packageName) throws PackageManager.NameNotFoundException {
        // Only the requested package's op modes are included.
        ArrayMap<String, SparseIntArray> opModes = new ArrayMap<>();
        SparseIntArray modes = new SparseIntArray();
        for (PackageOpList.OpTime entry : getPackageOps(packageName).entries) {
            modes.put(entry.op, entry.mode);
        }
        opModes.put(packageName, modes);
        // The dump runs and waits here while the object lock is held, so events and requests wait
        // for it.
        PackageInfoParser packages = dump("package", new PackageInfoParser(userId));
        // all, system, daemon, suspend: server running, service ready, daemon and server alive
        int flags = 1 | 2 | 8 | 16;
        // Copies of stopped, brevented and priority are sent; the uptime is in whole seconds, e.g.
        // 90500 ms after start gives 90.
        return new StateResponse(new ArrayList<>(stopped), new ArrayList<PackageInfoParcel>(),
                new ArrayList<PackageInfoParcel>(), new ArrayList<>(brevented),
                Collections.<String>emptyList(), Collections.<String>emptyList(), new ArrayMap<String, Set<String>>(),
                Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
                null, new ArrayMap<>(), opModes, packages.getDisabledPackages(), packages.getEnabledPackages(),
                new ArrayList<>(priority), startTime, startTime, (System.currentTimeMillis() - startTime) / 1000, flags);
    }

    // ---- binder and broadcasts ----

    /**
     * Hands the binder to the app: the provider call "sendBinder", then the BREVENT broadcast with
     * the BinderParcel extra.
     */
    public boolean sendBinder(BinderSender sender, String message, int targetUid) {
        // The provider call comes first; its failure is only logged and the broadcast is still
        // tried.
        Bundle extras = new Bundle();
        extras.putBinder("BreventBinder", sender);
        try {
            context.getContentResolver().call(Uri.parse("content://" + AUTHORITY), "sendBinder", message, extras);
        } catch (RuntimeException e) {
            ServerLog.logWarning("cannot call provider for " + targetUid + ": " + e);
        }
        // Checks without clearing the flag; an interrupted thread sends no broadcast and gets
        // false.
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        Intent intent = newIntent("BREVENT", null);
        intent.putExtra("BreventBinder", new BinderParcel(sender));
        intent.putExtra(Intent.EXTRA_REFERRER_NAME, message);
        // The result says only whether the broadcast was handed to the framework.
        return sendBroadcast(intent);
    }

    /**
     * Prefixes the action, restricts delivery to the app package, and raises receivers to
     * foreground priority; package info and label are added only when the package resolves,
     * otherwise the intent goes without them.
     */
    private Intent newIntent(String action, String packageName) {
        Intent intent = new Intent(ACTION + action);
        intent.setPackage(APP_PACKAGE);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        if (packageName != null) {
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                intent.putExtra(EXTRA + "PACKAGE_INFO", packageInfo);
                intent.putExtra(Intent.EXTRA_REFERRER_NAME, String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager)));
            } catch (PackageManager.NameNotFoundException e) {
                ServerLog.logWarning("cannot find " + packageName);
            }
        }
        return intent;
    }

    private boolean sendBroadcast(Intent intent) {
        try {
            // Delivered only to the server's user; a RuntimeException from the framework such as a
            // SecurityException is logged and yields false.
            context.sendBroadcastAsUser(intent, UserHandle.of(userId));
            ServerLog.logInfo("sent " + intent.getAction());
            return true;
        } catch (RuntimeException e) {
            ServerLog.logWarningException("cannot send " + intent.getAction(), e);
            return false;
        }
    }

    // ---- packages ----

    /**
     * A new package is brevented; the app tells the user (ADD_PACKAGE, with the list's size).
     */
    public void handlePackageAdded(String packageName) {
        int size;
        synchronized (this) {
            brevented.add(packageName);
            // Read under the same lock as the add, so the size includes this package.
            size = brevented.size();
        }
        // The intent is built outside the lock, so package manager queries do not hold up requests
        // or events.
        Intent intent = newIntent("ADD_PACKAGE", packageName);
        intent.putExtra(EXTRA + "SIZE", size);
        sendBroadcast(intent);
    }

    /**
     * A package disabled by the user is brevented no more.
     */
    public void handlePackageChanged(String packageName) {
        try {
            // DISABLED, DISABLED_USER and DISABLED_UNTIL_USED all compare at or above DISABLED and
            // remove the package.
            if (packageManager.getApplicationEnabledSetting(packageName) >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                handlePackageRemoved(packageName);
            }
        } catch (IllegalArgumentException e) {
            // The framework throws IllegalArgumentException for an unknown package, which is
            // treated as removed.
            handlePackageRemoved(packageName);
        }
    }

    public void handlePackageRemoved(String packageName) {
        synchronized (this) {
            // Priority, aggressive and pending keep the name; pending entries are ignored later
            // because the package is no longer brevented.
            brevented.remove(packageName);
            stopped.remove(packageName);
            stops.remove(packageName);
        }
        // Built without newIntent, so no package lookup is tried for a package that may be gone.
        Intent intent = new Intent(ACTION + "REMOVE_PACKAGE");
        intent.setPackage(APP_PACKAGE);
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        sendBroadcast(intent);
    }

    // ---- events ----

    /**
     * Events of the app's user (or of no user) of a known type.
     */
    public boolean shouldHandle(int type, ArrayMap<String, Object> data) {
        Object user = data.get("user");
        // Type 0 is always rejected; a missing user passes, and a present user must be an Integer
        // equal to userId.
        return type != 0 && (user == null || user instanceof Integer && (Integer) user == userId);
    }

    /**
     * Memory is low: every brevented package in the background is stopped at the next check.
     */
    public void requestReclaim() {
        synchronized (this) {
            // Several requests before the check merge into one reclaim, since the flag is consumed
            // once.
            reclaimNeeded = true;
        }
        // Message 11 runs checkBackground on this handler's looper.
        sendEmptyMessage(11);
    }

    /**
     * A batch of events was read: the packages they left pending are checked.
     */
    public void handleEvents(int count) {
        ServerLog.logDebug("events: " + count);
        // The count is only logged; the check works from pending, not from the events.
        sendEmptyMessage(11);
    }

    @Override
    public void handleMessage(Message message) {
        // 1 carries an event with its type in arg1 and its data in obj; 11 runs the background
        // check; 17 carries a reader error in obj and tells the app with EVENT_ERROR.
        switch (message.what) {
            case 1:
                @SuppressWarnings("unchecked")
                ArrayMap<String, Object> data = (ArrayMap<String, Object>) message.obj;
                handleEvent(message.arg1, data);
                break;
            case 11:
                checkBackground();
                break;
            case 17:
                ServerLog.logWarning("event reader: " + message.obj);
                sendBroadcast(newIntent("EVENT_ERROR", null));
                break;
            default:
                break;
        }
    }

    private synchronized void handleEvent(int type, ArrayMap<String, Object> data) {
        Object component = data.get("component");
        // The package comes from the event's component through EventSupport; events without a
        // component get none and match no branch.
        String packageName = component == null ? null : EventSupport.toPackageName(component.toString());
        // Example: top is brevented A and B comes up, so A becomes pending, top becomes B, B
        // leaves pending and stopped, and a check is queued.
        if (type == 5 && packageName != null && !packageName.equals(top)) {
            // the package on top moved to the background
            if (top != null && brevented.contains(top)) {
                pending.add(top);
            }
            top = packageName;
            pending.remove(top);
            stopped.remove(top);
            sendEmptyMessage(11);
        } else if (type == 1 && packageName != null && brevented.contains(packageName) && !packageName.equals(top)
                && !String.valueOf(data.get("type")).contains("activity")) {
            // a brevented package was started in the background (a service, a receiver, a provider)
            pending.add(packageName);
        } else if (type == 13 && data.get("current") instanceof Integer && data.get("previous") instanceof Integer
                && (Integer) data.get("current") > (Integer) data.get("previous")) {
            // the memory factor rose: memory is getting low; a fall stops nothing
            requestReclaim();
        }
    }

    /**
     * Runs the service's dump into the parser and waits for the read to finish; a missing service
     * or a failed dump is logged and the parser comes back with whatever it parsed, possibly
     * nothing.
     */
    private <T extends DumpPipeReader.LineListener> T dump(String service, T parser, String... args) {
        IBinder binder = EventSupport.getService(service);
        if (binder == null) {
            ServerLog.logWarning("no service " + service);
            return parser;
        }
        try {
            DumpPipeReader reader = new DumpPipeReader(service, parser);
            binder.dumpAsync(reader.getWriteFd(), args);
            reader.awaitReadComplete(false);
        } catch (IOException | RemoteException | RuntimeException e) {
            ServerLog.logWarningException("cannot dump " + service, e);
        }
        return parser;
    }

    private static String packageOf(String processName) {
        int index = processName.indexOf(':');
        // Example: "com.a:remote" gives "com.a"; a name starting with ':' has index 0 and is kept
        // whole.
        return index > 0 ? processName.substring(0, index) : processName;
    }

    /**
     * Stops the brevented packages that are in the background: not on screen, not on top of a
     * task, not playing audio, not a widget on the home screen, not holding the user's accounts,
     * and nothing in the foreground depends on them. While plugged in, only aggressive packages
     * are stopped.
     */
    private void checkBackground() {
        Set<String> candidates = new ArraySet<>();
        boolean reclaim;
        // Pending is copied and the reclaim flag taken under the lock, so the dumps below run
        // without holding it.
        synchronized (this) {
            reclaim = reclaimNeeded;
            reclaimNeeded = false;
            candidates.addAll(pending);
            if (candidates.isEmpty() && !reclaim) {
                return;
            }
        }
        // The keep set starts with the packages that own windows for this user.
        Set<String> keep = new ArraySet<>(dump("input", new WindowDumpParser(userId)).getPackageNames());
        // Packages of tasks on top are kept.
        for (TaskRecord task : dump("activity", new ActivityStackParser(userId), "activities").getRecords()) {
            if (task.top && task.packageNames != null) {
                keep.addAll(task.packageNames);
            }
        }
        ProcessDependencyParser processes = dump("activity",
                new ProcessDependencyParser(userId, new ArraySet<String>()), "processes");
        ArrayMap<String, Set<String>> dependencies = processes.getDependencies();
        ArrayMap<String, Integer> running = processes.getProcesses();
        // Audio client ids are matched against the values of running, and only the first process
        // with that value is kept.
        for (int client : dump("media.audio_flinger", new AudioTrackParser()).getClients()) {
            int index = running.indexOfValue(client);
            if (index >= 0) {
                keep.add(packageOf(running.keyAt(index)));
            }
        }
        // Widgets are taken from the home app that resolves as default; without one, no widget is
        // kept.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeInfo = packageManager.resolveActivity(home, 0);
        if (homeInfo != null && homeInfo.activityInfo != null) {
            keep.addAll(dump("appwidget", new WidgetDumpParser(userId, homeInfo.activityInfo.packageName)).getWidgetNames());
        }
        // The added packages still have to be brevented to be stopped.
        if (reclaim) {
            // on a reclaim every running package is checked by the same rules
            for (int i = 0; i < running.size(); ++i) {
                candidates.add(packageOf(running.keyAt(i)));
            }
        }
        // Account dumps are run only for authenticators whose package is a candidate.
        for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
            // a package whose accounts the user has keeps its sync
            if (candidates.contains(authenticator.packageName) && !dump("account",
                    new UserAccountParser(userId, authenticator.type)).getNames().isEmpty()) {
                keep.add(authenticator.packageName);
            }
        }
        // The battery dump is skipped when the power dump already reports plugged in.
        boolean plugged = dump("power", new PowerPlugParser()).isPlugged()
                || dump("battery", new BatteryParser()).getPower() > 0;
        synchronized (this) {
            // Top is read under the lock, since events may have moved it while the dumps ran.
            if (top != null) {
                keep.add(top);
            }
            for (int i = 0; i < dependencies.size(); ++i) {
                // Keep grows during this single pass, so a package reached only through another
                // one added in the same pass is kept only if that one came earlier.
                if (!Collections.disjoint(dependencies.valueAt(i), keep)) {
                    keep.add(dependencies.keyAt(i));
                }
            }
            // Pending is emptied here, including packages added by events while the dumps ran,
            // which were not among the candidates.
            pending.clear();
            for (String packageName : candidates) {
                // Example: a brevented, non-priority package that is not kept is stopped on
                // battery; while plugged in, only if it is also aggressive.
                if (brevented.contains(packageName) && !keep.contains(packageName) && !priority.contains(packageName)
                        && (!plugged || aggressive.contains(packageName))) {
                    stop(packageName);
                }
            }
        }
    }

    /**
     * Stops the package and tells the app how often it was stopped, and over how long (BREVENTED).
     */
    private void stop(String packageName) {
        // forceStopPackage stops all of the package's processes at once.
        activityManager.forceStopPackage(packageName);
        stopped.add(packageName);
        long now = SystemClock.elapsedRealtime();
        long[] record = stops.get(packageName);
        if (record == null) {
            record = new long[]{0, now};
            stops.put(packageName, record);
        }
        record[0]++;
        ServerLog.logInfo("stopped " + packageName + ", count: " + record[0]);
        Intent intent = newIntent("BREVENTED", packageName);
        intent.putExtra(EXTRA + "COUNT", (int) record[0]);
        // Example: a third stop 600 seconds after the first sends COUNT 3 and INTERVAL 600; the
        // first stop sends INTERVAL 0.
        intent.putExtra(EXTRA + "INTERVAL", (int) ((now - record[1]) / 1000));
        // True when the package has no launcher intent.
        intent.putExtra(EXTRA + "DISABLE", packageManager.getLaunchIntentForPackage(packageName) == null);
        sendBroadcast(intent);
    }

}

/*
 * install must run first: it resets the shared static state (context, top, processes,
 * widgetHosts), puts TAGS into EventLog's tag maps through reflection, and registers one Dump per
 * service name in EventSupport.services. startActivity and getAppWidgetManager then feed that same
 * state, and getUid and getAppWidgetManager use context, which is null until install. Each Dump
 * reads the state under the class lock in dumpAsync, so a dump never sees a startActivity half
 * done.
 */
package me.fenmedor.brevent.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.EventLog;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's part of the server's world on a host without a device (Robolectric):
 * the event-log tag table (/system/etc/event-log-tags), the activity manager's event-log entries
 * when an activity is started, and the dumps of the input, activity, audio, appwidget, package,
 * account, power and battery services. Everything is built from what the run set up: the packages
 * installed, the activities started through startActivity (a force-stopped package's processes
 * leave the list), the widgets bound through getAppWidgetManager, the accounts added, the
 * battery's state. The audio dump lists no tracks: AudioTrackParser needs app uids on /proc.
 */
public final class DeviceStandIn {

    private static final Object[][] TAGS = {
            {30011, "am_proc_died"}, {30014, "am_proc_start"}, {30017, "am_low_memory"},
            {30023, "am_kill"}, {30041, "am_switch_user"}, {30043, "am_set_resumed_activity"},
            {30050, "am_mem_factor"},
    };

    private static Context context;
    private static ComponentName top;
    /**
     * process name to pid, in start order
     */
    private static final ArrayMap<String, Integer> processes = new ArrayMap<>();
    /**
     * host package to the AppWidgetManager it binds its widgets through
     */
    private static final ArrayMap<String, AppWidgetManager> widgetHosts = new ArrayMap<>();
    private static int nextPid = 1000;

    private DeviceStandIn() {

    }

    /**
     * Puts the tag table in EventLog and the dump services in EventSupport.services.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void install(Context context) throws ReflectiveOperationException {
        DeviceStandIn.context = context;
        top = null;
        processes.clear();
        widgetHosts.clear();
        EventLog.getTagName(0);
        Field codes = EventLog.class.getDeclaredField("sTagCodes");
        Field names = EventLog.class.getDeclaredField("sTagNames");
        codes.setAccessible(true);
        names.setAccessible(true);
        for (Object[] tag : TAGS) {
            ((Map<String, Integer>) codes.get(null)).put((String) tag[1], (Integer) tag[0]);
            ((Map<Integer, String>) names.get(null)).put((Integer) tag[0], (String) tag[1]);
        }
        EventSupport.services.put("input", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                pw.println("Input Dispatcher State:");
                pw.println("  Interactive: true");
                pw.println("  Windows:");
                if (top != null) {
                    pw.println("    0: name='Window{" + Integer.toHexString(top.hashCode()) + " u"
                            + UserHandle.myUserId() + " " + top.flattenToShortString()
                            + "}', displayId=0, paused=false, hasFocus=true, visible=true, type=0x00000001, layer=21000");
                }
                pw.println("  MonitoringChannels:");
            }
        });
        EventSupport.services.put("activity", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                int user = UserHandle.myUserId();
                if (args.length > 0 && "processes".equals(args[0])) {
                    ShadowActivityManager am = shadowOf(DeviceStandIn.context.getSystemService(ActivityManager.class));
                    for (int i = processes.size() - 1; i >= 0; --i) {
                        if (am.isPackageForceStopped(processes.keyAt(i).split(":")[0])) {
                            processes.removeAt(i);
                        }
                    }
                    pw.println("ACTIVITY MANAGER RUNNING PROCESSES (dumpsys activity processes)");
                    for (int i = 0; i < processes.size(); ++i) {
                        String name = processes.keyAt(i);
                        int uid = getUid(EventSupport.toPackageName(name.split(":")[0]));
                        pw.println("  *APP* UID " + uid + " ProcessRecord{" + Integer.toHexString(name.hashCode())
                                + " " + processes.valueAt(i) + ":" + name + "/u" + user + "a" + (uid % 100000 - 10000) + "}");
                        pw.println("    user #" + user + " uid=" + uid);
                        pw.println("    packageList={" + name.split(":")[0] + "}");
                    }
                    pw.println("  Process LRU list (sorted by oom_adj, " + processes.size() + " total):");
                } else {
                    pw.println("ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)");
                    if (top != null) {
                        pw.println("  Stack #1: type=standard mode=fullscreen");
                        pw.println("    * TaskRecord{" + Integer.toHexString(top.hashCode()) + " #1 A="
                                + top.getPackageName() + " U=" + user + " StackId=1 sz=1}");
                        // effectiveUid=u0a1 and mCallingUid=0 are printed for every task whatever
                        // its app, whereas a device prints the task's own uid and caller.
                        pw.println("      userId=" + user + " effectiveUid=u0a1 mCallingUid=0");
                        pw.println("      intent={act=android.intent.action.MAIN cmp=" + top.flattenToShortString() + "}");
                        pw.println("      Activities=[" + top.flattenToShortString() + "]");
                        pw.println("      isPersistable=true visible=true");
                    }
                    pw.println("  ResumedActivity: " + (top == null ? "null" : top.flattenToShortString()));
                }
            }
        });
        EventSupport.services.put("media.audio_flinger", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                pw.println("  Tracks:");
                pw.println("    Active Client Session S  Flags   Format Chn mask  SRate ST Usg CT");
                pw.println("  Effect Chains:");
            }
        });
        EventSupport.services.put("appwidget", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                pw.println("Providers:");
                pw.println("Widgets:");
                int user = UserHandle.myUserId();
                for (int i = 0; i < widgetHosts.size(); ++i) {
                    String host = widgetHosts.keyAt(i);
                    AppWidgetManager widgets = widgetHosts.valueAt(i);
                    for (AppWidgetProviderInfo info : widgets.getInstalledProviders()) {
                        for (int id : widgets.getAppWidgetIds(info.provider)) {
                            pw.println("  [" + id + "] id=" + id);
                            pw.println("    host=HostId{user:" + user + ", app:" + getUid(host) + ", hostId:0, pkg:" + host + "}");
                            pw.println("    provider=ProviderId{user:" + user + ", app:" + getUid(info.provider.getPackageName())
                                    + ", cmp:ComponentInfo{" + info.provider.flattenToString() + "}}");
                        }
                    }
                }
                pw.println("Hosts:");
            }
        });
        EventSupport.services.put("package", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                PackageManager pm = DeviceStandIn.context.getPackageManager();
                pw.println("Packages:");
                for (PackageInfo info : pm.getInstalledPackages(0)) {
                    pw.println("  Package [" + info.packageName + "] (" + Integer.toHexString(info.hashCode()) + "):");
                    boolean system = info.applicationInfo != null
                            && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    pw.println("    flags=[ HAS_CODE " + (system ? "SYSTEM " : "") + "]");
                    // installed, hidden, stopped and instant are fixed, so a package force-stopped
                    // during the run still shows stopped=false, unlike a device's package dump,
                    // which reports it as stopped.
                    pw.println("    User " + UserHandle.myUserId() + ": installed=true hidden=false stopped=false enabled="
                            + pm.getApplicationEnabledSetting(info.packageName) + " instant=false");
                }
                pw.println("Hidden system packages:");
            }
        });
        EventSupport.services.put("account", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                int user = UserHandle.myUserId();
                pw.println("User UserInfo{" + user + ":Owner:13}:");
                pw.println("  Accounts: " + AccountManager.get(DeviceStandIn.context).getAccounts().length);
                for (Account account : AccountManager.get(DeviceStandIn.context).getAccounts()) {
                    pw.println("    Account {name=" + account.name + ", type=" + account.type + "}");
                }
                // Active Sessions is always 0 here, whereas a device counts its open account
                // sessions.
                pw.println("  Active Sessions: 0");
            }
        });
        EventSupport.services.put("power", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                BatteryManager battery = DeviceStandIn.context.getSystemService(BatteryManager.class);
                // Charging always reads as AC power here, never USB or wireless, while a device's
                // power dump gives the actual plug type.
                int plugged = battery != null && battery.isCharging() ? BatteryManager.BATTERY_PLUGGED_AC : 0;
                pw.println("POWER MANAGER (dumpsys power)");
                pw.println("  mIsPowered=" + (plugged != 0));
                pw.println("  mPlugType=" + plugged);
                // The level is fixed at 50, unlike a device's power dump, which shows the
                // battery's current level.
                pw.println("  mBatteryLevel=50");
            }
        });
        EventSupport.services.put("battery", new Dump() {
            @Override
            void write(PrintWriter pw, String[] args) {
                Intent battery = DeviceStandIn.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                pw.println("Current Battery Service state:");
                pw.println("  AC powered: " + ((plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0));
                pw.println("  USB powered: " + ((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0));
                pw.println("  Wireless powered: " + ((plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0));
                if (battery != null && battery.hasExtra(BatteryManager.EXTRA_MAX_CHARGING_CURRENT)) {
                    pw.println("  Max charging current: " + battery.getIntExtra(BatteryManager.EXTRA_MAX_CHARGING_CURRENT, 0));
                }
                if (battery != null && battery.hasExtra(BatteryManager.EXTRA_MAX_CHARGING_VOLTAGE)) {
                    pw.println("  Max charging voltage: " + battery.getIntExtra(BatteryManager.EXTRA_MAX_CHARGING_VOLTAGE, 0));
                }
            }
        });
    }

    private static int getUid(String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The AppWidgetManager of the host package: the widgets bound through it are hosted by that
     * package in the appwidget dump.
     */
    public static synchronized AppWidgetManager getAppWidgetManager(String hostPackage)
            throws PackageManager.NameNotFoundException {
        AppWidgetManager widgets = widgetHosts.get(hostPackage);
        if (widgets == null) {
            widgets = AppWidgetManager.getInstance(context.createPackageContext(hostPackage, 0));
            widgetHosts.put(hostPackage, widgets);
        }
        return widgets;
    }

    /**
     * What the activity manager logs when it brings the activity to the top: am_proc_start for a
     * new process, then am_set_resumed_activity. A launch takes a force-stopped package out of
     * its stopped state.
     */
    public static synchronized void startActivity(ComponentName component) {
        int user = UserHandle.myUserId();
        String process = component.getPackageName();
        Set<String> forceStopped = ReflectionHelpers.<Map<Integer, Set<String>>>getStaticField(
                ShadowActivityManager.class, "forceStoppedPackages").get(user);
        if (forceStopped != null) {
            forceStopped.remove(process);
        }
        if (!processes.containsKey(process)) {
            int pid = nextPid++;
            processes.put(process, pid);
            EventLog.writeEvent(EventLog.getTagCode("am_proc_start"), user, pid, getUid(process), process,
                    "activity", component.flattenToShortString());
        }
        top = component;
        EventLog.writeEvent(EventLog.getTagCode("am_set_resumed_activity"), user,
                component.flattenToShortString(), "startActivity");
    }

    /**
     * A service that writes its whole dump into the pipe before the call returns.
     */
    abstract static class Dump extends Binder {

        abstract void write(PrintWriter pw, String[] args);

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) {
            PrintWriter pw = new PrintWriter(new FileOutputStream(fd));
            synchronized (DeviceStandIn.class) {
                write(pw, args == null ? new String[0] : args);
            }
            // like a remote service closing its copy of the pipe when its dump is done
            pw.close();
        }

    }

}

/*
 * Sets up the emulated device, starts BreventServer.main on its own thread and waits for the
 * bridge. It then applies the system properties in a fixed order: account, home widget, battery
 * state, switch packages, steps, and finally the wait. Every package a property names is installed
 * with a fresh uid if missing. Broadcasts are printed as they are recorded until the server's
 * thread ends or the time runs out, and a server still alive is sent ExitResult. The static
 * printed and uid counters are shared by the helpers for the whole run.
 */
package me.fenmedor.brevent.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.UserHandle;
import android.util.EventLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import me.fenmedor.DaemonClient;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.parcel.BaseParcel;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the server as app_process would (BreventServer.main with its String[] arguments) on
 * loopback port 59787, with the command relay stand-in on 59788 and the device stand-in; the app
 * (this run's application) gets its broadcasts, printed as they come. -Dserver.seconds=N keeps it
 * running (until then, or until an ExitResult request); -Dserver.switch=pkg/.A,pkg2/.B installs
 * those packages, reports them added, and starts the activities in that order. Set up before:
 * -Dserver.account=pkg (an account of the package's type), -Dserver.widget=home:pkg/.W (a widget
 * of pkg on the home app home), -Dserver.plugged=N[:current:voltage] (the sticky battery state).
 * Then -Dserver.steps, in order: pkg/.A starts an activity, +pkg reports the package added, and
 * tag:value:... writes an event (am_low_memory:1, am_mem_factor:current:previous).
 * Not a test: run it with -Dtest=ServerMainRun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerLinuxShadow.class)
public class ServerMainRun {

    /**
     * Index of the next recorded broadcast to print. It only grows, so each broadcast is printed
     * once.
     */
    private static int printed;

    /**
     * Next uid for a package installed here, counted up from 10100 so each package gets its own.
     */
    private static int uid = 10100;

    /**
     * Installs the package only if the package manager reports it missing, so an earlier install
     * and its uid stay unchanged. It returns the name so the call can sit inside another call.
     */
    private static String installed(Application application, String packageName) {
        try {
            application.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ServerRequestsTest.install(application, packageName, uid++);
        }
        return packageName;
    }

    private static void printBroadcasts(Application application) {
        // Idles the main looper first so broadcasts queued on it are recorded before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> intents = shadowOf(application).getBroadcastIntents();
        for (; printed < intents.size(); ++printed) {
            Intent intent = intents.get(printed);
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DeviceStandIn.install(application);
        CommandRelay relay = new CommandRelay();
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // server.version is passed as the only argument, or hosted when unset.
                    // Reflective failures are rethrown unchecked because run cannot throw them.
                    BreventServer.main(new String[]{System.getProperty("server.version", "hosted")});
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "BreventServer.main");
        server.start();
        // Polls every 20 ms until the server has set its bridge, and only then queries the relay
        // and applies the settings.
        while (ServerBootstrap.getBridge() == null) {
            Thread.sleep(20);
        }
        System.out.println("server running: " + BaseParcel.isRunning() + ", 127.0.0.1:" + ParcelTransport.PORT
                + ", relay 127.0.0.1:" + DaemonClient.PORT);
        // Queries the relay with two commands. The mock answer is cut to its first 40 characters,
        // and a null answer prints as null.
        System.out.println("relay hidden:\n" + DaemonClient.sendCommand(application, "hidden"));
        String state = DaemonClient.sendCommand(application, "mock " + application.getPackageName());
        System.out.println("relay mock: " + (state == null ? null : state.substring(0, Math.min(state.length(), 40)) + "..."));
        String account = System.getProperty("server.account", "");
        if (!account.isEmpty()) {
            AccountManager accounts = AccountManager.get(application);
            // The property value is used both as the account type and as the authenticator's
            // package, which is installed if missing. So -Dserver.account=pkg makes pkg the
            // account holder.
            shadowOf(accounts).addAuthenticator(new AuthenticatorDescription(account, installed(application, account), 0, 0, 0, 0));
            shadowOf(accounts).addAccount(new Account("user@example.com", account));
        }
        String widget = System.getProperty("server.widget", "");
        if (!widget.isEmpty()) {
            // The part before the first colon names the home app, registered as activity home.Home
            // resolving ACTION_MAIN with CATEGORY_HOME.
            String home = installed(application, widget.split(":")[0]);
            ResolveInfo homeInfo = new ResolveInfo();
            homeInfo.activityInfo = shadowOf(application.getPackageManager()).addActivityIfNotPresent(
                    new ComponentName(home, home + ".Home"));
            shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), homeInfo);
            AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
            // The part after the colon is a flattened component. For example,
            // home:com.example.clock/.W gives provider com.example.clock/com.example.clock.W.
            provider.provider = ComponentName.unflattenFromString(widget.split(":")[1]);
            installed(application, provider.provider.getPackageName());
            AppWidgetManager widgets = DeviceStandIn.getAppWidgetManager(home);
            shadowOf(widgets).addInstalledProvider(provider);
            shadowOf(widgets).setAllowedToBindAppWidgets(true);
            // Binding is allowed first, so widget id 1 is bound to the provider on the home app's
            // manager.
            widgets.bindAppWidgetIdIfAllowed(1, provider.provider);
        }
        // Split on colons, with an unset property giving one empty part that skips the block. 2
        // sets only the plug value, and 2:2000000:5000000 adds current and voltage. Two parts also
        // set only the plug value, since the extras need exactly three.
        String[] plugged = System.getProperty("server.plugged", "").split(":");
        if (!plugged[0].isEmpty()) {
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(plugged[0]));
            if (plugged.length == 3) {
                battery.putExtra(BatteryManager.EXTRA_MAX_CHARGING_CURRENT, Integer.parseInt(plugged[1]))
                        .putExtra(BatteryManager.EXTRA_MAX_CHARGING_VOLTAGE, Integer.parseInt(plugged[2]));
            }
            // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets this
            // state.
            application.sendStickyBroadcast(battery);
        }
        String switches = System.getProperty("server.switch", "");
        // Every switch package is installed and reported as added before any activity starts. Each
        // one is therefore already added when the next activity sends it to the background.
        for (String name : switches.isEmpty() ? new String[0] : switches.split(",")) {
            ComponentName component = ComponentName.unflattenFromString(name.trim());
            installed(application, component.getPackageName());
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), component.getPackageName());
        }
        for (String name : switches.isEmpty() ? new String[0] : switches.split(",")) {
            DeviceStandIn.startActivity(ComponentName.unflattenFromString(name.trim()));
            System.out.println("started " + name.trim());
            // Half a second after each start, and after each step, gives the server time to handle
            // one change before the next.
            Thread.sleep(500);
        }
        String steps = System.getProperty("server.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            step = step.trim();
            // Steps are told apart by their form. A leading + adds a package, a slash marks a
            // component to start, and anything else is an event tag with integer values. For
            // example, am_mem_factor:0:2 writes tag am_mem_factor with values 0 and 2.
            if (step.startsWith("+")) {
                ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), installed(application, step.substring(1)));
            } else if (step.contains("/")) {
                ComponentName component = ComponentName.unflattenFromString(step);
                installed(application, component.getPackageName());
                DeviceStandIn.startActivity(component);
            } else {
                String[] event = step.split(":");
                Object[] values = new Object[event.length - 1];
                for (int i = 1; i < event.length; ++i) {
                    // A value that is not an integer throws NumberFormatException and ends the
                    // run.
                    values[i - 1] = Integer.parseInt(event[i]);
                }
                EventLog.writeEvent(EventLog.getTagCode(event[0]), values);
            }
            System.out.println("step " + step);
            Thread.sleep(500);
        }
        // Waits server.seconds plus a 2 s margin, so with the default of 0 broadcasts are printed
        // for two seconds.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("server.seconds", 0) + 2000L;
        while (server.isAlive() && System.currentTimeMillis() < end) {
            printBroadcasts(application);
            Thread.sleep(100);
        }
        // A last pass prints broadcasts recorded after the loop's final check.
        printBroadcasts(application);
        if (server.isAlive()) {
            // A server still running is asked to exit, and its thread is then given at most 5 s to
            // end.
            ParcelTransport.send(ExitResult.INSTANCE);
        }
        server.join(5000);
        // The relay is closed after the join, whether or not the server thread ended.
        relay.close();
        System.out.println("server stopped: " + !server.isAlive());
    }

}

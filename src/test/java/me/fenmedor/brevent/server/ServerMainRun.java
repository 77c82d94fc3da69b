package me.fenmedor.brevent.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;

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
 * those packages, reports them added, and starts the activities in that order.
 * Not a test: run it with -Dtest=ServerMainRun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerLinuxShadow.class)
public class ServerMainRun {

    private static int printed;

    private static void printBroadcasts(Application application) {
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
                    BreventServer.main(new String[]{System.getProperty("server.version", "hosted")});
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "BreventServer.main");
        server.start();
        while (ServerBootstrap.getBridge() == null) {
            Thread.sleep(20);
        }
        System.out.println("server running: " + BaseParcel.isRunning() + ", 127.0.0.1:" + ParcelTransport.PORT
                + ", relay 127.0.0.1:" + DaemonClient.PORT);
        System.out.println("relay hidden:\n" + DaemonClient.sendCommand(application, "hidden"));
        String state = DaemonClient.sendCommand(application, "mock " + application.getPackageName());
        System.out.println("relay mock: " + (state == null ? null : state.substring(0, Math.min(state.length(), 40)) + "..."));
        String switches = System.getProperty("server.switch", "");
        int uid = 10100;
        for (String name : switches.isEmpty() ? new String[0] : switches.split(",")) {
            ComponentName component = ComponentName.unflattenFromString(name.trim());
            ServerRequestsTest.install(application, component.getPackageName(), uid++);
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), component.getPackageName());
        }
        for (String name : switches.isEmpty() ? new String[0] : switches.split(",")) {
            DeviceStandIn.startActivity(ComponentName.unflattenFromString(name.trim()));
            System.out.println("started " + name.trim());
            Thread.sleep(500);
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("server.seconds", 0) + 2000L;
        while (server.isAlive() && System.currentTimeMillis() < end) {
            printBroadcasts(application);
            Thread.sleep(100);
        }
        printBroadcasts(application);
        if (server.isAlive()) {
            ParcelTransport.send(ExitResult.INSTANCE);
        }
        server.join(5000);
        relay.close();
        System.out.println("server stopped: " + !server.isAlive());
    }

}

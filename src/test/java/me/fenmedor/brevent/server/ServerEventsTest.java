/*
 * Runs the server in-process with three installed packages, one of which holds the user's account.
 * Activity and memory events are then driven through DeviceStandIn and EventLog. The tests check
 * the app's side: which packages the shadow ActivityManager reports as force-stopped, and which
 * BREVENTED and ADD_PACKAGE broadcasts were sent. The server answers on its own threads, so each
 * test polls the recorded broadcasts with a bounded wait. Each test starts the server itself and
 * stops it in finally, so a failed assertion leaves no server running into the next test.
 */
package me.fenmedor.brevent.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.util.EventLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the activity manager's events to the broadcast the app's receiver gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerLinuxShadow.class)
public class ServerEventsTest {

    /**
     * Prefix shared by the broadcast actions; received appends the short name to it.
     */
    private static final String ACTION = "me.fenmedor.brevent.intent.action.";

    /**
     * Returns the package extra of every broadcast recorded so far with the given action, in
     * sending order, so the tests can also check the order of ADD_PACKAGE broadcasts.
     */
    private static List<String> received(Application application, String action) {
        List<String> packages = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                packages.add(intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
            }
        }
        return packages;
    }

    /**
     * com.example.mail, com.example.home and com.example.sync, which holds the user's account.
     */
    private static Application startServerWithAccountHolder() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ServerRequestsTest.install(application, "com.example.mail", 10071);
        ServerRequestsTest.install(application, "com.example.home", 10072);
        ServerRequestsTest.install(application, "com.example.sync", 10073);
        AccountManager accounts = AccountManager.get(application);
        // The authenticator ties the account type to com.example.sync, which makes sync the
        // package holding the user's account.
        shadowOf(accounts).addAuthenticator(new AuthenticatorDescription("com.example.sync", "com.example.sync", 0, 0, 0, 0));
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.example.sync"));
        ServerRequestsTest.startServer();
        return application;
    }

    @Test
    public void packageMovedToBackgroundIsStopped() throws Exception {
        Application application = startServerWithAccountHolder();
        try {
            // Both are added before any activity starts, so each is already added when it leaves
            // the screen.
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), "com.example.sync");
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), "com.example.mail");
            // the package holding the user's account stays when moved to the background
            DeviceStandIn.startActivity(new ComponentName("com.example.sync", "com.example.sync.Main"));
            DeviceStandIn.startActivity(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
            // Starting home sends mail to the background. Sync went there earlier but is spared as
            // the account holder, and home stays on screen.
            DeviceStandIn.startActivity(new ComponentName("com.example.home", "com.example.home.Home"));

            // Waits at most 100 × 50 ms = 5 s for the first BREVENTED broadcast, ending early once
            // one arrives.
            for (int i = 0; i < 100 && received(application, "BREVENTED").isEmpty(); ++i) {
                Thread.sleep(50);
            }
            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            assertTrue(shadowOf(am).isPackageForceStopped("com.example.mail"));
            assertFalse(shadowOf(am).isPackageForceStopped("com.example.home"));
            assertFalse(shadowOf(am).isPackageForceStopped("com.example.sync"));
            assertEquals(Collections.singletonList("com.example.mail"), received(application, "BREVENTED"));
            // ADD_PACKAGE broadcasts follow the order in which the packages were added.
            assertEquals(Arrays.asList("com.example.sync", "com.example.mail"), received(application, "ADD_PACKAGE"));

            // the app's receiver shows the package's notification
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is expected to use the package name as its tag and the name's
            // hashCode as its id.
            assertNotNull(shadowOf(nm).getNotification("com.example.mail", "com.example.mail".hashCode()));
        } finally {
            ServerRequestsTest.stopServer();
        }
    }

    @Test
    public void memoryReclaimStopsRunningPackagesButTheAccountHolder() throws Exception {
        Application application = startServerWithAccountHolder();
        try {
            // running in the background, brevented only after they left the screen
            DeviceStandIn.startActivity(new ComponentName("com.example.sync", "com.example.sync.Main"));
            DeviceStandIn.startActivity(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
            DeviceStandIn.startActivity(new ComponentName("com.example.home", "com.example.home.Home"));
            // Gives the server a second to see the activity changes, so sync and mail are added
            // while already in the background.
            Thread.sleep(1000);
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), "com.example.sync");
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), "com.example.mail");

            // memory going back to normal stops nothing
            EventLog.writeEvent(EventLog.getTagCode("am_mem_factor"), 0, 2);
            Thread.sleep(1000);
            assertEquals(Collections.emptyList(), received(application, "BREVENTED"));

            // am_low_memory is expected to stop every added background package except the account
            // holder.
            EventLog.writeEvent(EventLog.getTagCode("am_low_memory"), 1);
            for (int i = 0; i < 100 && received(application, "BREVENTED").isEmpty(); ++i) {
                Thread.sleep(50);
            }
            // The extra half second lets any later broadcast arrive, so the single-element check
            // would also catch sync being stopped late.
            Thread.sleep(500);
            assertEquals(Collections.singletonList("com.example.mail"), received(application, "BREVENTED"));
        } finally {
            ServerRequestsTest.stopServer();
        }
    }

}

package me.fenmedor.brevent.server;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the activity manager's events to the broadcast the app's receiver gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerLinuxShadow.class)
public class ServerEventsTest {

    private static final String ACTION = "me.fenmedor.brevent.intent.action.";

    private static List<String> received(Application application, String action) {
        List<String> packages = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                packages.add(intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
            }
        }
        return packages;
    }

    @Test
    public void packageMovedToBackgroundIsStopped() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        ServerRequestsTest.install(application, "com.example.mail", 10071);
        ServerRequestsTest.install(application, "com.example.home", 10072);
        ServerRequestsTest.startServer();
        try {
            ServerBootstrap.getPackageListener().onPackageAdded(UserHandle.of(0), "com.example.mail");
            DeviceStandIn.startActivity(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
            DeviceStandIn.startActivity(new ComponentName("com.example.home", "com.example.home.Home"));

            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            for (int i = 0; i < 100 && !shadowOf(am).isPackageForceStopped("com.example.mail"); ++i) {
                Thread.sleep(50);
            }
            assertTrue(shadowOf(am).isPackageForceStopped("com.example.mail"));
            assertTrue(!shadowOf(am).isPackageForceStopped("com.example.home"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, received(application, "ADD_PACKAGE").size());
            assertEquals("com.example.mail", received(application, "BREVENTED").get(0));
            assertTrue(shadowOf(application).hasReceiverForIntent(new Intent(ACTION + "BREVENTED")));
        } finally {
            ServerRequestsTest.stopServer();
        }
    }

}

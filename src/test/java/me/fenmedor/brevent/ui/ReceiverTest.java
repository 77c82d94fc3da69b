package me.fenmedor.brevent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.fenmedor.brevent.R;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.brevent.server.BreventServer;
import me.fenmedor.common.parcel.ExitResult;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private static final String PACKAGE = "com.example.sample";
    private static final String ACTION = "me.fenmedor.brevent.intent.action.";

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(String action, Intent extras) {
        Intent intent = new Intent(ACTION + action).setPackage(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent restore() {
        return new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, PACKAGE).putExtra(Intent.EXTRA_REFERRER_NAME, "Sample");
    }

    /** Reads one request on the server's port and answers nothing. */
    private static Thread answerNothing(ServerSocket server) {
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BaseParcel.read(new DataInputStream(socket.getInputStream()));
            } catch (IOException e) {
                // the test fails on the toast
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void restoreReachesServerAndToastsResult() throws Exception {
        BreventServer.main(Build.VERSION.SDK_INT, "test", 0, true);
        try {
            send("RESTORE", restore());
        } finally {
            ParcelTransport.send(ExitResult.INSTANCE);
            waitUntilPortFree();
        }
        assertEquals(app.getString(R.string.unbrevented_app, "Sample"), ShadowToast.getTextOfLatestToast());
    }

    private static void waitUntilPortFree() throws InterruptedException {
        for (int i = 0; i < 250; ++i) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ParcelTransport.PORT)) {
                Thread.sleep(20);
            } catch (IOException e) {
                return;
            }
        }
    }

    @Test
    public void serverWithoutAnswerGivesFailureToast() throws Exception {
        try (ServerSocket server = new ServerSocket(ParcelTransport.PORT, 1, InetAddress.getLoopbackAddress())) {
            Thread answerer = answerNothing(server);
            send("RESTORE", restore());
            answerer.join(5000);
        }
        assertEquals(app.getString(R.string.unbrevented_app_fail, "Sample"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultBroadcastsShareOneWorkerThread() {
        // as on a device, each broadcast reaches a new receiver
        Intent intent = new Intent(ACTION + "RESTORE").putExtras(restore());
        new BreventServerReceiver().onReceive(app, intent);
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        new BreventServerReceiver().onReceive(app, intent);
        assertTrue(threads.containsAll(Thread.getAllStackTraces().keySet()));
    }

    @Test
    public void brevented_postsDisableAction_andRemovePackageNeedsName() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        send("BREVENTED", new Intent()
                .putExtra("me.fenmedor.brevent.intent.extra.PACKAGE_INFO", info)
                .putExtra("me.fenmedor.brevent.intent.extra.COUNT", 3)
                .putExtra("me.fenmedor.brevent.intent.extra.INTERVAL", 60)
                .putExtra("me.fenmedor.brevent.intent.extra.DISABLE", true));
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(PACKAGE, PACKAGE.hashCode());
        assertNotNull(notification);
        Intent action = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ACTION + "DISABLE", action.getAction());
        assertEquals(PACKAGE, action.getStringExtra(Intent.EXTRA_PACKAGE_NAME));

        send("REMOVE_PACKAGE", new Intent());
        assertNotNull(shadowOf(nm).getNotification(PACKAGE, PACKAGE.hashCode()));
        send("REMOVE_PACKAGE", new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, PACKAGE));
        assertNull(shadowOf(nm).getNotification(PACKAGE, PACKAGE.hashCode()));
    }

}

package me.fenmedor.brevent.ui;

import android.provider.Settings;
import android.util.ArrayMap;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import me.fenmedor.AppState;
import me.fenmedor.DaemonClient;
import me.fenmedor.brevent.R;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.parcel.StateResponse;
import me.fenmedor.stub.AdbdStandIn;
import me.fenmedor.stub.DevicePrograms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLinuxShadow.class)
public class AppStatusTest {

    private final BreventApplication app = (BreventApplication) RuntimeEnvironment.getApplication();

    @Test
    public void applyStatusTakesEachFlagFromTheState() {
        // daemon (8), suspend (16) and extra (256) on; all, system, background and idle off
        StateResponse state = new StateResponse(Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), new ArrayMap<>(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), null, new ArrayMap<>(),
                new ArrayMap<>(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), 1000L, 2000L, 0L, 8 | 16 | 256);
        app.applyStatus(state);
        assertTrue(app.isDaemonAlive());
        assertTrue(app.isServerAlive());
        assertTrue(app.isLoggedIn());
        assertFalse(app.isServerRunning());
        assertFalse(app.isServiceReady());
        assertFalse(app.isProxyRunning());
        assertFalse(app.isSignatureChecked());
        assertFalse(app.isMockEnabled());
    }

    @Test
    public void relayClosingWithoutAnAnswerGivesNoStatus() throws Exception {
        try (ServerSocket relay = new ServerSocket(DaemonClient.PORT, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = relay.accept()) {
                    socket.getInputStream().read();
                } catch (IOException e) {
                    // the test fails on the status
                }
            }).start();
            assertNull(app.fetchStatus());
        }
    }

    @Test
    public void tokenFailingVerificationLeavesTheAppUnpaid() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd5678ef90");
        // the stored tokens' preference key is hidden, and so is the empty string
        PreferenceHelper.getAppPreferences(app).edit().putString("", "abcdef0123456789").apply();
        app.restoreAllState();
        assertFalse(AppState.isPaid());
        assertEquals(0, app.getDaemonDays());
        assertEquals(0, app.getServerDays());
        assertEquals(0, app.getLicenseDays());
        assertNull(app.getStatusText());
        assertFalse(app.applyToken(new JSONObject().put("", "abcdef0123456789")));
    }

    @Test
    public void setUpRunsTheScriptThroughAdbdAndTheServerRuns() throws Exception {
        AdbdStandIn adbd = new AdbdStandIn("123456");
        adbd.start();
        DevicePrograms programs = AppMainRun.setUpDevice(app, adbd);
        try {
            AppMainRun.replyToPairing(app, adbd.getPairingPort() + " 123456");
            AppStartTest.waitFor(adbd::isPaired);
            // the status check finds no server; the port dialog takes adbd's port, the script runs
            // through adbd's shell, and the server it starts hands its binder over
            BreventActivity activity = Robolectric.buildActivity(BreventActivity.class).setup().get();
            TextView status = activity.findViewById(R.id.status);
            AppStartTest.waitFor(() -> app.getString(R.string.status_running).contentEquals(status.getText()));
            assertEquals(adbd.getConnectPort(), PreferenceHelper.getActivityPreferences(activity).getInt("adb_port", -1));
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                    intent -> "me.fenmedor.brevent.intent.action.BREVENT".equals(intent.getAction())));
            String script = new String(Files.readAllBytes(new File(app.getFilesDir().getParentFile(), "brevent.sh").toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(script.startsWith("path=" + new File(app.getApplicationInfo().nativeLibraryDir,
                    System.mapLibraryName("brevent")) + "\n"));
        } finally {
            ParcelTransport.send(ExitResult.INSTANCE);
            programs.stop();
            adbd.stop();
        }
    }

}

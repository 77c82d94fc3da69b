/*
 * Starts the server in-process before each test and stops it afterwards. Requests go over loopback
 * through ParcelTransport, and the tests check the answers. For one installed package, app-op
 * modes are set, read back and reset. Separate cases cover an unknown request, an unknown package
 * and an oversized frame. install, startServer and stopServer are package-level helpers that
 * ServerEventsTest and ServerMainRun also call, so every run sets up and ends the server the same
 * way.
 */
package me.fenmedor.brevent.server;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.BaseResult;
import me.fenmedor.parcel.BooleanRequest;
import me.fenmedor.parcel.EmptyRequest;
import me.fenmedor.parcel.PackageOpList;
import me.fenmedor.parcel.StringRequest;
import me.fenmedor.parcel.UidPackageIds;
import me.fenmedor.parcel.UnknownResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server started through BreventServer.main, asked through the app's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerLinuxShadow.class)
public class ServerRequestsTest {

    /**
     * Installed with uid 10061 before each start; it is the package every op request names.
     */
    private static final String PACKAGE = "com.example.camera";

    /**
     * Registers a package with the shadow package manager, with nothing set but its name and uid.
     */
    static void install(Application application, String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    static void startServer() throws Exception {
        DeviceStandIn.install(RuntimeEnvironment.getApplication());
        // Tests send requests as soon as this returns, so this overload of main must return while
        // the server keeps serving.
        BreventServer.main(35, "test", 1, true);
    }

    static void stopServer() throws Exception {
        // ExitResult is echoed back as the acknowledgement. The loop then waits at most 50 × 20 ms
        // = 1 s for the bridge to clear, so the next start does not meet a server still shutting
        // down.
        assertSame(ExitResult.INSTANCE, ParcelTransport.send(ExitResult.INSTANCE));
        for (int i = 0; i < 50 && ServerBootstrap.getBridge() != null; ++i) {
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        install(RuntimeEnvironment.getApplication(), PACKAGE, 10061);
        startServer();
    }

    @After
    public void tearDown() throws Exception {
        stopServer();
    }

    /**
     * -100 when the list has no entry for the op.
     */
    private static int modeOf(PackageOpList list, int op) {
        // Returns the mode of the first entry whose op matches.
        for (PackageOpList.OpTime entry : list.entries) {
            if (entry.op == op) {
                return entry.mode;
            }
        }
        return -100;
    }

    @Test
    public void setsReadsAndResetsOps() throws Exception {
        int camera = AppOpsManager.OP_CAMERA;
        int audio = AppOpsManager.OP_RECORD_AUDIO;
        // Each UidPackageIds sets one mode for every package and op it names, and EMPTY is the
        // answer on success.
        assertSame(EmptyRequest.EMPTY, ParcelTransport.send(new UidPackageIds(AppOpsManager.MODE_IGNORED,
                Collections.singleton(PACKAGE), Collections.singleton(camera))));
        assertSame(EmptyRequest.EMPTY, ParcelTransport.send(new UidPackageIds(AppOpsManager.MODE_FOREGROUND,
                Collections.singleton(PACKAGE), Collections.singleton(audio))));

        // the stored modes come back, a foreground-only op not read as allowed
        PackageOpList ops = (PackageOpList) ParcelTransport.send(new PackageOpList(PACKAGE));
        assertEquals(AppOpsManager.MODE_IGNORED, modeOf(ops, camera));
        assertEquals(AppOpsManager.MODE_FOREGROUND, modeOf(ops, audio));

        // after the reset the ops are at their default modes again, so the package lists them no more
        assertSame(EmptyRequest.EMPTY, ParcelTransport.send(new StringRequest(PACKAGE)));
        ops = (PackageOpList) ParcelTransport.send(new PackageOpList(PACKAGE));
        assertEquals(-100, modeOf(ops, camera));
        assertEquals(-100, modeOf(ops, audio));
    }

    @Test
    public void errorPaths() throws Exception {
        // a request the server has no answer for, and an unknown package
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ParcelTransport.PORT)) {
            BaseResult.writeTo(new BooleanRequest(), new DataOutputStream(socket.getOutputStream()));
            assertSame(UnknownResult.INSTANCE, BaseParcel.read(new DataInputStream(socket.getInputStream())));
        }
        // Requests that name a package that is not installed get null back through
        // ParcelTransport.
        assertNull(ParcelTransport.send(new PackageOpList("com.example.missing")));
        assertNull(ParcelTransport.send(new UidPackageIds(AppOpsManager.MODE_IGNORED,
                Collections.singleton("com.example.missing"), Collections.singleton(AppOpsManager.OP_CAMERA))));

        // an oversized request gets no answer, and the server goes on
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ParcelTransport.PORT)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // A hand-written frame header: a short, then a length one past MAX_SIZE. The server is
            // expected to close the connection without answering, so read returns -1 at end of
            // stream.
            out.writeShort(2);
            out.writeInt(BaseResult.MAX_SIZE + 1);
            out.flush();
            assertEquals(-1, socket.getInputStream().read());
        }
        // Checks that the dropped connection did not stop the server.
        assertTrue(BaseParcel.isRunning());
    }

}

package me.fenmedor.brevent.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.ArrayMap;

import dalvik.system.PathClassLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import me.fenmedor.AppState;
import me.fenmedor.parcel.StateResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    public void installerTellsTheMissingLibraryAndWritesTheScriptBesideAFoundOne() throws Exception {
        assertNull(app.installBrevent());
        assertEquals("cannot find library brevent", app.getInstallFailReason());

        File libDir = Files.createTempDirectory("lib").toFile();
        File library = new File(libDir, System.mapLibraryName("brevent"));
        assertTrue(library.createNewFile());
        ClassLoader loader = new PathClassLoader("", libDir.getPath(), getClass().getClassLoader());
        Context context = new ContextWrapper(app) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        String script = BreventInstaller.installBrevent(context);
        String text = new String(Files.readAllBytes(new File(script).toPath()), StandardCharsets.UTF_8);
        assertEquals(app.getFilesDir().getParentFile().getName(), new File(script).getParentFile().getName());
        assertTrue(text.startsWith("path=" + library.getPath() + "\n"));
        assertTrue(text.contains("app_process"));
    }

}

package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import me.fenmedor.brevent.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLinuxShadow.class)
public class AppStartTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Fragment find(BreventActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void startsAndPortDialogRefusesEmptyAndTakesValidPort() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BreventApplication);
        BreventActivity activity = Robolectric.buildActivity(BreventActivity.class).setup().get();
        // no server listens here: the status check ends with the port dialog
        waitFor(() -> find(activity, AdbSettingsActivity.TAG_PORT) != null);
        AdbPortDialog portDialog = (AdbPortDialog) find(activity, AdbSettingsActivity.TAG_PORT);
        AlertDialog dialog = (AlertDialog) portDialog.getDialog();
        SharedPreferences preferences = PreferenceHelper.getActivityPreferences(activity);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(portDialog.isAdded());
        assertFalse(preferences.contains("adb_port"));

        EditText port = dialog.findViewById(R.id.adb_port);
        port.setText("70000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(portDialog.isAdded());

        port.setText("5555");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(portDialog.isAdded());
        assertEquals(5555, preferences.getInt("adb_port", -1));

        // the JVM's class loader knows no native library: the report tells why the start failed
        waitFor(() -> find(activity, AdbSettingsActivity.TAG_REPORT) != null);
        ReportDialogFragment report = (ReportDialogFragment) find(activity, AdbSettingsActivity.TAG_REPORT);
        assertEquals("cannot find library brevent", report.getArguments().getString("details"));
        assertEquals(R.string.adb_install_failed, report.getArguments().getInt("message"));
    }

    @Test
    public void portDialogTakesAPortReportedWhileTheAppWasAway() throws Exception {
        ActivityController<BreventActivity> controller = Robolectric.buildActivity(BreventActivity.class).setup();
        BreventActivity activity = controller.get();
        waitFor(() -> find(activity, AdbSettingsActivity.TAG_PORT) != null);
        AdbPortDialog portDialog = (AdbPortDialog) find(activity, AdbSettingsActivity.TAG_PORT);
        controller.pause().stop();
        SystemProperties.set(TlsPortManager.TLS_PORT_PROPERTY, "5555");
        controller.restart().resume();
        waitFor(() -> !portDialog.isAdded());
        assertEquals(5555, PreferenceHelper.getActivityPreferences(activity).getInt("adb_port", -1));
    }

}

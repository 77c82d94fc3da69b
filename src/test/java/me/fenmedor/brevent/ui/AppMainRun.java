package me.fenmedor.brevent.ui;

import android.app.Application;
import android.app.Dialog;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;

import me.fenmedor.brevent.R;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.stub.AdbdStandIn;
import me.fenmedor.stub.DevicePrograms;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (the manifest's application and launcher activity), with the
 * adbd stand-in offering wireless debugging (pairing code from -Dapp.pairingCode, default
 * 123456), the brevent library stand-in where the package installer puts native libraries, and
 * the device programs' stand-ins; it replies to the pairing notification with the pairing port
 * and -Dapp.pair (default: the pairing code; "none" does not reply), and prints the main screen;
 * -Dapp.seconds=N keeps it running and prints changes.
 * Not a test: run it with -Dtest=AppMainRun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLinuxShadow.class)
public class AppMainRun {

    private static String describe(FragmentActivity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append("[").append(activity.getClass().getName()).append("] ")
                .append(activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle());
        screen.append("\n  status: ").append(((TextView) activity.findViewById(R.id.status)).getText());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        screen.append("\n  menu:");
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            screen.append(" [").append(item.getTitle()).append("]");
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            screen.append("\n  dialog ").append(fragment.getTag()).append(": ")
                    .append(fragment.getClass().getSimpleName());
            Dialog dialog = fragment instanceof BaseDialogFragment ? ((BaseDialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                screen.append(" (showing)");
            }
            if (fragment.getArguments() != null && fragment.getArguments().getString("details") != null) {
                screen.append(", details: ").append(fragment.getArguments().getString("details"));
            }
        }
        return screen.toString();
    }

    /**
     * The device's part of the set-up: the library where the package installer extracts native
     * libraries, and the host of the programs that adbd's shell runs.
     */
    static DevicePrograms setUpDevice(Application application, AdbdStandIn adbd) throws IOException {
        File libDir = Files.createTempDirectory("lib").toFile();
        String library = System.mapLibraryName("brevent");
        Files.copy(Paths.get("stubs", "lib", library), new File(libDir, library).toPath());
        application.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        DevicePrograms programs = new DevicePrograms(application);
        programs.start();
        adbd.setProgramsPort(programs.getPort());
        return programs;
    }

    /**
     * What the user's reply to the pairing notification sends: the port and the code.
     */
    static void replyToPairing(Application application, String reply) {
        Intent intent = new Intent("me.fenmedor.brevent.intent.action.PAIR").setClass(application, PairReceiver.class);
        Bundle results = new Bundle();
        results.putCharSequence(BreventPairApplication.KEY_PAIRING, reply);
        RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder(BreventPairApplication.KEY_PAIRING).build()}, intent, results);
        application.sendBroadcast(intent);
    }

    @Test
    public void run() throws Exception {
        String pairingCode = System.getProperty("app.pairingCode", "123456");
        AdbdStandIn adbd = new AdbdStandIn(pairingCode);
        adbd.start();
        Application application = RuntimeEnvironment.getApplication();
        DevicePrograms programs = setUpDevice(application, adbd);
        String pair = System.getProperty("app.pair", pairingCode);
        if (!"none".equals(pair)) {
            replyToPairing(application, adbd.getPairingPort() + " " + pair);
            for (int i = 0; i < 50 && !adbd.isPaired(); ++i) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("paired: " + adbd.isPaired());
        }
        // a device has an Android ID; Robolectric's settings have none
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE));
        System.out.println("application: " + application.getClass().getName()
                + ", adbd stand-in: pairing port " + adbd.getPairingPort() + ", connect port " + adbd.getConnectPort());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> infos = application.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(application, infos.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(infos.get(0).activityInfo.name);
        FragmentActivity activity = Robolectric.buildActivity(type, launcher).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 0) + 3000L;
        String last = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = describe(activity);
            if (!screen.equals(last)) {
                System.out.println(screen);
                last = screen;
            }
            Thread.sleep(200);
        }
        try {
            ParcelTransport.send(ExitResult.INSTANCE);
        } catch (IOException e) {
            // no server runs
        }
        programs.stop();
        adbd.stop();
    }

}

/*
 * Base of the main screen's server set-up. showAdbSetup picks a path by Android version: from
 * Android 11 it asks for adbd's wireless debugging port, and older versions go straight to the
 * manual command. Both paths install the script on the single worker thread, then post the outcome
 * to the main thread. There it either shows a report and records lastFailure, or calls the
 * subclass's refreshStatus, which checks whether the server really runs. Every dialog goes through
 * showDialogFragment, so each tag is shown at most once and nothing is shown while the activity is
 * stopped.
 */
package me.fenmedor.brevent.ui;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.fenmedor.PairingUtils;
import me.fenmedor.brevent.R;

/**
 * The adb part of the main screen: the server is started through adbd's wireless debugging port
 * (Android 11 and up, after pairing), or by hand with the command shown.
 */
public abstract class AdbSettingsActivity extends InsetsActivity {

    /**
     * Tags keep one dialog of each kind: showDialogFragment refuses a tag already present, and
     * dismissDialogFragment finds a dialog by its tag.
     */
    static final String TAG_PORT = "adb_port";
    static final String TAG_PAIR = "pair";
    static final String TAG_STARTING = "starting";
    static final String TAG_MESSAGE = "message";
    static final String TAG_REPORT = "report";

    /**
     * One thread, so installs, starts and status checks run one at a time, in the order they were
     * queued.
     */
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Worker jobs post their results here, because dialogs and views may only be touched on the
     * main thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Why the last install or start failed (the installer keeps its reason per thread).
     */
    protected volatile String lastFailure;

    /**
     * The cast holds because the manifest's BreventApplication extends BreventPairApplication.
     */
    protected BreventPairApplication getPairApplication() {
        return (BreventPairApplication) getApplication();
    }

    /**
     * Shows the dialog unless the activity is stopped or one with the tag is already there.
     */
    protected boolean showDialogFragment(DialogFragment fragment, String tag) {
        if (isStopped()) {
            return false;
        }
        FragmentManager manager = getSupportFragmentManager();
        // This check keeps repeated refreshes from stacking copies of the same dialog; the caller
        // gets false and nothing is shown.
        if (manager.findFragmentByTag(tag) != null) {
            return false;
        }
        fragment.show(manager, tag);
        return true;
    }

    protected void dismissDialogFragment(String tag) {
        // Uses dismissAllowingStateLoss because worker results can arrive after the activity saved
        // its state.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Checks the server again; shows the set-up dialogs while it is not running.
     */
    public abstract void refreshStatus();

    /**
     * Asks for the wireless debugging port where adbd offers it, else shows the manual command.
     */
    protected void showAdbSetup() {
        // VERSION_CODES.R is Android 11, the first version whose adbd offers wireless debugging;
        // older devices go straight to the manual command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showDialogFragment(new AdbPortDialog(), TAG_PORT);
        } else {
            onAdbPortCanceled();
        }
    }

    public void showPairDialog() {
        showDialogFragment(new PairDialogFragment(), TAG_PAIR);
    }

    protected void showReport(int message, String details) {
        // Recorded even when the dialog is refused because the activity is stopped, so the
        // feedback report still carries the reason.
        lastFailure = details;
        ReportDialogFragment fragment = new ReportDialogFragment();
        fragment.setMessageAndDetails(message, details);
        showDialogFragment(fragment, TAG_REPORT);
    }

    /**
     * Installs the script, then runs it through adbd on the given wireless debugging port.
     */
    public void setAdbPort(final int port) {
        // The port is stored before the attempt, so it stays saved even when the start fails.
        PreferenceHelper.getActivityPreferences(this).edit().putInt("adb_port", port).apply();
        MessageProgressFragment progress = new MessageProgressFragment();
        // Shows the target: for port 37000 the message reads "adb " + LOOPBACK + ":37000".
        progress.setMessage("adb " + PairingUtils.LOOPBACK + ":" + port);
        showDialogFragment(progress, TAG_STARTING);
        final BreventBaseApplication application = getPairApplication();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // 0 means success; any other value is the string resource that describes the
                // failure.
                int message = 0;
                String details = null;
                String script = application.installBrevent();
                if (script == null) {
                    message = R.string.adb_install_failed;
                    // Read on this worker thread, right after the install, because the installer
                    // keeps its reason per thread; read from another thread, it would not be this
                    // install's reason.
                    details = BreventInstaller.getFailReason();
                } else {
                    try {
                        // Runs "sh <script>" through adbd's shell on the given port. Any
                        // IOException, such as a refused connection or an unpaired device, becomes
                        // adb_start_failed with the exception's message.
                        PairingUtils.shell(PairingUtils.LOOPBACK, port, "sh " + script);
                    } catch (IOException e) {
                        DebugLog.w("cannot start brevent via adb port " + port, e);
                        message = R.string.adb_start_failed;
                        details = e.getMessage();
                    }
                }
                // Copied into finals so the main-thread Runnable can capture them.
                final int failure = message;
                final String reason = details;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed on both outcomes, before anything else
                        // is shown.
                        dismissDialogFragment(TAG_STARTING);
                        if (failure != 0) {
                            showReport(failure, reason);
                        } else {
                            // Success here only means the shell command ran; refreshStatus checks
                            // whether the server actually answers.
                            refreshStatus();
                        }
                    }
                });
            }
        });
    }

    /**
     * Without a port, the user starts the server by hand: the command is shown.
     */
    public void onAdbPortCanceled() {
        final BreventBaseApplication application = getPairApplication();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final String script = application.installBrevent();
                // Read on the worker thread for the same per-thread reason as in setAdbPort; it
                // only matters when script is null.
                final String reason = BreventInstaller.getFailReason();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (script == null) {
                            showReport(R.string.adb_install_failed, reason);
                        } else {
                            MessageDialogFragment fragment = new MessageDialogFragment();
                            // For a script path p the dialog shows the adb_manual_command text
                            // with "adb shell sh p" filled in.
                            fragment.setMessage(getString(R.string.adb_manual_command, "adb shell sh " + script));
                            showDialogFragment(fragment, TAG_MESSAGE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called by the ok button of AdbSettingsActivityDialog, so the status is checked again after
     * the user acts.
     */
    public void onDialogConfirmed() {
        refreshStatus();
    }

    /**
     * Asks for the pairing code in a notification, and opens the developer options where
     * wireless debugging shows it.
     */
    public void startPairing() {
        // The pairing notification is set up first, then the developer options open, where the
        // code to type into it appears.
        getPairApplication().startPairing();
        getPairApplication().openDevelopmentSettings();
    }

    public void cancelPairing() {
        getPairApplication().cancelPairing();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued jobs finish but takes no new ones; jobs still running post their
        // results to the main handler as usual.
        worker.shutdown();
        super.onDestroy();
    }

}

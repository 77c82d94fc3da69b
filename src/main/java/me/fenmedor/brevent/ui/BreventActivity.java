/*
 * The launcher screen. Every onStart calls refreshStatus, which shows a progress dialog and checks
 * the server on the worker thread, fetching and applying its state if it runs. onStatus then shows
 * the result on the main thread. When the server is not running, onStatus opens the adb set-up
 * inherited from AdbSettingsActivity. The options menu uses string resource ids as item ids and
 * offers pairing, feedback, battery advice and payment. The payment item is removed once AppState
 * reports the app paid.
 */
package me.fenmedor.brevent.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import me.fenmedor.AppState;
import me.fenmedor.brevent.R;
import me.fenmedor.parcel.StateResponse;

/**
 * The launcher activity: shows whether the server runs, and leads through starting it.
 */
public class BreventActivity extends AdbSettingsActivity {

    static final String TAG_PROGRESS = "progress";
    static final String TAG_PAYMENT = "payment";
    static final String TAG_BATTERY = "battery";

    /**
     * Seconds the "not now" button of the payment prompt stays held back.
     */
    static final int PAYMENT_DELAY = 10;

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brevent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        statusView = findViewById(R.id.status);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running on every start means the status is fresh after the user returns from settings or
        // adb.
        refreshStatus();
    }

    @Override
    public void refreshStatus() {
        final BreventBaseApplication application = getPairApplication();
        // The checking flag lives on the application, so only one check runs at a time, even
        // across activity instances. A stopped activity does not check.
        if (application.isChecking() || isStopped()) {
            return;
        }
        // Set on the main thread before the job is queued and cleared in onStatus, so taps in
        // between start no second check.
        application.setChecking(true);
        ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.setMessage(R.string.process_retrieving);
        showDialogFragment(progress, TAG_PROGRESS);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The state is fetched only when the server answers, and it is applied on the
                // worker thread before the result is posted.
                final boolean running = application.checkDaemon(false);
                StateResponse status = running ? application.fetchStatus() : null;
                if (status != null) {
                    application.applyStatus(status);
                }
                // A running server whose state could not be fetched shows status_no_state rather
                // than status_running.
                final boolean fetched = status != null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStatus(running, fetched);
                    }
                });
            }
        });
    }

    void onStatus(boolean running, boolean fetched) {
        BreventBaseApplication application = getPairApplication();
        // Cleared first, so the set-up path started below, or a later start, can check again.
        application.setChecking(false);
        dismissDialogFragment(TAG_PROGRESS);
        StringBuilder text = new StringBuilder();
        if (running) {
            text.append(getString(fetched ? R.string.status_running : R.string.status_no_state));
            String licence = application.getStatusText();
            // The application's status text goes on a second line when there is one.
            if (licence != null) {
                text.append('\n').append(licence);
            }
        } else {
            text.append(getString(R.string.status_stopped));
        }
        statusView.setText(text);
        // Rebuilds the menu so the pay_now item follows the current paid state.
        invalidateOptionsMenu();
        if (!running) {
            // Only a stopped server leads to the adb set-up; showDialogFragment still refuses it
            // while the activity is stopped.
            showAdbSetup();
        }
    }

    public boolean isPaid() {
        return AppState.isPaid();
    }

    public void showPaymentMessage(int message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setMessage(getString(message));
        showDialogFragment(fragment, TAG_MESSAGE);
    }

    /**
     * Shows the payment prompt again, its "not now" button held back for the given seconds.
     */
    public void showPaymentDelay(int message, int delay) {
        if (isStopped()) {
            return;
        }
        // Unlike showDialogFragment, an open prompt is replaced, so choosing pay_now again
        // restarts its timer.
        dismissDialogFragment(TAG_PAYMENT);
        PaymentDelayDialogFragment fragment = new PaymentDelayDialogFragment();
        fragment.setMessageAndTimer(message, delay);
        fragment.show(getSupportFragmentManager(), TAG_PAYMENT);
    }

    public void onPaymentConfirmed() {
        startActivity(new Intent(this, BreventSettings.class));
    }

    /**
     * Sends the device details and the last install failure through any app that takes text.
     */
    public void sendFeedback() {
        BreventBaseApplication application = getPairApplication();
        // Plain text for the report. With no recorded failure, the last line reads "failure:
        // null".
        String details = "Brevent 4.2.9"
                + "\nmodel: " + Build.MODEL + ", sdk: " + Build.VERSION.SDK_INT
                + "\ninstaller: " + application.getInstallerName()
                + "\nstatus: " + statusView.getText()
                + "\nfailure: " + lastFailure;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_logs));
        intent.putExtra(Intent.EXTRA_TEXT, details);
        try {
            // The chooser lets the user pick any app that takes text; with none available, the
            // failure is only logged.
            startActivity(Intent.createChooser(intent, getString(R.string.feedback_logs)));
        } catch (ActivityNotFoundException e) {
            DebugLog.w("cannot send feedback", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Offered only from Android 11, the same condition showAdbSetup uses for wireless
            // debugging.
            menu.add(0, R.string.adb_wifi_pair, 0, R.string.adb_wifi_pair);
        }
        menu.add(0, R.string.feedback_logs, 0, R.string.feedback_logs);
        menu.add(0, R.string.battery_system, 0, R.string.battery_system);
        // Hidden once paid; onStatus rebuilds the menu after each check.
        if (!isPaid()) {
            menu.add(0, R.string.pay_now, 0, R.string.pay_now);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.adb_wifi_pair:
                showPairDialog();
                return true;
            case R.string.feedback_logs:
                // Opens the report dialog with the last failure; nothing is sent from this method.
                showReport(R.string.feedback_report, lastFailure);
                return true;
            case R.string.battery_system:
                BatteryDialogFragment battery = new BatteryDialogFragment();
                battery.setMessage(getString(R.string.battery_message));
                showDialogFragment(battery, TAG_BATTERY);
                return true;
            case R.string.pay_now:
                // The prompt's "not now" button waits PAYMENT_DELAY, that is 10 seconds.
                showPaymentDelay(R.string.payment_required, PAYMENT_DELAY);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

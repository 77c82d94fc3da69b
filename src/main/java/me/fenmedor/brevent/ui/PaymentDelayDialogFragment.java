/*
 * Shows a payment prompt whose "not now" button stays disabled while a countdown in seconds runs.
 * The remaining seconds live in the arguments bundle. onStart starts a CountDownTimer from that
 * value, each tick writes it back and relabels the button, and onStop cancels the timer, so a
 * restart resumes from the stored count. When the count reaches zero the button is enabled and,
 * for a paid user, clicked automatically. Any button click or a cancel reports the message and the
 * leftover delay back to the activity.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import me.fenmedor.brevent.R;

public class PaymentDelayDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private CountDownTimer countDownTimer;

    public PaymentDelayDialogFragment() {
        setArguments(new Bundle());
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Does nothing before the dialog exists. A positive count is shown in the label; for example,
     * 3 seconds left gives the delayed text formatted with 3.
     */
    private void updateConfirmButton(int timer) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        Button confirmButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (timer > 0) {
            confirmButton.setText(getString(R.string.pay_not_now_later, timer));
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setText(R.string.pay_not_now);
            confirmButton.setEnabled(true);
            BreventActivity activity = (BreventActivity) getActivity();
            // A paid user needs no wait, so the enabled button is pressed for them, which goes
            // through onClick.
            if (activity != null && activity.isPaid()) {
                confirmButton.performClick();
            }
        }
    }

    private void reportPayment(int count) {
        BreventActivity activity = (BreventActivity) getActivity();
        if (activity != null) {
            int timer = getTimer();
            int message = getMessage();
            // A zero timer means the countdown finished, so only the message is shown. Otherwise
            // the leftover seconds are scaled by count; for example, 4 seconds left on cancel
            // (count 2) gives a delay of 8.
            if (timer == 0) {
                activity.showPaymentMessage(message);
            } else {
                activity.showPaymentDelay(message, timer * count);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        int timer = getTimer();
        BreventActivity activity = (BreventActivity) getActivity();
        // Paid users, or a countdown already at zero, skip the timer and get an enabled button at
        // once.
        if (timer > 0 && !activity.isPaid()) {
            countDownTimer = new CountDownTimer(timer * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS) {

                @Override
                public void onFinish() {
                    resetTimer();
                }

                @Override
                public void onTick(long leftTime) {
                    // Truncates to whole seconds, so 4999 ms left stores 4; storing also relabels
                    // the button.
                    setTimer((int) (leftTime / DateUtils.SECOND_IN_MILLIS));
                }
            };
            countDownTimer.start();
        } else {
            resetTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops ticks from touching a dialog that is no longer visible; the stored
        // seconds remain for the next onStart.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        reportPayment(2);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button confirms payment, but both buttons still report the delay.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            BreventActivity activity = (BreventActivity) getActivity();
            if (activity != null) {
                activity.onPaymentConfirmed();
            }
        }
        reportPayment(1);
    }

    public int getTimer() {
        return getArguments().getInt("timer");
    }

    void resetTimer() {
        setTimer(0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        FragmentActivity context = getActivity();
        AlertDialog.Builder builder = DialogFactory.createBuilder(context);
        builder.setTitle(getString(R.string.brevent) + " 4.2.9");
        int messageId = getMessage();
        // The sort message takes the name of the currently chosen sort method as its format
        // argument, looked up by index in the sort_method array.
        if (messageId != R.string.payment_sort) {
            builder.setMessage(messageId);
        } else {
            int index = SortPreferences.getSortIndex(context);
            String message = getString(R.string.payment_sort, getResources().getStringArray(R.array.sort_method)[index]);
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.pay_now, this);
        builder.setNeutralButton(R.string.pay_not_now, this);
        return builder.create();
    }

    /**
     * Every timer change goes through here so the saved value and the button label stay in step.
     */
    void setTimer(int timer) {
        getArguments().putInt("timer", timer);
        updateConfirmButton(timer);
    }

    public int getMessage() {
        return getArguments().getInt("message");
    }

    /**
     * Both values must be set before the dialog is shown; the timer is in seconds.
     */
    public void setMessageAndTimer(int message, int timer) {
        getArguments().putInt("message", message);
        getArguments().putInt("timer", timer);
    }
}

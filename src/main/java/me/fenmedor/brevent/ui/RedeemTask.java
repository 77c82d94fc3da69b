/*
 * Submits a redeem code to the "redeem" endpoint on a background thread and reports the reply on
 * the main thread. The activity is held weakly so the running task does not keep it alive.
 */
package me.fenmedor.brevent.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class RedeemTask extends AsyncTask<String, Void, AlipayResult> {

    private final WeakReference<PaymentActivity> activityRef;

    public RedeemTask(PaymentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected AlipayResult doInBackground(String... strings) {
        PaymentActivity activity = activityRef.get();
        if (activity == null) {
            return null;
        }
        BreventBaseApplication application = (BreventBaseApplication) activity.getApplication();
        // The id is sent as lowercase hex, so 255 becomes "ff"; strings[0] is the code.
        String params = "androidId=" + Long.toHexString(application.getAndroidId()) +
            "&code=" + strings[0] + "&openid=" + application.getOpenId();
        return application.requestGet("redeem", params);
    }

    @Override
    protected void onPostExecute(AlipayResult result) {
        PaymentActivity activity = activityRef.get();
        if (activity != null) {
            String message = result.getMessage();
            // A blank message shows no toast, but the status is still passed on.
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            activity.onPaymentResult(result.getStatus());
        }
    }
}

/*
 * Runs one payment lookup off the main thread. The three execute arguments (trade number, name,
 * account id) are built into a query string with device and user identifiers and sent through the
 * application's request helper. The result is delivered back to the activity on the main thread.
 */
package me.fenmedor.brevent.ui;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AlipayQueryTask extends AsyncTask<String, Void, AlipayResult> {

    /**
     * Weak so a running query does not keep a finished activity alive; both steps check it for
     * null and skip their work if it is gone.
     */
    private final WeakReference<PaymentActivity> activityRef;

    public AlipayQueryTask(PaymentActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected AlipayResult doInBackground(String... params) {
        PaymentActivity activity = activityRef.get();
        if (activity == null) {
            return null;
        }
        BreventBaseApplication application = (BreventBaseApplication) activity.getApplication();
        // The name and id are URL-encoded but the trade number is appended as given; the android
        // id is written in hex, so 255 becomes "ff".
        String body = "androidId=" + Long.toHexString(application.getAndroidId()) +
                "&tradeNo=" + params[0] +
                "&alipayName=" + BreventBaseApplication.urlEncode(params[1]) +
                "&alipayId=" + BreventBaseApplication.urlEncode(params[2]) +
                "&openid=" + application.getOpenId();
        return application.requestGet("alipay", body);
    }

    @Override
    protected void onPostExecute(AlipayResult result) {
        PaymentActivity activity = activityRef.get();
        if (activity != null) {
            activity.onAlipayResult(result);
        }
    }

}

/*
 * Shows and dismisses payment dialogs by fragment tag and handles the results of payment queries.
 * onAlipayResult shows the server's message and closes the Alipay dialog once the application
 * accepts the token. It then passes the status on to onPaymentResult, which reloads the
 * application's state and recreates the activity.
 */
package me.fenmedor.brevent.ui;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Base of the screens that take a payment: shows the payment server's answers. Only a token that
 * passes the application's own verification changes the paid state.
 */
public abstract class PaymentActivity extends BaseActivity {

    static final String FRAGMENT_REDEEM = "redeem";

    static final String FRAGMENT_ALIPAY = "alipay";

    void showDialog(DialogFragment fragment, String tag) {
        // A fragment already under this tag means the dialog is showing, so a second call does
        // nothing.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            fragment.show(getSupportFragmentManager(), tag);
        }
    }

    private void dismissDialog(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // dismissAllowingStateLoss does not throw when the activity has already saved its state.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * An error leaves the Alipay dialog open for another try; a reply whose token verifies closes
     * it.
     */
    public void onAlipayResult(AlipayResult result) {
        String message = result.getMessage();
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        // applyToken is not called at all when the result carries an error.
        if (TextUtils.isEmpty(result.getError()) && application.applyToken(result.getObject())) {
            dismissDialog(FRAGMENT_ALIPAY);
        }
        onPaymentResult(result.getStatus());
    }

    /**
     * A positive status means the server took the payment: the stored tokens are read and
     * verified again, and the screen is rebuilt with the state they give.
     */
    public void onPaymentResult(int status) {
        // recreate rebuilds the activity so that it shows the state that was just restored.
        if (status > 0) {
            ((BreventBaseApplication) getApplication()).restoreAllState();
            recreate();
        }
    }

}

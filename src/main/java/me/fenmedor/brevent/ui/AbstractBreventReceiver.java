/*
 * Turns action broadcasts into package-state requests, toasts and per-package notifications.
 * NORMAL, RESTORE and DISABLE actions send one request for one package on a shared single-thread
 * executor, wait up to five seconds for the reply, clear that package's notification and show a
 * result toast. AGGRESSIVE, ADD_PACKAGE and BREVENTED actions post notifications whose taps and
 * buttons are PendingIntents aimed at BreventServerReceiver or at activities, each with a fresh
 * request code from a shared counter. Every per-package notification is posted and cancelled with
 * the package name as tag and its hashCode as id, so a later one replaces an earlier one. Any
 * binder and login code found in the intent are handled before the action is dispatched.
 */
package me.fenmedor.brevent.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import me.fenmedor.brevent.R;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.IconLoader;
import me.fenmedor.brevent.protocol.BinderParcel;
import me.fenmedor.brevent.protocol.DisableRequest;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.parcel.PriorityRequest;
import me.fenmedor.brevent.protocol.RestoreRequest;
import me.fenmedor.parcel.StateResponse;

public abstract class AbstractBreventReceiver extends BroadcastReceiver {

    /**
     * Shared by every notification method, this counter gives each PendingIntent its own request
     * code. It starts from StateResponse.getElapsedSeconds(). With FLAG_UPDATE_CURRENT, a matching
     * request code and equal intent would reuse an existing PendingIntent and overwrite its
     * extras, so distinct codes keep older notifications pointing at their own package.
     */
    private static final AtomicInteger nextRequestCode = new AtomicInteger(StateResponse.getElapsedSeconds());
    /**
     * One core thread, so package-state requests run one at a time in the order they were
     * submitted, across all receiver instances.
     */
    private static final ExecutorService executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Runs requestPackageState on the executor and blocks the calling thread until it replies or
     * five seconds pass. A timeout, interruption or failure leaves result null, which counts as
     * failure, and a timed-out task is not cancelled. The package's notification is cleared
     * whatever the outcome, and only then is the toast skipped if hideToast is set.
     */
    private void showResultToast(Context context, String packageName, String label, boolean restore, boolean hideToast, boolean disable) {
        BreventBaseApplication app = (BreventBaseApplication) context.getApplicationContext();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The login code is read when the task runs, after onReceive has already stored
                // the code from this intent.
                return requestPackageState(packageName, app.getLoginCode(), restore, disable);
            }
        });
        Boolean result = null;
        try {
            result = future.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            DebugLog.e(BreventBaseApplication.errorMessage(e));
        } catch (InterruptedException | ExecutionException e) {
            DebugLog.e("future exception", e);
        }
        try {
            // Uses the same tag and id pair as the notify calls, so this removes the notification
            // the user just acted on. A null packageName makes hashCode throw a
            // NullPointerException, which the catch below absorbs.
            BreventNotifications.getNotificationManager(context).cancel(packageName, packageName.hashCode());
        } catch (RuntimeException e) {
            // ignore
        }
        if (hideToast) {
            return;
        }
        int resource;
        // Objects.equals treats a null result from a timeout or exception as failure without
        // unboxing it.
        if (Objects.equals(Boolean.TRUE, result)) {
            // disable is checked first, so it wins over restore, matching the order in
            // requestPackageState. For example, restore true, disable false and a true result pick
            // unbrevented_app.
            if (disable) {
                resource = R.string.disabled_app;
            } else {
                resource = restore ? R.string.unbrevented_app : R.string.normaled_app;
            }
        } else {
            if (disable) {
                resource = R.string.disabled_app_fail;
            } else {
                resource = restore ? R.string.unbrevented_app_fail : R.string.normaled_app_fail;
            }
        }
        // The label comes from the intent extra and is formatted into the chosen string.
        Toast.makeText(context, context.getResources().getString(resource, label), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts an auto-cancelling notification on the "aggressive" channel whose tap broadcasts
     * NORMAL for this package. That tap leads to showResultToast with restore and disable both
     * false.
     */
    static void showAggressiveNotification(Context context, PackageInfo packageInfo) {
        PackageManager pm = PackageUtils.getPackageManager(context);
        String label = PackageLabels.getLabel(pm, packageInfo);
        NotificationManager nm = BreventNotifications.getNotificationManager(context);
        Notification.Builder builder = BreventNotifications.createBuilder(context, "aggressive", R.string.notification_auto_aggressive, NotificationManager.IMPORTANCE_HIGH);
        builder.setAutoCancel(true);
        builder.setColor(ThemeUtils.resolveColor(context, android.R.attr.colorAccent));
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_stat_brevent);

        // The label travels in EXTRA_REFERRER_NAME, and onReceive reads it back from there as the
        // label for the result toast.
        Intent normalIntent = new Intent(context, BreventServerReceiver.class);
        normalIntent.setAction("me.fenmedor.brevent.intent.action.NORMAL");
        normalIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageInfo.packageName);
        normalIntent.putExtra(Intent.EXTRA_REFERRER_NAME, label);
        // drawableToBitmap can throw for icons without an intrinsic size, and callers in onReceive
        // catch RuntimeException for that case.
        Bitmap icon = drawableToBitmap(IconLoader.loadIcon(context, packageInfo));
        builder.setLargeIcon(icon);
        builder.setContentTitle(context.getString(R.string.aggressive_app, label));
        PendingIntent normalPendingIntent = PendingIntent.getBroadcast(
                context, nextRequestCode.getAndIncrement(), normalIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentText(context.getString(R.string.normal_app));
        builder.setContentIntent(normalPendingIntent);
        // Tag plus id is the key shared with showResultToast and REMOVE_PACKAGE, so posting here
        // replaces any other notification this class showed for the same package.
        nm.notify(packageInfo.packageName,
                packageInfo.packageName.hashCode(),
                builder.build());
    }

    /**
     * Posts a notification on the "brevent" channel with three targets. A tap opens
     * BreventActivity for the package, the unbrevent button broadcasts RESTORE, and an open button
     * through BreventLauncher is added only when the package has a launch intent.
     */
    @SuppressLint("WrongConstant")
    static void showBreventNotification(Context context, PackageInfo packageInfo, int size) {

        String packageName = packageInfo.packageName;
        PackageManager pm = PackageUtils.getPackageManager(context);
        String label = PackageLabels.getLabel(pm, packageInfo);
        NotificationManager nm = BreventNotifications.getNotificationManager(context);
        Notification.Builder builder = BreventNotifications.createBuilder(context, "brevent", R.string.notification_auto_brevent, NotificationManager.IMPORTANCE_HIGH);
        builder.setAutoCancel(true);
        builder.setColor(ThemeUtils.resolveColor(context, android.R.attr.colorAccent));
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_stat_brevent);

        builder.setContentTitle(context.getString(R.string.brevent_auto_update));

        Intent restoreIntent = new Intent(context, BreventServerReceiver.class);
        restoreIntent.setAction("me.fenmedor.brevent.intent.action.RESTORE");
        restoreIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        restoreIntent.putExtra(Intent.EXTRA_REFERRER_NAME, label);

        Bitmap icon = drawableToBitmap(IconLoader.loadIcon(context, packageInfo));
        builder.setLargeIcon(icon);
        builder.setContentText(
                context.getString(R.string.brevented_app, label));
        Intent intent = new Intent(context, BreventActivity.class);
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        // NEW_TASK together with CLEAR_TASK starts BreventActivity in a fresh task, replacing any
        // existing task that holds it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each of the up to three PendingIntents built here takes its own request code from the
        // counter.
        PendingIntent pi = PendingIntent.getActivity(context, nextRequestCode.getAndIncrement(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);

        pi = PendingIntent.getBroadcast(
                context, nextRequestCode.getAndIncrement(), restoreIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(0, context.getString(R.string.action_unbrevent), pi);
        // This is null when the package has no launcher activity, and then the open button is left
        // out.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            intent = new Intent(context, BreventLauncher.class);
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
            pi = PendingIntent.getActivity(context, nextRequestCode.getAndIncrement(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(
                    0, context.getString(R.string.context_menu_open), pi);
        }
        nm.notify(packageName, packageName.hashCode(), builder.build());
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap. Any other drawable is drawn at its
     * intrinsic size into a new ARGB_8888 bitmap. Drawables that report -1 for width or height,
     * such as plain color drawables, make Bitmap.createBitmap throw IllegalArgumentException.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof  BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Posts an "unbrevent" channel notification whose tap broadcasts DISABLE when disable is set
     * and RESTORE otherwise. The detail text shows count and interval seconds formatted by
     * DateUtils.formatElapsedTime; for example, an interval of 125 is shown as 02:05.
     */
    static void showBreventedNotification(Context context, PackageInfo packageInfo, int count, int interval, boolean disable) {
        PackageManager pm = PackageUtils.getPackageManager(context);
        String label = PackageLabels.getLabel(pm, packageInfo);
        NotificationManager nm = BreventNotifications.getNotificationManager(context);
        Notification.Builder builder = BreventNotifications.createBuilder(context, "unbrevent", R.string.notification_auto_unbrevent, NotificationManager.IMPORTANCE_HIGH);
        builder.setAutoCancel(true);
        builder.setColor(ThemeUtils.resolveColor(context, android.R.attr.colorAccent));
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_stat_brevent);

        Bitmap icon = drawableToBitmap(IconLoader.loadIcon(context, packageInfo));
        builder.setLargeIcon(icon);
        Intent intent = new Intent(context, BreventServerReceiver.class);
        intent.setAction(disable ? "me.fenmedor.brevent.intent.action.DISABLE" : "me.fenmedor.brevent.intent.action.RESTORE");
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, packageInfo.packageName);
        intent.putExtra(Intent.EXTRA_REFERRER_NAME, label);

        PendingIntent contentIntent = PendingIntent.getBroadcast(
                context, nextRequestCode.getAndIncrement(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        if (disable) {
            builder.setContentTitle(context.getString(R.string.recommend_disable_app, label));
            builder.setContentText(context.getString(R.string.recommend_disable_app_detail,
                    count, DateUtils.formatElapsedTime(interval)));
        } else {
            builder.setContentTitle(context.getString(R.string.recommend_unbrevent_app, label));
            builder.setContentText(context.getString(R.string.recommend_unbrevent_app_detail,
                    count, DateUtils.formatElapsedTime(interval)));
        }

        nm.notify(packageInfo.packageName, packageInfo.packageName.hashCode(), builder.build());
    }

    /**
     * Builds a one-package request chosen by disable, then restore, then neither, and sends it
     * synchronously. The call counts as a success only if the reply is the same request type that
     * was sent; for example, a RestoreRequest sent and a RestoreRequest received gives true. An
     * IOException or null reply gives false, as does a reply of any other type. Called on the
     * executor thread from showResultToast.
     */
    boolean requestPackageState(String packageName, String loginCode, boolean restore, boolean disable) {
        BaseParcel request;
        Set<String> packages = Collections.singleton(packageName);
        if (disable) {
            request = new DisableRequest(false, packages);
        } else if (restore) {
            request = new RestoreRequest(packages, false);
        } else {
            request = new PriorityRequest(packages, false, false);
        }
        // Copies whatever login code the application holds at send time onto the request, which
        // may be null if none has been stored yet.
        request.loginCode = loginCode;
        BaseParcel response = null;
        try {
            response = ParcelTransport.send(request);
        } catch (IOException e) {
            DebugLog.e(BreventBaseApplication.errorMessage(e), e);
        }
        if (response == null) {
            return false;
        } else {
            if (disable) {
                return response instanceof DisableRequest;
            } else if (restore) {
                return response instanceof RestoreRequest;
            } else {
                return response instanceof PriorityRequest;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action except PAIR uses the wrapped context from here on.
        String action = intent.getAction();
        DebugLog.d("received: " + action);
        // Without an action nothing can be dispatched, so the login code and binder extras are
        // ignored too.
        if (action == null) {
            return;
        }
        Context safeContext = ContextUtils.wrap(context);
        Resources resources = safeContext.getResources();
        BreventBaseApplication app = (BreventBaseApplication) safeContext.getApplicationContext();
        String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
        String label = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        String loginCode = intent.getStringExtra(Intent.EXTRA_REMOTE_INTENT_TOKEN);
        // A BinderParcel extra with a non-null binder triggers a notification refresh before
        // dispatch. The start notification is shown only when the binder is valid and the action
        // is BREVENT. Any other combination just marks the notification as shown.
        Parcelable parcelable = intent.getParcelableExtra("BreventBinder");
        if (parcelable instanceof BinderParcel) {
            IBinder binder = ((BinderParcel) parcelable).binder;
            if (binder != null) {
                boolean valid = BinderUtils.isBinderValid(binder);
                BreventNotifications.updateNotifications(safeContext);
                if (valid && "me.fenmedor.brevent.intent.action.BREVENT".equals(action)) {
                    app.showNotificationOnStart(false);
                } else {
                    app.setNotificationShown(true);
                }
            }
        }
        PackageInfo packageInfo = intent.getParcelableExtra("me.fenmedor.brevent.intent.extra.PACKAGE_INFO");
        // Stored for every action before the switch, so the request task queued by showResultToast
        // sees this intent's code.
        app.setLoginCodeAndNotify(loginCode);
        switch (action) {
            case "me.fenmedor.brevent.intent.action.NORMAL":
                showResultToast(safeContext, packageName, label, false, false, false);
                break;
            case "me.fenmedor.brevent.intent.action.RESTORE":
                // Defaults to false, so a RESTORE without this extra shows its result toast.
                boolean hideToast = intent.getBooleanExtra("me.fenmedor.brevent.intent.extra.HIDE_TOAST", false);
                showResultToast(safeContext, packageName, label, true, hideToast, false);
                break;
            case "me.fenmedor.brevent.intent.action.DISABLE":
                showResultToast(safeContext, packageName, label, false, false, true);
                break;
            case "me.fenmedor.brevent.intent.action.WORKING":
                Toast.makeText(safeContext, resources.getString(R.string.toast_working), Toast.LENGTH_LONG).show();
                break;
            case "me.fenmedor.brevent.intent.action.AGGRESSIVE":
                // Notification building failures, such as an icon that cannot become a bitmap, are
                // caught so the receiver does not crash.
                try {
                    if (packageInfo != null) {
                        showAggressiveNotification(safeContext, packageInfo);
                    }
                } catch (RuntimeException e) {
                    // ignore
                }
                break;
            case "me.fenmedor.brevent.intent.action.PAIR":
                // Pair intents are handled only on Android 11 (API level R) and later, and are
                // dropped on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ((BreventPairApplication)app).handlePairIntent(intent);
                }
                break;
            case "me.fenmedor.brevent.intent.action.ADD_PACKAGE":
                if (packageInfo != null) {
                    // The size extra defaults to 0 when it is absent.
                    int size = intent.getIntExtra("me.fenmedor.brevent.intent.extra.SIZE", 0);
                    try {
                        showBreventNotification(safeContext, packageInfo, size);
                    } catch (RuntimeException e) {
                        // ignore
                    }
                }
                break;
            case "me.fenmedor.brevent.intent.action.REMOVE_PACKAGE":
                try {
                    NotificationManager nm = BreventNotifications.getNotificationManager(safeContext);
                    // Without a package name there is no tag to cancel, so nothing is done.
                    if (nm != null && packageName != null) {
                        nm.cancel(packageName, packageName.hashCode());
                    }
                } catch (RuntimeException e) {
                    // ignore
                }
                break;
            case "me.fenmedor.brevent.intent.action.EVENT_ERROR":
                app.showEventError();
                break;
            case "me.fenmedor.brevent.intent.action.BREVENTED":
                if (packageInfo != null) {
                    // Missing count or interval extras default to 0, so the text then shows 0 and
                    // 00:00. A missing disable flag means the tap sends RESTORE.
                    int count = intent.getIntExtra("me.fenmedor.brevent.intent.extra.COUNT", 0);
                    int interval = intent.getIntExtra("me.fenmedor.brevent.intent.extra.INTERVAL", 0);
                    boolean disable = intent.getBooleanExtra("me.fenmedor.brevent.intent.extra.DISABLE", false);
                    try {
                        showBreventedNotification(safeContext, packageInfo, count, interval, disable);
                    } catch (RuntimeException e) {
                        // ignore
                    }
                }
                break;
            // BREVENT and unknown actions end here, and BREVENT's only effect is in the binder
            // block above.
            default:
                break;
        }
    }

}

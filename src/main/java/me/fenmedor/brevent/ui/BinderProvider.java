/*
 * Receives a binder handed over through ContentProvider.call and passes it to BinderUtils, then
 * refreshes the notification and records on the application whether the start notification is
 * still due. attachInfo checks the manifest entry before anything else runs. Every query, insert,
 * update, delete and getType method is a stub that returns null or 0, so call is the only working
 * entry point.
 */
package me.fenmedor.brevent.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import me.fenmedor.parcel.BinderHolder;

abstract class BinderProvider extends ContentProvider {

    /**
     * Attaching fails at once with UnsupportedOperationException when the manifest entry is
     * multiprocess or not exported, so the provider runs in a single process and is reachable
     * through call from outside the app.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.multiprocess) {
            throw new UnsupportedOperationException("android:multiprocess should be false");
        }
        if (!info.exported) {
            throw new UnsupportedOperationException("android:exported should be false");
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (extras == null) {
            return null;
        }
        // Any other method name, or extras without a binder under "BreventBinder", falls through
        // and returns null with nothing changed.
        if ("sendBinder".equals(method)) {
            extras.setClassLoader(BinderHolder.class.getClassLoader());
            IBinder binder = extras.getBinder("BreventBinder");
            if (binder != null) {
                boolean result = BinderUtils.updateBinder(binder);
                ServiceHelper.updateNotification(getContext());
                BreventBaseApplication application = (BreventBaseApplication) getContext().getApplicationContext();
                // The start notification is skipped only when the binder update succeeded and arg
                // is exactly "started". A failed update or any other arg marks the notification as
                // already shown.
                if (result && "started".equals(arg)) {
                    application.showNotificationOnStart(false);
                } else {
                    application.setNotificationShown(true);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        DebugLog.i("created binder provider");
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}

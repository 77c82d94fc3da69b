/*
 * Wraps one IBinder so it can travel as a Parcelable extra: writeToParcel writes it as a strong
 * binder and CREATOR rebuilds it through the package-private constructor reading the same value.
 */
package me.fenmedor.brevent.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's binder, as an intent extra.
 */
public class BinderParcel implements Parcelable {

    public final IBinder binder;

    public BinderParcel(IBinder binder) {
        this.binder = binder;
    }

    BinderParcel(Parcel in) {
        // Must read exactly what writeToParcel writes, a single strong binder.
        this.binder = in.readStrongBinder();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    /**
     * The framework looks up this static field by name to unparcel the extra.
     */
    public static final Creator<BinderParcel> CREATOR = new Creator<BinderParcel>() {
        @Override
        public BinderParcel createFromParcel(Parcel in) {
            return new BinderParcel(in);
        }

        @Override
        public BinderParcel[] newArray(int size) {
            return new BinderParcel[size];
        }
    };

}

/*
 * Carries one boolean through an Android Parcel as the int 1 or 0, after the base class data;
 * reading treats any nonzero int as true.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

public class BooleanRequest extends BaseParcel {

    public boolean enabled;

    public BooleanRequest() {
        super(0);
        this.enabled = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.enabled ? 1 : 0);
    }

    BooleanRequest(Parcel parcel) {
        super(parcel);
        this.enabled = parcel.readInt() != 0;
    }

}

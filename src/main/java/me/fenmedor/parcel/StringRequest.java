/*
 * Carries one string through a Parcel after the base class data; writeString and readString both
 * handle null, so a null text round-trips as null.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

public class StringRequest extends BaseParcel {

    public final String text;

    public StringRequest(String text) {
        super(9);
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.text);
    }

    StringRequest(Parcel parcel) {
        super(parcel);
        this.text = parcel.readString();
    }
}

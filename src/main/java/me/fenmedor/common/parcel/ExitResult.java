/*
 * Type code 5 with no fields of its own; BaseParcel.read maps that code back to INSTANCE.
 */
package me.fenmedor.common.parcel;

import me.fenmedor.parcel.BaseParcel;

/**
 * Asks the server to exit; the server answers with the same object before it does.
 */
public class ExitResult extends BaseParcel {

    public static final ExitResult INSTANCE = new ExitResult();

    private ExitResult() {
        super(5);
    }

}

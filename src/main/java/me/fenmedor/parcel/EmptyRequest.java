/*
 * Request singleton with no payload of its own; it passes 11 to BaseParcel.
 */
package me.fenmedor.parcel;

public class EmptyRequest extends BaseParcel {

    public static final EmptyRequest EMPTY = new EmptyRequest();

    private EmptyRequest() {
        super(11);
    }
}

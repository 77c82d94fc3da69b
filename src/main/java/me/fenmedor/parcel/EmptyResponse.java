/*
 * Response singleton with no payload of its own; it passes 8 to BaseParcel.
 */
package me.fenmedor.parcel;

public class EmptyResponse extends BaseParcel {

    public static final EmptyResponse EMPTY = new EmptyResponse();

    private EmptyResponse() {
        super(8);
    }
}

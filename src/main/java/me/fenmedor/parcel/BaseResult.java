/*
 * Base of every message, holding its type code and token, and the encoder for the wire form.
 * writeTo marshalls the object, checks the byte count against MAX_SIZE, then writes marker, length
 * and bytes and flushes each message.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Anything that travels between the app and the server. On the wire: short 0 for no result,
 * short 1 for PropertyMap.EMPTY, or short 2, the size and the marshalled parcel (type code first).
 */
public abstract class BaseResult {

    /**
     * 4 MiB (4194304 bytes); writeTo and BaseParcel.read both enforce it.
     */
    public static final int MAX_SIZE = 0x400000;

    public final int type;

    public String token;

    protected BaseResult(int type) {
        this.type = type;
    }

    protected BaseResult(Parcel parcel) {
        // The type is read from the parcel, so it reflects what the sender wrote.
        this.type = parcel.readInt();
        this.token = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
        parcel.writeString(token);
    }

    public static void writeTo(BaseResult result, DataOutputStream out) throws IOException {
        // An identity check: only the shared EMPTY instance gets the short form, and an equal but
        // separate map is marshalled in full.
        if (result == PropertyMap.EMPTY) {
            out.writeShort(1);
            out.flush();
            return;
        }
        byte[] data;
        Parcel parcel = Parcel.obtain();
        try {
            result.writeToParcel(parcel, 0);
            data = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        if (data.length > MAX_SIZE) {
            // Thrown before any byte is written, so the stream never holds a partial message.
            throw new TooLargeException(data.length);
        }
        out.writeShort(2);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + type + ")";
    }

    public static class TooLargeException extends IOException {

        private final int size;

        public TooLargeException(int size) {
            super("too large: " + size);
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

}

/*
 * Decodes the wire form that BaseResult.writeTo produces back into typed objects, and adds the
 * loginCode that request types carry after the base fields. read checks the marker, bounds the
 * size and unmarshalls the bytes into a fresh parcel. It then peeks at the leading type code and
 * rewinds, so each constructor reads the type itself through BaseResult. create maps type codes to
 * classes, and codes with no fields come back as shared singletons.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

import me.fenmedor.brevent.protocol.DisableRequest;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.brevent.protocol.RestoreRequest;
import me.fenmedor.common.parcel.ExitResult;

public abstract class BaseParcel extends BaseResult {

    public String loginCode;

    protected BaseParcel(int type) {
        super(type);
    }

    protected BaseParcel(Parcel parcel) {
        super(parcel);
        // loginCode follows type and token, matching the order writeToParcel uses.
        this.loginCode = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(loginCode);
    }

    /**
     * Reads what BaseResult.writeTo wrote; the singletons come back as themselves.
     */
    public static BaseResult read(DataInputStream in) throws IOException {
        // Example: 0 gives null and 1 gives PropertyMap.EMPTY, both without reading further; 2
        // goes on to the size and bytes.
        short marker = in.readShort();
        if (marker == 0) {
            return null;
        } else if (marker == 1) {
            return PropertyMap.EMPTY;
        } else if (marker != 2) {
            throw new IOException("unknown marker: " + marker);
        }
        int size = in.readInt();
        // A negative size, or one above MAX_SIZE, is refused before the array is allocated, so a
        // bad length cannot force a huge allocation.
        if (size < 0 || size > MAX_SIZE) {
            throw new TooLargeException(size);
        }
        byte[] data = new byte[size];
        in.readFully(data);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, size);
            // unmarshall leaves the position at the end, so it must be rewound before reading.
            parcel.setDataPosition(0);
            int type = parcel.readInt();
            // Rewinds again because every constructor starts by reading the type through
            // BaseResult.
            parcel.setDataPosition(0);
            return create(type, parcel);
        } finally {
            // The constructors have read all they need by now, so the parcel can go back to the
            // pool.
            parcel.recycle();
        }
    }

    public static BaseParcel readFrom(DataInputStream in) throws IOException {
        BaseResult result = read(in);
        // Any result that is not a BaseParcel, including null, gives null.
        return result instanceof BaseParcel ? (BaseParcel) result : null;
    }

    /**
     * The server answers the properties request only while it runs; a refused connection
     * throws ConnectException.
     */
    public static boolean isRunning() throws IOException {
        return ParcelTransport.send(PropertyMap.EMPTY) instanceof PropertyMap;
    }

    private static BaseResult create(int type, Parcel parcel) throws IOException {
        switch (type) {
            case 0:
                return new BooleanRequest(parcel);
            case 1:
                return new StateResponse(parcel);
            case 2:
                return new RestoreRequest(parcel);
            case 3:
                return new DisableRequest(parcel);
            case 4:
                return new PriorityRequest(parcel);
            case 5:
                // For codes 5, 8, 11 and 99 the shared instance is returned, and the token and
                // loginCode in the parcel are not read.
                return ExitResult.INSTANCE;
            case 7:
                return new PropertyMap(parcel);
            case 8:
                return EmptyResponse.EMPTY;
            case 9:
                return new StringRequest(parcel);
            case 10:
                return new UidPackageIds(parcel);
            case 11:
                return EmptyRequest.EMPTY;
            case 14:
                return new SinglePackage(parcel);
            case 15:
                return new RecordListResponse(parcel);
            case 16:
                return new PackageCollection(parcel);
            case 18:
                return new OpList(parcel);
            case 19:
                return new PackageOpList(parcel);
            case 20:
                return new PackageTimeList(parcel);
            case 21:
                return new PackageSettings(parcel);
            case 22:
                return new PackageListWithGapps(parcel);
            case 23:
                return new StatsMapParcel(parcel);
            case 99:
                return UnknownResult.INSTANCE;
            // Gaps in the numbering, such as 6, 12, 13 and 17, are rejected like any other unknown
            // code.
            default:
                throw new IOException("unknown type: " + type);
        }
    }

}

/*
 * Carries one byte-array request over a binder call and returns a byte-array answer. Callers get
 * an instance from Stub.asInterface: in the server's own process that is the Stub itself,
 * elsewhere a Proxy that packs the interface token and the bytes into a parcel and transacts. On
 * the server, Stub.onTransact checks the token and passes the bytes to handleRequest. It then
 * writes a no-exception marker and the answer, which Proxy reads back in that order.
 */
package me.fenmedor.common.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The server's binder: one call that takes a request in BaseResult.writeTo form and gives the
 * answer in the same form.
 */
public interface BinderInterface extends IInterface {

    String DESCRIPTOR = "me.fenmedor.common.parcel.BinderInterface";

    int TRANSACTION_HANDLE_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

    byte[] handleRequest(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements BinderInterface {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this object straight back
            // to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static BinderInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A local hit skips parceling entirely; otherwise every call goes through transact.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof BinderInterface) {
                return (BinderInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_HANDLE_REQUEST) {
                // Throws when the leading token is not DESCRIPTOR, so handleRequest only sees
                // parcels written for this interface.
                data.enforceInterface(DESCRIPTOR);
                byte[] result = handleRequest(data.createByteArray());
                reply.writeNoException();
                reply.writeByteArray(result);
                return true;
            }
            // Any other code falls to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    class Proxy implements BinderInterface {

        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public byte[] handleRequest(byte[] data) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                parcel.writeInterfaceToken(DESCRIPTOR);
                parcel.writeByteArray(data);
                remote.transact(TRANSACTION_HANDLE_REQUEST, parcel, reply, 0);
                // Rethrows an exception the server wrote in place of the answer, before any bytes
                // are read.
                reply.readException();
                return reply.createByteArray();
            } finally {
                reply.recycle();
                parcel.recycle();
            }
        }

    }

}

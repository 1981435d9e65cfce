package com.cmos.smrzdevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The AIDL interface of another app's SIM card service (action com.cmos.smrz.sim), written by hand in the shape that
 * the aidl tool generates, since its .aidl file is missing. The order of the methods in that file, and so the
 * transaction codes, is not known from the code: readSn first, then write, is assumed.
 */
public interface ISimDriver extends IInterface {
    Response readSn() throws RemoteException;

    Response write(String iotParam) throws RemoteException;

    abstract class Stub extends Binder implements ISimDriver {
        private static final String DESCRIPTOR = "com.cmos.smrzdevice.aidl.ISimDriver";
        static final int TRANSACTION_readSn = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_write = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISimDriver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISimDriver) {
                return (ISimDriver) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_readSn && code != TRANSACTION_write) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Response result = code == TRANSACTION_readSn ? readSn() : write(data.readString());
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements ISimDriver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Response readSn() throws RemoteException {
                return call(TRANSACTION_readSn, null);
            }

            @Override
            public Response write(String iotParam) throws RemoteException {
                return call(TRANSACTION_write, iotParam);
            }

            private Response call(int code, String argument) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_write) {
                        data.writeString(argument);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Response.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

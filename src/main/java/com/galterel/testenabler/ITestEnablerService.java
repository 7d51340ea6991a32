package com.galterel.testenabler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of the TestEnabler-service, written as the aidl tool makes it from
 * {@code interface ITestEnablerService { boolean getFlagState(String appName, String flagName); }}.
 */
public interface ITestEnablerService extends IInterface {

    /**
     * The service side: implements getFlagState and answers the calls that arrive through the binder.
     */
    public static abstract class Stub extends Binder implements ITestEnablerService {

        private static final String DESCRIPTOR = "com.galterel.testenabler.ITestEnablerService";

        static final int TRANSACTION_getFlagState = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service itself when it lives in this process, else a proxy that calls it through
         * the binder.
         */
        public static ITestEnablerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITestEnablerService) {
                return (ITestEnablerService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getFlagState:
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String flagName = data.readString();
                    boolean result = getFlagState(appName, flagName);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITestEnablerService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean getFlagState(String appName, String flagName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(flagName);
                    mRemote.transact(TRANSACTION_getFlagState, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Returns whether the flag of the app is on.
     */
    boolean getFlagState(String appName, String flagName) throws RemoteException;
}

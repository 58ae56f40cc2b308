/*
 * Binder interface through which one side hands a callback to the other and later receives an int
 * status via onComplete. Stub is the receiving end: it decodes incoming transactions into
 * onComplete calls on the local implementation. Proxy is the sending end: it packs the status into
 * a Parcel and transacts it to the remote binder. asInterface chooses between the two. Both ends
 * rely on the shared DESCRIPTOR token and transaction code, which must stay in step.
 */
package com.sec.smartcard.pinservice;

import android.os.IBinder;

public interface ISmartCardVerifyCallback extends android.os.IInterface {
    public void onComplete(int status) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements
            ISmartCardVerifyCallback {
        private static final java.lang.String DESCRIPTOR = "com.sec.smartcard.pinservice.ISmartCardVerifyCallback";

        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, this returns the local object and skips
         * marshalling; otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static ISmartCardVerifyCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISmartCardVerifyCallback))) {
                return ((ISmartCardVerifyCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onComplete: {
                // Rejects a parcel whose leading token, written by Proxy's writeInterfaceToken,
                // does not match DESCRIPTOR. The int after it must be read in the same order Proxy
                // wrote it.
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                this.onComplete(_arg0);
                reply.writeNoException();
                return true;
            }
            default:
                break;
            }
            // Any code other than the two handled here goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISmartCardVerifyCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onComplete(int status) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // Flags 0 makes the call synchronous, so it returns only after the remote
                    // onComplete has run. readException then rethrows any exception the remote
                    // side reported.
                    mRemote.transact(Stub.TRANSACTION_onComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Reports the outcome of a storage request across Binder through two calls that take no arguments,
 * onCleanupComplete and onCleanupFailed. The Proxy sends only the interface token under the
 * matching transaction code, and the Stub picks the method to run from that code alone. A
 * requester hands one of these to IReadyNowService.requestStorage, where it travels as a strong
 * binder and is turned back into a callback with asInterface.
 */
package com.amazon.readynow.api.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told whether the storage a client requested was freed.
 */
public interface IReadyNowInternalStorageCleanupCallback extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IReadyNowInternalStorageCleanupCallback {

        /**
         * Written as the token of every request and checked by enforceInterface on arrival; the
         * constructor also registers the Stub under it for local lookups.
         */
        private static final String DESCRIPTOR = "com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback";

        /**
         * Success and failure differ only by these codes, so swapping them on one side would
         * report the opposite outcome.
         */
        static final int ON_CLEANUP_COMPLETE_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int ON_CLEANUP_FAILED_TRANSACTION = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IReadyNowInternalStorageCleanupCallback interface, generating a proxy if needed.
         */
        public static IReadyNowInternalStorageCleanupCallback asInterface(final IBinder obj) {
            IReadyNowInternalStorageCleanupCallback result = null;
            // A null binder gives null; a binder from this process returns the Stub itself, and
            // any other binder is wrapped in a Proxy.
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && ((iin instanceof IReadyNowInternalStorageCleanupCallback))) {
                    result = (IReadyNowInternalStorageCleanupCallback) iin;
                } else {
                    result = new Proxy(obj);
                }
            }
            return result;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Only the token is checked, because neither call has arguments; the no-exception
                // marker then lets the Proxy's readException return normally.
                case ON_CLEANUP_COMPLETE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCleanupComplete();
                    reply.writeNoException();
                    return true;
                }
                case ON_CLEANUP_FAILED_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCleanupFailed();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IReadyNowInternalStorageCleanupCallback {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onCleanupComplete() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 make the caller wait until the requester's callback has returned;
                    // readException rethrows any exception reported from there.
                    mRemote.transact(Stub.ON_CLEANUP_COMPLETE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onCleanupFailed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.ON_CLEANUP_FAILED_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onCleanupComplete() throws RemoteException;

    void onCleanupFailed() throws RemoteException;
}

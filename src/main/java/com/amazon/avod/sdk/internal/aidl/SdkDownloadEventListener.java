/*
 * Carries download events across a Binder connection in one direction, each event as a Bundle. A
 * caller holding a Proxy writes the interface token and the Bundle into a Parcel and sends it
 * under a numbered transaction. The receiving Stub checks the token, reads the Bundle back and
 * calls its own onDownloadStateChange or onDownloadProgressChange. Both ends must agree on the
 * descriptor string, on the transaction numbers and on the argument order, or calls reach the
 * wrong method or are rejected.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the video app's download events.
 */
public interface SdkDownloadEventListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements SdkDownloadEventListener {

        /**
         * Interface token written first into every request and checked by enforceInterface on
         * arrival; the constructor also registers the Stub under it so asInterface can find a
         * local object.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener";

        /**
         * The codes are FIRST_CALL_TRANSACTION and the one after it; a peer built with other
         * numbers would run the wrong method, and a code the switch does not know falls through to
         * Binder's default handling.
         */
        static final int ON_DOWNLOAD_STATE_CHANGE_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int ON_DOWNLOAD_PROGRESS_CHANGE_TRANSACTION = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an SdkDownloadEventListener interface, generating a proxy if needed.
         */
        public static SdkDownloadEventListener asInterface(final IBinder obj) {
            SdkDownloadEventListener result = null;
            // A null binder yields null; a binder living in this process returns the Stub itself,
            // so calls skip parceling; any other binder is wrapped in a Proxy.
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && ((iin instanceof SdkDownloadEventListener))) {
                    result = (SdkDownloadEventListener) iin;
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
            // Each method case reads its arguments in the order the Proxy wrote them, runs the
            // implementation, then writes the no-exception marker that the Proxy's readException
            // consumes.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case ON_DOWNLOAD_STATE_CHANGE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Bundle is read with this class's loader so that parcelable values inside
                    // it can be rebuilt.
                    Bundle event = data.readBundle(getClass().getClassLoader());
                    this.onDownloadStateChange(event);
                    reply.writeNoException();
                    return true;
                }
                case ON_DOWNLOAD_PROGRESS_CHANGE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle event = data.readBundle(getClass().getClassLoader());
                    this.onDownloadProgressChange(event);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements SdkDownloadEventListener {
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

            public void onDownloadStateChange(final Bundle event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(event);
                    // Flags 0 make this a two-way call: the caller blocks until the Stub has run
                    // the method and replied, and readException then rethrows any exception the
                    // remote side reported.
                    mRemote.transact(Stub.ON_DOWNLOAD_STATE_CHANGE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDownloadProgressChange(final Bundle event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(event);
                    mRemote.transact(Stub.ON_DOWNLOAD_PROGRESS_CHANGE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onDownloadStateChange(Bundle event) throws RemoteException;

    void onDownloadProgressChange(Bundle event) throws RemoteException;
}

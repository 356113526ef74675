/*
 * Lets the ReadyNow side drive a client's downloads over Binder. A holder of the Proxy asks to
 * start or pause a download by passing a Bundle of details, or passes deleted item ids with
 * notifyDelete. Each request is marshalled under its own transaction code, and the client's Stub
 * reads the arguments back and calls its own implementation. Every call is two-way, so the caller
 * waits until the client method has returned or thrown.
 */
package com.amazon.readynow.api.client;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A client app service that downloads ReadyNow items on request.
 */
public interface IReadyNowClient extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IReadyNowClient {

        /**
         * Checked by enforceInterface at the start of each method case; the constructor registers
         * the Stub under it so asInterface can return it directly.
         */
        private static final String DESCRIPTOR = "com.amazon.readynow.api.client.IReadyNowClient";

        /**
         * Three consecutive codes from FIRST_CALL_TRANSACTION in method order; Stub and Proxy
         * share these constants, but a peer using other numbers would run the wrong method.
         */
        static final int START_DOWNLOAD_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int PAUSE_DOWNLOAD_TRANSACTION = FIRST_CALL_TRANSACTION + 1;
        static final int NOTIFY_DELETE_TRANSACTION = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IReadyNowClient interface, generating a proxy if needed.
         */
        public static IReadyNowClient asInterface(final IBinder obj) {
            IReadyNowClient result = null;
            if (obj != null) {
                // A null binder gives null; a binder from this process returns the Stub itself,
                // and any other binder gets a Proxy.
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && ((iin instanceof IReadyNowClient))) {
                    result = (IReadyNowClient) iin;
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
                case START_DOWNLOAD_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Bundle is read with this class's loader so parcelable values inside it
                    // can be rebuilt.
                    Bundle bundle = data.readBundle(getClass().getClassLoader());
                    this.startDownload(bundle);
                    reply.writeNoException();
                    return true;
                }
                case PAUSE_DOWNLOAD_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = data.readBundle(getClass().getClassLoader());
                    this.pauseDownload(bundle);
                    reply.writeNoException();
                    return true;
                }
                case NOTIFY_DELETE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // createLongArray rebuilds what writeLongArray wrote, length first; a null
                    // array sent by the Proxy arrives as null and an empty one as a zero-length
                    // array.
                    long[] rnIds = data.createLongArray();
                    this.notifyDelete(rnIds);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes outside the switch, including unknown ones, go to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IReadyNowClient {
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

            public void startDownload(final Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(bundle);
                    // Flags 0: the caller blocks until the client's startDownload returns;
                    // readException rethrows any exception the client reported.
                    mRemote.transact(Stub.START_DOWNLOAD_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void pauseDownload(final Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(bundle);
                    mRemote.transact(Stub.PAUSE_DOWNLOAD_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyDelete(final long[] rnIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The whole id array travels in this one transaction, so a single call reports
                    // every deleted id.
                    _data.writeLongArray(rnIds);
                    mRemote.transact(Stub.NOTIFY_DELETE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally frees both parcels even when the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void startDownload(Bundle bundle) throws RemoteException;

    void pauseDownload(Bundle bundle) throws RemoteException;

    void notifyDelete(long[] rnIds) throws RemoteException;
}

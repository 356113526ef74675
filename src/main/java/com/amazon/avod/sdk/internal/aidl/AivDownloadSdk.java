/*
 * Defines the binder interface of the video app's download service and its two ends. Stub, which a
 * service subclasses, unpacks each incoming call in onTransact and runs the matching method.
 * Proxy, which a client gets from asInterface, packs each call into a Parcel and sends it. Both
 * ends must pair the same code with a method and write and read values in the same order, so
 * changing one side alone breaks calls.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * The video app's download service.
 */
public interface AivDownloadSdk extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements AivDownloadSdk {

        /**
         * Proxy writes this as the interface token, onTransact checks it, and
         * INTERFACE_TRANSACTION returns it, so both processes must use this exact string.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivDownloadSdk";

        /**
         * Codes count up from Binder.FIRST_CALL_TRANSACTION in declaration order. The peer in the
         * other process must map each number to the same method, so renumbering one breaks calls
         * with a peer built on the old numbers.
         */
        static final int ENQUEUE_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int REMOVE_TRANSACTION = FIRST_CALL_TRANSACTION + 1;
        static final int QUERY_TRANSACTION = FIRST_CALL_TRANSACTION + 2;
        static final int ENABLE_DOWNLOAD_QUEUE_TRANSACTION = FIRST_CALL_TRANSACTION + 3;
        static final int DISABLE_DOWNLOAD_QUEUE_TRANSACTION = FIRST_CALL_TRANSACTION + 4;
        static final int GET_PREFERRED_BITRATE_TRANSACTION = FIRST_CALL_TRANSACTION + 5;
        static final int ATTACH_DOWNLOAD_EVENT_LISTENER_TRANSACTION = FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR for queryLocalInterface, which lets
            // asInterface in the same process return it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AivDownloadSdk interface, generating a proxy if needed.
         */
        public static AivDownloadSdk asInterface(final IBinder obj) {
            AivDownloadSdk result = null;
            // A null binder gives null.
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // Same process: the object itself is returned and calls skip parceling entirely.
                if (iin != null && ((iin instanceof AivDownloadSdk))) {
                    result = (AivDownloadSdk) iin;
                } else {
                    // Other process: a Proxy wraps the binder and marshals each call.
                    result = new Proxy(obj);
                }
            }
            return result;
        }

        public IBinder asBinder() {
            // The stub is its own binder, and that binder is what other processes receive.
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's query for the binder's interface name; no token
                    // check is done for this code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case ENQUEUE_TRANSACTION: {
                    // enforceInterface throws SecurityException when the caller's token isn't
                    // DESCRIPTOR, so a mismatched interface fails before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // This class's loader resolves any custom Parcelable values inside the bundle.
                    Bundle request = data.readBundle(getClass().getClassLoader());
                    Bundle _result = this.enqueue(request);
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before it reads the bundle.
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
                case REMOVE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads what Proxy wrote with writeStringList, giving a new ArrayList, or null
                    // when null was sent.
                    List<String> downloadKeys = data.createStringArrayList();
                    Bundle _result = this.remove(downloadKeys);
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
                case QUERY_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> downloadKeys = data.createStringArrayList();
                    Bundle _result = this.query(downloadKeys);
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
                case ENABLE_DOWNLOAD_QUEUE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.enableDownloadQueue();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, because the reply carries no separate
                    // boolean slot here.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case DISABLE_DOWNLOAD_QUEUE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.disableDownloadQueue();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case GET_PREFERRED_BITRATE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    String videoFormat = data.readString();
                    int _result = this.getPreferredBitrate(videoFormat);
                    reply.writeNoException();
                    // The bitrate int is written as-is, and the proxy reads it back unchanged.
                    reply.writeInt(_result);
                    return true;
                }
                case ATTACH_DOWNLOAD_EVENT_LISTENER_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is the client's listener; the service calls back into
                    // the client's process through the interface built from it.
                    SdkDownloadEventListener listener = SdkDownloadEventListener.Stub.asInterface(data.readStrongBinder());
                    this.attachDownloadEventListener(listener);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's own handling, which returns false for
                    // codes it doesn't know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements AivDownloadSdk {
            /**
             * The remote service's binder; every method sends its transaction through it.
             */
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than this proxy, so callers can pass it on or
                // link to its death.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public Bundle enqueue(final Bundle request) throws RemoteException {
                // Both parcels come from a shared pool and go back in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(request);
                    // Flags 0 make a two-way call, so this thread blocks until the service's
                    // onTransact has written the reply.
                    mRemote.transact(Stub.ENQUEUE_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception marker;
                    // the result is read only when none was written.
                    _reply.readException();
                    // Reads with this class's loader so custom Parcelable contents of the bundle
                    // can be rebuilt in the client.
                    _result = _reply.readBundle(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public Bundle remove(final List<String> downloadKeys) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null list is written as a null marker, which createStringArrayList on the
                    // stub side reads back as null.
                    _data.writeStringList(downloadKeys);
                    mRemote.transact(Stub.REMOVE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readBundle(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public Bundle query(final List<String> downloadKeys) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStringList(downloadKeys);
                    mRemote.transact(Stub.QUERY_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readBundle(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean enableDownloadQueue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.ENABLE_DOWNLOAD_QUEUE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the stub writes.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean disableDownloadQueue() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.DISABLE_DOWNLOAD_QUEUE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getPreferredBitrate(final String videoFormat) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(videoFormat);
                    mRemote.transact(Stub.GET_PREFERRED_BITRATE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    // Read in the same position the stub wrote it, right after the exception
                    // status.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void attachDownloadEventListener(final SdkDownloadEventListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null listener is sent as a null binder; a non-null one is sent as its
                    // binder, which the service uses to call back into this process.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.ATTACH_DOWNLOAD_EVENT_LISTENER_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    Bundle enqueue(Bundle request) throws RemoteException;

    Bundle remove(List<String> downloadKeys) throws RemoteException;

    Bundle query(List<String> downloadKeys) throws RemoteException;

    boolean enableDownloadQueue() throws RemoteException;

    boolean disableDownloadQueue() throws RemoteException;

    int getPreferredBitrate(String videoFormat) throws RemoteException;

    void attachDownloadEventListener(SdkDownloadEventListener listener) throws RemoteException;
}

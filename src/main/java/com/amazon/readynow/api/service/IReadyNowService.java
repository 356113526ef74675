/*
 * Defines the calls a client makes into the ReadyNow service over Binder, with the marshalling for
 * both ends. The Proxy writes the interface token and each argument into a Parcel under a numbered
 * transaction, then waits for the reply. The Stub in the service process checks the token, reads
 * the arguments back in the same order and calls its implementation. Only getStorageLocation
 * returns a value in the reply. requestStorage and releaseLicenses instead hand over
 * IReadyNowInternalStorageCleanupCallback and IReadyNowDeleteCallback objects as binders, and the
 * service can call back through those.
 */
package com.amazon.readynow.api.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.callback.IReadyNowDeleteCallback;
import com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback;

/**
 * The ReadyNow service that client apps bind to report on and manage their cached items.
 */
public interface IReadyNowService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IReadyNowService {

        /**
         * Written first in every request and checked by enforceInterface before any argument is
         * read; the constructor also registers the Stub under it for local lookups.
         */
        private static final String DESCRIPTOR = "com.amazon.readynow.api.service.IReadyNowService";

        /**
         * Six consecutive codes from FIRST_CALL_TRANSACTION in method order; Stub and Proxy share
         * these constants, but a peer built with a different numbering would run the wrong method.
         */
        static final int GET_STORAGE_LOCATION_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int REPORT_STATUS_TRANSACTION = FIRST_CALL_TRANSACTION + 1;
        static final int REQUEST_STORAGE_TRANSACTION = FIRST_CALL_TRANSACTION + 2;
        static final int SET_ENABLED_TRANSACTION = FIRST_CALL_TRANSACTION + 3;
        static final int DELETE_TRANSACTION = FIRST_CALL_TRANSACTION + 4;
        static final int RELEASE_LICENSES_TRANSACTION = FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IReadyNowService interface, generating a proxy if needed.
         */
        public static IReadyNowService asInterface(final IBinder obj) {
            IReadyNowService result = null;
            // A null binder gives null; a binder living in this process returns the Stub itself,
            // so calls skip parceling, and any other binder is wrapped in a Proxy.
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && ((iin instanceof IReadyNowService))) {
                    result = (IReadyNowService) iin;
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
            // Every method case reads arguments in exactly the order its Proxy method writes them;
            // one mismatch shifts every later read.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case GET_STORAGE_LOCATION_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Bundle is read with this class's loader so parcelable values inside it
                    // can be rebuilt.
                    Bundle bundle = data.readBundle(getClass().getClassLoader());
                    String _result = this.getStorageLocation(bundle);
                    // The result is written after the no-exception marker, matching the Proxy,
                    // which calls readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case REPORT_STATUS_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    long rnId = data.readLong();
                    // Status is read with its own class loader; a null status written by the Proxy
                    // arrives as null.
                    Status status = (Status) data.readParcelable(Status.class.getClassLoader());
                    this.reportStatus(rnId, status);
                    reply.writeNoException();
                    return true;
                }
                case REQUEST_STORAGE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    long size = data.readLong();
                    int storageRoot = data.readInt();
                    // The callback arrives as a strong binder, and asInterface wraps it in a
                    // callback Proxy, or returns null when the client sent none, so the
                    // implementation may receive a null callback.
                    IReadyNowInternalStorageCleanupCallback callback = IReadyNowInternalStorageCleanupCallback.Stub.asInterface(data.readStrongBinder());
                    this.requestStorage(size, storageRoot, callback);
                    reply.writeNoException();
                    return true;
                }
                case SET_ENABLED_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans cross as an int: the Proxy writes 1 or 0, and any nonzero value
                    // reads as true.
                    boolean isEnabled = data.readInt() != 0;
                    int userId = data.readInt();
                    this.setEnabled(isEnabled, userId);
                    reply.writeNoException();
                    return true;
                }
                case DELETE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    long rnId = data.readLong();
                    // A null reason written by the Proxy comes back as null here.
                    Reason reason = (Reason) data.readParcelable(Reason.class.getClassLoader());
                    this.delete(rnId, reason);
                    reply.writeNoException();
                    return true;
                }
                case RELEASE_LICENSES_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    int numOfLicenses = data.readInt();
                    String mimeType = data.readString();
                    // As in requestStorage, the binder becomes an IReadyNowDeleteCallback, and a
                    // missing callback stays null.
                    IReadyNowDeleteCallback callback = IReadyNowDeleteCallback.Stub.asInterface(data.readStrongBinder());
                    this.releaseLicenses(numOfLicenses, mimeType, callback);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling, which answers standard system
                    // transactions or returns false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IReadyNowService {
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

            public String getStorageLocation(final Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so it can be returned after the parcels are recycled; if
                // readException throws, the exception propagates and no result is read.
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(bundle);
                    // Flags 0 make this a blocking two-way call; the reply holds the exception
                    // marker followed by the string.
                    mRemote.transact(Stub.GET_STORAGE_LOCATION_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void reportStatus(final long rnId, final Status status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(rnId);
                    // Flag 0 is passed on to Status.writeToParcel, and the Status goes with its
                    // class so the Stub can rebuild it.
                    _data.writeParcelable(status, 0);
                    mRemote.transact(Stub.REPORT_STATUS_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestStorage(final long size, final int storageRoot, final IReadyNowInternalStorageCleanupCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(size);
                    _data.writeInt(storageRoot);
                    // Only the callback's binder is sent: a local Stub passes itself and a Proxy
                    // passes the remote binder it wraps, so the service reaches the original
                    // callback object either way.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.REQUEST_STORAGE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setEnabled(final boolean isEnabled, final int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Written as 1 or 0 because the Stub reads this value back as an int.
                    _data.writeInt(isEnabled ? 1 : 0);
                    _data.writeInt(userId);
                    mRemote.transact(Stub.SET_ENABLED_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void delete(final long rnId, final Reason reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(rnId);
                    // A null reason is written as a null marker instead of failing.
                    _data.writeParcelable(reason, 0);
                    mRemote.transact(Stub.DELETE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void releaseLicenses(final int numOfLicenses, final String mimeType, final IReadyNowDeleteCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(numOfLicenses);
                    _data.writeString(mimeType);
                    // Same binder handling as requestStorage; a null callback is sent as a null
                    // binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.RELEASE_LICENSES_TRANSACTION, _data, _reply, 0);
                    // readException rethrows an exception raised by the service's releaseLicenses.
                    _reply.readException();
                } finally {
                    // Recycling in finally frees both parcels even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    String getStorageLocation(Bundle bundle) throws RemoteException;

    void reportStatus(long rnId, Status status) throws RemoteException;

    void requestStorage(long size, int storageRoot, IReadyNowInternalStorageCleanupCallback callback) throws RemoteException;

    void setEnabled(boolean isEnabled, int userId) throws RemoteException;

    void delete(long rnId, Reason reason) throws RemoteException;

    void releaseLicenses(int numOfLicenses, String mimeType, IReadyNowDeleteCallback callback) throws RemoteException;
}

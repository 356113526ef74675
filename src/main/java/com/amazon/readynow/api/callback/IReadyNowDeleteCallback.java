/*
 * Reports, across Binder, the progress of a delete that a client started through
 * IReadyNowService.releaseLicenses, where this callback travels as a binder. The deleting side
 * calls the Proxy, which writes the interface token and the arguments under one of two numbered
 * transactions. The Stub in the requesting process unpacks them and invokes its own
 * implementation. Stub and Proxy must stay in step on the codes and on the argument order, since
 * nothing else tells the two calls apart.
 */
package com.amazon.readynow.api.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.amazon.readynow.api.Status;

/**
 * Told of each item deleted for a request, then of the end of the request.
 */
public interface IReadyNowDeleteCallback extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IReadyNowDeleteCallback {

        /**
         * Checked by enforceInterface before any argument is read, so a parcel written for another
         * interface is rejected.
         */
        private static final String DESCRIPTOR = "com.amazon.readynow.api.callback.IReadyNowDeleteCallback";

        /**
         * Per-item reports use the first code and the end-of-request report the second; a peer
         * numbering them differently would swap the two calls.
         */
        static final int ON_ITEM_DELETE_COMPLETE_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int ON_DELETE_OPERATION_COMPLETE_TRANSACTION = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IReadyNowDeleteCallback interface, generating a proxy if needed.
         */
        public static IReadyNowDeleteCallback asInterface(final IBinder obj) {
            IReadyNowDeleteCallback result = null;
            // A null binder gives null; a binder from this process returns the Stub itself, and
            // any other binder gets a Proxy.
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && ((iin instanceof IReadyNowDeleteCallback))) {
                    result = (IReadyNowDeleteCallback) iin;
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
                // Reads the long id first, then the Status with its own class loader, mirroring
                // the Proxy's write order.
                case ON_ITEM_DELETE_COMPLETE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    long rnId = data.readLong();
                    Status status = (Status) data.readParcelable(Status.class.getClassLoader());
                    this.onItemDeleteComplete(rnId, status);
                    reply.writeNoException();
                    return true;
                }
                // This call carries nothing but the interface token.
                case ON_DELETE_OPERATION_COMPLETE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onDeleteOperationComplete();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IReadyNowDeleteCallback {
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

            public void onItemDeleteComplete(final long rnId, final Status status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeLong(rnId);
                    // Flags 0 are passed on to Status.writeToParcel; a null status is written as a
                    // null marker and arrives as null.
                    _data.writeParcelable(status, 0);
                    // Blocks until the callback process replies; readException rethrows any
                    // exception it reported.
                    mRemote.transact(Stub.ON_ITEM_DELETE_COMPLETE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDeleteOperationComplete() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.ON_DELETE_OPERATION_COMPLETE_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally frees both parcels even when the transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onItemDeleteComplete(long rnId, Status status) throws RemoteException;

    void onDeleteOperationComplete() throws RemoteException;
}

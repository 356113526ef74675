/*
 * Defines a callback binder that receives a purchase's response and notifications outside that
 * flow, each as one Bundle. The receiving side subclasses Stub, whose onTransact checks the token,
 * unpacks the bundle and runs the matching method. The sending side gets a Proxy from asInterface,
 * which packs the bundle and blocks until the receiver's method has returned.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the video app's answers to a purchase.
 */
public interface AivPurchasingResponse extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements AivPurchasingResponse {

        /**
         * Checked against the token each proxy call writes; both sides must use this exact string,
         * and it differs from the download service's, so the two interfaces can't be confused.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse";

        /**
         * Only two calls, numbered from FIRST_CALL_TRANSACTION in order; sender and receiver must
         * agree on each number.
         */
        static final int ON_PURCHASE_RESPONSE_TRANSACTION = FIRST_CALL_TRANSACTION;
        static final int ON_OUT_OF_BAND_NOTIFICATION_TRANSACTION = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets asInterface find this object again within
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AivPurchasingResponse interface, generating a proxy if needed.
         */
        public static AivPurchasingResponse asInterface(final IBinder obj) {
            AivPurchasingResponse result = null;
            if (obj != null) {
                final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A local object is returned as itself, so both methods run directly without
                // parceling.
                if (iin != null && ((iin instanceof AivPurchasingResponse))) {
                    result = (AivPurchasingResponse) iin;
                } else {
                    // For a binder from another process, the Proxy marshals each bundle across.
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
                case ON_PURCHASE_RESPONSE_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    // This class's loader lets the bundle rebuild custom Parcelable values.
                    Bundle bundle = data.readBundle(getClass().getClassLoader());
                    this.onPurchaseResponse(bundle);
                    // The void methods still write the no-exception marker, so the proxy's
                    // readException has a status to read.
                    reply.writeNoException();
                    return true;
                }
                case ON_OUT_OF_BAND_NOTIFICATION_TRANSACTION: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = data.readBundle(getClass().getClassLoader());
                    this.onOutOfBandNotification(bundle);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unrecognised codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements AivPurchasingResponse {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder, so it can be passed on to another process.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onPurchaseResponse(final Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Both parcels come from a pool and return to it in the finally block, even when
                // the call throws.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(bundle);
                    // Flags 0 mean a two-way call, so the sender waits until the receiver's
                    // onPurchaseResponse completes.
                    mRemote.transact(Stub.ON_PURCHASE_RESPONSE_TRANSACTION, _data, _reply, 0);
                    // Rethrows any exception the receiver reported; there is no result to read
                    // after it.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onOutOfBandNotification(final Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBundle(bundle);
                    // Same pattern with the second code: the token, then the bundle, then a
                    // blocking send.
                    mRemote.transact(Stub.ON_OUT_OF_BAND_NOTIFICATION_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onPurchaseResponse(Bundle bundle) throws RemoteException;

    void onOutOfBandNotification(Bundle bundle) throws RemoteException;
}

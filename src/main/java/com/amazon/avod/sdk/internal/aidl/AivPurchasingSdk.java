/*
 * Defines a Binder IPC interface with a single call, purchase, taking an ASIN string and a
 * callback binder. The Stub runs on the service side: it unpacks incoming transactions and invokes
 * purchase on the local implementation. The Proxy runs on the client side and writes the interface
 * token, the ASIN and the listener binder, in the same order the Stub reads them. asInterface
 * hands back the local object when the binder lives in the same process, and a Proxy otherwise.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AivPurchasingSdk extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements AivPurchasingSdk {

        /**
         * Must be identical on both ends. It is written as the interface token and checked by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk";

        static final int PURCHASE_TRANSACTION = FIRST_CALL_TRANSACTION;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an AivPurchasingSdk interface, generating a
         * proxy if needed.
         */
        public static AivPurchasingSdk asInterface(final IBinder obj) {
            AivPurchasingSdk result = null;
            if (obj != null) {
                final IInterface iin =
                        obj.queryLocalInterface(DESCRIPTOR);
                // A local implementation is returned directly, so in-process calls skip parceling
                // entirely.
                if (iin != null && ((iin instanceof AivPurchasingSdk))) {
                    result = (AivPurchasingSdk) iin;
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
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case PURCHASE_TRANSACTION: {
                    // Rejects a parcel whose token does not match the descriptor. The following
                    // reads must mirror the Proxy's write order.
                    data.enforceInterface(descriptor);
                    String asin = data.readString();
                    // A null binder written by the Proxy arrives here as null and is passed
                    // through, so purchase may receive a null listener.
                    AivPurchasingResponse listener = AivPurchasingResponse.Stub.asInterface(data.readStrongBinder());
                    this.purchase(asin, listener);
                    // Marks the reply as successful so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements AivPurchasingSdk {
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

            public void purchase(final String asin, final AivPurchasingResponse listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(asin);
                    // A null listener is sent as a null binder rather than failing.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags of 0 make this a two-way call, so it blocks until the service writes
                    // the reply.
                    mRemote.transact(Stub.PURCHASE_TRANSACTION, _data, _reply, 0);
                    // Rethrows any exception the service recorded in the reply.
                    _reply.readException();
                } finally {
                    // Runs in finally, so both parcels go back to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void purchase(String asin, AivPurchasingResponse listener)
            throws RemoteException;
}

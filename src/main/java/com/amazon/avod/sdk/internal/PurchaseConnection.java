/*
 * Runs an item purchase either over a bound purchasing service or, when binding is not possible,
 * through an ordered broadcast whose intent URI comes from a content provider. On the bound path,
 * purchase wraps the caller's handler so callbacks are posted to the main looper, then queues a
 * runnable on a one-thread executor that binds, fetches the service interface and calls purchase
 * with a response stub. On the fallback path, the broadcast's result extras become a CallResponse
 * that IntentPurchaseResponseHandler turns into success or a parsed failure. disconnect queues the
 * unbind behind pending work and shuts the executor down, so the bound path cannot be used after
 * it.
 */
package com.amazon.avod.sdk.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.CallResponse;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.OutOfBandNotification;
import com.amazon.avod.sdk.PurchaseErrorResponse;
import com.amazon.avod.sdk.PurchaseHandler;
import com.amazon.avod.sdk.ResponseHandler;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to run purchases. Whether it uses the
 * {@link BlockingBindingConnection} or {@link IntentPurchaseResponseHandler} depends upon
 * whether the service connection can bind.
 */
public class PurchaseConnection {

    private static final String LOG_TAG = "AmazonInstantVideoSDK";

    /**
     * Given to the binding connection to turn the raw IBinder it receives into the typed
     * purchasing interface through the generated stub.
     */
    private static final BlockingBindingConnection.BinderAsInterface<AivPurchasingSdk> BINDER_AS_PURCHASING_SDK =
            new BlockingBindingConnection.BinderAsInterface<AivPurchasingSdk>() {
                @Override
                public AivPurchasingSdk asInterface(final IBinder binder) {
                    return AivPurchasingSdk.Stub.asInterface(binder);
                }
            };

    private final BlockingBindingConnection<AivPurchasingSdk> mServiceConnection;
    private final ExecutorService mBackgroundExecutor;
    private final IntentHelper mIntentHelper;
    private final PurchaseResponseParser mResponseParser;

    public PurchaseConnection(final Context context) {
        // The executor has no core threads, at most one thread and an unbounded queue, so purchase
        // runnables and the disconnect unbind run one at a time in submission order; an idle
        // worker exits after 30 seconds.
        this(new BlockingBindingConnection<AivPurchasingSdk>(
                     context,
                     AivPurchasingSdk.class,
                     BINDER_AS_PURCHASING_SDK),
                new ThreadPoolExecutor(
                      0, // min threads
                      1, // max threads
                      30L, TimeUnit.SECONDS, // timeout inactive threads
                      new LinkedBlockingQueue<Runnable>()),
                new IntentHelper(context),
                new PurchaseResponseParser(context));
    }

    /**
     * Takes every collaborator directly; the public constructor builds the default ones from a
     * Context.
     */
    PurchaseConnection(
            final BlockingBindingConnection<AivPurchasingSdk> serviceConnection,
            final ExecutorService backgroundExecutor,
            final IntentHelper intentHelper,
            final PurchaseResponseParser responseParser) {
        mServiceConnection = serviceConnection;
        mBackgroundExecutor = backgroundExecutor;
        mIntentHelper = intentHelper;
        mResponseParser = responseParser;
    }

    /**
     * Disconnect from the AIV purchasing AIDL service and clean up resources.
     *
     * The client is responsible for calling disconnect when it is done using the PurchaseSdk.
     */
    public void disconnect() {
        // Unbinding is queued rather than called here so it runs only after every purchase
        // runnable already waiting on the single worker.
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unbind on the background queue so any pending purchase finishes first.
                mServiceConnection.unbind();
            }
        });
        // shutdown still runs queued tasks, including the unbind, but any later execute call
        // throws RejectedExecutionException, so a bound-path purchase after disconnect fails at
        // submission.
        mBackgroundExecutor.shutdown();
    }

    /**
     * @param asin The ASIN for the Item. This parameter must not be NULL.
     */
    public void purchase(final String asin,
                         final String marketplaceId,
                         final PurchaseHandler purchaseHandler) {
        // Only asin is checked; marketplaceId and purchaseHandler may be null.
        ArgUtils.verifyNotNull(asin, "asin");

        // The path is chosen again on every call, so successive purchases can take different
        // paths.
        if (mServiceConnection.canBind()) {
            Log.i(LOG_TAG, "Running purchase on primary connection");

            // bind is called here on the caller's thread and again inside the background runnable
            // before the service is fetched.
            mServiceConnection.bind();

            AidlPurchaseResponseHandler responseHandler = null;
            // With a null purchaseHandler the response handler stays null and null is passed to
            // the service as the callback.
            if (purchaseHandler != null) {
                // AidlPurchaseResponseHandler's public constructor wraps this proxy once more, so
                // each callback passes through two main-looper posts before reaching the client
                // handler.
                final PurchaseHandler uiProxyHandler =
                        new UiProxyPurchaseHandler(new Handler(Looper.getMainLooper()), purchaseHandler);
                responseHandler = new AidlPurchaseResponseHandler(uiProxyHandler);
            }

            mBackgroundExecutor.execute(
                    new AidlBackgroundPurchaseRunnable(mServiceConnection, asin, responseHandler));
        } else {
            Log.i(LOG_TAG, "Running purchase on fallback connection");

            // Fallback path: no binding, the purchase is requested by an ordered broadcast.
            IntentPurchaseResponseHandler responseHandler = null;
            if (purchaseHandler != null) {
                responseHandler = new IntentPurchaseResponseHandler(
                        mResponseParser, purchaseHandler, marketplaceId);
            }


            // The purchase intent URI is read synchronously from the item's content provider row;
            // with the null scheduler used for the broadcast, the result receiver runs on the main
            // thread, so this path needs no UI proxy.
            mIntentHelper.informApp(
                    mIntentHelper.getIntent(ModulePath.ITEM, asin, ItemIntentColumn.PURCHASE),
                    responseHandler);
        }
    }

    /**
     * Handle purchase callbacks on the UI thread so clients can perform UI work
     * without running it themselves on the UI thread.
     */
    static class UiProxyPurchaseHandler implements PurchaseHandler {

        private final Handler mUiHandler;
        private final PurchaseHandler mPurchaseHandler;

        /**
         * Both arguments are required; the proxy never forwards to a null handler.
         */
        public UiProxyPurchaseHandler(
                final Handler uiHandler,
                final PurchaseHandler purchaseHandler) {
            mUiHandler = ArgUtils.verifyNotNull(uiHandler, "uiHandler");
            mPurchaseHandler = ArgUtils.verifyNotNull(purchaseHandler, "purchaseHandler");
        }

        @Override
        public void handleOutOfBandNotification(final OutOfBandNotification notification) {
            // A local class captures the final parameter so the call can be deferred to the UI
            // looper.
            class OutOfBandNotificationRunnable implements Runnable {
                @Override
                public void run() {
                    mPurchaseHandler.handleOutOfBandNotification(notification);
                }
            }
            // post returns at once; the client callback runs later on the handler's looper thread,
            // in posting order with the other callbacks.
            mUiHandler.post(new OutOfBandNotificationRunnable());
        }

        @Override
        public void handleSuccess() {
            class SuccessRunnable implements Runnable {
                @Override
                public void run() {
                    mPurchaseHandler.handleSuccess();
                }
            }
            mUiHandler.post(new SuccessRunnable());
        }

        @Override
        public void handleFailure(final PurchaseErrorResponse response) {
            class FailureRunnable implements Runnable {
                @Override
                public void run() {
                    mPurchaseHandler.handleFailure(response);
                }
            }
            mUiHandler.post(new FailureRunnable());
        }
    }

    /**
     * Purchase response handler that handles the Intent-based implementation.
     */
    static class IntentPurchaseResponseHandler implements ResponseHandler {

        private final PurchaseHandler mHandler;
        private final PurchaseResponseParser mResponseParser;
        private final String mMarketplaceId;

        public IntentPurchaseResponseHandler(
                final PurchaseResponseParser responseParser,
                final PurchaseHandler handler,
                final String marketplaceId) {
            mHandler = ArgUtils.verifyNotNull(handler, "handler");
            mResponseParser = ArgUtils.verifyNotNull(responseParser, "responseParser");
            // marketplaceId is not checked; it may be null and is passed on to the parser only for
            // failures.
            mMarketplaceId = marketplaceId;
        }

        @Override
        public void handleResponse(final CallResponse callResponse) {
            // Only SUCCESS reports success; every other response type is parsed into a
            // PurchaseErrorResponse using the marketplace id.
            if (Constants.CallResponseType.SUCCESS.equals(callResponse.getType())) {
                mHandler.handleSuccess();
            } else {
                final PurchaseErrorResponse purchaseResponse =
                        mResponseParser.fromCallResponse(callResponse, mMarketplaceId);
                mHandler.handleFailure(purchaseResponse);
            }
        }
    }

    /**
     * Purchase response handler that handles the AIDL bridge implementation.
     */
    static class AidlPurchaseResponseHandler extends AivPurchasingResponse.Stub {

        private final PurchaseHandler mPurchaseHandler;

        public AidlPurchaseResponseHandler(final PurchaseHandler purchaseHandler) {
            // Always wraps the given handler in a UI proxy, so callbacks from binder threads reach
            // the client on the main looper.
            this(new UiProxyPurchaseHandler(new Handler(Looper.getMainLooper()), purchaseHandler));
        }

        /**
         * Takes an already wrapped handler without adding another proxy layer.
         */
        AidlPurchaseResponseHandler(final UiProxyPurchaseHandler purchaseHandler) {
            mPurchaseHandler = ArgUtils.verifyNotNull(purchaseHandler, "purchaseHandler");
        }

        @Override
        public void onOutOfBandNotification(final Bundle bundle) throws RemoteException {
            // Both title and message must be present; if either is missing the notification is
            // reported as an unknown failure instead.
            final String title = bundle.getString("title");
            final String message = bundle.getString("message");
            if (title == null || message == null) {
                this.onUnknownFailure();
            } else {
                final OutOfBandNotification notification =
                        new OutOfBandNotification(title, message);
                mPurchaseHandler.handleOutOfBandNotification(notification);
            }
        }

        @Override
        public void onPurchaseResponse(final Bundle bundle) throws RemoteException {
            // Bundle.getInt returns 0 for a missing key, so an absent type goes through the same
            // code lookup as any other value.
            final int responseCode = bundle.getInt("type");
            final Constants.CallResponseType responseType = ArgUtils.argOrFallback(
                    Constants.CallResponseType.fromResponseCode(responseCode),
                    Constants.CallResponseType.FAILURE);

            // Only SUCCESS reports success; every other type, including the FAILURE fallback,
            // takes the error branch.
            if (Constants.CallResponseType.SUCCESS.equals(responseType)) {
                mPurchaseHandler.handleSuccess();
            } else {
                final String title = bundle.getString("title");
                final String message = bundle.getString("message");
                // A failure without both title and message cannot form an error response, so it is
                // reported as an unknown failure.
                if (title == null || message == null) {
                    this.onUnknownFailure();
                } else {
                    final PurchaseErrorResponse purchaseResponse =
                            new PurchaseErrorResponse(title, message);
                    mPurchaseHandler.handleFailure(purchaseResponse);
                }
            }
        }

        /**
         * Reports failure with a null PurchaseErrorResponse, so client handlers must accept null
         * in handleFailure.
         */
        public void onUnknownFailure() {
            mPurchaseHandler.handleFailure(null);
        }
    }

    /**
     * Runnable that performs a blocking purchase call using AIDL on the background thread.
     *
     * The purchase runs on the same thread that binds to the service.
     */
    static class AidlBackgroundPurchaseRunnable implements Runnable {

        private final BlockingBindingConnection<AivPurchasingSdk> mServiceConnection;
        private final String mAsin;
        private final AidlPurchaseResponseHandler mResponseHandler;

        public AidlBackgroundPurchaseRunnable(
                final BlockingBindingConnection<AivPurchasingSdk> serviceConnection,
                final String asin,
                final AidlPurchaseResponseHandler responseHandler) {
            // The connection and asin are required, while the response handler may be null when
            // the client passed no purchase handler.
            mServiceConnection = ArgUtils.verifyNotNull(serviceConnection, "serviceConnection");
            mAsin = ArgUtils.verifyNotNull(asin, "asin");
            mResponseHandler = responseHandler;
        }

        @Override
        public void run() {
            // Binding happens on the same worker thread that then fetches the service.
            mServiceConnection.bind();
            try {
                // getService is declared to throw InterruptedException, so this call may wait for
                // the connection.
                final AivPurchasingSdk aivPurchasingSdk = mServiceConnection.getService();

                aivPurchasingSdk.purchase(mAsin, mResponseHandler);

            } catch (RemoteException ex) {
                // Whether the remote side processed the purchase is unknown here, so the client
                // only gets a generic failure.
                Log.e(LOG_TAG, "RemoteException calling to the service", ex);
                // the transaction might fail before or after the service handles the intent
                if (mResponseHandler != null) {
                    mResponseHandler.onUnknownFailure();
                }

            } catch (InterruptedException ex) {
                // An interrupt is only logged; no callback reaches the response handler in this
                // case.
                Log.e(LOG_TAG, "InterruptedException calling to the service", ex);
            }
        }
    }
}

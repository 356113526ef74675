/*
 * Keeps a process-wide, first-in-first-out queue of pending license-release requests, each
 * carrying a MIME type, a license count and a delete callback. Producers add requests through
 * setReleaseLicensesData. A consumer takes them one at a time with getNextReleaseLicenseRequest.
 * clearAllReleaseLicensesData drains the queue and tells every waiting callback that the operation
 * is complete. The queue methods all synchronize on the single instance, so enqueue, dequeue and
 * clear never interleave; the request objects themselves use no locking.
 */
package com.amazon.readynowcore.util;

import android.os.RemoteException;
import android.util.Log;

import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.callback.IReadyNowDeleteCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class ReleaseLicensesDataHelper {

    private static final String TAG = "ReadyNowCore:ReleaseLicensesDataHelper";

    /**
     * Created lazily by getInstance. The class-level lock there ensures only one instance is
     * built, even when several threads make the first call at once.
     */
    private static ReleaseLicensesDataHelper mInstance;

    /**
     * Insertion order is service order: requests are appended at the tail and taken from the head.
     * Duplicate requests are allowed and stay as separate entries.
     */
    private ArrayList<ReleaseLicensesRequest> releaseLicenseRequests;

    private ReleaseLicensesDataHelper() {

        releaseLicenseRequests = new ArrayList<ReleaseLicensesRequest>();
    }

    public static synchronized ReleaseLicensesDataHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ReleaseLicensesDataHelper();
        }
        return mInstance;
    }

    /**
     * Returns and removes the oldest queued request, or returns null when the queue is empty, so
     * each request is handed to exactly one caller.
     */
    public synchronized ReleaseLicensesRequest getNextReleaseLicenseRequest() {

        ReleaseLicensesRequest nextReleaseLicenseRequest = null;
        Iterator<ReleaseLicensesRequest> iterator = releaseLicenseRequests.iterator();

        if (iterator.hasNext()) {
            nextReleaseLicenseRequest = iterator.next();
            iterator.remove();
        }

        return nextReleaseLicenseRequest;
    }

    public synchronized void setReleaseLicensesData(String mimeType, int numOfLicenses, IReadyNowDeleteCallback callback) {

        ReleaseLicensesRequest request = new ReleaseLicensesRequest()
                .setMimeType(mimeType)
                .setNumOfLicenses(numOfLicenses)
                .setReleaseLicensesCallback(callback);

        releaseLicenseRequests.add(request);
    }

    /**
     * Each pending callback receives onDeleteOperationComplete before its request is dropped.
     * Removal goes through the iterator, so the list is never changed underneath the loop.
     */
    public synchronized void clearAllReleaseLicensesData() {

        Iterator<ReleaseLicensesRequest> iterator = releaseLicenseRequests.iterator();
        while (iterator.hasNext()) {
            ReleaseLicensesRequest request = iterator.next();
            request.reportReleaseLicensesComplete();
            iterator.remove();
        }
    }

    /**
     * This is a non-static inner class, so each instance is tied to the outer helper, and
     * setReleaseLicensesData creates them from inside it. The setters return this to allow the
     * chained building used there.
     */
    public class ReleaseLicensesRequest {

        String mimeType;
        private int numOfLicenses;
        private IReadyNowDeleteCallback releaseLicensesCallback;

        public int getNumOfLicenses() {
            return numOfLicenses;
        }

        public ReleaseLicensesRequest setNumOfLicenses(int numOfLicenses) {
            this.numOfLicenses = numOfLicenses;
            return this;
        }

        public IReadyNowDeleteCallback getReleaseLicensesCallback() {
            return releaseLicensesCallback;
        }

        public ReleaseLicensesRequest setReleaseLicensesCallback(IReadyNowDeleteCallback releaseLicensesCallback) {
            this.releaseLicensesCallback = releaseLicensesCallback;
            return this;
        }

        public String getMimeType() {
            return mimeType;
        }

        public ReleaseLicensesRequest setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Report completion of item deletion (license successfully released) through the callback
         * @param status API status code and message
         */
        public void reportItemDeletionComplete(long id, Status status) {
            // A null callback, or a RemoteException from the remote call, only produces a log
            // line, so a missing or unreachable client never interrupts the caller.
            if (null != releaseLicensesCallback) {
                try {
                    releaseLicensesCallback.onItemDeleteComplete(id, status);

                } catch (RemoteException e) {
                    Log.w(TAG, "client probably crashed, notification through callback is not sent");
                }
            } else {
                Log.d(TAG, "releaseLicensesCallback was null. Not calling onItemDeleteComplete");
            }
        }

        public void reportReleaseLicensesComplete() {
            // Report back the status through the callback
            if (null != releaseLicensesCallback) {
                try {
                    releaseLicensesCallback.onDeleteOperationComplete();
                } catch (RemoteException e) {
                    // client probably crashed, notification through callback is not sent
                    Log.w(TAG, "client probably crashed, notification through callback is not sent");
                }
            } else {
                Log.d(TAG, "releaseLicensesCallback was null. Not calling onDeleteOperationComplete");
            }
        }
    }
}

/*
 * A request-storage state in the ReadyNow state machine that frees cache space for queued cleanup
 * requests one at a time. On entry it takes the first pending request from the controller and runs
 * a RequestStorageAsyncTask on the thread pool. When a task finishes it reports success through
 * the request's callback, then starts the next pending request or moves to the waiting-scheduled
 * state. Disabling, reaching the cache limit or leaving the state cancels the task; the cancelled
 * task reports failure and the controller drops all other pending cleanup requests.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.MetricsManager;

public class RequestStorageState extends RNState {
    static final String TAG = "ReadyNowCore:RequestStorageState";
    /**
     * Holds at most one running task; it is set only by performRequestStorageCleanup and is null
     * again after cancelAsyncTask.
     */
    RequestStorageAsyncTask mRequestStorageTask;
    IRNStorageUtils mRNStorageUtils;

    RequestStorageState(Context context) {
        super(context);
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in RequestStorage State onEnter");
        // The task field must be null on entry, which cancelAsyncTask in onExit ensures for
        // re-entry.
        checkState(mRequestStorageTask == null, "mRequestStorageTask is not null");
        mRNStorageUtils = mRNApplicationInterface.getStorageUtils();
        performPendingStorageCleanup();
    }

    //go through pending requests (may have come up while waiting) and perform first one if any
    //returns true if there were any
    private boolean performPendingStorageCleanup() {
        boolean subTaskScheduled = false;
        // Only the head request is started here; the others stay queued until onPostExecute calls
        // this method again.
        if (mController.areTherePendingCleanupRequests()) {
            subTaskScheduled = true;
            CacheCleanupRequest cacheCleanupRequest = mController.getPendingCleanupRequest();
            performRequestStorageCleanup(
                    cacheCleanupRequest.getCleanupRequestSize(),
                    cacheCleanupRequest.getCleanupRequestStorageRoot(),
                    cacheCleanupRequest.getInternalCallback(),
                    cacheCleanupRequest.shouldNotifyClient());
        }
        return subTaskScheduled;
    }

    public void performRequestStorageCleanup(
            long size, int storageRoot, IReadyNowInternalStorageCleanupCallback callback,
            boolean shouldNotifyClient) {
        // Only the shortfall is cleaned, e.g. a request for 500 bytes with 200 available asks the
        // task to free 300.
        long sizeToCleanup = size - mRNStorageUtils.getAvailableBytes(storageRoot);

        // The cleanup task takes an array of roots; this path always passes a single root.
        int[] storageRoots = new int[1];
        storageRoots[0] = storageRoot;

        mRequestStorageTask = new RequestStorageAsyncTask(
                mDatabaseHelper, mContext, sizeToCleanup, storageRoots,
                callback, shouldNotifyClient);
        // Runs on the shared pool executor, so the cleanup can run in parallel with other
        // AsyncTasks.
        mRequestStorageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status status, int rnId, boolean databaseUpdateSuccessful) {
    }

    @Override
    public void onDisabled() {
        // The task is cancelled before the transition, so its onCancelled reports failure and
        // clears the pending requests.
        cancelAsyncTask();
        scheduleTransition(mController.getDisabledState());
    }

    @Override
    public void onCacheLimitReached() {
        // The running cleanup is abandoned, a drop metric is reported, and the machine moves to
        // the low-storage state.
        cancelAsyncTask();
        mRNApplicationInterface.getMetricsManager().reportRequestStorageDrop();
        scheduleTransition(mController.getLowStorageState());
    }

    @Override
    public void onStorageCleanupRequest() {
        Log.i(TAG, "AlreadyInRequestStorageState, do nothing");
        return;
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in RequestStorageState. Do nothing");
    }

    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses received when in RequestStorageState, fail the request");
        // License releases are not served in this state; every queued release request is
        // cancelled.
        mController.cancelAllReleaseLicensesRequests();
    }

    public void transitionToWaitingScheduledState() {
        scheduleTransition(mController.getWaitingScheduleState());
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving RequestStorage State");
        cancelAsyncTask();
    }

    private void cancelAsyncTask() {
        // cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute; a task that has already finished is not cancelled.
        if ((mRequestStorageTask != null) &&
            (mRequestStorageTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mRequestStorageTask.cancel(false /* mayInterruptIfRunning */);
        }
        // Cleared in every case so that the check in onEnter passes the next time this state is
        // entered.
        mRequestStorageTask = null;
    }

    /**
     * Adds to the shared cleanup task a client callback, a cleanup reason string and
     * request-storage metrics.
     */
    private class RequestStorageAsyncTask extends CacheCleanupTask {
        IReadyNowInternalStorageCleanupCallback mCallback;

        public RequestStorageAsyncTask(DatabaseHelper dbHelper, Context ctx, long size, int[] storageRoot, IReadyNowInternalStorageCleanupCallback callback, boolean shouldNotifyClient) {
            super(dbHelper, ctx, size, storageRoot, shouldNotifyClient);
            mCallback = callback;
            mCleanupReason = "RequestStorageCleanup";
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "RequestStorageAsyncTask cancelled");
            super.onCancelled();
            try {
                mCallback.onCleanupFailed();
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException while sending result through callback");
            }
            //pending cleanup requests are dropped along with this one
            mController.cancelAllPendingCleanupRequests();
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mCallback.onCleanupComplete();
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException while sending result through callback");
            }
            if (!performPendingStorageCleanup()) {
                transitionToWaitingScheduledState();
            }
        }

        @Override
        public void completedCleanupStatus(int storageRoot, CleanupReport report){
            // The cleanup report is recorded both as a per-root cleanup and as a delete count
            // under the request-storage category.
            mApp.getMetricsManager().reportCleanup(storageRoot, "RequestStorage", report);
            mApp.getMetricsManager().reportDeletes(MetricsManager.DELETE_FROM_REQUEST_STORAGE, report.numItemsCleaned);
        }

        @Override
        public void reportDeletedItemInfo(long creationTime, long cachedTime){
            mApp.getMetricsManager().reportEvictedItemAge(MetricsManager.DELETE_FROM_REQUEST_STORAGE, creationTime, cachedTime);
        }

    }
}

package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.IMetricsManager;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.MetricsManager;

public class LowStorageState extends RNState{
    
    static final String TAG = "ReadyNowCore:LowStorageState";

    /**
     * Field initializers run after super(context) returns, so mRNApplicationInterface must already
     * be set by the RNState constructor.
     */
    IRNStorageUtils mRNStorageUtils = mRNApplicationInterface.getStorageUtils();
    private IMetricsManager mMetricsMgr = mRNApplicationInterface.getMetricsManager();

    LowStorageState(Context context) {
        super(context);
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Low Storage State");
        int currentLowStorageRoot = mRNStorageUtils.getCurrentLowStorageRoot();
        // The same factor goes to the task, so calculateBytesToBeCleanedUp recomputes with it.
        int cacheCleanupFactor = 1;
        long bytesToBeCleanedUp = mRNStorageUtils.getDynamicBytesToBeCleanedUp(currentLowStorageRoot, cacheCleanupFactor);

        // Only the current low root is trimmed; false is passed as notifyClient.
        CacheTrimAsyncTask cacheTrimAsyncTask = new CacheTrimAsyncTask(mDatabaseHelper, mContext,
                bytesToBeCleanedUp, new int[] { currentLowStorageRoot }, false);

        cacheTrimAsyncTask.setCacheCleanupFactor(cacheCleanupFactor);
        cacheTrimAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // cleanup begins
        mMetricsMgr.setLowStorageCleanUpTimestamp(currentLowStorageRoot, MetricsManager.LOW_STORAGE_CLEANUP_ENTER_LOW_STOAGE_STATE);
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Low Storage State");
    }

    @Override
    public void onReleaseLicenseRequest() {
        // Release license requests are not served in this state, so fail them.
        Log.w(TAG, "request to release licenses received when in LowStorageState, fail the " +
                      "request for now");
        mController.cancelAllReleaseLicensesRequests();
    }

    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status state, int rnId, boolean databaseUpdateSuccessful) {

    }

    @Override
    public void onDisabled() {
        mController.resetClientConnection();
        scheduleTransition(mController.getDisabledState());
    }
    
    @Override 
    public void onCacheLimitReached() {
        // Only logged; no second trim is started while one runs.
        Log.i(TAG, "onCacheLimitReached while still cleaning up for a previous onCacheLimitReached");
    }
    
    @Override
    public void onIdleSyncScheduled() {
        // Do nothing in low storage state, just log it.
        Log.i(TAG, "onIdleSyncScheduled while in LowStorageState. Do nothing");
    }

    @Override
    public void onStorageCleanupRequest() {
        Log.i(TAG, "onStorageCleanupRequest called when in LowStorageState");
        // Pending cleanup requests are cancelled rather than queued behind the running trim.
        mController.cancelAllPendingCleanupRequests();
    }

    /**
     * <p>The Async Task which cleans up bytes that need to be cleaned up</p>
     *        after the storage root is hit.
     *
     */
    private class CacheTrimAsyncTask extends CacheCleanupTask {

        /**
         * The {@link CacheTrimAsyncTask} constructor.
         *
         * @param dbHelper                      the database helper
         * @param context                       the application context
         * @param bytesToClean                  number of bytes to be cleaned up
         * @param storageRootsForPerRootCleanUp storage roots to be cleaned up
         * @param notifyClient                  whether clients are told of each removal
         */
        public CacheTrimAsyncTask(DatabaseHelper dbHelper, Context context, long bytesToClean,
                                  int[] storageRootsForPerRootCleanUp, boolean notifyClient) {
            super(dbHelper, context, bytesToClean, storageRootsForPerRootCleanUp, notifyClient);
            mCleanupReason = "DSMLowStorageCleanup";
        }

        /**
         * <p>In post execute, we adjust the low storage values, based on the fact that we
         * evicted some items for a particular storage location (internal/external SDCard)</p>
         *
         * After adjusting the low storage values, we transition to
         * the {@link com.amazon.readynowcore.WaitForStorageState} state.
         */
        @Override
        public void onPostExecute(Void result) {
            // The root is read again here rather than taken from onEnter, so the current low root
            // is the one checked.
            int storageRoot = mRNStorageUtils.getCurrentLowStorageRoot();
            // We only set up the low threshold for this storage root if
            // nothing owned by RN is left in it.
            long cleanupLeft = mRNStorageUtils.getRNCacheSize(storageRoot);
            // The threshold is set only when RN holds 0 bytes on the root; otherwise it is left as
            // is.
            if ( cleanupLeft == 0) {
                mController.setUpLowThreshold(storageRoot, true);
            }

            // cleanup ends
            mMetricsMgr.setLowStorageCleanUpTimestamp(storageRoot, MetricsManager.LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_STORAGE_STATE);
            // Always moves to WaitForStorageState, whether or not the root was fully cleared.
            scheduleTransition(mController.getWaitForStorageState());
        }

        @Override 
        public long calculateBytesToBeCleanedUp(){
            return mRNStorageUtils.getDynamicBytesToBeCleanedUp(mRNStorageUtils.getCurrentLowStorageRoot(), getCacheCleanupFactor());
        }

        @Override
        public void completedCleanupStatus(int storageRoot, CleanupReport cleanupReport) {            
            mApp.getMetricsManager().reportCleanup(storageRoot, "LowStorage", cleanupReport);
            mApp.getMetricsManager().reportDeletes(MetricsManager.DELETE_FROM_LOW_STORAGE,
                    cleanupReport.numItemsCleaned);
        }

        @Override
        public void reportDeletedItemInfo(long creationTime, long cachedTime) {
            mApp.getMetricsManager().reportEvictedItemAge(MetricsManager.DELETE_FROM_LOW_STORAGE, creationTime, cachedTime);
        }
    }
}

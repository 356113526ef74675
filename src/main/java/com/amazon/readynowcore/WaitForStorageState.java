package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynow.api.Status;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.MetricsManager;

/**
 * Waits for free space on the current low-storage root to rise above the high threshold and stay
 * there for the policy interval, then returns to Waiting Schedule. A cache trim while waiting
 * moves to Low Storage instead.
 */
public class WaitForStorageState extends RNState {
    private static final String TAG = "ReadyNowCore:WaitForStorageState";

    /**
     * Check whether a cache trim trigger has been received already.
     */
    private boolean cacheTrimEventOccurred = false;
    /**
     * Set when a delayed message is in the queue. This prevents queuing multiple storage checks
     * while in this state.
     */
    private boolean queuedDelayedMsg = false;

    private Context mContext;

    /**
     * Storage utilities used to check free space against the storage thresholds.
     */
    private IRNStorageUtils mRNStorageUtils;

    /**
     * Delayed check that storage has stayed above the high threshold.
     */
    private Runnable storageRunnable;

    WaitForStorageState(Context context) {
        super(context);
        // The context passed in must itself implement RNApplicationInterface. Its application
        // context is not used for this lookup.
        mRNStorageUtils = ((RNApplicationInterface)context).getStorageUtils();
        mContext = context;
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Wait For Storage State");
        /**
         * When entering the state, check if there is enough storage to start caching. If so,
         * queue a delayed message to see if storage remains good before starting cache again,
         * or register for available threshold interrupt if storage not available.
         */
        queuedDelayedMsg = false;
        // Both flags are reset on every entry. A trim or pending check left from an earlier stay
        // in this state would otherwise block the new check or cancel its effect.
        cacheTrimEventOccurred = false;
        if (!isStorageAvailable()) {
            //If not enough storage available, we would need to set onLowStorage trigger to
            // register for onStorageAvailable
            Log.i(TAG, "Storage not available, registering for available thresholds" +
                    " for storage root = " + mRNStorageUtils.getCurrentLowStorageRoot());
            // Registration uses false while storage is short. onExit and the successful delayed
            // check register the same root again with true.
            mController.setUpAvailableThresholdSetting(mRNStorageUtils.getCurrentLowStorageRoot(), false);
            ((RNApplicationInterface)mContext).getScheduleManager().performCleanUp();
        } else {
            // If storage is available when entering this state, queue up delayed message to
            // check again later before scheduling spot check.
            Log.i(TAG, "Storage is available, wait and confirm there are no more cache trim events");
            waitForStorageStability();
        }
    }

    @Override
    public void onExit() {
        // The pending check is removed before anything else, so a check queued during this stay
        // cannot schedule a transition once the state has been left.
        mController.removeCallbacks(storageRunnable);
        mController.setUpAvailableThresholdSetting(mRNStorageUtils.getCurrentLowStorageRoot(), true);
        Log.i(TAG, "Ready Now leaving Wait For Storage State");
    }

    @Override
    public void onStatusUpdated(Status status, int rnId, boolean isDbUpdated) {}
    /**
     * This method is used to handle the REQUEST_STORAGE clear events received while in this state.
     * <p>
     * Any cleanup requests received while in this state are cancelled.
     * </p>
     */
    @Override
    public void onStorageCleanupRequest() {
        // Cleanup is already under way while in this state, so new cleanup requests are dropped
        // instead of being handled.
        mController.cancelAllPendingCleanupRequests();
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in WaitForStorageState");
        // An idle sync leaves for Server Sync without waiting for storage to be confirmed. The
        // broadcast receiver is registered with false, whereas the spot-check path in
        // WaitingScheduleState passes true.
        mRNApplicationInterface.getScheduleManager().registerBroadcastReceiver(false);
        mRNApplicationInterface.getScheduleManager().acquireWakeLock();
        scheduleTransition(mController.getServerSyncState());
    }

    /**
     * If storage continues to be available after the wait interval, transition to WaitingSchedule
     * state to check if spot-check conditions are satisfied.  If there's a cache trim event, do
     * nothing and let the cache trim handling take over.
     */
    private void waitForStorageStability() {
       Runnable storageCheck = new Runnable() {
            @Override
            public void run() {
                // queuedDelayedMsg stays true on this path. onCacheLimitReached has already
                // scheduled Low Storage, so nothing further is queued.
                if (cacheTrimEventOccurred) {
                    Log.i(TAG, "Cache trim trigger received while waiting for storage");
                    // Do nothing - onCacheLimitReached handles this trigger
                } else { // Cache Trim trigger has not occurred
                    // Reset queued message indicator to false
                    queuedDelayedMsg = false;
                    // Storage is checked again when the interval ends. Being available at entry
                    // alone does not count as stable.
                    if (isStorageAvailable()) { // Storage is still available
                        Log.i(TAG, "Enough storage available for Ready Now to start caching!");
                        // Update the threshold registration, record the cleanup timestamp and
                        // go into WaitingSchedule state
                        int root = mRNStorageUtils.getCurrentLowStorageRoot();
                        mController.setUpAvailableThresholdSetting(root, true);
                        mRNApplicationInterface.getMetricsManager().
                                setLowStorageCleanUpTimestamp(root, MetricsManager.LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_SCHEDULE_STATE);
                        scheduleTransition(mController.getWaitingScheduleState());
                    } else { // Storage is no longer above high threshold, wait for low threshold instead
                        Log.i(TAG, "Storage situation changed while waiting, not enough storage, register threshold for root: "
                                + mRNStorageUtils.getCurrentLowStorageRoot());
                        mController.setUpAvailableThresholdSetting(mRNStorageUtils.getCurrentLowStorageRoot(), false);
                        // if there are still bytes to clean up, transition to Low Storage
                        int cacheCleanUpFactor = 1;
                        // Low Storage is entered only if bytes remain to be freed. Otherwise the
                        // state keeps waiting, and the next threshold callback arrives as
                        // onStorageAvailable.
                        if (mRNStorageUtils.getBytesToBeCleanedUp
                                (mRNStorageUtils.getCurrentLowStorageRoot(), cacheCleanUpFactor) > 0) {
                            scheduleTransition(mController.getLowStorageState());
                        }
                    }
                }
            }
        };

        // At most one delayed check is queued at a time. Further onStorageAvailable calls are
        // dropped while one is pending, until the check runs and clears the flag.
        if (!queuedDelayedMsg) {
            // The time interval to wait comes from the policy manager.
            long waitForStorageInterval = mRNApplicationInterface.getPolicyManager().getWaitForStorageInterval();
            Log.i(TAG, "Storage available, wait for " + waitForStorageInterval +" ms " +
                    "to see if storage remains good");

            // The interval is in milliseconds. Only the queued check is kept, for onExit to remove.
            storageRunnable = storageCheck;
            mController.queueDelayedMessage(storageRunnable, waitForStorageInterval);
            queuedDelayedMsg = true;
        }
    }

    /**
     * Check if system is above HIGH storage threshold and return result
     * @return true if above HIGH storage threshold, false otherwise
     */
    private boolean isStorageAvailable() {
        // Measured on the current low-storage root only, not on all partitions.
        return mRNStorageUtils.isFreeSpaceAboveHighThreshold(
                mRNStorageUtils.getCurrentLowStorageRoot());
    }

    @Override
    public void onStorageAvailable() {
        // A threshold callback does not transition directly. It restarts the stability wait.
        waitForStorageStability();
    }

    @Override
    public void onDisabled() {
        scheduleTransition(mController.getDisabledState());
    }

    @Override
    public void onCacheLimitReached() {
        Log.i(TAG, "Received cache trim in WaitForStorage state");
        // Remove pending messages in main thread queue
        mController.removeCallbacks(storageRunnable);
        // The flag also covers a check that runs despite the removal, so that check does nothing.
        cacheTrimEventOccurred = true;
        scheduleTransition(mController.getLowStorageState());
    }

    /**
     * Transitions to the Release Licenses state.
     */
    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in WaitForStorage. transition to ReleaseLicensesState");
        scheduleTransition(mController.getReleaseLicensesState());
    }
}

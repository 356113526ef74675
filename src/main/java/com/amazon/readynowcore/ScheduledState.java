package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynow.api.Status;

/**
 * This class implements the Ready Now Scheduled state.
 * <p>
 * State transitions from this state:
 * - On entering, the transition is made straight to the Server Sync state.
 * - Receipt of a disable event transitions to the Disabled state.
 * - Receipt of low storage and storage cleanup events transition to the Low Storage and Request
 *   Storage states, respectively.
 * - A system state change transitions to the Waiting for Schedule state.
 * - A device cacheable event transitions to the Server Sync state.
 * </p>
 */
@Deprecated
public class ScheduledState extends RNState {
    /**
     * Only the controller constructs the states, so the constructor stays package-private.
     */
    ScheduledState(Context context) {
        super(context);
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Scheduled State");
        // This state holds no work of its own. Entering it hands off to Server Sync straight away.
        scheduleTransition(mController.getServerSyncState());
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Scheduled State");
    }

    /**
     * Status updates are ignored while in this state.
     */
    @Override
    public void onStatusUpdated(Status status, int rnId, boolean isDbUpdated) {
    }

    @Override
    public void onDisabled() {
        scheduleTransition(mController.getDisabledState());
    }

    /**
     * This method handles RN_CACHE_LIMIT_REACHED clear events received while in Ready Now
     * Scheduled state.
     */
    @Override
    public void onCacheLimitReached() {
        scheduleTransition(mController.getLowStorageState());
    }

    /**
     * This method is used to handle the REQUEST_STORAGE clear events received in Ready Now
     * Scheduled state.
     */
    @Override
    public void onStorageCleanupRequest() {
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onSystemStateChanged() {
        scheduleTransition(mController.getWaitingScheduleState());
    }

    @Override
    public void onDeviceCacheable() {
        // This is the same destination as on entry. A cacheable device simply restarts the
        // hand-off to Server Sync.
        scheduleTransition(mController.getServerSyncState());
    }

    /**
     * Idle sync scheduling is ignored in this state.
     */
    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in ScheduledState. Do nothing");
    }

    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in ScheduledState. should not happen;cancel request");
        // License release is never served from this state. Every pending release request is
        // cancelled instead of being deferred to a later state.
        mController.cancelAllReleaseLicensesRequests();
    }
}

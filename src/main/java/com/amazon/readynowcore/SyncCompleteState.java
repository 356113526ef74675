/*
 * Handles the Sync Complete state by cleaning up after a sync and then moving on. On entry it
 * resets the client connection and the sync list cursor, then asks the controller to queue a
 * transition to the next state. Disable, cache-limit, storage-cleanup and release-license events
 * each schedule a transition to their own state. Status updates and idle sync scheduling are
 * ignored.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynow.api.Status;

public class SyncCompleteState extends RNState {
    private static final String TAG = "ReadyNowCore:SyncCompleteState";

    SyncCompleteState(Context context) {
        super(context);
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Sync Complete State");
        // Runs inside onEnter, so each arrival in this state clears the per-sync data before any
        // onward transition is queued.
        onSyncComplete();
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Sync Complete State");
    }

    @Override
    public void onStatusUpdated(Status status, int rnId, boolean isDbUpdated) {
    }

    @Override
    public void onDisabled() {
        scheduleTransition(mController.getDisabledState());
    }

    @Override
    public void onCacheLimitReached() {
        scheduleTransition(mController.getLowStorageState());
    }

    @Override
    public void onStorageCleanupRequest() {
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in SyncCompleteState. Do nothing");
    }

    /**
     * Resets the client connection and the sync list cursor, then queues the next transition.
     */
    private void onSyncComplete() {
        mController.resetClientConnection();
        // After this reset the cursor's map and type iterator are null, so hasNextType returns
        // false until a new sync list is loaded.
        mController.resetSyncListCursor();
        mController.queueTransitionToRightDestinationState();
    }

    /**
     * Transitions to the Release Licenses state.
     */
    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in SyncCompleteState. transition to ReleaseLicensesState");
        scheduleTransition(mController.getReleaseLicensesState());
    }
}

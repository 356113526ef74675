package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynow.api.Status;

/**
 * This class implements the Ready Now Waiting "Schedule" state.
 * <p>
 * On entering, the schedule manager schedules the Ready Now jobs if needed. When a device
 * cacheable event arrives, the scheduling constraints (i.e. spot check) are checked.
 * </p>
 *
 * <p>
 * State transitions from this state:
 * - If the spot check passes, the transition is made to the Server Sync state.
 * - If the spot check fails, the refresh request is cleared and the jobs are rescheduled if needed.
 * - Receipt of a disable event transitions to the Disabled state.
 * - Receipt of low storage and storage cleanup events transition to the Low Storage and Request
 *   Storage states, respectively.
 * - If an idle sync is scheduled, the transition to Server Sync occurs.
 * </p>
 */
public class WaitingScheduleState extends RNState {

    // schedule manager of the application
    ScheduleManager mScheduleManager;
    public static final String TAG = "ReadyNowCore:" + WaitingScheduleState.class.getSimpleName();

    WaitingScheduleState(Context context) {
        super(context);
        mScheduleManager = mRNApplicationInterface.getScheduleManager();
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in WaitingScheduled State onEnter");
        // A sync connection must already be closed, as SyncCompleteState does before queuing its
        // next transition.
        checkState( ! mController.getClientFacade().isClientConnected(),
                "Client shouldn't be connected when entering WaitingScheduleState" );

        // Cleanup runs before jobs are scheduled. Scheduling is called with false, while
        // onConfigChanged passes true.
        mScheduleManager.performCleanUp();
        // Schedule alarm or schedule JobRequest if needed
        mScheduleManager.scheduleReadyNowJobsIfNeeded(false);

        mRNApplicationInterface.getStorageUtils();
        // Low thresholds for all partitions are applied on entry and again on every config change.
        mController.setLowThresholdAllPartitionsConditional();
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving WaitingScheduled State");
    }

    @Override
    public void onStatusUpdated(Status status, int rnId, boolean isDbUpdated) {
    }

    /**
     * Handle transition to Disabled state from WaitingSchedule state
     */
    @Override
    public void onDisabled() {
        scheduleTransition(mController.getDisabledState());
    }

    /**
     * Handle CACHE_LIMIT clear event from WaitingSchedule state
     */
    @Override
    public void onCacheLimitReached() {
        scheduleTransition(mController.getLowStorageState());
    }

    /**
     * Handle transition from the WaitingSchedule state to Request Storage state
     */
    @Override
    public void onStorageCleanupRequest() {
        scheduleTransition(mController.getRequestStorageState());
    }

    /**
     * Handle transition from the WaitingSchedule state to Server Sync state when the spot
     * check has passed.
     */
    @Override
    public void onDeviceCacheable() {
        Log.i(TAG, "onDeviceCacheable");

        // This is the spot check. Without it, the refresh is dropped and the state stays here.
        if (mScheduleManager.isConstraintsSatisfied()){
            Log.i(TAG, "Device is in cacheable state, transition to server sync state");
            // The spot-check path registers with true, while the idle-sync path below registers
            // with false.
            mScheduleManager.registerBroadcastReceiver(true);
            //Acquire a WakeLock before transition to keep the CPU running
            mScheduleManager.acquireWakeLock();
            scheduleTransition(mController.getServerSyncState());
        } else {
            Log.i(TAG, "Spot check failed. Re-scheduling with JobScheduler if needed");
            // On failure, the pending refresh request is cleared and the sync is marked as
            // interrupted before jobs are rescheduled. The state itself does not change.
            mController.clearRefreshRequest();
            mScheduleManager.setSyncInterrupted(true);
            mScheduleManager.scheduleReadyNowJobsIfNeeded(false);
        }
    }

    /**
     * Handles a scheduled idle sync by moving to the Server Sync state.
     */
    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in WaitingScheduledState.");

        // An idle sync skips the spot check and goes straight to Server Sync, holding a wake lock.
        mScheduleManager.registerBroadcastReceiver(false);
        mScheduleManager.acquireWakeLock();
        scheduleTransition(mController.getServerSyncState());
    }

    @Override
    public void onConfigChanged(){
        // reschedule jobs if needed
        mRNApplicationInterface.getScheduleManager().scheduleReadyNowJobsIfNeeded(true);
        mController.setLowThresholdAllPartitionsConditional();
    }

    /**
     * Transitions to the Release Licenses state.
     */
    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in WaitingScheduleState. transition to ReleaseLicensesState");
        scheduleTransition(mController.getReleaseLicensesState());
    }
}

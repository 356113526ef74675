/*
 * Halts an in-progress sync. On entry it asks the helper to pause the download; if that request
 * succeeds, it arms a delayed fallback with the controller, and otherwise it finishes at once. A
 * final status report or a failed database update resets the client connection and sync-list
 * cursor and schedules the waiting-schedule state. If no such report arrives, the fallback queues
 * a pause message for the current item's id. onExit cancels any armed fallback. Disable and
 * cache-limit events take the same reset path but move to their own states.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynow.api.Status;

public class PauseSyncState extends RNState {

    private final static String TAG = "ReadyNowCore:PauseSyncState";

    private static final long PAUSE_SYNC_STATE_TIMEOUT = 600000L; // 10 mins

    PauseSyncState (Context context) {
        super(context);
    }

    /**
     * Pending timeout task, set by pauseSync only when the pause request succeeds; null otherwise,
     * so onExit removes only a task that was actually queued.
     */
    private Runnable mDownLoadPaused;

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Pause Sync State");
        pauseSync();
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Pause Sync State");
        if (mDownLoadPaused != null) {
            Log.i(TAG, "onPauseComplete: remove download paused timeout task");
            mController.removeCallbacks(mDownLoadPaused);
            mDownLoadPaused = null;
        }
    }

    @Override
    public void onDisabled() {
        mController.resetClientConnection();

        mController.resetSyncListCursor();
        scheduleTransition(mController.getDisabledState());
    }

    @Override
    public void onCacheLimitReached() {
        mController.resetClientConnection();

        mController.resetSyncListCursor();
        scheduleTransition(mController.getLowStorageState());
    }

    @Override
    public void onStorageCleanupRequest() {
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in PauseSyncState. Do nothing");
    }

    @Override
    public void onStatusUpdated(Status currentStatus, int readyNowId, boolean isdatabaseUpdateSuccessful) {
        // A failed database update ends the pause whatever state was reported.
        if (!isdatabaseUpdateSuccessful) {
            onPauseComplete();
        } else {
            // final download states: 6 paused, 8 failed, 9 success
            if (currentStatus.getState() == 6) {
                Log.i(TAG, "PauseState, onDownloadPaused " + readyNowId);
                onPauseComplete();
            } else if (currentStatus.getState() == 8) {
                Log.i(TAG, "PauseState, onDownloadFailed " + readyNowId);
                onPauseComplete();
            } else if (currentStatus.getState() == 9) {
                Log.i(TAG, "PauseState, onDownloadSuccess " + readyNowId);
                onPauseComplete();
            } else {
                // Non-final states leave the timeout armed, so the state keeps waiting.
                Log.i(TAG, "Ignoring: PauseState, onDownloadStateUpdated for " + readyNowId + " with state " + currentStatus.getState());
            }
        }
    }

    private void pauseSync() {
        Log.i(TAG, "pauseSync");
        boolean bRet = mRNHelper.notifyPauseDownload();
        // Stays 0 when the controller has no current item, and that 0 is passed to the fallback
        // message.
        int readyNowId = 0;
        if (mController.getCurrentReadyNowItem() != null) {
            readyNowId = mController.getCurrentReadyNowItem().getReadyNowId();
        }
        if(bRet) {
            // Copied to a final local because the anonymous Runnable can capture only effectively
            // final variables, and readyNowId is reassigned above.
            final int finalReadyNowId = readyNowId;
            // fires if no status report arrives from the client before the timeout
            mDownLoadPaused = new Runnable() {
                public void run() {
                    mController.queueDownloadPauseMessage(finalReadyNowId);
                }
            };
            Log.i(TAG, "pauseDownload" + readyNowId +
                    " has not resulted in an exception, waiting in PauseSyncState " +
                    "until a timeout/reportStatus message is received from client, queueing delayed " +
                    "message with state controller");
            mController.queueDelayedMessage(mDownLoadPaused, PAUSE_SYNC_STATE_TIMEOUT);
        } else {
            // No timeout is armed here, so nothing is left for onExit to remove.
            onPauseComplete();
        }
    }

    /**
     * Shared exit path for status reports, database failures and a rejected pause request; same
     * reset steps as onDisabled and onCacheLimitReached, but the target is the waiting-schedule
     * state.
     */
    private void onPauseComplete() {
        mController.resetClientConnection();

        mController.resetSyncListCursor();
        scheduleTransition(mController.getWaitingScheduleState());
    }

    /** Releasing licenses is not expected in this state; pending requests are cancelled. */
    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in PauseSyncState. should not happen;cancel request");

        // cancel all pending requests
        mController.cancelAllReleaseLicensesRequests();
    }
}

package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.IMetricsManager;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.RNHelper;

/**
 * Sync state that hands the next item of the current type to the connected client, then waits here
 * for the client's reportStatus or for the ack timeout before moving on.
 */
public class QueueDownloadState extends RNState {

    private static final String TAG = "ReadyNowCore:QueueDownloadState";
    /**
     * Built again for every queue attempt because an AsyncTask can run only once. It is cleared on
     * exit, so onEnter requires it to be null.
     */
    QueueDownloadAsyncTask mQueueDownloadTask;

    /**
     * How long QueueDownloadState waits for the client to acknowledge a start or resume request
     * (via a reportStatus message) before it transitions to PauseSyncState.
     * The value in use can be changed by calling setEnqAckTimeout.
     */
    private static final long QUEUE_DOWNLOAD_STATE_TIMEOUT = 180000L;

    /**
     * Milliseconds. It starts at QUEUE_DOWNLOAD_STATE_TIMEOUT (180000 ms, three minutes) and is
     * read each time a wait is queued, so a new value applies only to later requests.
     */
    private long enqAckTimeout;
    /**
     * Pending ack-timeout task. onExit removes it from the controller so it cannot fire after this
     * state is left; one whose task is no longer mQueueDownloadTask does nothing when it fires.
     */
    private Runnable mEnqAcked;
    protected IRNStorageUtils mRNStorageUtils;
    protected DatabaseHelper mDatabaseHelper;
    protected RNHelper mRnHelper;

    private IMetricsManager mMetricsManager;
    QueueDownloadState(Context ctx) {
        super(ctx);
        mRNStorageUtils = mRNApplicationInterface.getStorageUtils();
        mDatabaseHelper = new DatabaseHelper(ctx);
        mRnHelper = mRNApplicationInterface.getRNHelper();
        mMetricsManager = mRNApplicationInterface.getMetricsManager();
        enqAckTimeout = QUEUE_DOWNLOAD_STATE_TIMEOUT;
    }

    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Queue Download State");
        checkState(mQueueDownloadTask == null, "mQueueDownloadTask is not null");
        // A new instance is needed because executeOnExecutor throws IllegalStateException on a
        // task that has already run.
        mQueueDownloadTask = new QueueDownloadAsyncTask();
        queueDownload();
    }

    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Queue Download State");
        mQueueDownloadTask = null;
        if (mEnqAcked != null) {
            Log.i(TAG, "onEnqueueComplete: remove download enqueue timeout task");
            // Without this, an old timeout could pause sync later even though the state has
            // already been left.
            mController.removeCallbacks(mEnqAcked);
            mEnqAcked = null;
        }
    }

    @Override
    public void onDisabled() {
        mController.resetClientConnection();
        mController.resetSyncListCursor();//stop eventual queuedownload
        scheduleTransition(mController.getDisabledState());
    }

    @Override
    public void onCacheLimitReached() {
        mController.resetClientConnection();
        mController.resetSyncListCursor();//stop eventual queuedownload
        scheduleTransition(mController.getLowStorageState());
    }


    /**
     * Unlike onDisabled and onCacheLimitReached, this leaves the sync list cursor as it is.
     */
    @Override
    public void onStorageCleanupRequest() {
        mController.resetClientConnection();
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        //do nothing
        Log.i(TAG, "onIdleSyncScheduled while in QueueDownloadState. Do nothing");
    }

    private void queueDownload() {//  asynchronously
        Log.i(TAG, "kicking off QueueDownloadTask to queue the next download");
        // The pool thread keeps the binder call and the free-space checks off the main thread.
        mQueueDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status status, int rnId, boolean isdatabaseUpdateSuccessful) {

        // A failed database update skips the item, whatever status was reported.
        if (!isdatabaseUpdateSuccessful) {
            moveToNextItem();
            return;
        }
        // State values 3 and 5 count as an accepted enqueue, 4 as a rejected one, and 9 moves
        // straight on. Any other value is only logged, so this state keeps waiting for a report or
        // the ack timeout.
        if ((status.getState() == 3) || (status.getState() == 5)) {
            Log.i(TAG, "QueueDownloadState, enqueue success " + rnId);
            onEnqueueSuccess(rnId);
        } else if (status.getState() == 4) {
            Log.i(TAG, "QueueDownloadState, enqueue failure " + rnId);
            onEnqueueFailed(rnId);
        } else if (status.getState() == 9) {
            //if reached this state and rn item is success, transition to the next state
            Log.i(TAG, ": QueueDownloadState, download success " + rnId + " move to next item");
            moveToNextItem();

        } else {
            Log.i(TAG, "Error: QueueDLState, onDownloadStateUpdated for " + rnId + " with state " + status.getState());
        }
    }

    private void onEnqueueSuccess(int rnId) {
        scheduleTransition(mController.getDownloadingState());
    }

    /**
     * There are three outcomes: the next item of the current type, then the next type through a
     * fresh client connection, then sync complete.
     */
    private void moveToNextItem() {
        SyncListCursor slc = mController.getSyncListCursor();
        SyncListCursor.ItemList dwnList = slc.getListForCurrentType();
        if (dwnList != null && dwnList.hasNextItem()) {
            // When the next item also belongs in this state, a fresh task is run directly instead
            // of scheduling a transition to this same state.
            if (slc.getDestStateForNextItem() == this) {
                mQueueDownloadTask = new QueueDownloadAsyncTask();
                queueDownload();
            } else {
                scheduleTransition(slc.getDestStateForNextItem());
            }
        }
        // when the type is over, reset the connection and connect to the next client
        else if (slc.hasNextType()) {
            // The client is bound per type, so the old binding is dropped before
            // ClientConnectState binds the client for the next type.
            mController.resetClientConnection();
            scheduleTransition(mController.getClientConnectState());
        } else {
            Log.i(TAG, "moveToNextItem, no more downloads, no more clients. sync complete");
            scheduleTransition(mController.getSyncCompleteState());

        }
    }

    /**
     * Protected so it can be overridden. Here a rejected enqueue only skips to the next item.
     */
    protected void onEnqueueFailed(int rnId) {

        Log.i(TAG, "received enqueue failure for current rnID " + rnId + ", move to next item in synclist cursor");
        moveToNextItem();
    }

    @Override
    public void onSystemStateChanged() {
        scheduleTransition(mController.getPauseSyncState());
    }

    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in QueueDownloadState. should not happen;cancel request");
        mController.cancelAllReleaseLicensesRequests();
    }

	//queues the next download off the main thread
    private class QueueDownloadAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a pool thread. Every path ends in a scheduled transition, a queued status
         * message or a pending ack timeout.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "QueueDLTask doInBackground");
            queueDownload();
            return null;
        }

        /**
         * Invoke a download and update the state of the current item accordingly
         */
        private void queueDownload() {
            ClientFacade clientFacade = mController.getClientFacade();
            if (clientFacade.isClientConnected()) {
                SyncListCursor slc = mController.getSyncListCursor();
                SyncListCursor.ItemList dwnList = slc.getListForCurrentType();
                if (dwnList != null && dwnList.hasNextItem()) {

                    ReadyNowItem dwn = dwnList.nextItem();
                    // Set up the low threshold for the storage root of the item in question
                    int rnId = dwn.getReadyNowId();
                    Log.d(TAG, "Setting up cache trim threshold for storage root = " + dwn.getStorageRoot());
                    // The threshold is set for the item's storage root before its free space is
                    // checked.
                    mController.setUpLowThreshold(dwn.getStorageRoot(), false);
                    // Items in state 6 are resumed, so only the bytes still missing must fit. For
                    // example, with a total of 500 MB and 200 MB downloaded, 300 MB must be free.
                    // Other items need their whole size.
                    if (dwn.getState() == 6) {

                        // Check that there is enough free space left for the rest of the download
                        long storageRootFreeSpace = mRNStorageUtils.getFreeAvailableBytesForRN(dwn.getStorageRoot());
                        if (storageRootFreeSpace >=  dwn.getTotalSize() - dwn.getDownloadedSize()) {
                            Log.i(TAG, "requesting resume download for id " + dwn.getReadyNowId() + ",asin : " + dwn.getAsin());

                            int downloadResumed = clientFacade.resumeDownload(dwn);
                            // A negative result means the client is not connected, so reconnect.
                            // Zero means an explicit failure, so pause sync. Only a positive
                            // result waits for the client's ack.
                            if (downloadResumed < ClientFacade.RESUME_SUCCESS_OR_EXCEPTION_EXPECTING_ACK) {
                                Log.i(TAG, "resume Failed");
                                // a negative value means the client is not connected. Attempt a reconnect
                                if (downloadResumed < ClientFacade.RESUME_FAILURE) {
                                    Log.i(TAG, "resume failed due to client not connected, attempting reconnection");
                                    scheduleTransition(mController.getClientConnectState());
                                } else {
                                    //received an explicit fail return value
                                    Log.i(TAG, "resumed download received explicit fail return value, pausing sync");
                                    scheduleTransition(mController.getPauseSyncState());
                                }
                            } else {
                                Log.i(TAG, "resumeDownload" + dwn.getReadyNowId() + " has not resulted in an exception, waiting in QueueDownloadState until a reportStatus message is received from client");
                                //wait in queue download state until a reportStatus is received from client for this RN ID
                                //if client has not reported success or failure within the timeout, pause sync
                                mEnqAcked = new Runnable() {
                                	@Override
                                	public void run() {
                                		 // This acts only if the controller is still in this
                                		 // state with this task. A timeout that fires after a
                                		 // report has moved on, to another state or item, or
                                		 // after the state was left and entered again, does nothing.
                                		 if (mQueueDownloadTask == QueueDownloadAsyncTask.this && mController.getCurrentRNState().equals(mController.getQueueDownloadState())) {
                                			 Log.i(TAG, "resume ACK timed out. pausing sync");
                                			 scheduleTransition(mController.getPauseSyncState());
                                		 }
                                	}
                                };
                                Log.i(TAG, "resumeDownload " + mController.getCurrentReadyNowItem().getReadyNowId() + " has returned successfully, waiting in QueueDownloadState until a timeout/reportStatus message is received from client, queueing delayed message with state controller");
                                mController.queueDelayedMessage(mEnqAcked, enqAckTimeout);
                            }
                        }
                         else {
                            // A free-space mismatch ends the whole sync instead of skipping just
                            // this item.
                            Log.w(TAG, "RNID : " + dwn.getReadyNowId() + " expected size is : "+ dwn.getTotalSize() + " downloaded size is : - " + dwn.getDownloadedSize()
                            		+ " storage root for item : " + dwn.getStorageRoot()+ " free space for ready now : " +
                            		mRNStorageUtils.getFreeAvailableBytesForRN(dwn.getStorageRoot()) + ";"
                                    + " cannot perform download, response from Aggregator Service is invalid since storage state on device changed");
                            //response is invalid since storage state on device isn't same as reported from server
                            scheduleTransition(mController.getSyncCompleteState());
                        }
                    } else {
                        Log.i(TAG, "requesting start download for id " + dwn.getReadyNowId() + ",asin:" + dwn.getAsin());

                        if (mRNStorageUtils.getFreeAvailableBytesForRN(dwn.getStorageRoot()) >= dwn.getTotalSize()) {
                            if (!clientFacade.startDownload(dwn)) {
                                //calling enqueue on the client failed - report the failure for this item
                                Log.i(TAG, "enqueue failed, moving to the next item in syncList cursor");
                                // The failure goes through the same status-updated path as a
                                // client report with state 4, so onEnqueueFailed moves to the next
                                // item. No ack timeout is queued on this path.
                                Reason reason = new Reason(12, "SERVICE ERROR");
                                mController.queueStatusUpdatedMessage(dwn.getReadyNowId(), new com.amazon.readynow.api.Status(4, reason, 0L));
                                mMetricsManager.reportEnqueueMetrics(false, dwn.getAsin());
                            } else {
                                // wait in queue download state until a reportStatus is received from client for this RN ID
                                //if client has not reported success or failure within the timeout, pause sync
                            	Log.i(TAG, "startDownload" + rnId + " has not resulted in an exception, expecting a reportStatus from client, waiting in QueueDownloadState until then");
                            	// Same wait as in the resume path: if the client does not report
                            	// within enqAckTimeout, sync is paused.
                            	mEnqAcked = new Runnable() {
                                	@Override
                                	public void run() {
                                		 if (mQueueDownloadTask == QueueDownloadAsyncTask.this && mController.getCurrentRNState().equals(mController.getQueueDownloadState())) {
                                			 Log.i(TAG, "enq ACK timed out. pausing sync");
                                			 scheduleTransition(mController.getPauseSyncState());
                                		 }
                                	}
                                };
                                Log.i(TAG, "queueDownload " + ((mController.getCurrentReadyNowItem() == null) ? "nullRNItem" : Integer.toString(mController.getCurrentReadyNowItem().getReadyNowId())) + " has returned successfully, waiting in QueueDownloadState until a timeout/reportStatus message is received from client, queueing delayed message with state controller");
                                mController.queueDelayedMessage(mEnqAcked, enqAckTimeout);
                            }
                        } else {
                            Log.w(TAG, "RNID : " + dwn.getReadyNowId() + " expected size is : "
                                    + dwn.getTotalSize() + " free space for ready now : " +
                                    mRNStorageUtils.getFreeAvailableBytesForRN(dwn.getStorageRoot()) + " in storage root for item : " + dwn.getStorageRoot()
                                    + "; cannot perform download, response from Aggregator Service is invalid since storage state on device changed");
                            //response is invalid since storage state on device isn't same as reported from server
                            scheduleTransition(mController.getSyncCompleteState());

                        }

                    }
                }else {
                	// The cursor had no item for the current type, so this falls back to the same
                	// type-or-complete choice as moveToNextItem.
                	Log.i(TAG, "QueueDLTask, ERROR: attempting to queue dl where there is no next dl to queue (SHOULDNTHAPPEN)");
                	if (slc.hasNextType()) {
                		 mController.resetClientConnection();
                         scheduleTransition(mController.getClientConnectState());
                	}
                	else {
                		Log.i(TAG, "no more downloads, no more clients. sync complete");
                		scheduleTransition(mController.getSyncCompleteState());
                	}
                }
            } else {
                Log.i(TAG, "client is null for some reason. Scheduling transition to ClientConnectState");
                // The connection is reset before reconnecting so that ClientConnectState starts
                // from an unbound connection.
                mController.resetClientConnection();
                scheduleTransition(mController.getClientConnectState());

            }
        }
        }


    /* Sets how long to wait for the client to acknowledge a start or resume request */
    public void setEnqAckTimeout(long timeoutMillis) {
    	// Only waits queued after this call use the new value. A timeout already pending keeps its
    	// original delay.
    	Log.i(TAG, "setEnqAckTimeout " + timeoutMillis);
    	enqAckTimeout = timeoutMillis;
    }
}

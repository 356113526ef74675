package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.util.IRNStorageUtils;

/**
 * This state is entered when the Ready Now system
 * has sent a request to the media playback subsystem
 * to start the download. It essentially waits for the
 * client to report the requested download state.
 *
 */
public class DownloadingState extends RNState {
    protected static final String TAG = "ReadyNowCore:DownloadingState";

    /**
     * The {@link DownloadingState} constructor.
     *
     * @param applicationContext the application context
     */
    DownloadingState(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Logs a message when entering this state.
     */
    @Override
    public void onEnter() {
        // Download happening so transition to listening to status updates
        Log.i(TAG, "Ready Now in Downloading State");
    }

    /**
     * Logs a message when exiting this state.
     */
    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Downloading State");
    }

    @Override
    public void onDisabled() {
        // The client is told to pause before its connection is reset.
        mRNHelper.notifyPauseDownload();
        // We don't want to persist client connection state or cursor between Sync attempts
        mController.resetClientConnection();
        mController.resetSyncListCursor();

        // Transition when enabled
        scheduleTransition(mController.getDisabledState());
    }

    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status state, int rnId, boolean databaseUpdateSuccessful) {
        // If the database could not record the status, the item is skipped whatever state was
        // reported.
        if(!databaseUpdateSuccessful) {
            onDownloadCompleted();
            return;
        }
        // States other than these five are ignored, and the sync keeps waiting here for another
        // update.
        if(state.getState() == 7) {
            Log.i(TAG, "DownloadingState, download cancelled " + rnId);
            onDownloadCanceled();
        } else if (state.getState() == 9) {
            Log.i(TAG, "DownloadingState, download success " + rnId);
            onDownloadCompleted();
        } else if (state.getState() == 8) {
            Log.i(TAG, "DownloadingState, download failed " + rnId);
            onDownloadFailed(rnId);
        } else if (state.getState() == 6) {
            Log.i(TAG, "DownloadingState, download paused " + rnId);
            onDownloadPaused();
        } else if (state.getState() == 5) {
            Log.i(TAG, "DownloadingState, download in progress " + rnId);
            onDownloadProgress();
        }
    }


    /**
     * This method is called when the download completes.
     * The download can either be successful or failed.
     *
     */
    protected void onDownloadCompleted() {
        // ACTION: 
        //       IF there is another item in list, transition to the state for the next item
        //       Default: transition to SyncComplete (which will handle waiting)  
        //
        SyncListCursor slc = mController.getSyncListCursor();
        // Reached on success, on cancel, on a database failure and, after cleanup, on a failed
        // download.
        SyncListCursor.ItemList dwnList = slc.getListForCurrentType();
        if ((dwnList != null) && (dwnList.hasNextItem())) {

            // Still current list of items for the downloading
            RNState dest = slc.getDestStateForNextItem();
            this.scheduleTransition(dest);
        } else {
            // No items remaining, go to next content type if there is one
            if (slc.hasNextType()) {
                // Reset so ClientConnectState starts without a connection for the next content
                // type.
                mController.resetClientConnection();
                this.scheduleTransition(mController.getClientConnectState());
            } else {
                // no more types so do a final sync complete check
                this.scheduleTransition(mController.getSyncCompleteState());
            }
        }
    }


    /**
     * <p>This method is called when the client reports that the download is paused.
     * The sync moves to the pause sync state</p>.
     */
    private void onDownloadPaused() {
        Log.i(TAG, "DownloadingState - paused state reported by client, " +
                      "transition to pause sync state");
        // No pause notification is sent to the client here, unlike onDisabled.
        scheduleTransition(mController.getPauseSyncState());
    }

    /**
     * Handle the case where the download was canceled for some reason.
     */
    private void onDownloadCanceled() {
        // Client should not be sending this status update.
        // If it does, log it and move on to the next item.
        Log.i(TAG, "DownloadingState - unexpected to receive status cancelled from" +
                          " client, move to next item");
        // A cancel is handled like a completion: unlike a failure, the item is not removed from
        // the cache.
        onDownloadCompleted();
    }

    /**
     * Handle the case where the download is still in progress.
     */
    private void onDownloadProgress() {
        // At this point, download is in progress. RN is just waiting for a final status report
        Log.i(TAG, "DownloadingState - unexpected to receive status for DownloadProgress from" +
                          " client, download is probably still happening, wait for a final status" +
                          " report");
    }

    @Override
    public void onReleaseLicenseRequest() {
        // Release license requests are not expected in this state, so fail them.
        Log.w(TAG, "request to release licenses received when in DownloadingState, should not " +
                      "happen, fail the request");
        mController.cancelAllReleaseLicensesRequests();
    }



    /**
     * Perform some local cleanup and move on to the next item.
     * @param rnId local id of the download that failed.
     */

    private void onDownloadFailed (int rnId) {
        // Remove the failed item from the cache in the background,
        // then move on to the next item.
        Log.i(TAG, "onDownloadFailed" + rnId);
        // Thread pool task: onDownloadCompleted is posted to the state handler only after
        // removeFromCache returns, so the next transition waits for cleanup.
        new DownloadCleanupAsyncTask(rnId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * AsyncTask that cleans up database for failed download.
     */
    private class DownloadCleanupAsyncTask extends AsyncTask<Void, Void, Void> {

        int mRnId;

        public DownloadCleanupAsyncTask(int rnId) {
            mRnId = rnId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mRNHelper.removeFromCache(mRnId, true, "DownloadFailed");

            // Move on to the next item, on the state handler with the other event handlers.
            mController.queueDelayedMessage(new Runnable() {
                @Override
                public void run() {
                    onDownloadCompleted();
                }
            }, 0);

            return null;
        }
    }

    /**
     * Unlike onDisabled, no pause notification is sent to the client here.
     */
    @Override
    public void onSystemStateChanged() {
        // Pause the sync when the system state changes during a download.
        scheduleTransition(mController.getPauseSyncState());
    }
    
   
    @Override 
    public void onCacheLimitReached() {
        Log.i(TAG, "onCacheLimitReached called when in Downloading State");
        IRNStorageUtils rnStorageUtils = mRNApplicationInterface.getStorageUtils();
        int currentLowStorageRoot = rnStorageUtils.getCurrentLowStorageRoot();
        int storageRootForCurrentDownload = getStorageRootForCurrentDownload();
        Log.i(TAG, "currentLowStorageRoot : " + currentLowStorageRoot + ". storageRootForCurrentDownload : " + storageRootForCurrentDownload);
        
        // check to see if freeing up space from this low storage root would help is even needed
        // eg : If storage root X is low but there is no content in that, and the current download 
        // is happening to a different storage root Y that is not low, then we can ignore this low 
        // storage event and continue the download. This is because we know freing else where wont help.
        if ((rnStorageUtils.getRNCacheSize(currentLowStorageRoot) > 0) || (storageRootForCurrentDownload == currentLowStorageRoot) ) {
            Log.i(TAG, "Pausing ongoing downloads and transitioning to LowStorageState");
            // pausing downloads in progress
            mRNHelper.notifyPauseDownload();
            // We don't want to persist client connection state or cursor between Sync attempts
            mController.resetClientConnection();
            mController.resetSyncListCursor();
            scheduleTransition(mController.getLowStorageState());
        } else {
            Log.i(TAG, "Ignoring onCacheLimitReached in DownloadingState");
        }
    }

    /**
     * @return the storage root for the item currently getting downloaded. 
     *         -1 in case of none.
     */
    private int getStorageRootForCurrentDownload() {
        SyncListCursor slc = mController.getSyncListCursor();
        // Stays -1 when there is no current list or no current item.
        int storageRoot = -1;
        SyncListCursor.ItemList dwnList = slc.getListForCurrentType();
        if(dwnList != null) {
            ReadyNowItem currentItem = dwnList.getCurrentItem();
            if (currentItem != null) {
                storageRoot = currentItem.getStorageRoot();
            }
        }
        return storageRoot;
    }

    @Override
    public void onStorageCleanupRequest() {
        // Unlike onCacheLimitReached, the sync list cursor is kept here.
        mRNHelper.notifyPauseDownload();
        mController.resetClientConnection();
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        // Do nothing in downloading state, just log it.
        Log.i(TAG, "onIdleSyncScheduled while in DownloadingState. Do nothing");
    }
}

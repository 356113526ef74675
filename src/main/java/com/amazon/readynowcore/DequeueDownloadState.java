package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.content.DatabaseHelper;

/**
 * <p>A {@link RNState} in which all of Ready Now
 * owned items that have been marked for removal are
 * removed. This state removes one item per entry and
 * transitions to the destination state for the next item
 * rather than looping within the state.</p>
 *
 */
public class DequeueDownloadState extends RNState {

    /** Log tag. */	
    private static final String TAG = "ReadyNowCore:DQDownloadState";

    /**
     * The async task used to remove items in the background.
     */
    private RemoveContentAsyncTask mRemoveContentTask;

    /**
     * The {@link DequeueDownloadState} constructor.
     *
     * @param applicationContext the application context
     */
    DequeueDownloadState(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * <p>Upon entering this state, initialize the AsyncTask used to remove the content.</p>
     *
     */
    @Override
    public void onEnter() {
        Log.i(TAG, " onEnter ");

        // Each entry needs a fresh task because an AsyncTask runs only once; onExit clears the
        // field, so entering twice without an exit fails this check.
        checkState(mRemoveContentTask == null, "mRemoveContentTask is not null");

        mRemoveContentTask = new RemoveContentAsyncTask();
        removeContent();
    }

    /**
     * <p>When exiting this state, mRemoveContentTask is set to null.</p>
     */
    @Override
    public void onExit() {
        Log.i(TAG, " onExit");
        mRemoveContentTask = null;
    }

    /**
     * nothing to do when status updated comes here
     */
    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status state, int rnId, boolean databaseUpdateSuccessful) {

    }

    @Override
    public void onDisabled() {
        // We don't want to persist client connection state or cursor between Sync attempts
        mController.resetClientConnection();
        mController.resetSyncListCursor();

        // Transition when enabled
        scheduleTransition(mController.getDisabledState());
    }
    
   
    @Override 
    public void onCacheLimitReached() {
        //Reset client and cursor since we are no longer interested in filling storage roots 
        //(future sync will create a new cursor to fill storage roots as needed)
        mController.resetClientConnection();
        mController.resetSyncListCursor();
        
        scheduleTransition(mController.getLowStorageState());
    }
    
    @Override 
    public void onStorageCleanupRequest() {
        // Unlike onDisabled and onCacheLimitReached, the sync list cursor is kept here.
        mController.resetClientConnection();
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        // Do nothing in dequeue download state, just log it.
        Log.i(TAG, "onIdleSyncScheduled while in DequeueDownloadState. Do nothing");
    }

    /**
     * Remove the next content item in the background. This is the Async wrapper.
     */
    private void removeContent() {
    	// execute() uses the serial executor, so this removal queues behind other tasks started
    	// with execute().
    	mRemoveContentTask.execute();
    }

    @Override
    public void onReleaseLicenseRequest() {
        // Release license requests are not expected in this state, so fail them.
        Log.w(TAG, "request to release licenses received when in DequeueDownloadState, " +
                   "should not happen, fail the request");
        // All pending release-license requests are cancelled, not only the latest.
        mController.cancelAllReleaseLicensesRequests();
    }
        
     /**
      * Runs on the background thread of RemoveContentAsyncTask. One item is removed per entry, and
      * later items are handled by re-entering the state the cursor picks.
      */
     private void onContentDeleted (int id) {
         Log.i (TAG, " onContentDeleted for " + id);
         // ACTION: 
         //       IF there is another item in list, transition to the state for the next item
         //       Default: transition to SyncComplete (which will handle waiting)  
         //
         SyncListCursor slc = mController.getSyncListCursor();
         SyncListCursor.ItemList dwnList = slc.getListForCurrentType();
         if ((dwnList != null) && (dwnList.hasNextItem())) {

             // Still current list of items for the downloading
             RNState dest = slc.getDestStateForNextItem();
             this.scheduleTransition(dest);
         } else {
             // No items remaining, go to next content type if there is one
             if (slc.hasNextType()) {
                 // The connection is reset so ClientConnectState starts without one for the next
                 // content type.
                 mController.resetClientConnection();
                 this.scheduleTransition(mController.getClientConnectState());
             } else {
                 // no more types so do a final sync complete check
                 this.scheduleTransition(mController.getSyncCompleteState());
             }
         }
     }

    /**
     * Inner class used to remove content in the background and call one of the transition methods.
     */
    private class RemoveContentAsyncTask extends AsyncTask<Void, Void, Void> {

    	@Override
        protected Void doInBackground(Void... params) {
    		Log.i(TAG, ", removeContent ");
            // ACTION: remove one deletable item for the current content type and notify the client

    		ClientFacade clientFacade = mController.getClientFacade();
    		// Checked before the cursor is read, so without a client no item is taken from the
    		// list.
    		if (clientFacade.isClientConnected()) {

                // get item from item list
                SyncListCursor slc = mController.getSyncListCursor();
                SyncListCursor.ItemList contentList = slc.getListForCurrentType();

                // With no item to remove, the sync still moves on so it does not stay in this
                // state.
                if ((contentList == null) || (!contentList.hasNextItem())) {
                    Log.i(TAG, " ERROR: attempting to remove content where there is no next content " +
                            "to remove (SHOULDNTHAPPEN)");
                    if (slc.hasNextType()) {
                        mController.resetClientConnection();
                        scheduleTransition(mController.getClientConnectState());
                    } else {
                        scheduleTransition(mController.getSyncCompleteState());
                    }

                } else {
                    ReadyNowItem contentItem = contentList.nextItem();
                    // Items in state 25 only get a client notification and a row update to state
                    // 10. All other items go through removeItemMarkedForRemoval.
                    if (contentItem.getState() == 25) {
                        mRNHelper.notifyClient(contentItem.getReadyNowId(), contentItem.getClientId() );

                        // A new DatabaseHelper is created for each removed item.
                        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
                        // mark the item as deleted
                        int numRowUpdated = databaseHelper.updateState(contentItem.getReadyNowId(), 10);

                        // A row count other than 1 is not treated as an error; onContentDeleted
                        // runs either way.
                        if (numRowUpdated == 1) {
                            // update only one was affected
                            Log.i(TAG, "Client notified of deletion of id = " + contentItem.getReadyNowId() + ", marked item as deleted");
                        }
                        onContentDeleted(contentItem.getReadyNowId());
                    }
                    else {
                        boolean removeItemOK = mRNHelper.removeItemMarkedForRemoval(contentItem.getReadyNowId(),
                                contentItem.getStorageLocation(),
                                contentItem.getClientId(), true);

                        // A failed removal is only logged; onContentDeleted still runs so the rest
                        // of the list is processed.
                        if (!removeItemOK) {
                            Log.i(TAG, " ERROR: failed to remove content for " + contentItem.getReadyNowId());
                        }
                        onContentDeleted(contentItem.getReadyNowId());
                    }
                }

    		} else {
    			// Move to client connect since the client is not connected
                Log.i(TAG, " client is null for some reason. Scheduling transition to ClientConnectState");
    			mController.resetClientConnection();
    			scheduleTransition(mController.getClientConnectState());
    		}
    		
    		// Transitions are scheduled inside doInBackground; nothing runs in onPostExecute.
    		return null;
    	}
    }
    
    @Override
    public void onSystemStateChanged() {
        //ACTION: Moves to pause sync state
        Log.i(TAG, " onSystemStateChanged");
        scheduleTransition(mController.getPauseSyncState());
    }
    
}

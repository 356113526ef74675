package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.StatesPool;

/**
 * <p> State entered when Ready Now is disabled. It deletes all the
 * Ready Now content when entered, connecting to the client first
 * if possible, and does nothing on incoming sync requests.</p>
 * <p> A helper function, cancelAsyncTask(), cancels the running
 * removal task when leaving the state.</p>
 *
 */
public class DisabledState extends RNState {

    /** Log tag. */
    private static final String TAG = "ReadyNowCore" + ".DisabledState";
    /**
     * The async task used to remove content.
     */
    private RemoveAllCachesAsyncTask removeAllAsyncTask;

    // time out value when setting up the connection with client
    private static final int CONNECTION_TIMEOUT_MILLIS = 1*60*1000;
    
    /**
     * Set by onClientConnected; the timeout runnable deletes content only while this is still
     * false.
     */
    private boolean mConnected = false;
    private Runnable mConnectionRunnable = null;
    
    /**
     * The {@link DisabledState} constructor.
     *
     * @param applicationContext the application context
     */
    DisabledState(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Performs the schedule cleanup, starts removing the Ready Now
     * content and updates the threshold settings.
     *
     */
    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Disabled State");
        // Normally can't contact client in disabled state.
        checkState(!mController.getClientFacade().isClientConnected(),
                        "Client shouldn't be connected when entering DisabledState");
        mRNApplicationInterface.getScheduleManager().performCleanUp();
        removeReadyNowContent();

        mController.setLowThresholdAllPartitions(true);
        
        // Threshold settings are applied on every entry, whether or not content removal succeeds.
        mController.setUpAvailableThresholdSetting(1, true);
        mController.setUpAvailableThresholdSetting(3, true);
    }

 
    
    
    /**
     * do the setup for connection to client and a timeout timer: mConnectionRunnable
     */
    private void removeReadyNowContent() {
        ClientFacade clientFacade = mController.getClientFacade();
        if (!clientFacade.isClientConnected()) {
            // Deletion then starts either from onClientConnected or from the timeout runnable
            // after 60,000 ms, with or without a client. A connection from an earlier entry
            // doesn't count.
            mConnected = false;
            clientFacade.connectToClient("mime_type_movie"); 
            mConnectionRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!mConnected) {
                        Log.i(TAG,"Could not connect to client, just deleting the content");
                        deleteContent();
                    }                    
                }
            };
            // If the client connects first, the runnable finds mConnected true and does nothing,
            // so content is deleted only once.
            mController.queueDelayedMessage(mConnectionRunnable, CONNECTION_TIMEOUT_MILLIS);
        } else {
            deleteContent();
        }
    }
  

    /**
     * Cancels the running async task, removes the pending connection
     * timeout callback and resets the client connection.
     */
    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Disabled State");
        cancelAsyncTask();

        // Removing the pending timeout keeps deleteContent from starting after the state has been
        // left.
        if (mConnectionRunnable != null) {
            Log.i(TAG, "Remove client connection timeout task");
            mController.removeCallbacks(mConnectionRunnable);
        }
        mConnectionRunnable = null;
        
        ClientFacade clientFacade = mController.getClientFacade();
        if( clientFacade != null) {
            clientFacade.resetClientConnection();
        }
    }

    // helper function to stop the async task
    private void cancelAsyncTask() {
        // cancel(false) does not interrupt doInBackground. The task checks isCancelled only once,
        // before removal, so a removal already under way runs to the end.
        if ((removeAllAsyncTask != null) && (removeAllAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
            removeAllAsyncTask.cancel(false);
        }

        removeAllAsyncTask = null;
    }

    /**
     * do nothing
     */
    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status state, int rnId, boolean databaseUpdateSuccessful) {

    }

    @Override
    public void onDisabled() {
        Log.i(TAG, "onDisabled called when in Disabled State, do nothing");
    }
    
    @Override
    public void onCacheLimitReached() {
        Log.i(TAG, "onCacheLimitReached called when in Disabled State, do nothing");
    }

    @Override
    public void onStorageCleanupRequest() {
        Log.i(TAG, "onStorageCleanupRequest called when in Disabled State, " +
                      "do cancel callbacks if pending");
        mController.cancelAllPendingCleanupRequests();
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in DisabledState. Do nothing");
    }

    @Override
    public void onEnabled() {
        scheduleTransition(mController.getWaitingScheduleState());
    }

    @Override
    public void onReleaseLicenseRequest() {
        // Release license requests are not served in this state, so fail them.
        Log.w(TAG, "request to release licenses received when in DisabledState, " +
                      "fail the request");
        mController.cancelAllReleaseLicensesRequests();
    }
    

    @Override
    public void onClientConnected() {
        Log.i(TAG, " onClientConnected in Disabled State");
        // Set before deleteContent so a timeout that fires later skips a second deletion.
        mConnected = true;
        // we have a client to remove content
        deleteContent();
    }

    private void deleteContent() {
        
        // remove everything in the Ready Now cache
        removeAllAsyncTask = new RemoveAllCachesAsyncTask();
        // Uses the thread pool, so it does not wait behind tasks started with execute().
        removeAllAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);    
    }
    /**
     * Inner class used to remove all content in the background.
     * If the foreground profile is no longer registered, its
     * database rows are deleted as well.
     */
    private class RemoveAllCachesAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Registration is read once at task start; the row deletion below follows that value.
            boolean isDeregister = !mRNApplicationInterface.getAmazonAccountUtils().isForegroundProfileRegistered();
            Log.i(TAG, "RemoveAllCachesAsyncTask doInBackground");
            if (!this.isCancelled()) {                
                mRNApplicationInterface.getRNHelper().
                removeItemsByStates(StatesPool.STATES_IN_RN_CACHE, true,  "Disabled");                
            }
            // The connection reset also runs when the task was cancelled.
            ClientFacade clientFacade = mController.getClientFacade();
            if( clientFacade != null) {
                clientFacade.resetClientConnection();
            }
            
            // deleteByUser is called only when the foreground profile is not registered.
            if ( isDeregister ) {
                DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
                int numofRow = databaseHelper.deleteByUser(MultipleProfileHelper.getForegroundProfileId());
                Log.i(TAG, "# of rows deleted due to device de-registration : " + numofRow);
            }
            
            return null;
        }
    }

}

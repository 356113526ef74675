package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynow.api.Status;

/**
 * Sync step that binds to the client for the current content type, then moves to queueing, to the
 * next type, or to sync complete.
 */
public class ClientConnectState extends RNState {

    private static final String TAG = "ReadyNowCore:ClientConnectState";

    /** Wait 60 secs for the client to reach out to service.
     *
     * (This timeout ensures that nothing in the connection chain hangs.)
     */
    private static final long CLIENT_CONNECT_STATE_TIMEOUT = 60000;

    /**
     * Read each time a timeout is queued, so setClientConnectTimeout affects only timeouts queued
     * after the call.
     */
    private long mConnectTimeoutMillis = CLIENT_CONNECT_STATE_TIMEOUT;

    /**
     * Kept so that onExit can remove the pending timeout. It is null once the state has been left.
     */
    private Runnable mClientConnectTimeout;


    /**
     * Constructor
     * @param c
     */
    ClientConnectState(Context c) {
        super(c);
    }

    /**
     * Standard onEnter behavior
     */
    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in Client Connect State");
        bindToClient();
    }

    /**
     * Standard onExit behavior.
     */
    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving Client Connect State");
        // Stops a timeout from this visit from firing after the state has changed.
        mController.removeCallbacks(mClientConnectTimeout);
        mClientConnectTimeout = null;

    }

    /**
     * In this state, this event is ignored.
     *
     * @param status
     * @param rnId
     */
    @Override
    public void onStatusUpdated(Status status, int rnId, boolean isDbUpdateSuccess) {
        // Status updates are dropped here without any state change.
        return;
    }

    /**
     * onDisabled behavior.
     *
     * Clears out the state from any clients.
     */
    @Override
    public void onDisabled() {

        // Both the connection and the cursor are cleared before leaving, so the next sync starts
        // from the first type.
        mController.resetClientConnection();
        mController.resetSyncListCursor();
        scheduleTransition(mController.getDisabledState());
    }

    /**
     * onCacheLimitReached behavior.
     *
     * Clears out the state from any clients.
     * Puts Ready Now into low storage state.
     */
    @Override
    public void onCacheLimitReached() {

        mController.resetClientConnection();
        mController.resetSyncListCursor();
        // Same clearing as onDisabled, but the next state is low storage.
        scheduleTransition(mController.getLowStorageState());
    }

    /**
     * onStorageCleanupRequest behavior.
     *
     * Clears out any stored client state.
     * Puts Ready Now into the RequestStorageState.
     */
    @Override
    public void onStorageCleanupRequest() {

        mController.resetClientConnection();
        // this does not reset the sync list cursor, so that we can pick up where we left off
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in ClientConnectState. Do nothing");
    }

    @Override
    public void onSystemStateChanged() {
        // The connection and cursor are kept here, unlike in onDisabled.
        scheduleTransition(mController.getPauseSyncState());
    }



    @Override
    public void onClientConnected() {

        Log.i(TAG, " onClientConnected");
        // the client service has connected

        // get sync list cursor and, if items remain for the current type,
        // the destination state for the next item.
        SyncListCursor slc = mController.getSyncListCursor();
        RNState dest;
        // A null list for the current type counts the same as an empty one: the sync is treated as
        // complete.
        if (slc.getListForCurrentType() != null && slc.getListForCurrentType().hasNextItem()) {
            dest = slc.getDestStateForNextItem();
        } else {
            Log.i(TAG, " on client service connected, no next content to handle, sync complete.");
            dest = mController.getSyncCompleteState();
        }

        // transition to new state.
        scheduleTransition(dest);
    }

    /**
     * Notice of request to release licenses.
     */
    @Override
    public void onReleaseLicenseRequest(){

        Log.w(TAG, "request to release licenses when in ClientConnectState. should not happen;cancel request");
        mController.cancelAllReleaseLicensesRequests();
    }

    /**
     * Connect to the client for the current or next content type, or move on if no client remains.
     * A timeout returns to sync complete if the client does not connect in time.
     */
    private void bindToClient() {
        SyncListCursor syncCursor = mController.getSyncListCursor();
        ClientFacade clientFacade = mController.getClientFacade();

        //validate clientFacade is connected.
        if (!clientFacade.isClientConnected()) {

            //If items remain for the current type, retry the connection a limited number of times.
            SyncListCursor.ItemList currentTypeList = syncCursor.getListForCurrentType();
            // A reconnect is allowed while the attempt count is at most 3. If the count starts at
            // 0, that gives four reconnects before this branch is no longer taken.
            if (currentTypeList != null && currentTypeList.hasNextItem() &&
                (clientFacade.getConnectionAttemptCount() <= Constants.MAX_CLIENT_CONN_COUNT)) {
                Log.i(TAG, "ClientConnect,reconnecting.. downloads remain for this type, connection count " + clientFacade.getConnectionAttemptCount() );
                //Try to reconnect to client again.
                clientFacade.reconnectToClient(syncCursor.getCurrentType());
                // The attempt is counted after the reconnect request, so the next entry into this
                // state sees the raised count.
                clientFacade.countConnectionAttempt();

                mClientConnectTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // The timeout acts only if this state is still current. A connection that
                        // arrives in time has already moved the machine on.
                        if (mController.getCurrentRNState().equals(mController.getClientConnectState())) {
                            scheduleTransition(mController.getSyncCompleteState());
                        }
                    }
                };

                Log.i(TAG, "queueing " + mConnectTimeoutMillis + " timeout for client connect");
                mController.queueDelayedMessage(mClientConnectTimeout, mConnectTimeoutMillis);

            } else if (syncCursor.hasNextType()) {
                Log.i(TAG, "binding to next client (common case)");
                // Also reached when retries run out while items remain for the current type.
                clientFacade.connectToClient(syncCursor.nextType());


                mClientConnectTimeout = new Runnable() {
                    @Override
                    public void run() {
                        if (mController.getCurrentRNState().equals(mController.getClientConnectState())) {
                            scheduleTransition(mController.getSyncCompleteState());
                        }
                    }
                };

                Log.i(TAG, "queueing " + mConnectTimeoutMillis + " timeout for client connect");
                mController.queueDelayedMessage(mClientConnectTimeout, mConnectTimeoutMillis);

            } else {
                Log.i(TAG, "ClientConnect, ERROR: attempting connection, but cursor has no next client");
                // No type is left to connect to, so the sync ends here.
                scheduleTransition(mController.getSyncCompleteState());
            }
        }

        //We have an existing client connection, but check that it is the expected connection
        //for the current content type.
        else if (!clientFacade.validateConnection(syncCursor.getCurrentType())) {

            Log.i(TAG, "invalid client connection, resetting and connecting to expected client");
            //Resetting connection.
            mController.resetClientConnection();
            // No timeout is queued on this path. The state waits for onClientConnected.
            clientFacade.reconnectToClient(syncCursor.getCurrentType());

        } else {

            Log.i(TAG, "ClientConnect, using existing client connection");
            // currently connected to an appropriate client, advance to queue state

            scheduleTransition(mController.getQueueDownloadState());
        }
    }

    /**
     * Overrides the 60000 ms default, in milliseconds, for timeouts queued later.
     */
    public void setClientConnectTimeout(long timeout) {
        mConnectTimeoutMillis = timeout;
    }

}

/*
 * Base class for the state objects of the state machine. At construction, each instance captures
 * the application, the shared StateController, the RNHelper and its own DatabaseHelper. Its event
 * hooks are either abstract, so every concrete state must implement them, or default to a log line
 * only. A state requests a move to another state by queuing a StateTransitionJob on the
 * controller. That job is tagged with the token last set through setTransitionToken.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynow.api.Status;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.RNHelper;

/**
 * Abstract class for the state object.
 * It provides the base class for the state object to extend.
 * Common functionality such as "onEnter/onExit" ... are put here.
 */
public abstract class RNState {

    protected static final String TAG="ReadyNowCore:ReadyNowState";

    /**
     * Only decides whether a failed checkState is logged.
     */
    protected static final boolean DEBUG = true;

    protected Context mContext;

    protected StateController mController;

    RNApplicationInterface mRNApplicationInterface;

    DatabaseHelper mDatabaseHelper;

    RNHelper mRNHelper;

    /**
     * Set by setTransitionToken and copied into each StateTransitionJob that scheduleTransition
     * builds. It is null until first set.
     */
    Object mTransitionToken;

    /**
     * Package-private, so states are constructed only within this package. The application context
     * must implement RNApplicationInterface, or the cast below throws.
     */
    RNState(final Context context) {

        mContext = context;

        mRNApplicationInterface = (RNApplicationInterface)mContext.getApplicationContext();

        mController = mRNApplicationInterface.getStateController();

        mRNHelper = mRNApplicationInterface.getRNHelper();

        mDatabaseHelper = new DatabaseHelper(mContext);
    }

    public abstract void onEnter();

    public abstract void onExit();

    public void onError() {
        Log.i(TAG, "Default onExit execution from the base class");
    }

    public void cleanUp() {

    }

    public void onDeviceCacheable() {
        Log.i(TAG, "Default onDeviceCacheable execution from the base class");
    }

    public void onStorageAvailable() {
        Log.i(TAG, "Default onStorageAvailable execution from the base class");
    }

    public void onSystemStateChanged() {
        Log.i(TAG, "Default onSystemStateChanged execution from the base class");
    }

    public abstract void onStatusUpdated(Status status, int rnId, boolean databaseUpdateSuccessful);

    public void onClientConnected() {
        Log.i(TAG, "Default onClientConnected execution from the base class");
    }

    public void onClientDisconnected() {
        Log.i(TAG, "Default onClientDisconnected execution from the base class");
    }

    public abstract void onCacheLimitReached();

    public abstract void onDisabled();

    public void onEnabled() {
        Log.i(TAG, "Default onEnabled execution from the base class");
    }

    public abstract void onReleaseLicenseRequest();

    public abstract void onIdleSyncScheduled();

    @SuppressWarnings("unused")
    public void onConfigChanged() {
        Log.i(TAG, "Default onConfigChanged execution from the base class");
    }

    @SuppressWarnings("unused")
    public void onDatabaseCleanupScheduled() {
        Log.i(TAG, "triggering database cleanup");
        // Cleanup runs on the thread pool, so this hook returns at once and the cleanup may
        // overlap other AsyncTasks.
        DBCleanupAsyncTask dbCleanupAsyncTask = new DBCleanupAsyncTask(mContext);
        dbCleanupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onStorageCleanupRequest();

    protected void scheduleTransition(RNState targetState) {
        // The transition is only queued and takes effect when the controller handles the job. The
        // job carries the token value held at the moment of this call.
        StateTransitionJob job= new StateTransitionJob(this, targetState, mTransitionToken);
        mController.queueStateTransitionMessage(job);
    }

    /**
     * A false expression builds an IllegalStateException but never throws it. The exception is
     * logged only when DEBUG is true, and the caller continues either way. Example:
     * checkState(false, "bad %d", 3) logs the message "bad 3".
     */
    public static void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
      if (!expression) {

          IllegalStateException ise = new IllegalStateException(String.format(errorMessageTemplate, errorMessageArgs));
          if (DEBUG) {
              Log.d(TAG, "Illegal state check : ", ise);
          }
      }
    }


    public static String getSimpleName(RNState state) {
        // Returns the literal "null" for a null state, so log lines can still name an absent
        // state.
        return ( state == null ? "null" : state.getClass().getSimpleName());
    }

    public void setTransitionToken(Object token) {
        mTransitionToken= token;
    }
}

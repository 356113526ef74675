/*
 * Runs the license-release phase of the ReadyNow state machine. On entry it takes the next pending
 * request from ReleaseLicensesDataHelper and starts a background task that evicts cached items,
 * walking states in StatesPool cleanup priority and, within each state, lowest
 * recommendation_strength first, until the requested number of licenses is freed. Each freed item
 * is reported to the request, and when the task finishes the request is told it is complete and
 * the controller is asked for the next state. Disable, cache-limit and storage-cleanup events
 * cancel the task and schedule their own transition instead.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.MetricsManager;
import com.amazon.readynowcore.util.RNHelper;
import com.amazon.readynowcore.util.ReleaseLicensesDataHelper;
import com.amazon.readynowcore.util.StatesPool;

/**
 * State where the service is run in releasing licenses mode.
 */
public class ReleaseLicensesState extends RNState {
    static final String TAG = "ReadyNowCore:ReleaseLicensesState";

    /**
     * Null whenever no task is in flight; set in onEnter and cleared by cancelAsyncTask.
     */
    ReleaseLicensesAsyncTask mReleaseLicensesTask;

    DatabaseHelper mDbHelper;

    IRNStorageUtils mRNStorageUtils;

    RNHelper mRNHelper;

    /**
     * Constructs a new ReleaseLicenses state
     * @param applicationContext application context
     */
    ReleaseLicensesState(Context applicationContext) {
        super(applicationContext);
        mDbHelper = new DatabaseHelper(applicationContext);

        mRNHelper = mRNApplicationInterface.getRNHelper();
    }

    /**
     * Starts the actual processing of releasing licenses
     */
    @Override
    public void onEnter() {
        Log.i(TAG, "Ready Now in ReleaseLicensesState");
        // The task constructor reads the request's count and mime type at once, so a pending
        // request must exist when this state is entered.
        mReleaseLicensesTask = new ReleaseLicensesAsyncTask(ReleaseLicensesDataHelper.getInstance()
                .getNextReleaseLicenseRequest());
        mReleaseLicensesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the async task if one is still running
     */
    @Override
    public void onExit() {
        Log.i(TAG, "Ready Now leaving ReleaseLicensesState");
        cancelAsyncTask();
    }

    /**
     * Another release request arrived while licenses are already being released.
     * This should not happen; all pending release license data is cleared.
     */
    @Override
    public void onReleaseLicenseRequest() {
        Log.w(TAG, "request to release licenses when in releaseLicenses state. should not happen");
        ReleaseLicensesDataHelper.getInstance().clearAllReleaseLicensesData();
    }

    /**
     * No-op in this state.
     */
    @Override
    public void onStatusUpdated(com.amazon.readynow.api.Status status, int rnId, boolean databaseUpdateSuccessful) {
    }

    /**
     * When disabled stop any work being done and cancel future work
     */
    @Override
    public void onDisabled() {
        cancelAsyncTask();
        // The task is cancelled before the transition is scheduled so its loops, which check
        // isCancelled, stop evicting items.
        scheduleTransition(mController.getDisabledState());
    }

    /**
     * When the cache reaches capacity, stop all work and cancel anything scheduled
     */
    @Override
    public void onCacheLimitReached() {
        cancelAsyncTask();
        scheduleTransition(mController.getLowStorageState());
    }

    /**
     * On a storage cleanup request, stop all work and cancel anything scheduled
     */
    @Override
    public void onStorageCleanupRequest() {
        cancelAsyncTask();
        scheduleTransition(mController.getRequestStorageState());
    }

    @Override
    public void onIdleSyncScheduled() {
        Log.i(TAG, "onIdleSyncScheduled while in ReleaseLicencesState. Do nothing");
    }

    private void cancelAsyncTask() {
        // A finished task is left alone; cancel(true) may also interrupt the worker thread, and
        // the field is cleared in every case.
        if (mReleaseLicensesTask != null && mReleaseLicensesTask.getStatus() != AsyncTask.Status.FINISHED) {
            mReleaseLicensesTask.cancel(true);
        }
        mReleaseLicensesTask = null;
    }

    /**
     * Async task used to release licences by deleting content from the cache.
     */
    private class ReleaseLicensesAsyncTask extends AsyncTask<Void, Void, Void> {

        ReleaseLicensesDataHelper.ReleaseLicensesRequest mReleaseLicensesRequest;

        int mNumOfLicensesToBeCleanedUp;

        String mMimeType;

        public ReleaseLicensesAsyncTask(final ReleaseLicensesDataHelper.ReleaseLicensesRequest releaseLicensesRequest) {

            mReleaseLicensesRequest = releaseLicensesRequest;
            // The target count and mime type are fixed at construction; only the count is used
            // while evicting.
            mNumOfLicensesToBeCleanedUp = mReleaseLicensesRequest.getNumOfLicenses();
            mMimeType = mReleaseLicensesRequest.getMimeType();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            releaseLicenses();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // AsyncTask skips onPostExecute for a cancelled task, so a cancelled run neither
            // reports completion nor queues a transition.
            mReleaseLicensesRequest.reportReleaseLicensesComplete();
            // Leaving the state cancels this task, so the state is left only once the caller is told.
            mController.queueTransitionToRightDestinationState();
        }

        /**
         * Releases licenses and deletes the corresponding content from cache. Queries the database based on the state.
         */
        private void releaseLicenses() {

            // Counts licenses across all states, while numItemsRemoved is reset per state for
            // metrics.
            int numLicensesCleanedUp = 0;
            // define the projection
            final String[] projection = {
                    BaseColumns._ID,
                    "cliend_id",
                    "storage_path"
            };

            int numItemsRemoved = 0;


            // The outer loop stops only on cancellation; once the target is met, each remaining
            // state is still queried but its inner loop ends at once. For a target of 2 where the
            // first state holds one item, one comes from that state and one from the next.
            for (int i = 0; i < StatesPool.PRIORITIZED_STATES_FOR_CLEANUP.length  && !isCancelled(); i++) {
                Cursor cursor = mDbHelper.queryByState(StatesPool.PRIORITIZED_STATES_FOR_CLEANUP[i], projection,
                        "recommendation_strength ASC");
                cursor.moveToFirst();

                while (!cursor.isAfterLast() && numLicensesCleanedUp < mNumOfLicensesToBeCleanedUp && !isCancelled()) {
                    int rnId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    String clientId = cursor.getString(cursor.getColumnIndex("cliend_id"));
                    String storagePath = cursor.getString(cursor.getColumnIndex("storage_path"));

                    numItemsRemoved++;
                    // Every attempted removal counts toward numItemsRemoved, whether or not the
                    // item actually leaves the cache.
                    mRNHelper.removeFromCache(rnId, storagePath, clientId, true, "RemoveForLicense");

                    Log.i(TAG, "id : " + rnId + "removed from cache successfully");
                    mRNApplicationInterface.getMetricsManager().reportEvictedItemAge(
                                MetricsManager.DELETE_FROM_LINCENSE_CLEANUP, rnId);

                    String[] itemQueryProjection = {"state"};

                    // The row is re-read to see whether removal took the item out of the cache.
                    Cursor deletedItemCursor = mDbHelper.queryById(rnId, itemQueryProjection);

                    if (deletedItemCursor.moveToFirst()) {
                        int state = deletedItemCursor.getInt(deletedItemCursor.getColumnIndex("state"));
                        Log.i(TAG, "query for id : " + rnId + " returned state : " + state);

                        // An item still in a cache state frees no license, so the loop moves on to
                        // the next candidate.
                        if (!isInRNCache(state)) {
                            numLicensesCleanedUp++;
                            // Reports the item's new state with reason code -1, an empty
                            // description and a downloaded size of 0.
                            Reason r = new Reason(-1, "");
                            com.amazon.readynow.api.Status status = new com.amazon.readynow.api.Status(state, r, 0L);
                            mReleaseLicensesRequest.reportItemDeletionComplete(rnId, status);
                        } else {
                            Log.i(TAG, "item still in cache, move on");
                        }
                    } else {
                        // corresponding item already deleted
                        Log.i(TAG, "query for id : " + rnId + " returned no results, item not in database");
                        // A row that no longer exists counts as a freed license and is reported
                        // with a null status.
                        numLicensesCleanedUp++;
                        mReleaseLicensesRequest.reportItemDeletionComplete(rnId, null);
                    }
                    deletedItemCursor.close();
                    cursor.moveToNext();
                }
                // Reports this state's removals, then resets the counter for the next state.
                mRNApplicationInterface.getMetricsManager().reportDeletes(MetricsManager.DELETE_FROM_LINCENSE_CLEANUP, numItemsRemoved);
                numItemsRemoved = 0;
                cursor.close();
            }
        }

        private boolean isInRNCache(final int state) {
            // Linear scan over StatesPool.STATES_IN_RN_CACHE; any state not listed there counts as
            // outside the cache.
            for (int status : StatesPool.STATES_IN_RN_CACHE) {
                if (state == status) {
                    return true;
                }
            }
            return false;
        }
    }
}

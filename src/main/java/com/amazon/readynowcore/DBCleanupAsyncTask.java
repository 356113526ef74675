/*
 * Deletes, on a background thread, the database rows whose state is listed in
 * STATES_FOR_DB_CLEANUP, then asks the schedule manager to schedule jobs if needed, passing false.
 * Exceptions are logged and swallowed, so a failed delete also skips the rescheduling.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynowcore.content.DatabaseHelper;

public class DBCleanupAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = Constants.TAG + ":DBCleanupAsyncTask";

    private Context mContext;
    private DatabaseHelper mDbHelper;

    private static final int CLEANUP_TYPE_PERIODIC_DB_HEALTH = 1;
    private static final int CLEANUP_TYPE_RESUME_PREVIOUS_CLEANUP = 2;

    public DBCleanupAsyncTask(Context context) {
        mContext = context;
        // The helper is created on the thread that builds the task, not in doInBackground.
        mDbHelper = new DatabaseHelper(context);
    }
    @Override
    protected Void doInBackground(Void... params) {
        try {
            int totalEntriesCleanedUp = mDbHelper.deleteByStates(Constants.STATES_FOR_DB_CLEANUP);
            Log.i(TAG, "total entries cleaned up : " + totalEntriesCleanedUp);
            // The application context must implement RNApplicationInterface; if it does not, the
            // ClassCastException is caught and logged like any other failure.
            RNApplicationInterface app = (RNApplicationInterface)mContext.getApplicationContext();
            app.getScheduleManager().scheduleReadyNowJobsIfNeeded(false);
        } catch (Exception e) {
            Log.w(TAG, "Exception while cleaning up the database : ", e);
        }
        return null;
    }
}

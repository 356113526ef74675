/*
 * Runs one background pass: it reads every row the helper returns for state 13, with its id and
 * save start time, and moves each row whose save began more than five hours ago to state 11. Rows
 * are updated one at a time while the cursor is still open. A SQLiteException from the query or
 * from an update is logged and ends the pass, leaving the remaining rows unchanged. The
 * constructor builds its own DatabaseHelper from the given context.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazon.readynowcore.content.DatabaseHelper;

/**
 * Async Task that checks the entries that are still being saved
 * and marks those whose save started too long ago as evicted.
 */
public class DBConsistencyAsyncTask extends AsyncTask<Void, Void ,Void>{
    private static final String TAG = "ReadyNowCore:DBConsistencyAsyncTask";
    
    private Context mContext;
    private DatabaseHelper mDbHelper;

    /**
     * 5 × 3,600,000 = 18,000,000 ms.
     */
    private static final long TIME_OUT_MSEC = DateUtils.HOUR_IN_MILLIS * 5;

    public DBConsistencyAsyncTask(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(mContext);
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        String[] projection = new String[] { "_id", "start_save_time" };
        // entries in the saving state; the cursor is closed on a database error too
        try (Cursor resultCursor = mDbHelper.queryByState(13, projection)) {
            if (resultCursor != null) {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {

                    int id = resultCursor.getInt(resultCursor
                            .getColumnIndex("_id"));
                    long startSaveTime = resultCursor.getLong(resultCursor
                            .getColumnIndex("start_save_time"));

                    // The comparison is strict: a row whose save started exactly 18,000,000 ms ago
                    // stays, and one started 18,000,001 ms ago is moved.
                    if ((System.currentTimeMillis() - startSaveTime) > TIME_OUT_MSEC) {
                        Log.i(TAG, "save timeout elapsed, updating rnId:" + id +
                                      "the state to evicted");
                        mDbHelper.updateState(id, 11);
                    }
                    resultCursor.moveToNext();
                }
            }
        } catch (SQLiteException sqle) {
            Log.d(TAG, "SQLiteException while checking DB consistency " ,sqle);
        }
        return null;
    }

}

/*
 * Receives broadcasts and routes each action to the state controller, the schedule manager, the
 * system facade or a local test helper. On every call, onReceive first refreshes the shared
 * resolver and database-helper fields. It then walks one if/else chain in which only the first
 * matching action runs and any unmatched action is ignored. Most test actions are honored only
 * when the static debuggable flag is true; the history dump, the storage-threshold action and the
 * low-storage action are handled on any build. State changes are posted as messages to the
 * controller's handler or queued through its methods, and the server connection test runs on a
 * background AsyncTask.
 */
package com.amazon.readynowcore;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.content.DatabaseHelper;

/**
 * The BroadcastReceiver of this application. It forwards system and test
 * broadcasts to the state controller and the schedule manager.
 */
public class RNReceiver extends BroadcastReceiver{
    private static final String TAG = "ReadyNowReceiver";

    /* For test only  */
    /* Simulate the cacheable state of the device on/off  */
    public static final String CACHEABLE_INTENT = "com.amazon.readynowcore.cacheable";

    /* Simulate the insufficient storage */
    public static final String CACHELIMIT_INTENT = "com.amazon.readynowcore.cachelimit";

    /* Simulate the database cleanup runs */
    public static final String CACHE_CLEANUP_INTENT = "com.amazon.readynowcore.cachecleanup";

    /* Simulate a system state change */
    public static final String SYS_STATE_CHANGED_INTENT = "com.amazon.readynowcore.sysstatechanged";

    /* Simulate the disabled state */
    public static final String DISABLED_INTENT = "com.amazon.readynowcore.disabled";

    /* Simulate the enabled state */
    public static final String ENABLED_INTENT = "com.amazon.readynowcore.enabled";

    /* Simulate the enqueue successful state */
    public static final String ENQ_SUCC_INTENT = "com.amazon.readynowcore.enqsuccess";

    /* Simulate the enqueue failed state */
    public static final String ENQ_FAIL_INTENT = "com.amazon.readynowcore.enqfail";

    /* Simulate the download successful state */
    public static final String DWNLD_SUCC_INTENT = "com.amazon.readynowcore.dwnldsuccess";

    /* Simulate the download failed state */
    public static final String DWNLD_FAIL_INTENT = "com.amazon.readynowcore.dwnldfail";

    /* Simulate the start of the RN state machine */
    public static final String INIT_INTENT = "com.amazon.readynowcore.init";

    /* Test the server connection by fetching a full cache refresh response */
    public static final String TEST_AGG_SVC_CONN_INTENT = "com.amazon.readynowcore.testconnection";

    /* extras for Test Aggregator service connection */
    public static final String AUTH_EXTRA = "auth";
    /**
     * Both extras are read as booleans that default to false, so a broadcast without them passes
     * false for both flags to the connection test.
     */
    public static final String DIRECTED_ID_EXTRA = "did";

    /* For test only */
    private ContentResolver mResolver;
    /**
     * Columns requested by query(). That method looks each logged column up by name, so removing a
     * logged column here breaks its lookup in the loop.
     */
    private String[] mProjection = {"_id",
            "user_id",
            "owner_uid",
            "asin",
            "mimetype",
            "total_size",
            "downloaded_size",
            "recommendation_strength",
            "title",
            "storage_path",
            "storage_root",
            "state",
            "reason",
            "reason_description"
    };
    private static final String INVALID_URI =
            ReadyNowContract.BASE_CONTENT_URI.toString() + "/abcd";
    /**
     * Stays false unless the static initializer reads true from the platform build flag. Every
     * test action in onReceive checks this flag before it runs.
     */
    private static boolean mIsDebuggable = false;
    private DatabaseHelper mDatabaseHelper;

    static {
        Class buildClz;
        try {
            // Build.IS_DEBUGGABLE is read through reflection. Any failure, such as a missing class
            // or field or denied access, is caught and leaves the flag false, which turns off all
            // test actions.
            buildClz = Class.forName("android.os.Build");
            mIsDebuggable = buildClz.getField("IS_DEBUGGABLE").getBoolean(null);
            Log.d(Constants.TAG, "is debuggable : " + mIsDebuggable);
        } catch (Exception e) {
            Log.d(Constants.TAG, "exception fetching Build.IS_DEBUGGABLE");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These fields are overwritten on every broadcast and are what insert1, insert2, update,
        // delete and query use, so those helpers depend on this assignment having run first.
        mResolver = context.getContentResolver();
        mDatabaseHelper = new DatabaseHelper(context);

        String intentAction = intent.getAction();
        Log.d(TAG, "Action = " + intentAction);
        if (intentAction != null) {
            // The application object must implement RNApplicationInterface, or this cast throws.
            RNApplicationInterface app = (RNApplicationInterface)context.getApplicationContext();
            app.getStateController();
            ScheduleManager scheduleManager = app.getScheduleManager();

            /* For Test only. Simulate the RN states */
            Handler rnHandler = app.getStateController().mHandler;
            // The test branches post messages to the controller's handler. The simulated change
            // therefore happens later on that handler's looper, not inside this call.
            if (mIsDebuggable && intentAction.equals(INIT_INTENT)) {
                app.getStateController().queueInitStartMessage();
            } else if (mIsDebuggable && intentAction.equals(CACHEABLE_INTENT)) {
                scheduleManager.onStartJobInternal(Constants.CACHE_REFRESH_JOB_ID);
            } else if (mIsDebuggable && intentAction.equals(CACHELIMIT_INTENT)) {
                // 1000 * 100000 = 100,000,000 is computed as an int and widened to long. It is
                // then boxed into msg.obj, so it reaches the handler as a Long.
                long storageLimit = 1000 * 100000;
                Message msg = new Message();
                msg.what = StateController.MSG_CACHE_TRIM;
                msg.arg1 = 1;
                msg.obj = storageLimit;
                rnHandler.sendMessage(msg);
            } else if (mIsDebuggable && intentAction.equals(CACHE_CLEANUP_INTENT)) {
                scheduleManager.onStartJobInternal(Constants.CACHE_CLEANUP_JOB_ID);
            } else if (mIsDebuggable && intentAction.equals(SYS_STATE_CHANGED_INTENT)) {
                rnHandler.sendEmptyMessage(StateController.MSG_SYS_STATE_CHANGED);
            } else if (mIsDebuggable && intentAction.equals(DISABLED_INTENT)) {
                rnHandler.sendEmptyMessage(StateController.MSG_RN_DISABLED);
            } else if (mIsDebuggable && intentAction.equals(ENABLED_INTENT)) {
                rnHandler.sendEmptyMessage(StateController.MSG_RN_ENABLED);
            } else if (mIsDebuggable && intentAction.equals(ENQ_SUCC_INTENT)) {
                // Each simulated status uses a fixed status code together with a Reason of code 0
                // and empty text. The four status actions differ only in that code, which reaches
                // the controller unchanged.
                Status enqueueStatus = new Status(3, new Reason(0, ""));
                Message msg = new Message();
                msg.what = StateController.MSG_STATUS_UPDATED;
                msg.obj = enqueueStatus;
                rnHandler.sendMessage(msg);
            } else if (mIsDebuggable && intentAction.equals(ENQ_FAIL_INTENT)) {
                Status enqueueStatus = new Status(4, new Reason(0, ""));
                Message msg = new Message();
                msg.what = StateController.MSG_STATUS_UPDATED;
                msg.obj = enqueueStatus;
                rnHandler.sendMessage(msg);
            } else if (mIsDebuggable && intentAction.equals(DWNLD_SUCC_INTENT)) {
                Status downloadStatus = new Status(9, new Reason(0, ""));
                Message msg = new Message();
                msg.what = StateController.MSG_STATUS_UPDATED;
                msg.obj = downloadStatus;
                rnHandler.sendMessage(msg);
            } else if (mIsDebuggable && intentAction.equals(DWNLD_FAIL_INTENT)) {
                Status enqueueStatus = new Status(8, new Reason(0, ""));
                Message msg = new Message();
                msg.what = StateController.MSG_STATUS_UPDATED;
                msg.obj = enqueueStatus;
                rnHandler.sendMessage(msg);
            } else if (mIsDebuggable &&
                    intentAction.equals("com.amazon.readynowcore.provider.test.insert1")) {
                // The provider test actions act on the content database. insert1 and insert2 add
                // rows, update and delete change or remove the row keyed by Constants.CONTENT_ASIN
                // for user 0, and query logs the rows returned.
                insert1();
            } else if (mIsDebuggable &&
                    intentAction.equals("com.amazon.readynowcore.provider.test.insert2")) {
                insert2();
            } else if (mIsDebuggable &&
                    intentAction.equals("com.amazon.readynowcore.provider.test.update")) {
                update();
            } else if (mIsDebuggable &&
                    intentAction.equals("com.amazon.readynowcore.provider.test.delete")) {
                delete();
            } else if (mIsDebuggable &&
                    intentAction.equals("com.amazon.readynowcore.provider.test.query")) {
                query();
            }  else if (intentAction.equals("com.amazon.readynowcore.statemsghistory")) {
                app.getStateController().dumpHistory();
            } else if (intentAction.equals("amazon.intent.action.ACTION_STORAGE_SPACE_THRESHOLD_REACHED")) {
                // The whole intent, extras included, is passed to the system facade unchanged.
                app.getSystemFacade().sendThresholdMessageToController(intent);
            } else if (intentAction.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                app.getStateController().onAndroidLowStorageLimitReached();
            } else if (mIsDebuggable && intentAction.equals(TEST_AGG_SVC_CONN_INTENT)) {
                // This branch is reached only after the three always-on branches fail to match,
                // and it still needs the debuggable flag.
                boolean useAuthentication = intent.getBooleanExtra(AUTH_EXTRA, false);
                boolean useDirectedId = intent.getBooleanExtra(DIRECTED_ID_EXTRA, false);
                ServerConnectionAsyncTask serverConnAsyncTask =
                        new ServerConnectionAsyncTask(context, useAuthentication, useDirectedId);
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks rather
                // than queue behind them on the default serial executor.
                serverConnAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * The row added here has an asin other than Constants.CONTENT_ASIN, so update() and delete()
     * never match it. Every key put below is also a column in mProjection.
     */
    private void insert1() {
        /* Insert a test tv episode */
        ContentValues movie = new ContentValues();
        movie.put("user_id", 0);
        movie.put("owner_uid", 1234);
        movie.put("asin", "a12345b");
        movie.put("mimetype", "mime_type_tv_episode");
        movie.put("total_size", 50000000);
        movie.put("downloaded_size", 0);
        movie.put("recommendation_strength", 1);
        movie.put("title", "Tumble Leaf");
        movie.put("storage_path", "");
        movie.put("storage_root", 1);
        movie.put("state", 1);
        movie.put("reason", -1);
        movie.put("reason_description", "");
        mResolver.insert(ReadyNowContract.ALL_CONTENT_URI, movie);
    }

    /**
     * This row uses Constants.CONTENT_ASIN and user_id 0, the same pair that update() and delete()
     * pass to DatabaseHelper, so it is the row those actions target.
     */
    private void insert2() {
        /* Insert a tv show */
        ContentValues tvshow = new ContentValues();
        tvshow.put("user_id", 0);
        tvshow.put("owner_uid", 1234);
        tvshow.put("asin", Constants.CONTENT_ASIN);
        tvshow.put("mimetype", "mime_type_tv_episode");
        tvshow.put("total_size", 50000000);
        tvshow.put("downloaded_size", 0);
        tvshow.put("recommendation_strength", 1);
        tvshow.put("title", "Breaking Bad");
        tvshow.put("storage_path", "");
        tvshow.put("storage_root", 3);
        tvshow.put("state", 1);
        tvshow.put("reason", -1);
        tvshow.put("reason_description", "");
        mResolver.insert(ReadyNowContract.ALL_CONTENT_URI, tvshow);
    }

    private void update() {
        ContentValues tvshow = new ContentValues();
        tvshow.put("downloaded_size", 2000);
        tvshow.put("state", 6);

        // Matches on Constants.CONTENT_ASIN and user 0, the asin and user id written by insert2().
        mDatabaseHelper.updateByAsin(Constants.CONTENT_ASIN, 0, tvshow);
    }

    private void delete() {
        // Removes the row insert2() created, matched by the same asin and user id.
        mDatabaseHelper.deleteByAsin(Constants.CONTENT_ASIN, 0);
    }

    private void query() {
        // Passes the fixed projection with an empty selection, null selection arguments and an
        // empty sort order.
        Cursor cursor = mResolver.query(ReadyNowContract.ALL_CONTENT_URI, mProjection, "", null, "");
        int count = cursor.getCount();
        cursor.getColumnNames();
        Log.d("MainActivity", "cursor count is : " + count);
        // On an empty cursor, isAfterLast is already true. The loop body is then skipped and only
        // the count is logged.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Log.d(Constants.TAG, "_id" + " : " + cursor.getInt(cursor.getColumnIndex("_id")));
            Log.d(Constants.TAG, "user_id" + " : " + cursor.getInt(cursor.getColumnIndex("user_id")));
            Log.d(Constants.TAG, "asin"  + " : " + cursor.getString(cursor.getColumnIndex("asin")));
            Log.d(Constants.TAG, "mimetype" + " : " + cursor.getString(cursor.getColumnIndex("mimetype")));
            Log.d(Constants.TAG, "total_size"   + " : " + cursor.getInt(cursor.getColumnIndex("total_size")));
            Log.d(Constants.TAG, "downloaded_size"   + " : " + cursor.getInt(cursor.getColumnIndex("downloaded_size")));
            Log.d(Constants.TAG, "recommendation_strength"   + " : " + cursor.getInt(cursor.getColumnIndex("recommendation_strength")));
            Log.d(Constants.TAG, "title"   + " : " + cursor.getString(cursor.getColumnIndex("title")));
            Log.d(Constants.TAG, "storage_path"   + " : " + cursor.getString(cursor.getColumnIndex("storage_path")));
            Log.d(Constants.TAG, "storage_root"   + " : " + cursor.getInt(cursor.getColumnIndex("storage_root")));
            Log.d(Constants.TAG, "state"   + " : " + cursor.getInt(cursor.getColumnIndex("state")));
            Log.d(Constants.TAG, "reason"   + " : " + cursor.getInt(cursor.getColumnIndex("reason")));
            Log.d(Constants.TAG, "reason_description"   + " : " + cursor.getString(cursor.getColumnIndex("reason_description")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Fetches one full cache refresh off the main thread, then logs the resulting connection
     * status.
     */
    private class ServerConnectionAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean mUseAuth;
        private boolean mUseDirId;
        private Context mContext;
        private CacheRefreshResponse mResponse;
        private ConnectionManager.ServerConnectionStatus mStatus = null;

        public ServerConnectionAsyncTask(Context context,
                boolean useAuth, boolean useDirId) {

            // Holds the application context, which stays valid after onReceive returns.
            mContext = context.getApplicationContext();
            mUseAuth = useAuth;
            mUseDirId = useDirId;
        }

        @Override
        protected Void doInBackground(final Void... p) {
            ConnectionManager connManager = new ConnectionManager(mContext);
            Log.d(TAG, "Calling ConnectionManager with params: " +
                    "Authenticate Connection = " + mUseAuth + "   Use DirectedId = " + mUseDirId);
            // Blocks this pool thread until the fetch returns. The status is then read from the
            // same ConnectionManager instance right after the fetch.
            mResponse = connManager.fetchCacheRefreshResponse(
                    mContext, CacheRefreshRequest.RefreshType.FULL_REFRESH, mUseAuth, mUseDirId, true);
            mStatus = connManager.getServerConnectionStatus();

            return null;
        }

        @Override
        protected void onPostExecute(final Void void_rval) {
            // onPostExecute runs on the main thread after doInBackground finishes. mStatus is null
            // here when getServerConnectionStatus returned null.
            if (mStatus != null) {
                Log.d(TAG, "Response Code : " + mStatus.getResponseCode() + "   Error Msg : "
                        + mStatus.getErrorMsg());
            }
            else {
                Log.d(TAG, "Server Connection Status is NULL");
            }


        }

    }
}

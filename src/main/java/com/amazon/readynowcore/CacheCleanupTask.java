package com.amazon.readynowcore;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.RNHelper;
import com.amazon.readynowcore.util.RNStorageUtils;
import com.amazon.readynowcore.util.StatesPool;

/**
 * Frees space by removing items state by state, weakest recommendation first. Stops once the
 * target is covered or the task is cancelled. Subclasses change the target, the reason and the
 * reporting through the overridable hooks.
 */
class CacheCleanupTask extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = "ReadyNowCore:CacheCleanupTask";
    IRNStorageUtils   mRNStorageUtils;
    RNHelper          mRNHelper;
    Context           mCtx;
    long              mSizeToCleanup;
    int[]              mStorageRoot;
    boolean           mNotifyClient;
    DatabaseHelper    mDatabaseHelper;
    CleanupReport []mReports;
    RNApplicationInterface mApp;
    
    //Knob which specifies the functional factor towards the targeted cache
    //cleanup size, which is used in scheduling the cleanup jobs
    int mCacheCleanupFactor = 0;

    /**
     * "DSMLowStorageCleanup" adds threshold metrics to the reports; the reason is also passed to
     * removeFromCache.
     */
    protected String mCleanupReason = "cleanup";
    boolean          mShouldDumpToLogs = false;

    public CacheCleanupTask(DatabaseHelper dbHelper, Context ctx, long sizeToCleanup, int[] storageRoot, boolean notifyClient)
    {

        mCtx = ctx;
        mApp = (RNApplicationInterface) mCtx.getApplicationContext();
        mDatabaseHelper = dbHelper;
        mRNStorageUtils = mApp.getStorageUtils();
        mRNHelper = mApp.getRNHelper();
        mSizeToCleanup = sizeToCleanup;
        mStorageRoot = storageRoot;
        mNotifyClient = notifyClient;
        // One report per storage root, in the same order as mStorageRoot.
        mReports = new CleanupReport[mStorageRoot.length];

    }

    public void setCacheCleanupFactor(int cacheCleanupFactor)
    {
        mCacheCleanupFactor = cacheCleanupFactor;

    }

    public int getCacheCleanupFactor()
    {
        return mCacheCleanupFactor;
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        // get the state metrics for the start of this cleanup before deleting anything
        Log.d(TAG, "start of gathering cleanupReport for metrics");
        for (int i = 0; i < mStorageRoot.length; i++)
        {
            CleanupReport report = new CleanupReport();
            // Captured before anything is deleted, so each report holds before and after sizes.
            report.cacheSizeBefore = mRNStorageUtils.getRNCacheSize(mStorageRoot[i]);
            if(report.cacheSizeBefore > 0)
            {
                // The database is dumped to the logs only when at least one root has a non-empty
                // cache.
                mShouldDumpToLogs = true;
            }
            //the case when the storageManager is referring to a free space value,
            //CleanupTask was triggered because of LowStorage
            if (mCleanupReason.equals("DSMLowStorageCleanup"))
            {
                Log.d(TAG, "Cleanup triggered because of LowStorage, adding threshold metrics");

                //conventionally, positive value means we are not going above our threshold,
                //negative value means way above threshold,
                report.sizeAboveThreshold = mRNStorageUtils.getAvailableBytes(mStorageRoot[i]) - mApp.getSystemFacade().getCacheTrimThreshold(mStorageRoot[i]);
                if (report.sizeAboveThreshold < 0)
                {
                    report.sizeAboveThreshold = 0;
                }
            }
            report.targetSizeToCleanup = mSizeToCleanup;
            mReports[i] = report;
        }
        Log.d(TAG, "end of gathering cleanupReport for metrics");

        if(mShouldDumpToLogs)
        {
            //dump the state of items in db
            RNStorageUtils.dumpDatabaseToLogcat(mCtx);
        }

        
        trimCache();
        return null;

    }


    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
    }

    private void trimCache() 
    {
        // start time
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "Starting cache trim for storageRoot : "+ mRNStorageUtils.getCurrentLowStorageRoot());

        //first pass through the RN-Core items and clean up the ones which have been marked for removal
        mRNHelper.removeAllItemsMarkedForRemoval(mNotifyClient);
        Log.i(TAG, "Stage 1 complete");

        long bytesToBeCleanedUp = mSizeToCleanup;
        Log.i(TAG, "bytes required to be cleaned up : " + bytesToBeCleanedUp);

        int numItems = 0;
        //in prioritieed order, trim the states of all items which have completed download		
        String sortOrderByStrength = "recommendation_strength ASC";
        // Every column read below through getColumnIndex must be listed here. A missing name gives
        // index -1, and the following get call then fails.
        String cacheTrimSelectColumns[] = new String[10];
        cacheTrimSelectColumns[0] = "_id";
        cacheTrimSelectColumns[1] = "recommendation_strength";
        cacheTrimSelectColumns[2] = "downloaded_size";
        cacheTrimSelectColumns[3] = "storage_path";
        cacheTrimSelectColumns[4] = "storage_root";
        cacheTrimSelectColumns[5] = "cliend_id";
        cacheTrimSelectColumns[6] = "creation_time";
        cacheTrimSelectColumns[7] = "state";
        cacheTrimSelectColumns[8] = "cached_time";
        cacheTrimSelectColumns[9] = "start_save_time";
        // States are tried in PRIORITIZED_STATES_FOR_CLEANUP order, and the ASC sort removes the
        // weakest recommendations within each state first.
        for (int i = 0; i < StatesPool.PRIORITIZED_STATES_FOR_CLEANUP.length && bytesToBeCleanedUp > 0 && !isCancelled(); i++)
        {
            int state = StatesPool.PRIORITIZED_STATES_FOR_CLEANUP[i];
            Cursor cursor = mDatabaseHelper.queryByStateAndStorageRoot(state, mStorageRoot, cacheTrimSelectColumns, sortOrderByStrength);
            if (cursor != null)
            {

                // On an empty cursor isAfterLast is already true, so the loop body is skipped.
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && bytesToBeCleanedUp > 0 &&  !isCancelled())
                {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int recommendationStrength = cursor.getInt(cursor.getColumnIndex("recommendation_strength"));
                    long downloadedSize = cursor.getLong(cursor.getColumnIndex("downloaded_size"));
                    String clientId = cursor.getString(cursor.getColumnIndex("cliend_id"));
                    String storagePath = cursor.getString(cursor.getColumnIndex("storage_path"));
                    int storageRoot = cursor.getInt(cursor.getColumnIndex("storage_root"));
                    long startSaveTime = cursor.getLong(cursor.getColumnIndex("start_save_time"));
                    // The grace window is 18000000 ms, that is 5 × 3600 × 1000. A start_save_time
                    // of 0 skips the window, so the item is removed.
                    int itemState = cursor.getInt(cursor.getColumnIndex("state"));
                    //this will make sure we don't prematurely remove the items in the save state (13) within the 5h save-grace window
                    if ((itemState == 13) && (startSaveTime > 0) && ((System.currentTimeMillis() - startSaveTime) < Constants.SAVE_TIMEOUT) ) 
                    {
                        Log.i(TAG, "save time out has not yet been reached for rnId: " + id + ", leaving the item in cache");
                        // Must advance before continue, or the loop would read the same row
                        // forever.
                        cursor.moveToNext();
                        continue;

                    }

                    Log.i(TAG, "cleaning up state : " + state + " id: " + id + " recommendation strength: " + recommendationStrength + "downloadedSize : " + downloadedSize + " storageRoot : " + storageRoot + "startSaveTime : " + startSaveTime) ;
                    long ctime = cursor.getLong(cursor.getColumnIndex("creation_time"));
                    long cachedTime = cursor.getLong(cursor.getColumnIndex("cached_time"));
                    
                    //remove from the cache
                    if(StatesPool.isStateMember(StatesPool.COMPLETED_CACHED_ITEMS, itemState))
                    {
                        // Only completed cached items are passed to the deleted-item hook.
                        reportDeletedItemInfo(ctime, cachedTime);
                    }
                    mRNHelper.removeFromCache(id, storagePath, clientId, mNotifyClient, mCleanupReason);
                    numItems++;

                    //update the counters for number of deletions.
                    mSizeToCleanup = mSizeToCleanup - downloadedSize;

                    // The downloaded size is subtracted whatever removeFromCache freed, so the
                    // remainder can go negative. For example, a 100-byte target minus a 250-byte
                    // item leaves -150, which ends the loop.
                    Log.i(TAG, "bytes deleted : " + downloadedSize + " bytesToCleanup : " + mSizeToCleanup) ;
                    //recalculate the bytesToBeCleanedUp after item deletion for a cleanupReason = "DSMLowStorageCleanup"
                    //in other cases, we simply reduce the bytesToCleanedUp
                    bytesToBeCleanedUp = calculateBytesToBeCleanedUp();

                    cursor.moveToNext();
                }

                cursor.close();
            }

        }

        // end time
        long endTime = System.currentTimeMillis();

        //Report the cleanup status and add metrics
        
        for (int i = 0; i < mStorageRoot.length; i++)
        {
            // Every report gets the same item count and duration, because a single pass covers all
            // roots together.
            CleanupReport report = mReports[i];
            report.cacheSizeAfter = mRNStorageUtils.getRNCacheSize(mStorageRoot[i]);
            report.freeSpaceAfter = mRNStorageUtils.getAvailableBytes(mStorageRoot[i]);
            report.numItemsCleaned = numItems;
            report.cleanupDuration = endTime - startTime;
            completedCleanupStatus(mStorageRoot[i], report);
            Log.i(TAG, "cache trim complete. Size of RN cache: " + report.cacheSizeAfter + ", available storage is : " + report.freeSpaceAfter + " time taken for cache trim (in ms) : " + report.cleanupDuration);
        }

        if(mShouldDumpToLogs)
        {
            //dump the state of items in db
            RNStorageUtils.dumpDatabaseToLogcat(mCtx);
        }

    }

    /**
     * The default target is the running remainder. A subclass may recompute it, and any value of 0
     * or less ends the pass.
     */
    public long calculateBytesToBeCleanedUp()
    {
        //conventionally, we always trim the cache to a specified size, default implementation
        return mSizeToCleanup;
    }

    /**
     * Called once per storage root after trimming; subclasses override it to report metrics.
     */
    public void completedCleanupStatus(int storageRoot, CleanupReport cleanupReport)
    {
        //no-op by default
    }

    /**
     * Called before each completed cached item is removed, with its creation and cached times.
     */
    public void reportDeletedItemInfo(long reqTime, long cachedTime)
    {
        //no-op by default
    };

    @Override
    protected void onCancelled()
    {
        Log.i(TAG, "CacheCleanupTask cancelled");
    }


}

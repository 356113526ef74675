/*
 * Builds and records metric events about cache jobs, cache contents, storage, downloads, deletions
 * and low-storage cleanup timing. Every event is tagged with PROGRAM and a per-topic source. Each
 * report method gets a fresh event from the factory obtained in the constructor, adds counters,
 * timers or strings, and passes it to record. record drops the event whenever the application
 * reports a test client. Daily metrics, evicted-item age and status-update reports start a new
 * thread because they query the database through the shared DatabaseHelper. Job times persist in
 * shared preferences as minutes since boot, while low-storage stage times live in memory per
 * storage root.
 */
package com.amazon.readynowcore.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.content.SqlSelection;
import com.amazon.readynowcore.CacheRefreshRequest;
import com.amazon.readynowcore.CleanupReport;
import com.amazon.readynowcore.Constants;
import com.amazon.readynowcore.RNApplication;
import com.amazon.readynowcore.RNApplicationInterface;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.content.RNProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MetricsManager implements IMetricsManager {

    private static final String TAG = "ReadyNowMetricsManager";

    public static final String PROGRAM = "OnDeck";

    /** cache refresh job source */
    public static final String CACHE_REFRESH_JOB_SOURCE = "cacheRefreshJob";

    /** last job time since bootup is saved in shared preferences */
    public static final String PREF_LAST_CACHE_REFRESH_JOB_TIME = "lastCacheRefreshJobTime";

    /** enqueue result of an item (1 on success) **/
    public static final String SUCCESSFUL_ENQUEUED_ITEMS = "SuccessfulEnqueuedItems";
   
    /** number of successfully downloaded items **/
    public static final String SUCCESSFUL_DOWNLOADED_ITEMS = "SuccessfulDownloaded";
    
    /** growth rate metrics source */
    public static final String GROWTH_RATE_SOURCE = "GrowthRate";
    
    /** Reaches max allowed growth rate count */
    public static final String EXCEED_MAX_GROWTH_RATE_COUNT = "ExceedMaxGrowthRateCount";
    
    /** Growth rate in minute **/
    public static final String GROWTH_RATE_IN_MIN = "GrowthRateInMin";
    
    /** cache cleanup source */
    public static final String CACHE_CLEANUP_JOB_SOURCE= "cacheCleanJob";
   
    /** last job time since bootup is saved in shared preferences */
    public static final String PREF_LAST_CACHE_CLEAN_JOB_TIME = "lastCacheCleanupJobTime";
    
    /** current time metrics for cache refresh and clean jobs */
    public static final String CURRENT_TIME_METRIC="CurrentTime";
    
    /** since last time metrics for cache refresh and clean jobs */
    public static final String SINCE_LAST_METRIC="SinceLast";
    
    /** Memory consumed **/
    public static final String MEMINFO_METRIC="PssMemKB";
    
    /** Enable event */
    public static final String RN_ENABLED = "RNEnaled";
    
    /** Disable event **/
    public static final String RN_DISABLED = "RNDisabled";
    
    /** file estimation report source */
    public static final String FILE_SIZE_SOURCE = "fileSize";

    /* Unwatched items in cache **/
    public static final String UNWATCHED_COUNT = "UnwatchedCount";

    /* Unwatched items in cache (in per) **/
    public static final String UNWATCHED_COUNT_IN_PER = "UnwatchedCountInPercent";

    /** Total item count in ReadyNow cache **/
    public static final String TOTAL_COUNT = "TotalCount";
    
    /** Total item count that have been saved to cache **/
    public static final String COMPLETED_COUNT = "CachedCount";
    
    /* Size of unwatched items in cache (in per) **/
    public static final String UNWATCHED_FILE_SIZE_IN_PER= "UnwatchedFileSizeInPercent";
    
    /** Size of unwatched items in cache **/
    public static final String UNWATCHED_FILE_SIZE = "UnwatchedFileSize";

    /** Availabe bytes in the given storage **/
    public static final String AVAILABLE_BYTES="AvailabeBytes";
    
    /** Free available bytes for readynow in the given storage **/
    public static final String AVAILABLE_BYTES_FOR_READYNOW="AvailableBytesForReadyNow";
    
    /** Percentage of Free available bytes for readynow in compariston with total available bytes for the given storage **/
    public static final String RN_FREE_SPACE_OUT_OF_DEVICE_FREE_SPACE_IN_PCT="RnFreeOutOfDeviceFreeInPct";
    
    /** Percentage of Free available bytes for readynow in compariston with total allow cache size in the given storage **/
    public static final String RN_FREE_SPACE_OUT_OF_RN_TOTAL_ALLOWED_SPACE_IN_PCT="RnFreeOutOfRnTotalAllowedInPct";
    
    /** Count of items being downloaded */
    public static final String PROGRESS_COUNT = "ProgressCount";

    /* Cache size **/
    public static final String CACHE_SIZE = "CacheSize";

    /* Count of queued items that have not been saved to cache yet**/
    public static final String QUEUED_COUNT = "QueuedCount";

    /** Count of items in deleted states */
    public static final String DELETED_COUNT = "DeletedCount";
    
    /** report when JM drops its scheduled jobs */
    public static final String JOB_DROPPED = "JobDropped";
    
    /** Full refresh request drop count due to JM drop the jobs */
    public static final String CACHE_REFRESH_DROPPED_COUNT = "FullRefresh";

    /** Reported when the cache is not empty on android low storage **/
    public static final String CACHE_EMPTY_FAILURE = "CacheEmptyFailure";

    public static final String TRIM_ACCURACY_PERCENT = "TrimAccuracyPercent";
    
    public static final String BELOW_THRESHOLD_AT_TRIM = "SizeBelowThresh";

    public static final String ACTUAL_CLEANUP_AT_TRIM = "TrimActualSize";

    public static final String CLEANUP_TARGET_AT_TRIM = "TrimTargetSize";

    public static final String NO_ITEMS_CLEANUP_AT_TRIM = "TrimItemCount";

    public static final String FREESPACE_AT_TRIM = "FreeSpaceAtTrim";
    
    /** Android source category */
    public static final String ANDROID_LOW_STORAGE_SOURCE = "androidLowStorage";
    
    /** Android low storage event monitoring category **/
    public static final String MONITORING_SOURCE = "LowStorageMonitor" ;
    
    /** Client error category **/
    public static final String CLIENT_SOURCE = "clientErrors";
    
    public static final String STORAGE_OK_EVENT = "AddOkEv";
    public static final String TRIM_EVENT = "TrimEv";
    public static final String CACHE_TRIM_BOTH_PARTITIONS = "CacheTrimEventOnBothPartitions";
    
    /** low storage caused cleanup category **/
    public static final String LOW_STORAGE_CLEANUP_SOURCE =  "lowStorageCleanup";
    
    public static final String DELETE_FROM_AGG_SERVICE = "delFromService";
    public static final String DELETE_FROM_APP = "delFromApp";
    public static final String DELETE_FROM_STORAGE_MANAGER = "delFromStorageMgr";
    public static final String DELETE_FROM_LOW_STORAGE = "delFromLowStorage";
    public static final String DELETE_FROM_LINCENSE_CLEANUP = "delFromLicense";
    public static final String DELETE_FROM_DISABLED = "delFromDisable";
    public static final String DELETE_FROM_REQUEST_STORAGE = "delFromReqStorage";
    
    /**
     * Stage ids passed to setLowStorageCleanUpTimestamp; each of stages 1 to 3 is timed from the
     * stage numbered one below it, so they are meant to be reported in the order 0, 1, 2, 3.
     */
    public static final int LOW_STORAGE_CLEANUP_START = 0;
    public static final int LOW_STORAGE_CLEANUP_ENTER_LOW_STOAGE_STATE = 1;
    public static final int LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_STORAGE_STATE = 2;
    public static final int LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_SCHEDULE_STATE = 3;
    /**
     * Timer names; setLowStorageCleanUpTimestamp prefixes each with the storage name from
     * STORAGE_NAMES, giving for example "dataTotalDuration" for root 1.
     */
    public static final String DURATION_TO_REACH_LOW_STORAGE_STATE="DurationToReachLowStorageState";
    public static final String DURATION_TO_REACH_WAIT_FOR_STORAGE_STATE="DurationToReachWaitForStorageState";
    public static final String DURATION_TO_REACH_WAIT_FOR_SCHEDULE_SATATE="DurationToReachWaitForScheduleState";
    public static final String DURATION_TOTAL="TotalDuration";
    
    /** An anomaly when tracking storage availability and total capacity was recorded **/
    private static final String STORAGE_VALUES_UNSTABLE = "StorageValuesUnstable";
    /**
     * Counter names for the anomaly reports: STORAGE_ROOT is used by both reportStorageAnomaly and
     * reportDiskQuotaAnomaly, and TOTAL_CAPACITY by reportStorageAnomaly.
     */
    private static final String STORAGE_ROOT = "StorageRoot";
    private static final String TOTAL_CAPACITY = "TotalCapacity";
    
    public static final String FLIP_TO_DISABLE = "FlipToDisable";
    public static final String FLIP_TO_ENABLE = "FlipToEnable";
    public static final String FLIP_ENABLE_SOURCE = "flipEnable";
    
    public static final String REQUEST_STORAGE_DROP = "RequestStorageDrop";
    
    /**
     * Source and counter used by reportDiskQuotaAnomaly.
     */
    private static final String CURRENT_QUOTA = "CurrentQuota";
    private static final String DISK_QUOTA_ANOMALY = "DiskQuotaAnomaly";
    
    /** Post-download state tracking **/
    public static final String POST_DOWNLOAD_STATE_SOURCE = "postDownloadStates";
    /**
     * Post-download counters sent one per event under POST_DOWNLOAD_STATE_SOURCE when
     * reportMetricsOnStatusUpdated sees states 13, 14, 16 or 18.
     */
    public static final String START_SAVE_COUNT = "StartSaveCount";    
    
    public static final String SAVE_SUCCESS_COUNT = "SaveSuccessCount";
    public static final String START_CONSUMPTION_COUNT = "StartConsumptionCount";    
    public static final String START_CONSUMPTION_COUNT_INTERNET_ON = "StartConsumptionCountIntOn";
    public static final String START_CONSUMPTION_COUNT_INTERNET_OFF = "StartConsumptionCountIntOff";
    public static final String COMPLETE_CONSUMPTION_COUNT = "EndConsumptionCount";
    
    /**
     * Counters from reportFileSizeMetrics; the over and under values are percentages of the
     * reported size, and the incorrect one is 0 or 1.
     */
    public static final String UNDER_PREDICTION = "UnderPrediction";
    public static final String OVER_PREDICTION = "OverPrediction";
    public static final String INCORRECT_PREDICTION = "InCorrectPrediction";
    
    public static final String DELETED_PENDING_NOTIFICATION_ITEM_RECOMMENDED = "PendingDeleteNotifItemRecommended";
    public static final String PENDING_NOTIF_RECOMMENDATION_COUNT = "PendingDeleteNotifRecommended";
    
    public static final String ASIN = "Asin";
    
    /**
     * Source and timer names for reportCacheLife; each timer holds an age in milliseconds.
     */
    public static final String CACHE_LIFE_SOURCE = "cacheLifeSource";
    public static final String QUEUED_LIFE = "QueuedLife";
    public static final String COMPLETED_LIFE = "CompletedLife";
    public static final String TOTAL_LIFE = "TotalLife";
    
    /**
     * The first factor is cast to long so the product, 5,184,000,000, is computed in long; as an
     * int expression it would exceed 2,147,483,647 and wrap.
     */
    private static final long SIXTY_DAYS_IN_MS = (long) 60 * 24 * 60 * 60 * 1000;
    /**
     * 3,600,000 ms per hour fits in an int, and DAILYMS is 86,400,000 ms; both serve as divisors
     * or limits against elapsed milliseconds.
     */
    private static final long MSINHOUR = 1000 * 60 * 60;
    private static final long DAILYMS = 24 * MSINHOUR;
    public static final String DAILY_SOURCE = "dailyReport";
    
   
    /*
     * Amount (in bytes) of difference tolerated between estimated and reported file size
     */
    private static final long ALLOWED_FILE_SIZE_OFFSET = 10 * 1024 * 1024;

    /**
     * Maps storage root ids to the prefixes put in front of per-root counter names, so root 3 with
     * TOTAL_COUNT yields "sdcardTotalCount"; string concatenation with a root absent from the map
     * inserts the text "null".
     */
    private static final HashMap<Integer, String> STORAGE_NAMES = new HashMap<Integer, String>() {{
        put(1, "data");
        put(3, "sdcard");
        put(2, "isdcard");
    }};
    
    private Context mContext;
    
    private RNApplicationInterface mApp;
    
    private MetricsFactory mFactory = null;
    
    private DatabaseHelper mDbHelper;
    
    /**
     * Preferences file that holds the two last-job-time keys, in minutes since boot.
     */
    SharedPreferences mPreferences;
    
    /**
     * elapsedRealtime in ms of the last daily report by this instance; 0 means none yet, and the
     * value is not persisted, so a new instance reports again on its first call.
     */
    private long mLastReportedDaily = 0;
    
    /**
     * Storage root to (stage id to wall-clock ms), created on first use; entries are overwritten
     * by later calls but never removed here.
     */
    private HashMap<Integer, HashMap<Integer, Long>> mLowStorageEventTimestamps;

    /**
     * The context must also implement RNApplicationInterface, otherwise the cast throws
     * ClassCastException; the metrics factory is fetched as a system service by its string name,
     * and each instance opens its own DatabaseHelper.
     */
    public MetricsManager(Context ctx){
        mContext = ctx;
        mApp  = (RNApplicationInterface) ctx; 
        mFactory = (MetricsFactory) mContext.getSystemService("com.amazon.client.metrics.api");
        mPreferences = mContext.getSharedPreferences(RNApplication.RN_PREF_NAME, Context.MODE_PRIVATE);
        mDbHelper = new DatabaseHelper(mContext);
    }
    
    /**
     * Every report funnels through here; a null event, or any event while useTestClient is true,
     * is only logged, otherwise it is passed to the factory and logged at info level.
     */
    private void record(MetricEvent event) {
        if(event == null || mApp.useTestClient()) {
            Log.w(TAG, "Ignore sending metric data: useTestClient=" + mApp.useTestClient() + " event=" + event);
        } else {
            mFactory.record(event);
            Log.i(TAG, "record: metric event=" + event);
         }
    }
    
    /**
     * Collects memory, cache breakdown and enable state into one daily event on a new thread, so
     * the caller returns at once. Calls within DAILYMS of the last report are skipped: last report
     * at 10,000 ms and a call at 50,000,000 ms gives a gap under 86,400,000, so nothing is sent; a
     * call at 90,000,000 ms reports.
     */
    @Override
    public void reportDailyMetrics() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long currTime =  SystemClock.elapsedRealtime();
                long sinceLastReport = currTime - mLastReportedDaily;
                // A zero timestamp means no report yet in this instance, so the first call always
                // reports whatever the uptime.
                if(mLastReportedDaily != 0 && ((currTime - mLastReportedDaily) <= DAILYMS)){
                    Log.w(TAG, "ignore reportDailyMetrics");
                } else {
                    // The time is stored before the event is built, so even if a setter below
                    // throws, the next attempt is still held off for a day.
                    mLastReportedDaily = currTime;
                    MetricEvent mev = mFactory.createMetricEvent(PROGRAM, DAILY_SOURCE);
                    // Any exception from the memory query, database or storage utilities is caught
                    // and logged so it cannot end the thread abruptly; in that case record is not
                    // reached and no partial event is sent.
                    try {
                        setMemUsed(mev);
                        setRNCacheBreakDown(mev);
                        setEnableState(mev);
                        record(mev);
                    } catch (Exception e) {
                        Log.w(TAG, "reportDailyMetrics: failed to report metrics", e);
                    }
                    
                }
              
            }
        });
        thread.start();
    }
    
    /**
     * Only the cache refresh and cache cleanup job ids are handled; any other id returns before
     * preferences are read or written. The event carries the current minute since boot and the
     * minutes since the stored value: stored 120 and now 1,560 gives SinceLast 1,440. With nothing
     * stored the default is 0, so SinceLast equals the minutes since boot.
     */
    @Override
    public void reportJobMetrics(int jobId) {
        long lastCacheRefreshTime = 0;
        String preference = null;
        String source = null;
        switch (jobId) {
            case Constants.CACHE_REFRESH_JOB_ID:
                preference = PREF_LAST_CACHE_REFRESH_JOB_TIME;
                source = CACHE_REFRESH_JOB_SOURCE;
                break;
            case Constants.CACHE_CLEANUP_JOB_ID:
                preference = PREF_LAST_CACHE_CLEAN_JOB_TIME;
                source = CACHE_CLEANUP_JOB_SOURCE;
                break;
            default:
                return;
        }
        lastCacheRefreshTime = mPreferences.getLong(preference, 0);
        
        long currentTime = getCurTimeInMin();
        // Values are minutes since boot, so a stored time later than now means the device
        // restarted; treating it as 0 keeps the delta from going negative.
        if (currentTime < lastCacheRefreshTime) {
            Log.e(TAG, "Invalid last job time saved in shared preference");
            lastCacheRefreshTime = 0;
         }
        
        long delta = currentTime - lastCacheRefreshTime;
        
    
        // save last job time
        SharedPreferences.Editor editor = mPreferences.edit();
        // The new time is saved before the event is recorded, so it advances even when record
        // drops the event for a test client.
        editor.putLong(preference, currentTime);
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
        
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, source);
        event.addCounter(CURRENT_TIME_METRIC, currentTime);
        // current time - last saved job time in minutes
        event.addCounter(SINCE_LAST_METRIC, delta);
        record(event);
        
        Log.i(TAG, "report job metrics: source=" + source + " " + CURRENT_TIME_METRIC  + "=" + currentTime + " " + SINCE_LAST_METRIC + "=" + delta);
    }
    
    /**
     * Metrics are recorded in minutes since bootup
     */
    private long getCurTimeInMin(){
        // Integer division truncates: 125,999 ms since boot gives 2 minutes.
        return SystemClock.elapsedRealtime()/1000/60;
    }
    
    private void resetLastJobTimeSinceBootup() {
        // Both job times go back to 0, so the next reportJobMetrics for either job reports
        // SinceLast equal to the minutes since boot.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_LAST_CACHE_CLEAN_JOB_TIME, 0);
        editor.putLong(PREF_LAST_CACHE_REFRESH_JOB_TIME, 0);
        editor.commit();
        Log.i(TAG, "Last time of cache cleanup and refresh jobs since bootup is reset");
    }
    
    /**
     * Job times are saved in minutes since bootup, so a saved cache refresh job time
     * later than the current time means the counter has restarted
     */
    private boolean shouldResetLastJobTimeSinceBootup() {
        // Only the refresh job time is compared, though a true result clears both keys; a restart
        // is assumed to affect both equally.
        long lastCacheRefreshTime = mPreferences.getLong(PREF_LAST_CACHE_REFRESH_JOB_TIME, 0);
        return getCurTimeInMin() < lastCacheRefreshTime;
    }
    
    /**
     * Clears saved job times after a restart so later job reports measure from boot instead of
     * from a value belonging to an earlier boot.
     */
    @Override
    public void resetMetricsPreferenceIfNeeded() {
        if (shouldResetLastJobTimeSinceBootup()) {
            Log.i(TAG, "Reset last job time since bootup");
            resetLastJobTimeSinceBootup();
        }
    }
  
    /**
     * Adds this process's total proportional set size, in kB as returned by Debug.MemoryInfo, to
     * the daily event.
     */
    private void setMemUsed(MetricEvent ev) {
        ActivityManager mgr = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] meminfo = mgr.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});
        // An empty array adds no counter rather than failing on index 0.
        if (meminfo.length > 0) {
            ev.addCounter(MEMINFO_METRIC, meminfo[0].getTotalPss());
        }
   }

    /**
     * The check is done against a fixed offset expressed by {@code ALLOWED_FILE_SIZE_OFFSET}
     * @return true if the estimated size is within the allowed offset of the reported size
     */
    private boolean isCorrectPrediction(long estimatedSize, long reportedSize) {
        // Inclusive window of plus or minus 10 MiB (10,485,760 bytes): reported 500,000,000 and
        // estimated 505,000,000 differ by 5,000,000, so the prediction counts as correct.
        return estimatedSize >= (reportedSize - ALLOWED_FILE_SIZE_OFFSET)
                && estimatedSize <= (reportedSize + ALLOWED_FILE_SIZE_OFFSET);
    }
    
    /**
     * Always sends INCORRECT_PREDICTION as 0 or 1; only when the estimate lies outside the window
     * is the error added as a percentage of the reported size, under OVER_PREDICTION if too high
     * and UNDER_PREDICTION if too low. Example: reported 100,000,000 and estimated 130,000,000
     * gives OverPrediction 30.0 and InCorrectPrediction 1.
     */
    @Override
    public void reportFileSizeMetrics(long reportedSize, long estimatedSize) {
        Log.i(TAG, "reportFileSizeMetrics: " + "reportedSize[" + reportedSize +
                "] estimatedSize[" + estimatedSize + "]");
        int incorrectPrediction = 0;
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, FILE_SIZE_SOURCE);
        if (!isCorrectPrediction(estimatedSize, reportedSize)) {
            incorrectPrediction = 1;
            // 100 times the absolute difference is computed in long and then divided as float, so
            // a reportedSize of 0 gives infinity instead of throwing.
            float offset = 100 * Math.abs(estimatedSize - reportedSize) / (float)reportedSize;
            if (estimatedSize > reportedSize) {
                event.addCounter(OVER_PREDICTION, offset);
                Log.i(TAG, "report file size metric: " + OVER_PREDICTION+ ": " + offset);
            } else {
                event.addCounter(UNDER_PREDICTION, offset);
                Log.i(TAG, "report file size metric: " + UNDER_PREDICTION + ": " + offset); 
            }
        }
        event.addCounter(INCORRECT_PREDICTION, incorrectPrediction);
        record(event);
        Log.i(TAG, "report file size metric: " + INCORRECT_PREDICTION + ": " + incorrectPrediction);
    }
    
    /**
     * Same rules as the overload above, but every counter name is prefixed with the storage name
     * for root, for example "dataOverPrediction"; callers send both so global and per-root figures
     * exist side by side.
     */
    @Override
    public void reportFileSizeMetrics(int root, long reportedSize, long estimatedSize) {
        Log.i(TAG, "reportFileSizeMetrics: " +  "root[" + root + "] reportedSize[" + reportedSize +
                "] estimatedSize[" + estimatedSize + "]");
        int incorrectPrediction = 0;
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, FILE_SIZE_SOURCE);
        if (!isCorrectPrediction(estimatedSize, reportedSize)) {
            incorrectPrediction = 1;
            float offset = 100 * Math.abs(estimatedSize - reportedSize) / (float)reportedSize;
            if (estimatedSize > reportedSize) {
                event.addCounter(STORAGE_NAMES.get(root) + OVER_PREDICTION, offset);
                Log.i(TAG, "report file size metric: " + STORAGE_NAMES.get(root) + OVER_PREDICTION + ": " + offset);
            } else {
                event.addCounter(STORAGE_NAMES.get(root) + UNDER_PREDICTION, offset);
                Log.i(TAG, "report file size metric: " + STORAGE_NAMES.get(root) + UNDER_PREDICTION+ ": " + offset); 
            }
        }
        event.addCounter(STORAGE_NAMES.get(root) +INCORRECT_PREDICTION, incorrectPrediction);
        record(event);
        Log.i(TAG, "report file size metric: " + STORAGE_NAMES.get(root) +INCORRECT_PREDICTION + ": " + incorrectPrediction);
    }

    /**
     * The cache size is sent as is, and CACHE_EMPTY_FAILURE is 1 for any non-zero size and 0 only
     * for an empty cache.
     */
    @Override
    public void reportAndroidLowStorageMetrics(long cacheSize) {
        int cacheEmptyFailure = 0;
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, ANDROID_LOW_STORAGE_SOURCE);
        event.addCounter(CACHE_SIZE, cacheSize);
        // a non-empty cache means it could not be emptied
        if (cacheSize != 0) {
            cacheEmptyFailure = 1;
        }
        event.addCounter(CACHE_EMPTY_FAILURE, cacheEmptyFailure);
        record(event);
        Log.i(TAG, "reportAndroidLowStoragemetrics: " + CACHE_SIZE + ": " + cacheSize +" " + CACHE_EMPTY_FAILURE + ": " + cacheEmptyFailure);
    }
  
    /**
     * The event is sent for both outcomes, with 1 on success and 0 on failure, together with the
     * asin string.
     */
    @Override
    public void reportEnqueueMetrics(boolean result, String asin) {
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, CLIENT_SOURCE);
        event.addString(ASIN, asin);
        int successCount = 0;
        if (result) successCount = 1;
        event.addCounter(SUCCESSFUL_ENQUEUED_ITEMS, successCount);
        record(event);
        Log.i(TAG, "reportEnqueueMetrics: " + SUCCESSFUL_ENQUEUED_ITEMS + ": " + successCount + " " + ASIN + ": " + asin);
    }
    
    @Override
    public void reportDownloadedMetrics(String asin) {
        // Each call counts exactly one successful download for the given asin.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, CLIENT_SOURCE);
        event.addString(ASIN, asin);
        event.addCounter(SUCCESSFUL_DOWNLOADED_ITEMS, 1);
        record(event);
        Log.i(TAG, "reportDownloadedMetrics: " + SUCCESSFUL_DOWNLOADED_ITEMS + ": 1" + " " + ASIN + ": " + asin);
    }
    
    /**
     * A root with no counted rows has no entry, so 0 is returned and a warning logged; this lets
     * every reported root still get size counters.
     */
    private Long getSizeForStorage(Map<Integer, Long> sizeMap, int storage) {
        Long size = sizeMap.get(storage);
        if (size == null) {
            Log.w(TAG, "Could not find size for storage[" + storage + STORAGE_NAMES.get(storage) + "]");
            size = 0L;
        }
        return size;
    }
    
    /**
     * Adds inc to an existing count or starts the key at inc; the map must not be null.
     */
    private void inc(Map<String, Integer> map, String key, int inc) {
        if (map.containsKey(key))
            map.put(key, map.get(key) + inc);
        else
            map.put(key, inc);
    }

    /**
     * Same accumulation for byte totals keyed by storage root.
     */
    private void inc(Map<Integer, Long> map, int key, long inc) {
        if (map.containsKey(key))
            map.put(key, map.get(key) + inc);
        else
            map.put(key, inc);
    }

    /*
     *  ReadyNow breakdown metrics
     */
    private void setRNCacheBreakDown(MetricEvent ev) {
        // Reads every row (an empty SqlSelection) with state, root and downloaded size, tallies
        // counts per root and category plus byte totals per root, then adds per-root counters for
        // each known storage.
        String[] projections = new String[] { "_id", "state", "storage_root", "downloaded_size"};
        SqlSelection sqlSelection = new SqlSelection();
        Cursor cursor = mDbHelper.query(sqlSelection, projections);
        if (cursor != null) {
            // Count maps exist in advance for roots 1, 2 and 3 only; a row with any other
            // storage_root gets a null targetMap, and inc then throws NullPointerException, which
            // reportDailyMetrics catches.
            Map <Integer, Map<String, Integer>> map = new HashMap<Integer, Map<String, Integer>>();
            map.put(1, new HashMap<String, Integer>());
            map.put(3, new HashMap<String, Integer>());
            map.put(2, new HashMap<String, Integer>());

            Map<Integer, Long> cacheSizePerRoot = new HashMap<Integer, Long>();
            Map<Integer, Long> unwatchedSizePerRoot = new HashMap<Integer, Long>();

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and only zero-valued sizes are reported.
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int storage = cursor.getInt(cursor.getColumnIndex("storage_root"));
                Map<String, Integer> targetMap = map.get(storage);
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                long dsize = cursor.getLong(cursor.getColumnIndex("downloaded_size"));
                // completed states
                if (Arrays.asList(StatesPool.COMPLETED_CACHED_ITEMS).contains(state)) {
                    // The chain picks the first matching category, so a state in several lists is
                    // counted once; completed, in-progress (state 5) and queued rows add their
                    // bytes to the cache size, deleted rows add none.
                    inc(targetMap, COMPLETED_COUNT, 1);
                    inc(cacheSizePerRoot, storage, dsize);
                } else if (state == 5) {
                    inc(targetMap, PROGRESS_COUNT, 1);
                    inc(cacheSizePerRoot, storage, dsize);
                } else if (Arrays.asList(StatesPool.QUEUED_CACHED_ITEMS).contains(state)){
                    inc(targetMap, QUEUED_COUNT, 1);
                    inc(cacheSizePerRoot, storage, dsize);
                } else  if (Arrays.asList(StatesPool.DELETED_CACHED_ITEMS).contains(state)) {
                    inc(targetMap, DELETED_COUNT, 1);
                }

                // unwatched state
                if (Arrays.asList(StatesPool.UNWATCHED_ITEMS_IN_RN_CACHE).contains(state)) {
                    // Unwatched counting is separate from the category chain, so a row can count
                    // both as completed and as unwatched.
                    inc(targetMap, UNWATCHED_COUNT, 1);
                    inc(unwatchedSizePerRoot, storage, dsize);
                }

                // count all items in RN cache for %.
                if (Arrays.asList(StatesPool.STATES_IN_RN_CACHE).contains(state)) {
                    // TOTAL_COUNT only serves as the denominator for the unwatched percentage and
                    // covers just the states in STATES_IN_RN_CACHE.
                    inc(targetMap, TOTAL_COUNT, 1);
                }
            }
            // The cursor is closed before counters are emitted, since the tallies no longer need
            // it.
            cursor.close();

            // Emits counters for each named root; root 3 is skipped while the external card is not
            // mounted, even if the database holds rows for it.
            for (Map.Entry<Integer, String> entry : STORAGE_NAMES.entrySet()) {
                int storage = entry.getKey();
                final String name = entry.getValue();
                // skip since external sd card is not mounted.
                if (storage == 3 && !mApp.getStorageUtils().isExternalSdCardMounted())
                    continue;

                Map<String, Integer> data = map.get(storage);

                if (data == null) continue;

                // Both values stay 0 when their key never appeared, so missing categories need no
                // special case.
                int unwatchedCount = 0;
                int totalCount = 0;
                for ( Map.Entry<String, Integer> dataEntry : data.entrySet()) {
                    String key = dataEntry.getKey();
                    Integer value = dataEntry.getValue();
                    // for calculating unwatched percentage
                    if (key.equals(UNWATCHED_COUNT)) {
                        unwatchedCount = value;
                    } else if (key.equals(TOTAL_COUNT)) {
                        totalCount = value;
                    }

                    // Every tallied category becomes a counter named storage name plus key, for
                    // example "isdcardQueuedCount".
                    ev.addCounter(name + key, dataEntry.getValue());
                    Log.i(TAG, "setRNCacheBreakDown: " + name + key + ": " + value);
                }

                // set unwatched percentage
                if (totalCount > 0) {
                    // Guarded by totalCount above 0 to avoid dividing by zero: 3 unwatched of 12
                    // total gives 25.0.
                    ev.addCounter(name + UNWATCHED_COUNT_IN_PER, (float)(unwatchedCount) * 100 /(float)(totalCount));
                    Log.i(TAG, "setRNCacheBreakDown: " + name + UNWATCHED_COUNT_IN_PER + "=" + (float)(unwatchedCount) * 100 /(float)(totalCount));
                }

                // cacheSize is the bytes of completed, in-progress and queued rows on this root;
                // deleted rows are excluded.
                Long size = getSizeForStorage(cacheSizePerRoot, storage);
                ev.addCounter(name + "cacheSize", size);
                Log.i(TAG, "setRNCacheBreakDown:" + name + "cacheSize: " + size);
                
                Long unwatchedSize = getSizeForStorage(unwatchedSizePerRoot, storage);
                ev.addCounter(name + UNWATCHED_FILE_SIZE, unwatchedSize);
                Log.i(TAG, "setRNCacheBreakDown: "+ name + UNWATCHED_FILE_SIZE +"=" + unwatchedSize);

                if (size > 0) {
                    // Example: 200,000,000 unwatched bytes in an 800,000,000 byte cache gives
                    // 25.0; skipped when the cache size is 0.
                    ev.addCounter(name + UNWATCHED_FILE_SIZE_IN_PER, (float)(unwatchedSize) * 100 / (float)(size));
                    Log.i(TAG, "setRNCacheBreakDown: " + name + UNWATCHED_FILE_SIZE_IN_PER + ": " + (float)(unwatchedSize) * 100 / (float)(size));
                }
                
                IRNStorageUtils rnStorageUtils = mApp.getStorageUtils();
                // available bytes in the hardware
                long totalBytes = rnStorageUtils.getAvailableBytes(storage);
                long freeBytesForRN = rnStorageUtils.getFreeAvailableBytesForRN(storage);
                ev.addCounter(name + AVAILABLE_BYTES, totalBytes);
                ev.addCounter(name + AVAILABLE_BYTES_FOR_READYNOW, freeBytesForRN);
                Log.i(TAG, "setRNCacheBreakDown: " + name + AVAILABLE_BYTES + ": " + totalBytes);
                Log.i(TAG, "setRNCacheBreakDown: " + name + AVAILABLE_BYTES_FOR_READYNOW + ": " + freeBytesForRN);
                if (totalBytes > 0) {
                    // The second percentage uses cache size plus available bytes as its
                    // denominator: 2 GB free for the cache, 8 GB available and a 2 GB cache give
                    // 25.0 for the first counter and 20.0 for the second.
                    ev.addCounter(name  + RN_FREE_SPACE_OUT_OF_DEVICE_FREE_SPACE_IN_PCT, (float)freeBytesForRN * 100 / (float)totalBytes);
                    ev.addCounter(name  + RN_FREE_SPACE_OUT_OF_RN_TOTAL_ALLOWED_SPACE_IN_PCT, (float)freeBytesForRN * 100 / (float)(size + totalBytes));
                    Log.i(TAG, "setRNCacheBreakDown: " + name + RN_FREE_SPACE_OUT_OF_DEVICE_FREE_SPACE_IN_PCT + ": " + (float)freeBytesForRN * 100 / (float)totalBytes + " "
                            + name + RN_FREE_SPACE_OUT_OF_RN_TOTAL_ALLOWED_SPACE_IN_PCT + ": " + (float)freeBytesForRN * 100 / (float)(size + totalBytes));
                }
               
                // Exactly one of cacheEmpty or cacheUsed is set to 1 for each reported root,
                // chosen by whether its cache byte total is zero.
                if (size == 0) {
                    ev.addCounter(name + "cacheEmpty", 1);
                    Log.i(TAG, "setRNCacheBreakDown:" + name + "cacheEmpty: " + 1);
                } else {
                    ev.addCounter(name + "cacheUsed", 1);
                    Log.i(TAG, "setRNCacheBreakDown:" + name + "cacheUsed: " + 1);
                }
            }
        }
    }
    
    @Override
    public void reportPendingDeleteRecommendedMetrics(String asin) {
        // The counter's event uses the pending-delete constant itself as its source.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, DELETED_PENDING_NOTIFICATION_ITEM_RECOMMENDED);
        event.addString(ASIN, asin);
        event.addCounter(PENDING_NOTIF_RECOMMENDATION_COUNT, 1);
        record(event);
        Log.i(TAG, "reportPendingDeleteRecommendedMetrics: " + PENDING_NOTIF_RECOMMENDATION_COUNT + ": 1" + " " + ASIN + ": " + asin);
    }

    @Override
    public void reportStorageMonitorEvent(int[] cacheable, int[] trimmable) {
        // One event covers both lists; roots missing from STORAGE_NAMES are ignored, and
        // CACHE_TRIM_BOTH_PARTITIONS depends only on trimmable having exactly two entries, not on
        // which roots they are.
        MetricEvent mev = mFactory.createMetricEvent(PROGRAM, MONITORING_SOURCE);
        for (int root : cacheable) {
            if (STORAGE_NAMES.containsKey(root)) {
                mev.addCounter(STORAGE_NAMES.get(root) + STORAGE_OK_EVENT, 1);
            }
        }
        for (int root : trimmable) {
            if (STORAGE_NAMES.containsKey(root)) {
                mev.addCounter(STORAGE_NAMES.get(root) + TRIM_EVENT, 1);
            }
        }
        if (trimmable.length == 2) {
            mev.addCounter(CACHE_TRIM_BOTH_PARTITIONS, 1);
        }
        record(mev);
    }
    
    @Override
    public void reportCleanup(int root, String cleanupReason, CleanupReport report) {
        // The source joins the reason, "IN" and the storage name, for example a reason "X" on root
        // 1 gives "XINdata".
        MetricEvent mev = mFactory.createMetricEvent(PROGRAM, cleanupReason+"IN" +STORAGE_NAMES.get(root));
        // sizes are reported in MB
        mev.addCounter("sizeOverLimit", report.sizeAboveThreshold/1000000);
        mev.addCounter("cacheSizeBefore", report.cacheSizeBefore/1000000);
        mev.addCounter("cacheSizeAfter", report.cacheSizeAfter/1000000);
        mev.addCounter("cleanupCount", report.numItemsCleaned);
        mev.addCounter("FreeSpaceAfter", report.freeSpaceAfter/1000000);
        mev.addCounter("cleanupDuration",report.cleanupDuration);
        mev.addCounter("cleanupTarget", report.targetSizeToCleanup/1000000);
        // A zero target would make the long division throw ArithmeticException, so accuracy is
        // sent only for a non-zero target below the size before. It is computed on bytes:
        // 900,000,000 before, 500,000,000 after and a 400,000,000 target give 100.
        if(report.targetSizeToCleanup != 0 && report.cacheSizeBefore > report.targetSizeToCleanup){
            mev.addCounter("cleanupAccuracy", (int)((report.cacheSizeBefore-report.cacheSizeAfter)*100/report.targetSizeToCleanup));
        }
        record(mev);
    }

    @Override
    public void reportJobDrop(CacheRefreshRequest.RefreshType type) {
        // Only a full refresh drop records an event; the log line below is written for every
        // refresh type.
        MetricEvent event;
        if (type == CacheRefreshRequest.RefreshType.FULL_REFRESH) {
            event = mFactory.createMetricEvent(PROGRAM, JOB_DROPPED);
            event.addCounter(CACHE_REFRESH_DROPPED_COUNT, 1);
            record(event);
        }
        Log.i(TAG, "reportJobDrop: JobDropped: 1");
    }
 
   @Override
    public void reportGrowthRateMetrics(int root, long growthRate) {
        // Each call counts one exceedance for the root and sends the growth rate value as given.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, GROWTH_RATE_SOURCE);
        event.addCounter(STORAGE_NAMES.get(root) + EXCEED_MAX_GROWTH_RATE_COUNT, 1);
        event.addCounter(STORAGE_NAMES.get(root) + GROWTH_RATE_IN_MIN, growthRate);
        record(event);
        Log.i(TAG, "reportGrowthRateMetrics: " + STORAGE_NAMES.get(root) + EXCEED_MAX_GROWTH_RATE_COUNT + ": " + 1  + " " + STORAGE_NAMES.get(root) + GROWTH_RATE_IN_MIN + ": " + growthRate);
    }

    @Override
    public void reportServiceInteraction(String requestType, long latency, int httpCode, int responseSize) {
        // The source includes the request type, e.g. "cacheRefresh_" plus the type. Latency is
        // omitted when httpCode is 0, while a counter such as "HttpResponse200", or
        // "HttpResponse0" for code 0, is always added.
        MetricEvent mev = mFactory.createMetricEvent(PROGRAM, "cacheRefresh_" + requestType);
        mev.addCounter("request", 1);
        if (httpCode != 0) mev.addCounter("latency", latency);
        mev.addCounter("HttpResponse"+httpCode, 1);
        mev.addCounter("itemsInResponse", responseSize);
        record(mev);
    }
    
    @Override
    public void reportDeletes(String reason, long count) {
        // A zero count sends nothing; otherwise the reason string becomes the counter name within
        // a "Deletes" event.
        if (count != 0) {
            Log.d(TAG, "reportDeletes: reason=" + reason + " count=" + count);
            MetricEvent mev = mFactory.createMetricEvent(PROGRAM, "Deletes");
            mev.addCounter(reason, count);
            record(mev);
        }
    }
    
    @Override
    public void reportEvictedItemAge(final String evictionReason, final long rnId) {
        // The database lookup runs on a new thread and then delegates to the timestamp overload;
        // when the row is missing only an error is logged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] timeProj = new String[]{"creation_time", "cached_time"};
                Cursor cursor = mDbHelper.queryById(rnId, timeProj);
                if (cursor != null && cursor.moveToFirst()) {
                    // Timestamps are read through RNProvider.getLongOrZero; a 0 creation time
                    // fails the 60-day age check below, and reportCacheLife skips a 0 time.
                    long cachedTime = RNProvider.getLongOrZero(cursor, "cached_time");
                    long creationTime = RNProvider.getLongOrZero(cursor, "creation_time");
                    reportEvictedItemAge(evictionReason, creationTime, cachedTime);
                } else {
                    Log.e(TAG, "Ingore reporting deleted metrics due to nothing could be found in db");
                }
                // The cursor is closed whether or not it had a row.
                if (cursor != null) cursor.close();
            }
        });
        thread.start();
    }
    
    @Override
    public void reportEvictedItemAge(String evictionReason, long creationTime, long cachedTime) {
        // Sends total life from creation and completed life from the cached time as two separate
        // cache-life events, then the item age in whole hours under the eviction reason.
        reportCacheLife(TOTAL_LIFE, creationTime);
        reportCacheLife(COMPLETED_LIFE, cachedTime);
        long currTime = System.currentTimeMillis();
        // Future times and ages of 60 days or more are skipped; 90,000,000 ms of age becomes 25
        // hours after truncation.
        if (currTime > creationTime && ((currTime - creationTime) < SIXTY_DAYS_IN_MS)) {
            MetricEvent mev = mFactory.createMetricEvent(PROGRAM, "CacheAgeHrs");
            mev.addCounter(evictionReason, (currTime - creationTime) / MSINHOUR);
            record(mev);
            Log.d(TAG, "reportEvictedItemAge: reason=" + evictionReason + " creationTime=" + creationTime
                + " cachedTime=" + cachedTime);
        }
    }

    @Override
    public void reportMetricsOnStatusUpdated(final Status status, final int rnId) {
        // Only states 9, 3, 4, 16, 18, 13 and 14 start a thread; any other state returns without
        // work. status and rnId are final so the thread can use them.
        final int state = status.getState();
        if (state == 9 ||
                state == 3 ||
                state == 4 ||
                state == 16 ||
                state == 18 ||
                state == 13 ||
                state == 14 ) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor;
                    switch(state) {
                        case 9:
                            // State 9 compares the downloaded size from status with the total_size
                            // estimate, counts one download for the asin, and reports queued life
                            // from creation_time.
                            final String[] projection = new String[]{"total_size", "asin", "creation_time", "storage_root"};
                            cursor = mDbHelper.queryById(rnId, projection);
                            if (cursor != null && cursor.moveToFirst()) {
                                long estimated = RNProvider.getLongOrZero(cursor, "total_size");
                                int storageRoot = RNProvider.getIntOrZero(cursor, "storage_root");
                                reportFileSizeMetrics(status.getDownloadedSize(), estimated);
                                // A storage_root of 0 or below skips the per-root size report,
                                // leaving only the global one.
                                if (storageRoot > 0)
                                    reportFileSizeMetrics(storageRoot, status.getDownloadedSize(), estimated);

                                String asin = RNProvider.getStringOrNull(cursor, "asin");
                                reportDownloadedMetrics(asin);
                                long createTime = RNProvider.getLongOrZero(cursor, "creation_time");
                                reportCacheLife(QUEUED_LIFE, createTime);
                                cursor.close();
                            } else {
                                Log.e(TAG, "Ingore reporting dowload success metrics due to nothing could be found in database");
                                if (cursor != null) cursor.close();
                            }
                            break;
                        // Both states read the asin for the row; state 3 reports a successful
                        // enqueue and state 4 a failed one.
                        case 3:
                        case 4:
                            final String[] proj = new String[]{"asin"};
                            cursor = mDbHelper.queryById(rnId, proj);
                            if (cursor != null && cursor.moveToFirst()) {
                                String asin = RNProvider.getStringOrNull(cursor, "asin");
                                boolean res = (state == 3);
                                reportEnqueueMetrics(res, asin);
                                cursor.close();
                            } else {
                                Log.e(TAG, "Ingore reporting enqueue status metrics due to nothing could be found in db");
                                if (cursor != null) cursor.close();
                            }
                            break;
                        // These states need no database lookup, only a post-download counter.
                        case 13:
                            reportPostDownloadsCount(START_SAVE_COUNT);
                            break;
                        case 14:
                            reportPostDownloadsCount(SAVE_SUCCESS_COUNT);
                            break;
                        case 16:
                            reportPostDownloadsCount(START_CONSUMPTION_COUNT);
                            // Connectivity is read when the thread runs, not when the status
                            // arrived, so a change in between affects which counter is chosen.
                            boolean isIntConnected = isInternetConnected();
                            reportPostDownloadsCount(isIntConnected == true
                                        ? START_CONSUMPTION_COUNT_INTERNET_ON : START_CONSUMPTION_COUNT_INTERNET_OFF);
                            break;
                        case 18:
                            reportPostDownloadsCount(COMPLETE_CONSUMPTION_COUNT);
                            break;
                    }

                }
            });
            thread.start();
        }
    }

    @Override
    public void setLowStorageCleanUpTimestamp(int lowStorageRoot, int stage) {
        Log.i(TAG, "setLowStorageCleanUpTimestam: " + "lowStorageRoot=" + lowStorageRoot + " stage=" + stage);
        if (mLowStorageEventTimestamps == null)
            mLowStorageEventTimestamps = new HashMap <Integer, HashMap<Integer, Long>>();

        HashMap<Integer, Long> timestamps = mLowStorageEventTimestamps.get(lowStorageRoot);

        if (timestamps == null)
            timestamps = new HashMap<Integer, Long>();

        // A repeated stage overwrites the earlier time, so durations use the most recent entry.
        timestamps.put(stage, System.currentTimeMillis());

        // Putting the map back is needed when it was just created; for an existing map it is the
        // same object.
        mLowStorageEventTimestamps.put(lowStorageRoot, timestamps);

        String rootName = STORAGE_NAMES.get(lowStorageRoot);
        HashMap<Integer, Long> currentTimestamps = mLowStorageEventTimestamps.get(lowStorageRoot);
        Long begin = 0L;
        Long end = 0L;
        MetricEvent event;
        switch (stage) {
            case LOW_STORAGE_CLEANUP_ENTER_LOW_STOAGE_STATE:
                end = currentTimestamps.get(LOW_STORAGE_CLEANUP_ENTER_LOW_STOAGE_STATE);
                begin = currentTimestamps.get(LOW_STORAGE_CLEANUP_START);

                // Both times must exist and be in order; System.currentTimeMillis can move
                // backwards if the clock is changed, and such intervals are skipped. Since stored
                // times are never removed, begin can come from an earlier cleanup on the same
                // root.
                if (end != null && begin != null && end >= begin) {
                    event = mFactory.createMetricEvent(PROGRAM, LOW_STORAGE_CLEANUP_SOURCE);
                    event.addTimer(rootName + DURATION_TO_REACH_LOW_STORAGE_STATE, end - begin);
                    record(event);
                    Log.i(TAG, "setLowStorageCleanUpTimestamp: report low storage duration metrics: " + rootName + DURATION_TO_REACH_LOW_STORAGE_STATE + "[" + (end - begin) + "]");
                } else {
                    Log.w(TAG, "Invalid data, timestamp of entering low storage state=" + end + " timestamp of start low storage cleanup=" + begin
                            + " skip reporting duration for reaching low storage state");
                }
                break;
            case LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_STORAGE_STATE:
                end = currentTimestamps.get(LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_STORAGE_STATE);
                begin = currentTimestamps.get(LOW_STORAGE_CLEANUP_ENTER_LOW_STOAGE_STATE);

                if (end != null && begin != null && end >= begin) {
                    event = mFactory.createMetricEvent(PROGRAM, LOW_STORAGE_CLEANUP_SOURCE);
                    event.addTimer(rootName + DURATION_TO_REACH_WAIT_FOR_STORAGE_STATE, end - begin);
                    Log.i(TAG, "setLowStorageCleanUpTimestamp: report low storage duration metrics: " + rootName + DURATION_TO_REACH_WAIT_FOR_STORAGE_STATE + "[" + (end - begin) + "]");
                    record(event);
                } else {
                    Log.w(TAG, "Invalid data, timestamp of entering wait for storage state=" + end + " timestamp of entering low storage state=" + begin
                            + " skip reporting duration for reaching waitfor storage state");
                }
                break;
            case LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_SCHEDULE_STATE:
                end = currentTimestamps.get(LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_SCHEDULE_STATE);
                begin = currentTimestamps.get(LOW_STORAGE_CLEANUP_ENTER_WAIT_FOR_STORAGE_STATE);

                if (end != null && begin != null && end >= begin) {
                    event = mFactory.createMetricEvent(PROGRAM, LOW_STORAGE_CLEANUP_SOURCE);
                    event.addTimer(rootName + DURATION_TO_REACH_WAIT_FOR_SCHEDULE_SATATE, end - begin);
                    Log.i(TAG, "setLowStorageCleanUpTimestamp: report low storage duration metrics: " + rootName + DURATION_TO_REACH_WAIT_FOR_SCHEDULE_SATATE + "["  + (end - begin) + "]");

                    // The total runs from stage 0 and is added to the same event only when that
                    // time exists and is not after end; the event is recorded either way once the
                    // step duration is valid.
                    Long totalBegin = currentTimestamps.get(LOW_STORAGE_CLEANUP_START);

                    if (totalBegin != null && end >= totalBegin) {
                        event.addTimer(rootName + DURATION_TOTAL, end - totalBegin);
                        Log.i(TAG, "setLowStorageCleanUpTimestamp: report total duration for handling low storage event " + rootName + DURATION_TOTAL + "[" + (end - totalBegin) + "]");
                    } else {
                        Log.w(TAG, "Invalid data, timestamp of start low storage cleanup=" + totalBegin + " timestamp of enter wait for schedule state=" + end
                                + " skip reporting total duration for handling low storage event");
                    }
                    record(event);
                } else {
                    Log.w(TAG, "Invalid data, timestamp of enter wait for schedule state=" + end + " timestamp of enter wait for storage state=" + begin
                            + " skip reporting duration for reaching wait for schedule state");
                }
        }
    }

    /**
     * A storage root tracking anomaly
     * @param storageRoot
     * @param availableBytes
     * @param totalCapacity
     */
    @Override
    public void reportStorageAnomaly(int storageRoot, long availableBytes, long totalCapacity) {
        // The root is sent as its numeric id, not a storage name, together with the available and
        // total bytes.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, STORAGE_VALUES_UNSTABLE);
        event.addCounter(STORAGE_ROOT, storageRoot);
        event.addCounter(AVAILABLE_BYTES, availableBytes);
        event.addCounter(TOTAL_CAPACITY, totalCapacity);
        record(event);
    }
    
    @Override
    public void reportEnableFlip(boolean enable ) {
        // Exactly one of the two flip counters is set to 1.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, FLIP_ENABLE_SOURCE);
        event.addCounter((enable == true) ? FLIP_TO_ENABLE : FLIP_TO_DISABLE, 1);
        record(event);
    }

    @Override
    public void reportRequestStorageDrop() {
        // The same constant is used for both the source and the counter name.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, REQUEST_STORAGE_DROP);
        event.addCounter(REQUEST_STORAGE_DROP, 1);
        record(event);
    }
    
    @Override
    public void reportDiskQuotaAnomaly(String diskKey, long quota) {
        // The disk key is attached as a string and the quota as a counter.
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, DISK_QUOTA_ANOMALY);
        event.addString(STORAGE_ROOT, diskKey);
        event.addCounter(CURRENT_QUOTA, quota);
        record(event);
    }
   
    private void setEnableState(MetricEvent event) {
        // Adds either the enabled or the disabled counter, based on the current setting read from
        // the context.
        event.addCounter(SettingsHelper.isEnabled(mContext) ? RN_ENABLED: RN_DISABLED, 1);
    }
    
    private void reportCacheLife(String metric, long time) {
        long current = System.currentTimeMillis();
        // The time must be positive, in the past and less than 60 days old; otherwise only a
        // warning is logged.
        if ((time > 0) && (current > time) && ((current - time) < SIXTY_DAYS_IN_MS)) {
            MetricEvent event = mFactory.createMetricEvent(PROGRAM, CACHE_LIFE_SOURCE);
            event.addTimer(metric, (current - time));   // in ms
            Log.d(TAG, "report " + metric + ": " + (current - time) + " ms");
            record(event);
        } else {
            Log.w(TAG, "Ingore reporting " + metric + " due to invalid timestamp: "
                    + "currenTime[" + current + "] oldTime["+ time + "]");
        }
    }

    private void reportPostDownloadsCount(String metric) {
        //start_save_count, save_success_count or start_consumption_count or complete_consumption_count
        MetricEvent event = mFactory.createMetricEvent(PROGRAM, POST_DOWNLOAD_STATE_SOURCE);
        // Each call sends a separate event with one counter set to 1.
        event.addCounter(metric, 1);
        record(event);
        Log.d(TAG, "reportPostDownloadsCount: " + metric);
    }
    
    private boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; reachability of
        // any remote host is not checked.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }
}

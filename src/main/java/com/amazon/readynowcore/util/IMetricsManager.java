package com.amazon.readynowcore.util;

import com.amazon.readynow.api.Status;
import com.amazon.readynowcore.CacheRefreshRequest;
import com.amazon.readynowcore.CleanupReport;

/**
 * Interface used to expose metrics reporting functionality except for push events.
 */
public interface IMetricsManager {

    /**
     * Report service interactions metrics for the given sender intent action.
     *
     * @param senderIntentAction the sender action intent metrics needs to be logged against.
     * @param offTimeMilliSeconds the time off work specified by client.
     * @param resultCode the result code.
     * @param numAsins the number of unique ASINs pinged.
     */
    void reportServiceInteraction(String senderIntentAction, long offTimeMilliSeconds,
            int resultCode, int numAsins);

    /**
     * Report evicted item age metrics.
     * @param asin the asin that's being evicted.
     * @param bytesEvicted the bytes evicted due to this age expiration eviction.
     * @param ageDaysMilliSeconds number of days since latestEngagementTimestamp.
     */
    void reportEvictedItemAge(String asin, long bytesEvicted, long ageDaysMilliSeconds);

    /**
     * Report evicted item age metrics.
     * @param asin ASIN that is evicted.
     * @param ageDaysMilliSeconds Age of item eviction.
     */
    void reportEvictedItemAge(String asin, long ageDaysMilliSeconds);

    /*
    * Report metrics when flip is enabled
    * */
    void reportEnableFlip(boolean isHighDownloadRatio);


    /**
     * Report cleanup metrics.
     * @param type the type of cleanup, e.g. one-click delete.
     * @param stateFilter the state filter.
     * @param report the cleanup report.
     */
    void reportCleanup(int type, String stateFilter, CleanupReport report);

    /**
     * Report file size metrics for all items.
     * @param bytes total bytes.
     * @param count Total count.
     */
    void reportFileSizeMetrics(long bytes, long count);

    /**
     * Report file size metrics for the given cache.
     * @param cacheType Cache type, internal or external.
     * @param bytes total bytes.
     * @param count Total count.
     */
    void reportFileSizeMetrics(int cacheType, long bytes, long count);

    /**
     * Reports enqueue metrics.
     *
     * @param isPrimeOnly whether the enqueue is prime only.
     * @param numAsinForMetrics Numb of ASIN mapping to the given metrics type.
     */
    void reportEnqueueMetrics(boolean isPrimeOnly, String numAsinForMetrics);

    /**
     * Report when items are downloaded
     * */
    void reportDownloadedMetrics(String asin);

    /**
     * Report when pending_deletes are manually deleted
     * */
    void reportDeletes(String asin, long bytes);

    /**
     * Report when pending_delete is recommended for deletion
     * */
    void reportPendingDeleteRecommendedMetrics(String asin);

    /**
     * Reports daily metrics
     * */
    void reportDailyMetrics();

    /**
     * Reports job metrics
     * */
    void reportJobMetrics(int cacheType);

    /**
     * Reports status updated last before successful download
     * */
    void reportMetricsOnStatusUpdated(Status status, int cacheType);

    /**
     * Report when jobs/files are dropped
     * */
    void reportAndroidLowStorageMetrics(long dropRequest);

    /**
     * Takes the refresh type of the job that was dropped, so drops can be reported per type.
     */
    void reportJobDrop(CacheRefreshRequest.RefreshType jobTypeDropped);

    void reportRequestStorageDrop();

    /**
     * Set the timestamp for low storage clean up
     */
    void setLowStorageCleanUpTimestamp(int cacheType, int bytesCleanedUp);

    /**
     * Report Storage Anomaly if totalStorage is not as expected
     */
    void reportStorageAnomaly(int cacheType, long freeBytes, long totalBytes);

    /**
     * Report Disk Quota Anomaly
     */
    void reportDiskQuotaAnomaly(String rnIdString, long size);

    /**
     * Report Storage Growth
     */
    void reportGrowthRateMetrics(int cacheType, long sizeDeleted);

    /**
     * Report Result of storage monitoring
     */
    void reportStorageMonitorEvent(int[] cacheType, int[] monitorResult);

    /**
     * Reset Metrics Preferences
     */
    void resetMetricsPreferenceIfNeeded();
}

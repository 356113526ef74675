package com.amazon.readynowcore.util;

import com.amazon.readynow.api.Status;
import com.amazon.readynowcore.CacheRefreshRequest;
import com.amazon.readynowcore.CleanupReport;

/**
 * Interface used to expose metrics reporting functionality except for push events.
 */
public interface IMetricsManager {

    /**
     * Report service interactions metrics for the given request type.
     *
     * @param requestType the refresh type the request was made for.
     * @param latency the round trip time in milliseconds.
     * @param httpCode the response code.
     * @param responseSize the number of candidates in the response.
     */
    void reportServiceInteraction(String requestType, long latency,
            int httpCode, int responseSize);

    /**
     * Report evicted item age metrics.
     * @param evictionReason why the item is evicted.
     * @param creationTime when the item's row was created.
     * @param cachedTime when the item finished downloading.
     */
    void reportEvictedItemAge(String evictionReason, long creationTime, long cachedTime);

    /**
     * Report evicted item age metrics.
     * @param evictionReason why the item is evicted.
     * @param rnId the id of the evicted item, whose times are read from the database.
     */
    void reportEvictedItemAge(String evictionReason, long rnId);

    /*
    * Report metrics when flip is enabled
    * */
    void reportEnableFlip(boolean enable);


    /**
     * Report cleanup metrics.
     * @param root the storage root that was cleaned up.
     * @param cleanupReason the reason for the cleanup.
     * @param report the cleanup report.
     */
    void reportCleanup(int root, String cleanupReason, CleanupReport report);

    /**
     * Report file size metrics for all items.
     * @param reportedSize the size the client reported.
     * @param estimatedSize the size the server estimated.
     */
    void reportFileSizeMetrics(long reportedSize, long estimatedSize);

    /**
     * Report file size metrics for the given cache.
     * @param root Storage root, internal or external.
     * @param reportedSize the size the client reported.
     * @param estimatedSize the size the server estimated.
     */
    void reportFileSizeMetrics(int root, long reportedSize, long estimatedSize);

    /**
     * Reports enqueue metrics.
     *
     * @param result whether the enqueue succeeded.
     * @param asin the ASIN that was enqueued.
     */
    void reportEnqueueMetrics(boolean result, String asin);

    /**
     * Report when items are downloaded
     * */
    void reportDownloadedMetrics(String asin);

    /**
     * Report when pending_deletes are manually deleted
     * */
    void reportDeletes(String reason, long count);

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
    void reportJobMetrics(int jobId);

    /**
     * Reports status updated last before successful download
     * */
    void reportMetricsOnStatusUpdated(Status status, int rnId);

    /**
     * Report when jobs/files are dropped
     * */
    void reportAndroidLowStorageMetrics(long cacheSize);

    /**
     * Takes the refresh type of the job that was dropped, so drops can be reported per type.
     */
    void reportJobDrop(CacheRefreshRequest.RefreshType type);

    void reportRequestStorageDrop();

    /**
     * Set the timestamp for low storage clean up
     */
    void setLowStorageCleanUpTimestamp(int lowStorageRoot, int stage);

    /**
     * Report Storage Anomaly if totalStorage is not as expected
     */
    void reportStorageAnomaly(int storageRoot, long availableBytes, long totalCapacity);

    /**
     * Report Disk Quota Anomaly
     */
    void reportDiskQuotaAnomaly(String diskKey, long quota);

    /**
     * Report Storage Growth
     */
    void reportGrowthRateMetrics(int root, long growthRate);

    /**
     * Report Result of storage monitoring
     */
    void reportStorageMonitorEvent(int[] cacheable, int[] trimmable);

    /**
     * Reset Metrics Preferences
     */
    void resetMetricsPreferenceIfNeeded();
}

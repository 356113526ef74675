package com.amazon.readynowcore;

public class CleanupReport {
    // contains the aggregate data of a cache cleanup
    public long cleanupDuration;
    /**
     * Sizes are longs. Unset fields stay at 0.
     */
    public long targetSizeToCleanup;
    public long cacheSizeBefore;
    public long cacheSizeAfter;
    public long freeSpaceAfter;
    public int numItemsCleaned;
    public long sizeAboveThreshold;
}

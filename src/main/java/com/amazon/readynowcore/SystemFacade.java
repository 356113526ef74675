package com.amazon.readynowcore;

import android.content.Intent;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * This interface provides methods for reading and updating the thresholds for low storage and
 * for accessing the cache directories.
 */
public interface SystemFacade {
    /**
     * This method returns the available threshold for low storage for the internal partition.
     * @return Value of the low storage threshold for the internal partition
     */
    long getInternalAvailableThreshold();
    /**
     * This method returns the available threshold for low storage for the external partition.
     * @return Value of the low storage threshold for the external partition
     */
    long getExternalAvailableThreshold();

    /**
     * This method sets the available threshold for low storage for the internal partition.
     * @param threshold the new threshold value
     */
    void setInternalAvailableThreshold(long threshold);
    /**
     * This method sets the available threshold for low storage for the external partition.
     * @param threshold the new threshold value
     */
    void setExternalAvailableThreshold(long threshold);

    /**
     * This method returns the trim cache threshold for the internal partition.
     * @return Value of the trim cache threshold for the internal partition
     */
    long getInternalCacheTrimThreshold();

    /**
     * This method sets the trim cache threshold for the internal partition.
     * @param threshold the new threshold value
     */
    void setInternalCacheTrimThreshold(long threshold);

    /**
     * This method returns the trim cache threshold for the external partition.
     * @return Value of the trim cache threshold for the external partition
     */
    long getExternalCacheTrimThreshold();
    /**
     * This method sets the trim cache threshold for the external partition.
     * @param threshold the new threshold value
     */
    void setExternalCacheTrimThreshold(long threshold);

    /**
     * This method returns the trim cache threshold for the given partition root.
     * @param cacheRoot The partition root to retrieve the trim threshold from
     * @return Value of CACHE_TRIM threshold for that root
     */
    long getCacheTrimThreshold(int cacheRoot);

    /**
     * This method returns the low storage threshold for the given partition root.
     * @param rootPartition The partition root id that you are interested in
     * @return Value of LOW_STORAGE threshold for that root
     */
    long getAvailableThreshold(int rootPartition);

    /**
     * This method instructs the controller to process an event based off information
     * from the supplied intent.
     * @param intent the threshold intent
     */
    void sendThresholdMessageToController(Intent intent);

    /**
     * This method cleans up the cache directory for the given partition root.
     * @param storageRoot The partition root to clean up
     */
    void cleanupCacheDirectory(int storageRoot);

    /**
     * This method returns the path to the cache root directory for the given partition.
     * @param cacheRoot The partition root.
     * @return The path to the cache root directory for the partition.
     */
    String getCacheDirectoryPath(int cacheRoot);

    /**
     * Applies permissions to the given cache directory path. The boolean result reports the
     * outcome, and its exact meaning is left to each implementation.
     */
    boolean setPermissions(String cachePath);

    /**
     * Prints internal stats to the specified writer.
     *
     * @param fd the descriptor of the output
     * @param pw the printer supporting customer output
     * @param args the arguments to the filter
     */
    void dump(FileDescriptor fd, PrintWriter pw, String[] args);
}

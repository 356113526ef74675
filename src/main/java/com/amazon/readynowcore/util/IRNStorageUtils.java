package com.amazon.readynowcore.util;

/**
 * Storage and cache type arguments share the internal/external codes. getCurrentLowStorageRoot
 * uses -1 for "no low space", so -1 is never a valid store code.
 */
public interface IRNStorageUtils {

    /*
    * Returns the free amount of storage (bytes) that can be taken up by readynow
    * items in the given store
    *   */
    long getFreeAvailableBytesForRN(int storageRoot);

    /*
    * Returns the total amount of storage (bytes) that is available for use by readynow
    * in the given store [internal / external]
    * */
    long getTotalAvailableBytesForRN(int storageRoot);

    /*
    * Sets the type of store we are running out of space in.
    * */
    void setCurrentLowStorageRoot(int storageRoot);

    /**
     * Returns the cache type [ internal / external ] that needs to be cleaned up (or) -1 if there
     * is no current low space issue.
     *   */
    int getCurrentLowStorageRoot();

    /*
    * When readynow switches between storage locations, the storage utils need to set this flag
    * */
    void setCurrentAvailableStorageRoot(int storageRoot);

    /*
    * Returns the storage type being used ( internal/external)
    * */
    int getCurrentAvailableStorageRoot();

    /*
    * Returns true if SDCARD is mounted
    * */
    boolean isExternalSdCardMounted();

    /*
    * Returns the remaining available space in the given location
    * */

    long getAvailableBytes(int storageRoot);

    /*
    * Returns the bytes consumed by RN in the given location
    * */
    long getRNCacheSize(int storageRoot);

    /**
     * Takes the same storageRoot code as getAvailableBytes and getRNCacheSize.
     */
    long getTotalBytes(int storageRoot);

    /*
    * Returns true if the free space of the given store is above the high threshold.
    * */
    boolean isFreeSpaceAboveHighThreshold(int storageRoot);


    /*
    * Returns the upper bound ( number of bytes) of what needs to be cleaned up from the
    * indicated cache, multiplied by the cleanup factor.
    * */
    long getBytesToBeCleanedUp(int storageRoot, int cleanupFactor);

    /*
    * Returns the number of bytes, never negative, that should be cleaned up in order to meet
    * the desired amount of free space on disk.
    * */
    long getDynamicBytesToBeCleanedUp(int storageRoot, int cleanupFactor);

    /*
    * returns true if there is room for rn assets
    * */
    boolean checkFreeAvailableBytesForRN(int storageRoot);

    /*
    * returns true if there is room for rn assets
    * */
    boolean checkTotalAvailableBytesForRN(int storageRoot);

    /*
     * Returns secondary storage root
     */
    String getSecondaryStorageRootPath();
}

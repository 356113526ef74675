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
    long getFreeAvailableBytesForRN(int storageType);

    /*
    * Returns the total amount of storage (bytes) that is available for use by readynow
    * in the given store [internal / external]
    * */
    long getTotalAvailableBytesForRN(int storageType);

    /*
    * Sets the type of store we are running out of space in.
    * */
    void setCurrentLowStorageRoot(int storageType);

    /**
     * Returns the cache type [ internal / external ] that needs to be cleaned up (or) -1 if there
     * is no current low space issue.
     *   */
    int getCurrentLowStorageRoot();

    /*
    * When readynow switches between storage locations, the storage utils need to set this flag
    * */
    void setCurrentAvailableStorageRoot(int storageType);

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

    long getAvailableBytes(int cacheType);

    /*
    * Returns the bytes consumed by RN in the given location
    * */
    long getRNCacheSize(int cacheType);

    /**
     * Takes the same cacheType code as getAvailableBytes and getRNCacheSize.
     */
    long getTotalBytes(int cacheType);

    /*
    * Returns true if the free space of the given store is above the high threshold.
    * */
    boolean isFreeSpaceAboveHighThreshold(int storageType);


    /*
    * Returns the upper bound ( number of bytes) of what needs to be cleaned up from the
    * indicated cache for freeing the given percentage of free space.
    * */
    long getBytesToBeCleanedUp(int cacheType, int percentageFreeSpaceNeeded);

    /*
    * Returns the (possibly) negative number of bytes that should be cleaned up in order to meet
    * the desired amount of free space on disk.
    * */
    long getDynamicBytesToBeCleanedUp(int cacheType, int percentageFreeSpaceNeeded);

    /*
    * returns true if there is room for rn assets
    * */
    boolean checkFreeAvailableBytesForRN(int storageType);

    /*
    * returns true if there is room for rn assets
    * */
    boolean checkTotalAvailableBytesForRN(int storageType);

    /*
     * Returns secondary storage root
     */
    String getSecondaryStorageRootPath();
}

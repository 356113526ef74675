package com.amazon.readynowcore.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.Constants;
import com.amazon.readynowcore.RNApplicationInterface;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.content.RNProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Provides methods for accessing app used space, free available storage and cache/storage location information for the phone.
 */
public class RNStorageUtils implements IRNStorageUtils {

    /**
     * The application context must implement RNApplicationInterface, because getAvailableBytes and
     * getTotalBytes cast to it to look up cache directory paths.
     */
    private static final String TAG = "ReadyNowCore:RNStorageUtils";
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    private static final String MOUNTS_FILE = "/proc/mounts";
    private static final String EXFAT_FS = "ufsd";

    Context mContext;
    RNStorageThresholdCalculator mThresholdCalculator;
    DatabaseHelper mDatabaseHelper;

    // -1 means no storage root has been set yet.
    int mCurrentLowStorageRoot = -1;
    int mCurrentAvailableStorageRoot = -1;

    /**
     * Constructor
     * @param context
     */
    public RNStorageUtils(Context context) {
        mContext = context;
        mThresholdCalculator = new RNStorageThresholdCalculator(context);
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Use this method to get the current low storage root.
     * @return
     */
    @Override
    public synchronized int getCurrentLowStorageRoot() {
        // Both storage roots are read and written through synchronized accessors, so a value set
        // on one thread is seen by the others.
        return mCurrentLowStorageRoot;
    }

    /**
     * Use this method to set the current low storage root.
     * @param currentLowStorageRoot
     */
    @Override
    public synchronized void setCurrentLowStorageRoot(int currentLowStorageRoot) {
        this.mCurrentLowStorageRoot = currentLowStorageRoot;
    }

    /**
     *  Use this method to get the current available storage root.
     * @return
     */
    @Override
    public synchronized int getCurrentAvailableStorageRoot() {
        return mCurrentAvailableStorageRoot;
    }

    /**
     * Use this method to set the current available storage root.
     * @param currentAvailableStorageRoot
     */
    @Override
    public synchronized void setCurrentAvailableStorageRoot(int currentAvailableStorageRoot) {
        mCurrentAvailableStorageRoot = currentAvailableStorageRoot;
    }
    /**
     * Get the size of downloaded ReadyNow data in a given storage root
     * @param storageRoot the storageRoot to determine the space used by
     * @return the space used in bytes
     */
    @Override
    public long getRNCacheSize(int storageRoot) {
        long rnCacheSize = 0;

        // Adds up downloaded_size over every cache row on this root, so a partly downloaded item
        // counts only the bytes it has so far.
        String[] columns = { "downloaded_size" };
        Cursor cursor = mDatabaseHelper.queryRNCacheItemsByStorageRoot(storageRoot, columns);
        // With no rows, moveToFirst leaves the cursor after the last row, the loop never runs, and
        // the result is 0.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            long downloadedSize = cursor.getLong(cursor.getColumnIndex("downloaded_size"));
            rnCacheSize += downloadedSize;
            cursor.moveToNext();
        }
        Log.v(TAG, "size of RNCache in storage root[" + storageRoot + "] is: " + rnCacheSize);

        cursor.close();

        Log.i(TAG, "getRNCacheSize(" + storageRoot + ") : " + rnCacheSize);
        return rnCacheSize;
    }

    /**
     * Check if the given storageRoot has at least the highWaterMark of free
     * space available
     * @param storageRoot the storageRoot to check
     * @return true if the storage root has at least highWaterMark, false otherwise
     */
    @Override
    public boolean isFreeSpaceAboveHighThreshold(int storageRoot) {
        // A value equal to the threshold counts as above it. An unmounted SD card or a StatFs
        // failure gives 0 free bytes, so the result is then false unless the threshold is 0 or
        // less.
        long freeSpace = getAvailableBytes(storageRoot);
        Log.i(TAG, "Free space at storageRoot " + storageRoot + " = " + freeSpace + ", High threshold = " +
                mThresholdCalculator.getCurrentHighThreshold(storageRoot));
        return freeSpace >= mThresholdCalculator.getCurrentHighThreshold(storageRoot);
    }

    /**
     * Tells if external sd card is mounted or not.
     * @return boolean value if the sdCard is mounted or not.
     */
    @Override
    public boolean isExternalSdCardMounted() {
        // Mount state depends only on the SECONDARY_STORAGE environment variable. When that
        // variable is unset or empty, the card is reported as not mounted and no storage state is
        // queried.
        String secondaryStorageRootPath = System.getenv(ENV_SECONDARY_STORAGE);
        boolean isMounted = false;

        if (TextUtils.isEmpty(secondaryStorageRootPath)) {
            Log.d(TAG, "Secondary storage root is either null or empty.");
        }
        else {
          String state = Environment.getExternalStorageState(new File(secondaryStorageRootPath));

          Log.v(TAG, "Secondary storage - root: '" + secondaryStorageRootPath + "', state: '" + state + "'");

          // Only MEDIA_MOUNTED counts as mounted. Read-only and every other state report false.
          if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            isMounted = true;
          }
        }
        return isMounted;
    }

    /**
     * Compute the available bytes on the given storage root that can be dedicated to RN.
     * @param storageRoot the storage root to check
     * @param includeCurrentRNCacheSize If true, we would include the rn cache size in the available bytes estimate
     * @return available bytes less a buffer of reserved memory plus current rn cache size(If parameter includeCurrentRNCacheSize is true), never negative
     */
    private long getAvailableBytesForReadyNow(int storageRoot, boolean includeCurrentRNCacheSize) {

        // Example: 5 GB free, a 1 GB low threshold and 2 GB already cached give 6 GB with the
        // cache counted and 4 GB without it. With 0.5 GB free and no cache counted, the 0.5 GB
        // deficit is clamped to 0.
        long freeSpace = getAvailableBytes(storageRoot);
        long rnAvailableSpace = freeSpace - mThresholdCalculator.getCurrentLowThreshold(storageRoot);
        long rnCacheSize = 0;

        if (includeCurrentRNCacheSize) {
            rnCacheSize = getRNCacheSize(storageRoot);
            rnAvailableSpace = rnAvailableSpace + rnCacheSize;
        }

        // Callers never see a negative size. A deficit and an exact zero both read as no room.
        if (rnAvailableSpace < 0) {
            rnAvailableSpace = 0;
        }

        Log.i(TAG, "getAvailableBytesForReadyNow storageRoot=" + storageRoot +
                ";totalAvailableBytes="+freeSpace +
                ";includeRNCacheSize="+includeCurrentRNCacheSize +
                ";rnCacheSize="+rnCacheSize +
                ";availableBytesForRN="+rnAvailableSpace);

        return rnAvailableSpace;
    }


    /**
     * Get the total available bytes that can eventually be dedicated to RN, taking into consideration the rnCache size we are using as well
     * @param storageRoot it specifies whether it is an internal or external storage root
     * @return available bytes + current rnCache size less a buffer of reserved memory
     */
    @Override
    public long getTotalAvailableBytesForRN(int storageRoot) {
        return getAvailableBytesForReadyNow(storageRoot, true);
    }

    /**
     * Get the free available bytes that can eventually be dedicated to RN, not counting the rnCache size
     * @param storageRoot it specifies whether it is an internal or external storage root
     * @return available bytes less a buffer of reserved memory
     */
    @Override
    public long getFreeAvailableBytesForRN(int storageRoot) {
        return getAvailableBytesForReadyNow(storageRoot, false);
    }

    /**
     * Check if there is enough space(available bytes + rn cache size) to eventually store RN file at passed storage root.
     * @param storageRoot it specifies whether it is an internal or external storage root
     * @return if available bytes + current rnCacheSize less a buffer of reserved memory is positive
     */
    @Override
    public boolean checkTotalAvailableBytesForRN(int storageRoot) {
        return isStorageAvailableForRN(storageRoot, true);
    }

    /**
     * Check if there is enough actual free space to eventually store RN file at passed storage root.
     * @param storageRoot it specifies whether it is an internal or external storage root
     * @return if available bytes less a buffer of reserved memory is positive
     */
    @Override
    public boolean checkFreeAvailableBytesForRN(int storageRoot) {
        return isStorageAvailableForRN(storageRoot, false);
    }

    /**
     * Check if there is space available at storageRoot to store a RN file.
     * @param storageRoot specify whether it is in internal or external storage root
     * @param shouldIncludeRNcacheSize whether the rn cache size counts as available
     * @return true if available bytes less a buffer of reserved memory is positive
     */
    private boolean isStorageAvailableForRN(int storageRoot, boolean shouldIncludeRNcacheSize) {
        long availableBytesForRN = getAvailableBytesForReadyNow(storageRoot, shouldIncludeRNcacheSize);
        // The check is strictly positive, so exactly zero bytes means there is no room for RN.
        return (availableBytesForRN > 0);

    }

    /**
     * Determines the number of bytes that will be cleaned up on given storage root in a given
     * storage (fixed or removable), using the normal threshold algorithm
     * @param storageRoot
     * @param cleanupFactor
     * @return
     */
    @Override
    public long getBytesToBeCleanedUp(int storageRoot, int cleanupFactor) {
        // Threshold algorithm 1 is the normal high threshold. The dynamic variant passes 2.
        return getBytesToBeCleanedUp(storageRoot, cleanupFactor, RNStorageThresholdCalculator.THRESHOLD_ALGORITHM_STATIC);
    }


    /**
     * Determines the number of bytes that will be cleaned up on given storage root in a given
     * storage (fixed or removable), using the dynamic threshold algorithm
     * @param storageRoot
     * @param cleanupFactor
     * @return
     */
    @Override
    public long getDynamicBytesToBeCleanedUp(int storageRoot, int cleanupFactor) {
        return getBytesToBeCleanedUp(storageRoot, cleanupFactor, RNStorageThresholdCalculator.THRESHOLD_ALGORITHM_DYNAMIC);
    }

    /**
     * Determines the number of bytes that will be cleaned up on given storage root in a given
     * storage (fixed or removable)
     *
     * @param storageRoot
     * @param cleanupFactor
     * @param thresholdAlgorithm
     * @return
     */
    private long getBytesToBeCleanedUp(int storageRoot, int cleanupFactor, int thresholdAlgorithm) {
        long bytesToBeCleaned = 0;
        // only clean up the cache if free space is below rn high watermark
        long freeSpace = getAvailableBytes(storageRoot);

        // This is the deficit below the high threshold. Example: a 3 GB threshold with 2 GB free
        // gives 1 GB, and a cleanupFactor of 2 then asks for 2 GB to be removed.
        long bytesToBeCleanedUp = mThresholdCalculator.getCurrentHighThreshold(storageRoot,
                                                                               thresholdAlgorithm) -
                freeSpace;

        // Free space at or above the threshold means nothing to clean, and 0 is returned whatever
        // the factor.
        if (bytesToBeCleanedUp <= 0) {
            Log.i(TAG, "available free storage" + freeSpace + " on the storage root : " + storageRoot +
                        " is not below the rn high threshold : " +
                        mThresholdCalculator.getCurrentHighThreshold(storageRoot, thresholdAlgorithm));
        }
        else {
            // The int factor is widened to long, so the product is computed in 64 bits.
            bytesToBeCleanedUp = cleanupFactor * bytesToBeCleanedUp;

            Log.i(TAG, "freeSpace: " + freeSpace + ", storageRoot: " + storageRoot +
                    ", bytesToBeCleanedUp: " + bytesToBeCleanedUp);
            bytesToBeCleaned = bytesToBeCleanedUp;
        }

        return bytesToBeCleaned;
    }


    /**
     * Returns the free bytes this app can use in the cache directory of the storage root. The
     * result is 0 when root 3 is requested and the card is not mounted, or when StatFs fails; both
     * read the same as a full disk.
     */
    @Override
    public long getAvailableBytes(int storageRoot) {
        long freeSpace = 0;
        // Storage root 3 is the external SD card; check that it is mounted first.
        boolean shouldCalculateFreeSpace = ((storageRoot != 3) ||
                                            isExternalSdCardMounted());
        if (shouldCalculateFreeSpace) {
            String path = ((RNApplicationInterface)mContext.getApplicationContext()).getSystemFacade().getCacheDirectoryPath(storageRoot);

            try {
                // StatFs throws IllegalArgumentException for a path it cannot stat. Any exception
                // is logged and the result stays 0.
                StatFs statFs = new StatFs(path);
                freeSpace = statFs.getAvailableBytes();
            } catch (Exception e) {
                Log.w(TAG, "exception while checking available bytes", e);
            }
        }

        return freeSpace;
    }

    /**
     * Gets the total number of bytes on the given internal or removable partition
     *
     * @param storageRoot the storage root to check
     * @return total size in bytes
     */
    @Override
    public long getTotalBytes(int storageRoot) {
        // The same rules apply as for getAvailableBytes: the result is 0 for an unmounted SD card
        // on root 3 or for any StatFs failure.
        long totalBytes = 0;

        Log.i(TAG, "getTotalBytes() called for storageRoot : " + storageRoot);

        // Make sure we have _some_ external storage before trying to read from it
        boolean shouldCalculateFreeSpace = ((storageRoot != 3) ||
                        isExternalSdCardMounted());

        if (shouldCalculateFreeSpace == false) {
            Log.i(TAG, "external SDCard not mounted. returning totalBytes : " + totalBytes);
        }
        else {
            String path = ((RNApplicationInterface)mContext.getApplicationContext())
                    .getSystemFacade().getCacheDirectoryPath(storageRoot);

            try {
                StatFs statFs = new StatFs(path);
                totalBytes = statFs.getTotalBytes();
                Log.i(TAG, "storageRoot : " + storageRoot + " totalBytes : " + totalBytes);
            } catch (Exception e) {
                Log.w(TAG, "caught and logged exception while checking available bytes", e);
            }
        }

        return totalBytes;
    }

    /**
     *
     * @param storageRoot the storage root that determines if it's a fixed or removable partition
     *
     * @return returns REMOVABLE if storageRoot is the external SD card (3), otherwise
     * returns FIXED
     */
    public static Constants.PartitionType getPartitionType(int storageRoot){
        // Only root 3 is removable. Every other value, including the unset -1, maps to FIXED.
        return storageRoot == 3 ?
                Constants.PartitionType.REMOVABLE : Constants.PartitionType.FIXED;
    }

    /**
     * @return the SD card format corresponding to the device status at this point of time
     */
    public Constants.ExternalSDCardFileFormat getExternalSDCardFileFormat() {

        // Anything not found as ufsd is reported as FAT32. That includes an unmounted card and a
        // failed read of the mounts file.
        Constants.ExternalSDCardFileFormat externalSDCardFileFormat;
        if (isSdcardExfat()) {
            externalSDCardFileFormat = Constants.ExternalSDCardFileFormat.exFAT;
        }
        else {
            externalSDCardFileFormat = Constants.ExternalSDCardFileFormat.FAT32;
        }
        return externalSDCardFileFormat;
    }

    /**
     * Gets the root path of the external sdcard.
     * If no external sdcard is found or path is null, it returns null.
     * @return
     */
    @Override
    public String getSecondaryStorageRootPath() {
        String secondaryStorageRootPath = System.getenv(ENV_SECONDARY_STORAGE);

        // An empty value becomes null, so callers have a single not-found case to handle.
        if (TextUtils.isEmpty(secondaryStorageRootPath)) {
            secondaryStorageRootPath = null;
        }
        return secondaryStorageRootPath;
    }

    /**
     * Tells if the sdCard present is exFAT type or not. The only way to find out the external SD card file format is by parsing /proc/mounts
     * @return True if /proc/mounts contains the partition, ufsd and false otherwise
     */
    private boolean isSdcardExfat() {
        // Returns false when the card is not mounted, when no mounts line matches, or when reading
        // the mounts file fails.
        boolean isExfatFilesystem = false;
        if (isExternalSdCardMounted() == false) {
            Log.w(TAG, "SD Card is not mounted.");
        } else {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(MOUNTS_FILE));
                String secondaryStorageRootPath = getSecondaryStorageRootPath();
                // secondary storage root path would be something like - /storage/3EE1-3801 - from which 3EE1-3801 is media_rw directory where the actual apps private files are located
                String mediaRwDirectory = secondaryStorageRootPath.substring(secondaryStorageRootPath.lastIndexOf("/") + 1);
                // The mount file at /proc/mounts showing the file system supported on this external sdcard will look like this:::
                // /dev/block/vold/179:65 /storage/sdcard0 ufsd rw,dirsync,nosuid,nodev,noatime,uid=1023,gid=1023,fmask=0011,dmask=0000,noatime,nls=utf8,uid=0,gid=1015,dmask=0006,fmask=0117 0 0
                // /dev/block/dm-0 /mnt/secure/asec/sdcard_media_rw/3EE1-3801 ext4 rw,seclabel,nosuid,nodev,noatime,nomblk_io_submit,errors=remount-ro,data=ordered 0 0
                String partitionName = "/media_rw/" + mediaRwDirectory;

                // For a root of /storage/3EE1-3801 the search key is /media_rw/3EE1-3801, which
                // may appear anywhere in the line.
                String line;
                while ((line = reader.readLine()) != null) {
                    // Once we find the line which contains the partitionName, then we find the file system by splitting the line with " " as the delimiter
                    if (line.contains(partitionName)) {
                        // The fields in /proc/mounts are device, mount point, filesystem type and
                        // options, so index 2 is the type. A matching line with any other type is
                        // skipped and the scan continues.
                        String fileSystem = line.split(" ")[2];
                        Log.i(TAG, "File system is:" + fileSystem);
                        if (fileSystem.equalsIgnoreCase(EXFAT_FS)) {
                            isExfatFilesystem = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IO Exception encountered while checking the SD card file format", e);
            } finally {
                // Closing in finally releases the file even when readLine throws.
                if (null != reader) {
                    try {
                        reader.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "IO Exception encountered while closing the BufferedReader object" ,e);
                    }
                }
            }
        }
        return isExfatFilesystem;
    }

    /**
     * Simple utility method to dump the contents of ReadyNow ContentProvider to the logcat
     */
    public static void dumpDatabaseToLogcat(final Context context) {
        // The provider query and the logging run on AsyncTask's shared background executor, so the
        // caller returns at once. Any failure is only logged.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    StringWriter sWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(sWriter);
                    writer.println("================= Dump ReadyNow Provider information BEGIN ====================");
                    Cursor cursor = context.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, null, null, null, null);
                    writeToLogs(cursor, writer);
                    writer.println("================= Dump ReadyNow Provider information END ====================");

                    String dumpLogs = sWriter.toString();
                    int MAX_LOG_AMOUNT = 500;

                    int logLength = dumpLogs.length();
                    /*
                     * outputCount is no of chunks of max size MAX_LOG_AMOUNT;
                     * the dump is logged one chunk per log line
                     */

                    int outputCount = logLength / MAX_LOG_AMOUNT;
                    // The dump is logged in 500-character chunks. Example: 1,200 characters give
                    // [0,500), [500,1000) and [1000,1200). When the length is an exact multiple of
                    // 500, the last chunk is empty.
                    for (int j = 0; j < (outputCount + 1); j++) {
                        int beginIndex = j * MAX_LOG_AMOUNT;
                        // endIndex starts one short of the chunk end and is then either raised by
                        // one or capped at the length, so the exclusive end passed to substring
                        // never exceeds the string.
                        int endIndex = (MAX_LOG_AMOUNT * (j + 1)) - 1;
                        if (endIndex >= logLength) {
                            endIndex = logLength;
                        }
                        else {
                        endIndex += 1;
                        }

                        Log.i(TAG, dumpLogs.substring(beginIndex, endIndex));
                    }
                    writer.close();
                }
                catch (Exception e) {
                    Log.w(TAG, "Something went wrong when dumping database info to logcat" + e.getMessage());
                }
            }
        });
    }

    /**
     * Simple utility method to print the result to the logcat
     * @param cursor
     */
    public static void writeToLogs(Cursor cursor, PrintWriter pw) {

        // A null cursor writes nothing, not even the header. This method closes the cursor at the
        // end, so callers must not use it afterwards.
        if(cursor == null) {
            return;
        }

        cursor.moveToFirst();

        pw.println("ReadyNow Cache Content DB Entries: " + cursor.getCount());
        pw.println("---------------------------------------------------------");

        while(cursor.isAfterLast() == false) {

            pw.print("  ");
            pw.println("::: ReadyNow Item :::");
            pw.print("    ");

            pw.printf("ID=%s   ", cursor.getInt(cursor.getColumnIndex("_id")));
            pw.printf("asin=%s  ", RNProvider.getStringOrNull(cursor, "asin"));
            // Private Information
            if (Constants.ENABLE_PII_LOGS) {
                pw.printf("title=%s ", RNProvider.getStringOrNull(cursor, "title"));
            }
            pw.println();
            pw.print("    ");

            int state = RNProvider.getIntOrZero(cursor, "state");
            // Fall back to the raw state value when it has no pretty name
            Object prettyState = StatesPool.prettyStateNames.get(state);
            if (prettyState == null) {
                prettyState = state;
            }
            pw.printf("state=%s  ", prettyState);
            pw.printf("reason=%s ", RNProvider.getIntOrZero(cursor, "reason"));
            pw.printf("reasonDesc=%s ", RNProvider.getStringOrNull(cursor, "reason_description"));

            pw.println();
            pw.print("    ");

            pw.printf("storageRoot=%s ", RNProvider.getIntOrZero(cursor, "storage_root"));
            // Private Information
            if (Constants.ENABLE_PII_LOGS) {
                pw.printf("storageLocation=%s ", RNProvider.getStringOrNull(cursor, "storage_path"));
            }

            pw.println();
            pw.print("    ");
            pw.printf("totalSize=%s    ", RNProvider.getLongOrZero(cursor, "total_size"));
            pw.printf("downloadedSize=%s ", RNProvider.getLongOrZero(cursor, "downloaded_size"));
            pw.printf("strength=%s ", RNProvider.getIntOrZero(cursor, "recommendation_strength"));
            pw.printf("startSaveTime=%s ", RNProvider.getLongOrZero(cursor, "start_save_time"));

            pw.println();
            cursor.moveToNext();
        }

        cursor.close();
    }
}

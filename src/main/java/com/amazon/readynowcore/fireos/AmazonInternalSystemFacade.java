package com.amazon.readynowcore.fireos;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.readynowcore.RNApplicationInterface;
import com.amazon.readynowcore.SystemFacade;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.MetricsManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An implementation of the SystemFacade which utilizes internal amazon api's.
 */
public class AmazonInternalSystemFacade implements SystemFacade {

    //
    // Constants
    //

    private static final String TAG = "ReadyNowCore.AmazonInternalSystemFacade";

    //
    // Member variables
    //

    private DSMHelper mDsmHelper;
    private Context mContext;
    private RNApplicationInterface mApp;

    //
    // Constructors
    //

    public AmazonInternalSystemFacade(Context context) {
        mContext = context;
        mDsmHelper = new DSMHelper(context);
        // The application context must implement RNApplicationInterface, or construction fails
        // with a ClassCastException.
        mApp = (RNApplicationInterface) context.getApplicationContext();
    }

    //
    // SystemFacade overrides
    //

    /**
     * Sets an internal cache trim threshold
     *
     * @param trimThreshold the threshold in bytes
     */
    @Override
    public void setInternalCacheTrimThreshold(long trimThreshold) {
        Log.i(TAG, "Setting DSM Internal Cache Trim Threshold = " + trimThreshold);
        mDsmHelper.setInternalCacheTrimThreshold(trimThreshold);
    }

    /**
     * Sets the internal storage availability threshold
     *
     * @param availabilityThreshold the threshold in bytes
     */
    @Override
    public void setInternalAvailableThreshold(long availabilityThreshold) {
        Log.i(TAG, "Setting DSM Internal Available Threshold = " + availabilityThreshold);
        mDsmHelper.setInternalAvailableThreshold(availabilityThreshold);
    }

    /**
     * Sets an external cache trim threshold
     *
     * @param trimThreshold the threshold in bytes
     */
    @Override
    public void setExternalCacheTrimThreshold(long trimThreshold) {
        Log.i(TAG, "Setting DSM External Cache Trim Threshold= " + trimThreshold);
        mDsmHelper.setExternalCacheTrimThreshold(trimThreshold);
    }

    /**
     * Sets the external storage availability threshold
     *
     * @param availabilityThreshold the threshold in bytes
     */
    @Override
    public void setExternalAvailableThreshold(long availabilityThreshold) {
        Log.i(TAG, "Setting DSM External Available Threshold = " + availabilityThreshold);
        mDsmHelper.setExternalAvailableThreshold(availabilityThreshold);
    }

    /**
     * Handles the incoming message that a threshold has been reached with the disk storage
     *
     * @param intent the intent
     */
    @Override
    public void sendThresholdMessageToController(Intent intent) {
        //
        // log the extras we apparently received, for debugging
        //

        final Serializable thresholds = intent.getSerializableExtra(DSMHelper.INTENT_EXTRA_KEY);
        // This cast is unchecked. An extra that is not a HashMap fails here, while a missing extra
        // gives null, and then only the log line runs.
        final HashMap<String, Long> map = (HashMap<String, Long>) thresholds;
        String keyLabel = "";
        // There are two slots in each array, one per root, internal 1 and external 3. Unused slots
        // stay 0.
        int [] storageRootsForTrimThreshold = new int[2];
        int [] storageRootsForAvailableThreshold = new int[2];
        long [] growthRateForTrimThreshold = new long[2];
        int trimThresholdCount = 0;
        int availableThresholdCount = 0;
        if(map != null && map.keySet() != null) {
            boolean sendStateChangeCacheMessage = false;
            boolean sendStateChangeStorageAvailableMessage = false;
            // HashMap iteration order is unspecified, so slot 0 may hold root 3 and slot 1 root 1.
            // Readers must go by the root value, not the index.
            Iterator<String> iAttr = map.keySet().iterator();
            while (iAttr.hasNext()) {
                String attr = iAttr.next();
                // Key matching ignores case. The value read below is looked up by the constant,
                // not by this key.
                if (attr.equalsIgnoreCase(DSMHelper.RN_CACHE_TRIM_THRESHOLD)) {
                    storageRootsForTrimThreshold[trimThresholdCount] = 1;
                    // The value stored as the growth rate sits in the same slot as its root. For
                    // example, {rn_cache_trim_threshold=500,
                    // rn_external_storage_available_watermark=200} gives trim roots {1,0}, growth
                    // {500,0} and available roots {3,0}.
                    growthRateForTrimThreshold[trimThresholdCount] = map.get(DSMHelper.RN_CACHE_TRIM_THRESHOLD);
                    ++trimThresholdCount;
                    sendStateChangeCacheMessage = true;
                    mApp.getMetricsManager().setLowStorageCleanUpTimestamp(1, MetricsManager.LOW_STORAGE_CLEANUP_START);
                } else if (attr.equalsIgnoreCase(DSMHelper.RN_EXTERNAL_CACHE_TRIM_THRESHOLD)) {
                    storageRootsForTrimThreshold[trimThresholdCount] = 3;
                    growthRateForTrimThreshold[trimThresholdCount] = map.get(DSMHelper.RN_EXTERNAL_CACHE_TRIM_THRESHOLD);
                    ++trimThresholdCount;
                    sendStateChangeCacheMessage = true;
                    mApp.getMetricsManager().setLowStorageCleanUpTimestamp(3, MetricsManager.LOW_STORAGE_CLEANUP_START);
                } else if (attr.equalsIgnoreCase(DSMHelper.RN_STORAGE_AVAILABLE_WATERMARK)) {
                    storageRootsForAvailableThreshold[availableThresholdCount] = 1;
                    ++availableThresholdCount;
                    sendStateChangeStorageAvailableMessage = true;
                } else if (attr.equalsIgnoreCase(DSMHelper.RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK)) {
                    storageRootsForAvailableThreshold[availableThresholdCount] = 3;
                    ++availableThresholdCount;
                    sendStateChangeStorageAvailableMessage = true;
                }

                // Unrecognised keys are still logged, but they add no roots.
                keyLabel = keyLabel + "Extra = " + attr + ", Delta = " + map.get(attr) + ";";
            }
            // Metrics are reported even when no key matched, with all-zero arrays.
            mApp.getMetricsManager().reportStorageMonitorEvent(storageRootsForAvailableThreshold, storageRootsForTrimThreshold);
            if(sendStateChangeCacheMessage){
                mApp.getStateController()
                        .queueCacheTrimThresholdReachedMessage(storageRootsForTrimThreshold, growthRateForTrimThreshold);
            }
            if(sendStateChangeStorageAvailableMessage){
                mApp.getStateController()
                        .queueStorageAvailableMessage(storageRootsForAvailableThreshold);
            }
        }
        // This also runs when the map is null, in which case it logs an empty label.
        Log.i(TAG, "DSM intent received, extras = " + keyLabel);
    }

    /**
     * Returns the absolute path of the cache directory associated with the requested storage root
     * or null if the directory is not currently reachable.
     *
     * @param storageRoot The root for which a path is requested. This should always be either
     *                    SECURED_INTERNAL or SECONDARY (but this is not currently enforced)
     *
     * @return the appropriate path, or null if not currently accessible.
     */
    @Override
    public String getCacheDirectoryPath(int storageRoot) {
        String path;

        // Roots 1 and 2 share the secured storage directory. Any other root besides 3 gives null.
        switch (storageRoot) {
            case 1:
            case 2:
                path = SharedAssetStorage.getSecuredStorageDirectory(mContext).getAbsolutePath();
                break;
            case 3:
                path = getSecondaryStorageCacheDirectoryPath();
                break;
            default:
                path = null;
        }

        return path;
    }

    /**
     * Set the permission to the given file/dir.
     *
     * @param filePath The file path for which permissions is required
     *
     * @return true if the operation is successful else false.
     */
    @Override
    public boolean setPermissions(String filePath) {
        boolean isSuccessful = false;

        // The null check comes first because the contains() and File calls below need a non-null
        // path.
        if (null == filePath) { // if null is passed then no need to continue.
            return isSuccessful;
        }

        IRNStorageUtils stUtils = mApp.getStorageUtils();
        String secStoragePath = stUtils.getSecondaryStorageRootPath();

        //
        // Paths under the secondary storage root are reported as successful without changes.
        //
        if (secStoragePath != null && filePath.contains(secStoragePath)) {
            isSuccessful =  true;
        } else {
            // Check if the filepath exists
            File file = new File(filePath);
            // A path that does not exist returns false without any permission change.
            if (file.exists()) { // if file exists then set permission
                Log.v(TAG, "getCallingUid : " + Binder.getCallingUid());
                isSuccessful = SharedAssetStorage
                        .setGidForDirectory(filePath, true /* setRecursively */);
                Log.i(TAG, "setGid successful ? " + isSuccessful);
                // If setting the group id failed, the short-circuit skips sharing and the result
                // stays false.
                isSuccessful = isSuccessful && SharedAssetStorage.shareFileOrDirectory(filePath,
                        true /* isRead */, true /* isWrite */, true /* setRecursively */);
                Log.i(TAG, "shareFileOrDirectory successful ? " + isSuccessful);
                Log.v(TAG,
                        "does RNCore has Permissions : " + SharedAssetStorage.hasPermission(android.os.Process.myUid()));
            }
        }

        return isSuccessful;
    }

    /**
     * Checks whether a given process has permission to access RN storage directories.
     *
     * @param uid the process to check
     *
     * @return true if the process has access to RN storage, else false.
     */
    public boolean hasPermissions(int uid) {
        return SharedAssetStorage.hasPermission(uid);
    }

    /**
     * Gets a storage root cache directory path.
     *
     * @return the path
     */
    private String getSecondaryStorageCacheDirectoryPath() {
        String path = null;

        IRNStorageUtils stUtils = mApp.getStorageUtils();

        if (stUtils.isExternalSdCardMounted()) {
            // Index 0 is the primary shared storage and index 1 the first secondary volume.
            // Entries can be null when a volume is unavailable.
            File[] roots = mContext.getExternalCacheDirs();
            if (roots.length > 1 && roots[1] != null){
                path = roots[1].getAbsolutePath();
            }
        }

        return path;
    }

    /**
     * Gets the storage availability threshold for disk storage
     *
     * @param storageRoot the storage root for which information is needed
     *
     * @return the storage availability threshold for input storage root
     */
    @Override
    public long getAvailableThreshold(int storageRoot) {
        long availableThreshold;

        switch (storageRoot) {
            case 1:
            case 2:
                availableThreshold = mDsmHelper.getInternalAvailableThreshold();
                break;
            case 3:
                availableThreshold = mDsmHelper.getExternalAvailableThreshold();
                break;
            default:
                // An unknown root gives 0. The helper returns -1 when a known root has no setting
                // stored.
                availableThreshold = 0;
        }

        return availableThreshold;
    }

    /**
     * Gets the Cache Trim threshold for disk storage
     *
     * @param storageRoot the storage root for which information is needed
     *
     * @return the Cache Trim threshold for Input storage root
     */
    @Override
    public long getCacheTrimThreshold(int storageRoot) {
        long trimThreshold;

        switch (storageRoot) {
            case 1:
            case 2:
                trimThreshold = mDsmHelper.getInternalCacheTrimThreshold();
                break;
            case 3:
                trimThreshold = mDsmHelper.getExternalCacheTrimThreshold();
                break;
            default:
                trimThreshold = 0;
        }

        return trimThreshold;
    }

    @Override
    public long getInternalCacheTrimThreshold() {
        return getCacheTrimThreshold(1);
    }

    @Override
    public long getInternalAvailableThreshold() {
        return getAvailableThreshold(1);
    }

    @Override
    public long getExternalCacheTrimThreshold() {
        return getCacheTrimThreshold(3);
    }

    @Override
    public long getExternalAvailableThreshold() {
        return getAvailableThreshold(3);
    }

    /**
     * Deletes all the files in the cache directory of the storage root
     *
     * @param storageRoot the storage root for which cache directory needs to be cleaned
     */
    @Override
    public void cleanupCacheDirectory(int storageRoot) {
        // A root with no reachable directory gives a null path, and nothing is deleted.
        String filePath = getCacheDirectoryPath(storageRoot);

        Log.i(TAG, "Cleanup Cache directory for storage root: " + storageRoot);
        File dir = (filePath != null) ? new File(filePath) : null;
        if ((dir != null) && dir.isDirectory()) {
            // Only the directory's direct children are listed. listFiles() returns null on an I/O
            // error, which skips the loop.
            File[] list = dir.listFiles();
            if (list != null) {
                for (File f : list) {
                    // Permissions are applied to each entry right before deletion. Its result is
                    // not checked, so the delete is attempted either way.
                    setPermissions(f.getAbsolutePath()); // Just before delete make sure you have permission to delete all the files
                    mApp.getRNHelper().delete(f);
                }
            }
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("Storage information:");
        // An unset threshold prints as -1.
        writer.printf("\t%s=%d%n", DSMHelper.RN_CACHE_TRIM_THRESHOLD, getInternalCacheTrimThreshold());
        writer.printf("\t%s=%d%n", DSMHelper.RN_STORAGE_AVAILABLE_WATERMARK, getInternalAvailableThreshold());

        writer.printf("\t%s=%d%n", DSMHelper.RN_EXTERNAL_CACHE_TRIM_THRESHOLD, getExternalCacheTrimThreshold());
        writer.printf("\t%s=%d%n", DSMHelper.RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK, getExternalAvailableThreshold());
    }
}

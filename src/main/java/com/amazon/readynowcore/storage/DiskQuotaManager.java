package com.amazon.readynowcore.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.readynowcore.PolicyManager;
import com.amazon.readynowcore.RNApplicationInterface;
import com.amazon.readynowcore.util.IRNStorageUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Disk quota manager class that maintains the current installed disk quota
 * for the different partitions managed by RN. Think storage roots instead
 * of different physical disks. The internal and data storage roots share
 * one quota, the external sdcard has its own.
 * The class offers methods to get, allocate and initialize the quota.
 */
public class DiskQuotaManager implements IDiskQuotaManager{
    private static final String TAG = "ReadyNowCore:DiskQuotaManager";
    private static final String QUOTA_DATA_STORE_NAME = "DiskQuota";
    private static final String KEY_INTERNAL_PARTITION_QUOTA = "internalPartitionQuota";
    private static final String KEY_EXTERNAL_PARTITION_QUOTA = "externalPartitionQuota";
    /* Maximum quota for the external sdcard, 64 GB. */
    private static final long EXTERNAL_SDCARD_MAX_QUOTA=64000000000L;
    /**
     * Returned by {@link #getCurrentQuota(int)} if the specified storage root is invalid.
     */
    public static final long INVALID_STORAGE_ROOT = -1L;

    private final Map<Integer, DiskQuota> mDiskQuotas;
    private final SharedPreferences mDiskQuotaStore;
    private final Context mContext;

    /**
     * Constructor for the disk quota manager.
     * @param context reference on Context
     */
    public DiskQuotaManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        mContext = context;
        mDiskQuotaStore = mContext.getSharedPreferences(QUOTA_DATA_STORE_NAME,
                Context.MODE_PRIVATE);
        // Three storage roots map to two DiskQuota instances.
        mDiskQuotas = new HashMap<Integer, DiskQuota>(3);
        // mDiskQuotaStore must be assigned first, because each DiskQuota reads its persisted quota
        // and timestamp from it while being built.
        setupDiskQuotas();
    }

    /*
     * Methods to query the current quota
     * {@inheritDoc}.
     */
    @Override
    public long getCurrentQuota(int storageRoot) {
        // -1 is returned for an unknown root, so it cannot be confused with a valid quota of 0.
        long quota = INVALID_STORAGE_ROOT;
        if (!mDiskQuotas.containsKey(Integer.valueOf(storageRoot))) {
            Log.i(TAG, "Could not find current quota for root = " + storageRoot + " returning -1");
        } else {
            DiskQuota diskQuota = mDiskQuotas.get(storageRoot);
            quota = diskQuota.getCurrentQuota();
        }
        return quota;
    }

    /*
     * Methods to allocate the quota
     * {@inheritDoc}.
     */
    @Override
    public boolean allocate(int storageRoot, long sizeInBytes) {
        boolean result;
        if (!mDiskQuotas.containsKey(Integer.valueOf(storageRoot))) {
            Log.i(TAG, "Could not credit " + sizeInBytes + " bytes for root = " + storageRoot);
            result = false;
        } else {
            DiskQuota quota = mDiskQuotas.get(Integer.valueOf(storageRoot));
            result = quota.allocate(sizeInBytes);
        }
        return result;
    }

    /*
     * Method to allocate the periodic quota
     * {@inheritDoc}.
     */
    @Override
    public void allocatePeriodicQuota() {
        // Root 2 is not handled separately because it maps to the same instance as root 1.
        // Handling it would run the periodic grant twice on one quota.
        DiskQuota internalPartitionQuota = mDiskQuotas.get(1);
        if (internalPartitionQuota != null) {
            Log.i(TAG, "Allocate periodic quota for internal partition");
            internalPartitionQuota.allocatePeriodicQuota();
        }
        DiskQuota externalPartitionQuota = mDiskQuotas
                .get(3);
        if (externalPartitionQuota != null) {
            Log.i(TAG, "Allocate periodic quota for external sdcard");
            externalPartitionQuota.allocatePeriodicQuota();
        }
    }

    /*
     * Methods to consume the quota
     * {@inheritDoc}.
     */
    @Override
    public boolean consume(int storageRoot, long sizeInBytes) {
        boolean result;
        if (!mDiskQuotas.containsKey(Integer.valueOf(storageRoot))) {
            Log.i(TAG, "Could not debit " + sizeInBytes + " bytes for root = " + storageRoot);
            result = false;
        } else {
            DiskQuota quota = mDiskQuotas.get(Integer.valueOf(storageRoot));
            result = quota.consume(sizeInBytes);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DiskQuotaManager [\n");
        for (Map.Entry<Integer, DiskQuota> entry : mDiskQuotas.entrySet()) {
            sb.append("\t[");
            sb.append("storageRoot=").append(entry.getKey());
            sb.append(", ").append(entry.getValue());
            sb.append("]\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Initialization method for the disk quotas.
     */
    private void setupDiskQuotas() {
        RNApplicationInterface rnApplication = (RNApplicationInterface) mContext
                .getApplicationContext();
        PolicyManager policyManager = rnApplication
                .getPolicyManager();
        // Both partitions use this period. A non-positive value disables periodic grants for both.
        long periodInMillis = policyManager
                .getDiskQuotaLatencyPolicy();
        // Setup quota for internal partition and data partition
        // The application context must implement RNApplicationInterface or the cast throws.
        IRNStorageUtils rnStorageUtils = rnApplication.getStorageUtils();
        // The internal maximum is the total size of root 1 at startup. A stored quota above it is
        // reset to the default when the instance is built.
        DiskQuota internalPartitionQuota = new DiskQuota.Builder(mDiskQuotaStore,
                KEY_INTERNAL_PARTITION_QUOTA)
                .periodicQuota(policyManager.getWriteQuotaInternal(), periodInMillis)
                .maximumQuota(rnStorageUtils.getTotalBytes(1)).build(mContext);
        /* Storage roots 1 and 2 share the same instance as quota is maintained across them. */
        mDiskQuotas.put(Integer.valueOf(1),
                internalPartitionQuota);
        // Consuming or allocating on root 2 changes the same quota that root 1 reports.
        mDiskQuotas.put(Integer.valueOf(2),
                internalPartitionQuota);
        Log.i(TAG, "setUpDiskQuotas: setup internal partition quota. Internal Quota = " +
                internalPartitionQuota.toString());

        // A separate key gives the external quota its own stored value and timestamp, independent
        // of the internal one.
        DiskQuota externalPartitionQuota = new DiskQuota.Builder(mDiskQuotaStore,
                KEY_EXTERNAL_PARTITION_QUOTA).periodicQuota(policyManager.getWriteQuotaExternal(),
          periodInMillis).maximumQuota(EXTERNAL_SDCARD_MAX_QUOTA).build(mContext);
        mDiskQuotas.put(Integer.valueOf(3),
                externalPartitionQuota);

        Log.i(TAG, "setUpDiskQuotas: setup external sdcard quota." + " External Quota = " +
                externalPartitionQuota.toString());
    }
}

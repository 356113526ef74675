package com.amazon.readynowcore.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.readynowcore.RNApplicationInterface;

/**
 * Class to monitor the disk quota of one partition. This class is not intended to be
 * thread safe as it is intended to be instantiated and used by one caller, i.e. DiskQuotaManager.
 * The class offers methods to allocate, consume and initialize the quota.
 */
class DiskQuota
{
    private static final String TAG = "ReadyNowCore:DiskQuota";

    /* Suffix "LastPeriodicAllocation" is appended to mDiskKey
     * to construct mLastPeriodicAllocationKey. */
    private static final String SUFFIX_PERIODIC_ALLOCATION = "LastPeriodicAllocation";

    private final SharedPreferences mDiskQuotaStore;
    private final String mDiskKey;
    private final long mPeriodicQuota; /* soft quota in bytes */
    private final long mMaximumQuota;  /* hard quota in bytes */
    private final long mPeriodInMillis; /* Milliseconds in between grants */
    private final String mLastPeriodicAllocationKey; /* represents the key in store for time in
                                                           milliseconds since the epoch representing
                                                           the last time periodic quota was updated. */
    private long mLastPeriodicAllocation; /* milliseconds since the epoch since the last
                                             check to update the quota */
    private long mCurrentQuota; /* current quota in bytes */

    /**
     * Private constructor to force using of the builder to create a disk quota instance.
     * @param builder reference on builder from which to create.
     * @param context used for error reporting
     */
    private DiskQuota(Builder builder, Context context) {
        mDiskQuotaStore = builder.mDiskQuotaStore;
        mDiskKey = builder.mDiskKey;
        mPeriodicQuota = builder.mPeriodicQuota;
        mPeriodInMillis = builder.mPeriodInMillis;
        mMaximumQuota = builder.mMaximumQuota;
        // With the builder's default periodic quota of 0, a first run starts with zero quota.
        // Otherwise, for example, a periodic quota of 100 MB gives a starting quota of 1000 MB,
        // or the maximum if that is smaller.
        long defaultInitialQuota = Math.min(mPeriodicQuota * 10, mMaximumQuota); // Default initial quota set to 10 times of periodic quota, capped at the maximum.
        mCurrentQuota = mDiskQuotaStore.getLong(mDiskKey, defaultInitialQuota);
        // A stored value above the maximum is replaced by the default initial quota, which is at
        // most the maximum.
        if (mCurrentQuota > mMaximumQuota) {
            mCurrentQuota = defaultInitialQuota;
            Log.i(TAG, "Current Quota exceeds maximum quota, reset it to the default initial value = " + mCurrentQuota);

            // Only this path needs the context. Its application context must implement
            // RNApplicationInterface or the cast throws.
            RNApplicationInterface app = (RNApplicationInterface) context.getApplicationContext();
            app.getMetricsManager().reportDiskQuotaAnomaly(mDiskKey, mCurrentQuota);
        }
        mLastPeriodicAllocationKey = mDiskKey + SUFFIX_PERIODIC_ALLOCATION;
        // With no stored timestamp, construction time counts as the last grant, so the first
        // periodic grant covers only time since then. The timestamp is not written to the store
        // until the next updateStore.
        mLastPeriodicAllocation = mDiskQuotaStore.getLong(mLastPeriodicAllocationKey, System.currentTimeMillis());

    }

    /**
     * Accessor for current quota.
     * @return current quota for the disk.
     */
    long getCurrentQuota() {
        return mCurrentQuota;
    }
    /**
     * Accessor for maximum quota.
     * @return maximum quota for the disk.
     */
    long getMaximumQuota() {
        return mMaximumQuota;
    }

    /**
     * Accessor for periodic quota.
     * @return periodic quota for the disk.
     */
    long getPeriodicQuota() {
        return mPeriodicQuota;
    }

    /**
     * Accessor for milliseconds in between grants.
     * @return milliseconds between grants.
     */

    long getPeriodInMillis() {
        return mPeriodInMillis;
    }

    /**
     * Allocate bytes against this disk's quota. If sizeInBytes to allocate is less than or equal
     * to zero or current quota has already reached the maximum quota, do not allocate and return
     * false.
     * If current quota after allocation exceeds maximum quota, set the current quota
     * to maximum quota.
     * @param sizeInBytes number of bytes to credit.
     * @return true if bytes credited.
     */
    boolean allocate(long sizeInBytes) {
        boolean result;
        // Non-positive sizes are rejected, so allocate can never lower the quota. Both early
        // returns leave the store untouched.
        if (mCurrentQuota == mMaximumQuota || sizeInBytes <= 0) {
            result = false;
        } else {
            // When the sum passes the maximum or overflows, it is clamped. For example, current
            // 900, maximum 1000, size 300 gives 1000, and the call still returns true.
            long temporarySum = mCurrentQuota + sizeInBytes;
            /**
             * If adding sizeInBytes goes over Long.MAX_VALUE, temporarySum
             * would be smaller than mCurrentQuota.
             */
            if ((temporarySum > mMaximumQuota) || (temporarySum < mCurrentQuota)) {
                Log.i(TAG, "Current Quota will exceed maximum quota, set current quota to maximum quota");
                temporarySum = mMaximumQuota;
            }
            mCurrentQuota = temporarySum;

            StringBuilder sb = new StringBuilder();
            sb.append("Allocation [")
                 .append("disk=").append(mDiskKey)
                 .append(", allocated=").append(sizeInBytes)
                 .append(", current=").append(mCurrentQuota)
                 .append("]");
            Log.i(TAG, sb.toString());
            // Persists the quota and the last periodic allocation time together.
            updateStore();
            result = true;
        }
        return result;
    }

    /**
     * Allocate disk quota on prorated basis. Allocate quota in proportion to the time difference
     * between the last time allocation was done and the current time, by assuming the periodic
     * quota is spent equally across the period.
     *
     * @return true if system credits quota on prorated basis, false otherwise.
     */
    boolean allocatePeriodicQuota() {
        boolean result = false;
        // A period of 0 (the builder default) disables periodic grants and also avoids dividing by
        // zero.
        if (mPeriodInMillis > 0) {
            long now = System.currentTimeMillis();
            // If the clock moved backwards this is negative. The credit is then non-positive,
            // nothing is granted and the old timestamp is kept.
            long timeDifference = now - mLastPeriodicAllocation;
            /* Calculate quota for the given number of milliseconds, prorated to the period length. */
            long bytesToCredit = (mPeriodicQuota * timeDifference) / mPeriodInMillis;
            // Integer division: with a periodic quota of 100 and a period of 1000 ms, 6 ms elapsed
            // gives 0 bytes. The timestamp then stays put, so elapsed time keeps accumulating
            // until it yields at least one byte. Example: 100 MB per day after 6 hours gives 25
            // MB.
            if (bytesToCredit <= 0) {
                Log.i(TAG, "Not allocating periodic quota, bytes to allocate doesn't look right:" + bytesToCredit );

            } else {
                Log.i(TAG, "Allocating quota on prorated basis for time difference = " + timeDifference);
                allocate(bytesToCredit);
                // The timestamp advances even if allocate returned false because the quota was at
                // maximum, so time spent at the maximum is never credited later.
                mLastPeriodicAllocation = now;
                // allocate only persists when it credits. This call makes sure the new timestamp
                // is stored either way.
                updateStore();
                result = true;
            }
        }
        return result;
    }

    /**
     * Deduct bytes against this disk's quota. If sizeInBytes needs to be deducted is less than or
     * equal to zero or current quota has already reached zero, do not consume and return false.
     * If current quota after debit is less than 0, set the current quota to 0.
     * @param sizeInBytes number of bytes to debit.
     * @return true if bytes debited.
     */
    boolean consume(long sizeInBytes) {
        boolean result;
        // Non-positive sizes are rejected, so consume can never raise the quota. Both early
        // returns leave the store untouched.
        if (mCurrentQuota == 0 || sizeInBytes <= 0) {
            result = false;
        } else {
            long temporaryDifference = mCurrentQuota - sizeInBytes;
            if (temporaryDifference < 0) {
                Log.i(TAG, "Current Quota will be less than 0, set current quota to 0");
                temporaryDifference = 0;
            }
            // The quota never goes below 0. For example, current 100, consumed 250 gives 0.
            mCurrentQuota = temporaryDifference;

            StringBuilder sb = new StringBuilder();
            sb.append("Consumption [")
                    .append("disk=").append(mDiskKey)
                    .append(", consumed=").append(sizeInBytes)
                    .append(", current=").append(mCurrentQuota)
                    .append("]");
            Log.i(TAG, sb.toString());
            updateStore();
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DiskQuota [");
        sb.append("diskKey=").append(mDiskKey);
        sb.append(", currentQuota=").append(mCurrentQuota);
        sb.append(", maximumQuota=").append(mMaximumQuota);
        sb.append(", periodicQuota=").append(mPeriodicQuota);
        sb.append(", periodInMillis=").append(mPeriodInMillis);
        sb.append(", lastPeriodicAllocationKey=").append(mLastPeriodicAllocationKey);
        sb.append(", lastPeriodicAllocation=").append(mLastPeriodicAllocation);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Update the current quota in the SharedPreference store.
     */
    private void updateStore() {
        // One editor writes both keys in the same batch. apply() commits to memory at once and
        // writes to disk asynchronously.
        mDiskQuotaStore.edit()
        .putLong(mDiskKey, mCurrentQuota)
        .putLong(mLastPeriodicAllocationKey, mLastPeriodicAllocation)
        .apply();
    }

    static class Builder {

        private final SharedPreferences mDiskQuotaStore;
        private final String mDiskKey;
        private long mPeriodicQuota; /* soft quota in bytes */
        private long mPeriodInMillis; /* milliseconds between grants */
        private long mMaximumQuota;  /* hard quota in bytes */

        /**
         * Constructor to create new builder instance with default values.
         * @param diskWriteQuotaStore reference on storage
         * @param diskKey represents which quota this builder is corresponding to
         */
        Builder(SharedPreferences diskWriteQuotaStore, String diskKey) {
            mDiskQuotaStore = diskWriteQuotaStore;
            mDiskKey = diskKey;
            // Without maximumQuota, the only cap on allocation is the overflow guard.
            mMaximumQuota = Long.MAX_VALUE;
            // A zero periodic quota also makes the default initial quota zero.
            mPeriodicQuota = 0; // Default value is 0
            mPeriodInMillis = 0; // Default value is 0
        }
        /**
         * Values are not validated. A non-positive period disables periodic grants.
         */
        Builder periodicQuota(long periodicQuota, long periodInMillis) {
            this.mPeriodicQuota = periodicQuota;
            this.mPeriodInMillis = periodInMillis;
            return this;
        }

        Builder maximumQuota(long maximumQuota) {
            this.mMaximumQuota = maximumQuota;
            return this;
        }

        /**
         * The context is not checked here. DiskQuota dereferences it only when the stored quota
         * exceeds the maximum.
         */
        DiskQuota build(Context context) {
            if (mDiskQuotaStore == null) {
                throw new IllegalArgumentException("diskWriteQuotaStore should not be null");
            }
            // An empty key is rejected as well as null, since the key is also the prefix of the
            // timestamp key.
            if (TextUtils.isEmpty(mDiskKey)) {
                throw new IllegalArgumentException("diskKey should not be null");
            }
            return new DiskQuota(this, context);
        }
    }
}

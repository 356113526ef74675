/*
 * Computes low and high free-space thresholds for a storage root by combining the partition's
 * total size, policy values from PolicyManager and last observed growth rates kept in shared
 * preferences. Every public getter funnels into one private method keyed by threshold type,
 * storage root and algorithm; the shorter getters fix root 1 or 3 and default to the static
 * algorithm. For roots 1, 2 and 3 a high threshold is the low threshold for the same root and
 * algorithm plus a policy delta. The dynamic low threshold reruns the static path and keeps the
 * larger value, and unrecognised types or roots are logged and yield 0.
 */
package com.amazon.readynowcore.util;

import android.content.Context;
import android.util.Log;

import com.amazon.readynowcore.PolicyManager;
import com.amazon.readynowcore.RNApplicationInterface;

public class RNStorageThresholdCalculator {
    /**
     * Public so callers can choose the algorithm in the two-argument getters; any other value
     * reaches the warning branches.
     */
    public static final int THRESHOLD_ALGORITHM_DYNAMIC = 2;
    public static final int THRESHOLD_ALGORITHM_STATIC = 1;
    /**
     * Private selectors that only pick the low or high branch inside getCurrentThreshold.
     */
    private static final int THRESHOLD_TYPE_HIGH = 2;
    private static final int THRESHOLD_TYPE_LOW = 1;
    private static final String TAG = "ReadyNowCore:StorageThresholdCalculator";
    /**
     * Kept for reaching the application context, shared preferences and a fresh RNStorageUtils on
     * each external calculation.
     */
    Context mContext;
    PolicyManager mPolicyManager;

    /**
     * The application context must implement RNApplicationInterface or the cast throws
     * ClassCastException; the policy manager is fetched once here and reused by every calculation.
     */
    public RNStorageThresholdCalculator(Context context) {
        this.mContext = context;
        this.mPolicyManager = ((RNApplicationInterface) context.getApplicationContext()).getPolicyManager();
    }

    /**
     * Defaults to the static algorithm; the Dynamic-named getters below pass
     * THRESHOLD_ALGORITHM_DYNAMIC explicitly.
     */
    public long getCurrentLowThreshold(int storageRoot) {
        return getCurrentLowThreshold(storageRoot, THRESHOLD_ALGORITHM_STATIC);
    }

    public long getCurrentHighThreshold(int storageRoot) {
        return getCurrentHighThreshold(storageRoot, THRESHOLD_ALGORITHM_STATIC);
    }

    public long getCurrentLowThreshold(int storageRoot, int thresholdAlgorithm) {
        return getCurrentThreshold(THRESHOLD_TYPE_LOW, storageRoot, thresholdAlgorithm);
    }

    public long getCurrentHighThreshold(int storageRoot, int thresholdAlgorithm) {
        return getCurrentThreshold(THRESHOLD_TYPE_HIGH, storageRoot, thresholdAlgorithm);
    }

    /**
     * Root 1 takes the internal branch of getCurrentThreshold and root 3, used by the External
     * getters, takes the SD card branch.
     */
    public long getCurrentInternalLowThreshold() {
        return getCurrentLowThreshold(1);
    }

    public long getCurrentInternalHighThreshold() {
        return getCurrentHighThreshold(1);
    }

    public long getCurrentExternalLowThreshold() {
        return getCurrentLowThreshold(3);
    }

    public long getCurrentExternalHighThreshold() {
        return getCurrentHighThreshold(3);
    }

    public long getCurrentDynamicInternalLowThreshold() {
        return getCurrentLowThreshold(1, THRESHOLD_ALGORITHM_DYNAMIC);
    }

    public long getCurrentDynamicInternalHighThreshold() {
        return getCurrentHighThreshold(1, THRESHOLD_ALGORITHM_DYNAMIC);
    }

    public long getCurrentDynamicExternalLowThreshold() {
        return getCurrentLowThreshold(3, THRESHOLD_ALGORITHM_DYNAMIC);
    }

    public long getCurrentDynamicExternalHighThreshold() {
        return getCurrentHighThreshold(3, THRESHOLD_ALGORITHM_DYNAMIC);
    }

    /**
     * Returns 0 for an unknown type or root, and a high request recurses once into the low
     * calculation, which for the dynamic algorithm recurses again into the static one.
     */
    private long getCurrentThreshold(int thresholdType, int storageRoot, int thresholdAlgorithm) {
        long thresholdValue = 0;
        // Baseline low-storage level: 10% of the partition's total size
        long androidLowStorageThreshold = ((RNApplicationInterface) this.mContext.getApplicationContext()).getStorageUtils().getTotalBytes(storageRoot) / 10;
        // Roots 1 and 2 share the same internal calculation and policies.
        switch (storageRoot) {
            case 1:
            case 2:
                int internalMonitoringInterval = this.mPolicyManager.getInternalMonitoringIntervalPolicy();
                long maxExpectedFileSize;
                long maxExpectedWriteRate;
                long maxExpectedWriteSize;
                if (thresholdType == THRESHOLD_TYPE_LOW) {
                    long configuredInternalThreshold = this.mPolicyManager.getConfiguredInternalLowThreshold();
                    // -1 means no low threshold is configured by policy
                    if (configuredInternalThreshold == -1) {
                        maxExpectedFileSize = this.mPolicyManager.getMaxExpectedFileSizePolicy();
                        maxExpectedWriteRate = this.mPolicyManager.getMaxExpectedWriteRatePolicy();
                        // The int interval is promoted to long before multiplying, e.g. interval
                        // 300 times rate 2000 gives 600000.
                        maxExpectedWriteSize = internalMonitoringInterval * maxExpectedWriteRate;
                        if (thresholdAlgorithm == THRESHOLD_ALGORITHM_STATIC) {
                            // Example: total 10,000,000,000 gives baseline 1,000,000,000; with
                            // file size 1,000,000 and write size 600,000 the larger term is added,
                            // giving 1,001,000,000.
                            thresholdValue = androidLowStorageThreshold + Math.max(maxExpectedFileSize, maxExpectedWriteSize);
                            Log.d(TAG, "thresholdAlgorithm:THRESHOLD_ALGORITHM_STATIC;storageRoot=INTERNAL_DATA_PARTITION;" + "maxExpectedFileSize=" + maxExpectedFileSize + ";maxExpectedWriteSize=" + maxExpectedWriteSize + ";androidLowStorageThreshold=" + androidLowStorageThreshold + ";thresholdValue=" + thresholdValue);
                            break;
                        } else if (thresholdAlgorithm == THRESHOLD_ALGORITHM_DYNAMIC) {
                            // interval / 60 is integer division, so an interval of 90 gives a
                            // factor of 1 and any interval under 60 gives 0, leaving only the
                            // baseline.
                            long observedGrowth = SharedPreferencesUtils.getLastObservedInternalStorageGrowthRate(this.mContext) * (internalMonitoringInterval / 60);
                            // Taking the maximum with the static result means the dynamic low
                            // threshold is never below the static one; with interval 300 and
                            // growth 50,000 the candidate 1,000,250,000 loses to 1,001,000,000.
                            thresholdValue = Math.max(getCurrentThreshold(thresholdType, storageRoot, THRESHOLD_ALGORITHM_STATIC), androidLowStorageThreshold + observedGrowth);
                            Log.d(TAG, "thresholdAlgorithm:THRESHOLD_ALGORITHM_DYNAMIC;storageRoot=INTERNAL_DATA_PARTITION;" + "configuredLowThreshold=" + configuredInternalThreshold + ";monitoringInterval=" + internalMonitoringInterval + ";observedGrowth=" + observedGrowth + ";androidLowStorageThreshold=" + androidLowStorageThreshold + ";thresholdValue=" + thresholdValue);
                            break;
                        } else {
                            // thresholdValue is still 0 here, so an unknown algorithm yields 0
                            // when no low threshold is configured.
                            Log.w(TAG, "Invalid threshold type");
                            break;
                        }
                    }
                    Log.d(TAG, "internalLowThreshold policy is set; use that value");
                    // A configured value replaces the whole calculation for both algorithms and
                    // even an unknown one; the 10% baseline is not added to it.
                    thresholdValue = configuredInternalThreshold;
                } else if (thresholdType == THRESHOLD_TYPE_HIGH) {
                    // The recursive call recomputes the low threshold with the same algorithm, so
                    // whatever that path returns, including a configured override or 0, is shifted
                    // by the internal delta.
                    thresholdValue = getCurrentThreshold(THRESHOLD_TYPE_LOW, storageRoot, thresholdAlgorithm) + this.mPolicyManager.getConfiguredInternalDelta();
                    Log.d(TAG, "thresholdAlgorithm: " + getThresholdAlgorithmString(thresholdAlgorithm) + ";configuredHighThreshold=" + thresholdValue);
                    break;
                } else {
                    Log.w(TAG, "invalid threshold type : " + thresholdType);
                    break;
                }
                // Reached only after the configured-threshold assignment; every other internal
                // path breaks earlier.
                break;
            case 3:
                if (thresholdType == THRESHOLD_TYPE_LOW) {
                    // The SD card file format chosen by RNStorageUtils selects which external
                    // monitoring interval policy applies.
                    RNStorageUtils rnStorageUtils = new RNStorageUtils(this.mContext);
                    long configuredExternalThreshold = this.mPolicyManager.getConfiguredExternalLowThreshold();
                    internalMonitoringInterval = this.mPolicyManager.getExternalMonitoringIntervalPolicy(rnStorageUtils.getExternalSDCardFileFormat());
                    if (thresholdAlgorithm == THRESHOLD_ALGORITHM_STATIC) {
                        maxExpectedFileSize = this.mPolicyManager.getMaxExpectedFileSizePolicy();
                        maxExpectedWriteRate = this.mPolicyManager.getMaxExpectedWriteRatePolicy();
                        maxExpectedWriteSize = internalMonitoringInterval * maxExpectedWriteRate;
                        // The base here is the configured external threshold rather than the 10%
                        // figure, and it is added whatever its value, with no check for -1.
                        thresholdValue = configuredExternalThreshold + Math.max(maxExpectedFileSize, maxExpectedWriteSize);
                        Log.d(TAG, "static calculation;storageRoot=EXTERNAL_SDCARD;" + "maxExpectedFileSize=" + maxExpectedFileSize + ";maxExpectedWriteSize=" + maxExpectedWriteSize + ";configuredThreshold=" + configuredExternalThreshold + "externalMonitoringInterval=" + internalMonitoringInterval + ";thresholdValue=" + thresholdValue);
                    } else if (thresholdAlgorithm == THRESHOLD_ALGORITHM_DYNAMIC) {
                        long observedGrowthRate = SharedPreferencesUtils.getLastObservedExternalStorageGrowthRate(this.mContext) * (internalMonitoringInterval / 60);
                        // As for internal storage, the dynamic result is at least the static
                        // result for the same root.
                        thresholdValue = Math.max(getCurrentThreshold(thresholdType, storageRoot, THRESHOLD_ALGORITHM_STATIC), configuredExternalThreshold + observedGrowthRate);
                        Log.d(TAG, "dynamic calculation;storageRoot=EXTERNAL_SDCARD;" + "configuredLowThreshold=" + configuredExternalThreshold + ";monitoringInterval=" + internalMonitoringInterval + ";observedGrowth=" + observedGrowthRate + ";androidLowStorageThreshold=" + androidLowStorageThreshold + ";thresholdValue=" + thresholdValue);
                    } else {
                        Log.w(TAG, "Invalid threshold type");
                    }
                } else if (thresholdType == THRESHOLD_TYPE_HIGH) {
                    // The external delta is added to the recomputed external low threshold of the
                    // same algorithm.
                    thresholdValue = getCurrentThreshold(THRESHOLD_TYPE_LOW, storageRoot, thresholdAlgorithm) + this.mPolicyManager.getConfiguredExternalDelta();
                    Log.d(TAG, "thresholdAlgorithm: " + getThresholdAlgorithmString(thresholdAlgorithm) + ";configuredHighThreshold=" + thresholdValue);
                    break;
                } else {
                    Log.w(TAG, "invalid threshold type : " + thresholdType);
                    break;
                }
                break;
            default:
                // thresholdValue stays 0, so callers get 0 for any root other than 1, 2 or 3.
                Log.w(TAG, "invalid storage root : " + storageRoot);
                break;
        }
        return thresholdValue;
    }

    /**
     * Only used to label high-threshold log lines; values other than 1 and 2 print as INVALID.
     */
    private String getThresholdAlgorithmString(int thresholdAlgorithm) {
        String val;
        if (thresholdAlgorithm == THRESHOLD_ALGORITHM_STATIC) {
            val = "THRESHOLD_ALGORITHM_STATIC";
        } else if (thresholdAlgorithm == THRESHOLD_ALGORITHM_DYNAMIC) {
            val = "THRESHOLD_ALGORITHM_DYNAMIC";
        } else {
            val = "THRESHOLD_ALGORITHM_INVALID";
        }
        return val;
    }
}

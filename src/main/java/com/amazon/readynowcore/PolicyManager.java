/*
 * Loads, holds and reports the scheduling and storage policy that the rest of the service reads
 * through getters. On construction it makes sure a JSON policy file exists in the app's files
 * directory, copying the bundled asset over it when none is there or when the asset carries a
 * higher version number, and then parses that file into one ScheduleConfig held for the instance.
 * The static helpers also work without an instance: populateConfig parses the file into any
 * ScheduleConfig, and populateFile writes one back as indented JSON. dump prints the values in
 * force, and shouldReadyNowBeRunning combines the settings switch with account and profile checks
 * to decide whether the service should run.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.readynowcore.Constants.ExternalSDCardFileFormat;
import com.amazon.readynowcore.util.AmazonAccountUtils;
import com.amazon.readynowcore.util.ProfileUtils;
import com.amazon.readynowcore.util.SettingsHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONObject;

public class PolicyManager {
    /**
     * Plain mutable holder for every policy value read from the JSON file; each field maps to one
     * key in the file, except the two external monitoring intervals, which live in a nested object
     * keyed by the file format names. Fields with an initializer act as lower bounds when
     * populateConfig fills them, so a fresh instance matters.
     */
    public static class ScheduleConfig {
        public int mVersion;
        public int mNetworkTypeRestriction;
        public boolean mNetworkMeteredRestriction;
        public boolean mChargingRestriction;
        public boolean mIdleRestriction;
        public boolean mDiskQuotaEnabled;
        /**
         * Default and floor of 3600000 * 14 = 50,400,000; the product is computed in int
         * arithmetic and fits below the int limit before widening to long.
         */
        public long mNextJobLatencyRestriction = 3600000 * 14;
        /**
         * Default and floor of 3600000 * 12 = 43,200,000; populateConfig keeps this unless the
         * file holds a larger number.
         */
        public long mCacheCleanupLatencyRestriction = 3600000 * 12;
        /**
         * Default and floor of 120000, raised only by a larger file value.
         */
        public long mInterruptLatencyRestriction = 120000;
        public long mDiskQuotaLatencyRestriction;
        public boolean mSchedulePersistence;
        /**
         * 1000 * 60 * 60 * 24 * 15 = 1,296,000,000, still inside the int range (about 2.147
         * billion), so no overflow occurs before it becomes a long; a sixteenth day factor of this
         * int product would overflow.
         */
        public long mDbCleanupInterval = 1000 * 60 * 60 * 24 * 15;
        public int mBatteryPercentageRestriction;
        public int mWifiSignalRestriction;
        public long mMaxExpectedFileSize;
        public long mMaxExpectedWriteRate;
        public long mWaitForStorageInterval;
        public int mInternalMonitoringInterval;
        public int mExFatMonitoringInterval;
        public int mFat32MonitoringInterval;
        public long mConfiguredInternalDelta;
        public long mConfiguredExternalDelta;
        public long mWriteQuotaInternal;
        public long mWriteQuotaExternal;
        public long mConfiguredInternalLowThreshold;
        public long mConfiguredExternalLowThreshold;
    }

    private Context mContext;

    /**
     * Single config read by every getter; readPolicy refills this same object, so earlier values
     * stay in place for any key that fails to load.
     */
    private ScheduleConfig mCurrentConf;

    /**
     * The network policy getter returns only this value or UNMETERED_NETWORK_CONSTRAINT.
     */
    private static final int NO_NETWORK_CONSTRAINT = 0;

    private static final int METERED_NETWORK_CONSTRAINT = 1;

    private static final int UNMETERED_NETWORK_CONSTRAINT = 2;
    private AmazonAccountUtils mAmazonAccountUtils;
    private RNApplicationInterface mApp;

    /**
     * Compared against the networkType value from the file; only this value, combined with a false
     * metered flag, yields the unmetered constraint.
     */
    private static final int TYPE_WIFI = 1;

    /**
     * The same name is used both for the asset bundled in the app and for the writable copy in the
     * files directory.
     */
    private static final String jsonPolicyFilename = "schedule_policy.json";

    private static final String networkTypePolicyKey = "networkType";
    private static final String networkMeteredPolicyKey = "networkMetered";
    private static final String chargingPolicyKey = "charging";
    private static final String idlePolicyKey = "idle";
    private static final String nextJobLatencyPolicyKey = "nextJobLatency";
    private static final String cacheCleanupLatencyPolicyKey = "cacheCleanupLatency";
    private static final String interruptLatencyPolicyKey = "interruptLatency";
    private static final String dbCleanupIntervalPolicyKey = "dbCleanupInterval";
    private static final String persistencePolicyKey = "persisted";
    private static final String batteryPercentagePolicyKey = "batteryPercentage";
    private static final String wifiSignalLevelPolicyKey = "wifiSignalLevel";
    private static final String maxExpectedFileSizeKey = "maxExpectedFileSize";
    private static final String maxExpectedWriteRateKey = "maxExpectedWriteRate";
    private static final String policyVersionKey = "version";
    private static final String storageIntervalKey = "waitForStorageInterval";
    private static final String internalMonitoringIntervalKey = "internalMonitoringInterval";
    private static final String externalMonitoringIntervalKey = "externalMonitoringInterval";
    private static final String configuredInternalDeltaKey = "deltaOverInternalThreshold";
    private static final String configuredExternalDeltaKey = "deltaOverExternalThreshold";
    private static final String KEY_DISK_QUOTA_ENABLED = "diskQuotaEnabled";
    private static final String KEY_DISK_QUOTA_LATENCY = "diskQuotaLatency";
    private static final String KEY_WRITE_QUOTA_INTERNAL = "writeQuotaInternal";
    private static final String KEY_WRITE_QUOTA_EXTERNAL = "writeQuotaExternal";
    private static final String configuredInternalLowThresholdKey = "configuredInternalLowThreshold";
    private static final String configuredExternalLowThresholdKey = "configuredExternalLowThreshold";

    /**
     * Being a compile-time constant, it keeps the decision logging in shouldReadyNowBeRunning
     * always on.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "ReadyNowCore:Policy";

    public PolicyManager(Context context) {


        mContext = context;
        // The application object must implement RNApplicationInterface, or this cast throws
        // ClassCastException and construction fails.
        mApp = (RNApplicationInterface) mContext.getApplicationContext();
        // Must run before readPolicy so the files directory holds an up-to-date copy to parse; on
        // a first run without it, parsing would find no file and leave all defaults.
        checkForWritableConfig(mContext);
        mCurrentConf = new ScheduleConfig();
        // Any parse failure is swallowed inside populateConfig, so construction still succeeds
        // with whatever values were loaded.
        readPolicy();
        // Set after the policy is read; shouldReadyNowBeRunning depends on it, so that method is
        // only usable on a fully built instance.
        mAmazonAccountUtils = mApp.getAmazonAccountUtils();
    }

    /**
     * Re-reads the file into the existing config; because the four latency fields use their
     * current values as floors, repeated calls can raise those values but never lower them.
     */
    public void readPolicy() {
        populateConfig(mContext, mCurrentConf);
    }

    /**
     * Example: networkType 1 with networkMetered false gives 2; networkType 1 with networkMetered
     * true, or any other type, gives 0.
     */
    protected int getNetworkTypePolicy() {
        return (mCurrentConf.mNetworkTypeRestriction == TYPE_WIFI &&
                mCurrentConf.mNetworkMeteredRestriction == false)
                ? UNMETERED_NETWORK_CONSTRAINT
                : NO_NETWORK_CONSTRAINT;
    }

    public boolean getChargingPolicy() {
        return mCurrentConf.mChargingRestriction;
    }

    public boolean getIdlePolicy() {
        return mCurrentConf.mIdleRestriction;
    }

    public long getNextJobLatencyPolicy() {
        return mCurrentConf.mNextJobLatencyRestriction;
    }

    public long getCacheCleanupLatencyPolicy() {
        return mCurrentConf.mCacheCleanupLatencyRestriction;
    }

    public long getInterruptLatencyPolicy() {
        return mCurrentConf.mInterruptLatencyRestriction;
    }

    public boolean getDiskQuotaEnabled() {
        return mCurrentConf.mDiskQuotaEnabled;
    }

    public long getDiskQuotaLatencyPolicy() {
        return mCurrentConf.mDiskQuotaLatencyRestriction;
    }

    public boolean getPersistencePolicy() {
        return mCurrentConf.mSchedulePersistence;
    }

    public long getDbCleanupIntervalPolicy() {
        return mCurrentConf.mDbCleanupInterval;
    }

    public int getBatteryPolicy() {
        return mCurrentConf.mBatteryPercentageRestriction;
    }

    public int getWifiSignalPolicy() {
        return mCurrentConf.mWifiSignalRestriction;
    }

    public long getConfiguredInternalLowThreshold() {
        return mCurrentConf.mConfiguredInternalLowThreshold;
    }

    public long getConfiguredExternalLowThreshold() {
        return mCurrentConf.mConfiguredExternalLowThreshold;
    }

    public int getInternalMonitoringIntervalPolicy() {
        return mCurrentConf.mInternalMonitoringInterval;
    }

    public long getMaxExpectedFileSizePolicy() {
        return mCurrentConf.mMaxExpectedFileSize;
    }

    public long getMaxExpectedWriteRatePolicy() {
        return mCurrentConf.mMaxExpectedWriteRate;
    }

    public int getPolicyVersion() {
        return mCurrentConf.mVersion;
    }

    /**
     * Any format other than exFAT, null included, falls through to the FAT32 interval.
     */
    public int getExternalMonitoringIntervalPolicy(ExternalSDCardFileFormat externalColdStorageFormat) {
        return externalColdStorageFormat == ExternalSDCardFileFormat.exFAT ? mCurrentConf.mExFatMonitoringInterval : mCurrentConf.mFat32MonitoringInterval;
    }

    public long getConfiguredInternalDelta() {
        return mCurrentConf.mConfiguredInternalDelta;
    }

    public long getConfiguredExternalDelta() {
        return mCurrentConf.mConfiguredExternalDelta;
    }

    public long getWaitForStorageInterval() {
        return mCurrentConf.mWaitForStorageInterval;
    }

    public long getWriteQuotaInternal() {
        return mCurrentConf.mWriteQuotaInternal;
    }

    public long getWriteQuotaExternal() {
        return mCurrentConf.mWriteQuotaExternal;
    }
    /**
     * Returns true, meaning copy the asset, when the on-device file cannot be read or parsed or
     * lacks a version; returns false when the asset itself cannot be read, so a broken asset never
     * overwrites a device file.
     */
    private static boolean isApkConfigVersionNew(Context ctx) {
        // Start value is only reached if the first try block completes, because every failure
        // there returns early.
        int onDevicePolicyVersion = Integer.MAX_VALUE;
        try {
            File dir = ctx.getFilesDir();
            File src = new File(dir, jsonPolicyFilename);

            InputStream is = new FileInputStream(src);
            // Sizes the buffer from available() and reads once, expecting the whole small file to
            // arrive in that single read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String jStr = new String(buffer, "UTF-8");
            JSONObject json = new JSONObject(jStr);
            onDevicePolicyVersion = json.getInt(policyVersionKey);
        } catch (Exception e) {
            Log.i(TAG, "exception encountered reading ondevice config comparing config versions", e);
            // Treats an unreadable or versionless device file as stale so the caller replaces it.
            return true;
        }
        boolean isApkNewer = false;

        try {
            InputStream is = ctx.getAssets().open(jsonPolicyFilename);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jStr = new String(buffer, "UTF-8");
            JSONObject json = new JSONObject(jStr);
            // Strictly greater: example device version 3 with asset version 4 returns true, while
            // equal versions 4 and 4 return false and keep the device file, including any edits
            // written there.
            isApkNewer = json.getInt(policyVersionKey) > onDevicePolicyVersion;

        } catch (Exception e) {
            Log.i(TAG, "exception encountered reading assets config comparing config versions", e);
            // Without a readable asset there is nothing to copy, so the device file is kept.
            return false;
        }
        return  isApkNewer;
    }
    /**
     * Ensures the writable policy file is present and not older than the bundled one; called from
     * the constructor before any parse.
     */
    public static void checkForWritableConfig (Context ctx) {
        File dir = ctx.getFilesDir();
        // With no files directory available the method does nothing, and the later read simply
        // fails and keeps defaults.
        if (dir != null) {
            File src = new File(dir, jsonPolicyFilename);
            if (!src.exists()) {
                Log.i(TAG, "no config file found on device. copying config from apk assets");
                copyFileFromAssets(src, ctx);
            }//else check the versions
            else if (isApkConfigVersionNew(ctx)){
                Log.i(TAG, "config file on device has older version than expected. copying config from apk assets");
                copyFileFromAssets(src, ctx);
            }
            else {
                Log.i(TAG, "found latest version config file on device.");
            }
        }
    }

    /**
     * Reads the device file and copies each key into conf in the order shown; the first missing or
     * mistyped key throws, leaving earlier fields updated and later fields as they were, and the
     * exception is only logged.
     */
    public static void populateConfig(Context ctx, ScheduleConfig conf) {
        try {
            File dir = ctx.getFilesDir();
            File src = new File(dir, jsonPolicyFilename);

            InputStream is = new FileInputStream(src);
            // Same single-read pattern as the version check, relying on the full file content
            // being returned at once.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String jStr = new String(buffer, "UTF-8");
            JSONObject json = new JSONObject(jStr);

            // Every key read with getInt, getLong, getBoolean or getJSONObject is required; none
            // has a fallback value.
            conf.mVersion = json.getInt(policyVersionKey);
            conf.mNetworkTypeRestriction = json.getInt(networkTypePolicyKey);
            conf.mNetworkMeteredRestriction = json.getBoolean(networkMeteredPolicyKey);
            conf.mChargingRestriction = json.getBoolean(chargingPolicyKey);
            conf.mIdleRestriction = json.getBoolean(idlePolicyKey);
            // The four latencies are read into locals first so they can be compared with the
            // current field values below rather than copied directly.
            long nextJobLatency = json.getLong(nextJobLatencyPolicyKey);
            long cleanupLatency = json.getLong(cacheCleanupLatencyPolicyKey);
            long interruptLatency = json.getLong(interruptLatencyPolicyKey);
            long dbCleanupLatency = json.getLong(dbCleanupIntervalPolicyKey);
            // Keeps the larger of file and current value. Example: a file value of 3,600,000 is
            // below the 50,400,000 default, so the field stays 50,400,000; a file value of
            // 60,000,000 replaces it.
            conf.mNextJobLatencyRestriction = nextJobLatency > conf.mNextJobLatencyRestriction ? nextJobLatency : conf.mNextJobLatencyRestriction;
            conf.mCacheCleanupLatencyRestriction = cleanupLatency > conf.mCacheCleanupLatencyRestriction ? cleanupLatency : conf.mCacheCleanupLatencyRestriction;
            conf.mInterruptLatencyRestriction = interruptLatency > conf.mInterruptLatencyRestriction ? interruptLatency : conf.mInterruptLatencyRestriction;
            conf.mDiskQuotaEnabled = json.getBoolean(KEY_DISK_QUOTA_ENABLED);
            // Unlike the four latencies above, the disk quota latency has no floor and takes the
            // file value as is.
            conf.mDiskQuotaLatencyRestriction = json.getLong(KEY_DISK_QUOTA_LATENCY);
            conf.mSchedulePersistence = json.getBoolean(persistencePolicyKey);
            // Same larger-of rule, using the 15-day-product default as the minimum.
            conf.mDbCleanupInterval = dbCleanupLatency > conf.mDbCleanupInterval ? dbCleanupLatency : conf.mDbCleanupInterval;
            conf.mBatteryPercentageRestriction = json.getInt(batteryPercentagePolicyKey);
            conf.mWifiSignalRestriction = json.getInt(wifiSignalLevelPolicyKey);
            conf.mMaxExpectedFileSize = json.getLong(maxExpectedFileSizeKey);
            conf.mMaxExpectedWriteRate = json.getLong(maxExpectedWriteRateKey);
            conf.mInternalMonitoringInterval = json.getInt(internalMonitoringIntervalKey);
            // The two external intervals are nested under one object whose keys are the enum
            // constant names, so renaming those constants breaks parsing of existing files.
            JSONObject externalMonitoringInterval = json.getJSONObject(externalMonitoringIntervalKey);
            conf.mExFatMonitoringInterval = externalMonitoringInterval.getInt(ExternalSDCardFileFormat.exFAT.name());
            conf.mFat32MonitoringInterval = externalMonitoringInterval.getInt(ExternalSDCardFileFormat.FAT32.name());
            conf.mConfiguredInternalDelta = json.getLong(configuredInternalDeltaKey);
            conf.mConfiguredExternalDelta = json.getLong(configuredExternalDeltaKey);
            conf.mWaitForStorageInterval = json.getLong(storageIntervalKey);
            conf.mWriteQuotaInternal = json.getLong(KEY_WRITE_QUOTA_INTERNAL);
            conf.mWriteQuotaExternal = json.getLong(KEY_WRITE_QUOTA_EXTERNAL);
            conf.mConfiguredInternalLowThreshold = json.getLong(configuredInternalLowThresholdKey);
            conf.mConfiguredExternalLowThreshold = json.getLong(configuredExternalLowThresholdKey);

        } catch (Exception e) {
            // Logged at debug level only; callers get no signal that loading stopped part way.
            Log.d(TAG, "Exception encountered while populating config = ", e);
        }
    }

    /**
     * Serializes every ScheduleConfig field under the same keys populateConfig reads, so a file
     * written here can be read back; values already raised to their floors are written as raised.
     */
    public static void populateFile(Context ctx, ScheduleConfig conf) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(policyVersionKey, conf.mVersion);
            jsonObj.put(networkTypePolicyKey, conf.mNetworkTypeRestriction);
            jsonObj.put(networkMeteredPolicyKey, conf.mNetworkMeteredRestriction);
            jsonObj.put(chargingPolicyKey, conf.mChargingRestriction);
            jsonObj.put(idlePolicyKey, conf.mIdleRestriction);
            jsonObj.put(nextJobLatencyPolicyKey, conf.mNextJobLatencyRestriction);
            jsonObj.put(cacheCleanupLatencyPolicyKey, conf.mCacheCleanupLatencyRestriction);
            jsonObj.put(interruptLatencyPolicyKey, conf.mInterruptLatencyRestriction);
            jsonObj.put(KEY_DISK_QUOTA_ENABLED, conf.mDiskQuotaEnabled);
            jsonObj.put(KEY_DISK_QUOTA_LATENCY, conf.mDiskQuotaLatencyRestriction);
            jsonObj.put(persistencePolicyKey, conf.mSchedulePersistence);
            jsonObj.put(dbCleanupIntervalPolicyKey, conf.mDbCleanupInterval);
            jsonObj.put(batteryPercentagePolicyKey, conf.mBatteryPercentageRestriction);
            jsonObj.put(wifiSignalLevelPolicyKey, conf.mWifiSignalRestriction);
            jsonObj.put(maxExpectedFileSizeKey, conf.mMaxExpectedFileSize);
            jsonObj.put(maxExpectedWriteRateKey, conf.mMaxExpectedWriteRate);
            jsonObj.put(configuredInternalLowThresholdKey, conf.mConfiguredInternalLowThreshold);
            jsonObj.put(configuredExternalLowThresholdKey, conf.mConfiguredExternalLowThreshold);
            jsonObj.put(internalMonitoringIntervalKey, conf.mInternalMonitoringInterval);
            // Builds the nested object keyed by the enum names, matching the structure
            // populateConfig expects.
            JSONObject externalMonitoringInterval = new JSONObject();
            externalMonitoringInterval.put(ExternalSDCardFileFormat.exFAT.name(), conf.mExFatMonitoringInterval);
            externalMonitoringInterval.put(ExternalSDCardFileFormat.FAT32.name(), conf.mFat32MonitoringInterval);
            jsonObj.put(externalMonitoringIntervalKey, externalMonitoringInterval);
            jsonObj.put(configuredInternalDeltaKey, conf.mConfiguredInternalDelta);
            jsonObj.put(configuredExternalDeltaKey, conf.mConfiguredExternalDelta);
            jsonObj.put(storageIntervalKey, conf.mWaitForStorageInterval);
            jsonObj.put(KEY_WRITE_QUOTA_INTERNAL, conf.mWriteQuotaInternal);
            jsonObj.put(KEY_WRITE_QUOTA_EXTERNAL, conf.mWriteQuotaExternal);
            File dir = ctx.getFilesDir();
            File src = new File(dir, jsonPolicyFilename);
            // FileWriter replaces any existing content; try-with-resources closes the writer even
            // when the write throws.
            try (FileWriter out = new FileWriter(src)) {
                // Indent of 2 spaces keeps the file readable; parsing does not depend on it.
                out.write(jsonObj.toString(2));
            }
        } catch (Exception e) {
            // Any JSON or I/O failure is only logged, so callers cannot tell whether the file
            // changed.
            Log.e(TAG, "error writing config to file", e);
        }
    }

    /**
     * Prints the config in force, after the latency floors were applied, one key per line; the
     * descriptor and arguments are not consulted.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // %d accepts both the int and long fields, and %b is used for the boolean ones; mixing
        // them up would throw an IllegalFormatConversionException.
        final String format = "\t%s=%d%n";
        final String boolFormat = "\t%s=%b%n";
        pw.println("Enforced config policy:");
        pw.printf(format, policyVersionKey, mCurrentConf.mVersion);
        pw.printf(format, networkTypePolicyKey, mCurrentConf.mNetworkTypeRestriction);
        pw.printf(boolFormat, networkMeteredPolicyKey, mCurrentConf.mNetworkMeteredRestriction);
        pw.printf(boolFormat, chargingPolicyKey, mCurrentConf.mChargingRestriction);
        pw.printf(boolFormat, idlePolicyKey, mCurrentConf.mIdleRestriction);
        pw.printf(boolFormat, KEY_DISK_QUOTA_ENABLED, mCurrentConf.mDiskQuotaEnabled);
        pw.printf(format, nextJobLatencyPolicyKey, mCurrentConf.mNextJobLatencyRestriction);
        pw.printf(format, cacheCleanupLatencyPolicyKey, mCurrentConf.mCacheCleanupLatencyRestriction);
        pw.printf(format, interruptLatencyPolicyKey, mCurrentConf.mInterruptLatencyRestriction);
        pw.printf(format, KEY_DISK_QUOTA_LATENCY, mCurrentConf.mDiskQuotaLatencyRestriction);
        pw.printf(boolFormat, persistencePolicyKey, mCurrentConf.mSchedulePersistence);
        pw.printf(format, dbCleanupIntervalPolicyKey, mCurrentConf.mDbCleanupInterval);
        pw.printf(format, batteryPercentagePolicyKey, mCurrentConf.mBatteryPercentageRestriction);
        pw.printf(format, wifiSignalLevelPolicyKey, mCurrentConf.mWifiSignalRestriction);
        pw.printf(format, maxExpectedFileSizeKey, mCurrentConf.mMaxExpectedFileSize);
        pw.printf(format, maxExpectedWriteRateKey, mCurrentConf.mMaxExpectedWriteRate);
        pw.printf(format, configuredInternalLowThresholdKey, mCurrentConf.mConfiguredInternalLowThreshold);
        pw.printf(format, configuredExternalLowThresholdKey, mCurrentConf.mConfiguredExternalLowThreshold);
        pw.printf(format, internalMonitoringIntervalKey, mCurrentConf.mInternalMonitoringInterval);
        // External intervals are printed under the enum names rather than the nested key used in
        // the file.
        pw.printf(format, ExternalSDCardFileFormat.exFAT.name(), mCurrentConf.mExFatMonitoringInterval);
        pw.printf(format, ExternalSDCardFileFormat.FAT32.name(), mCurrentConf.mFat32MonitoringInterval);
        pw.printf(format, configuredInternalDeltaKey, mCurrentConf.mConfiguredInternalDelta);
        pw.printf(format, configuredExternalDeltaKey, mCurrentConf.mConfiguredExternalDelta);
        pw.printf(format, storageIntervalKey, mCurrentConf.mWaitForStorageInterval);
        pw.printf(format, KEY_WRITE_QUOTA_INTERNAL, mCurrentConf.mWriteQuotaInternal);
        pw.printf(format, KEY_WRITE_QUOTA_EXTERNAL, mCurrentConf.mWriteQuotaExternal);
    }

    /**
     * Streams the bundled asset into the given file in 1024-byte chunks; both streams close
     * automatically, and any failure is logged and swallowed.
     */
    static void copyFileFromAssets(File out, Context ctx) {
        // The asset is opened before the output stream, so a missing asset throws before the
        // target file is opened and truncated.
        try (InputStream src = ctx.getAssets().open(jsonPolicyFilename);
             OutputStream dst = new FileOutputStream(out)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream; only the bytes actually read in each pass are
            // written.
            while ((read = src.read(buffer)) != -1) {
                dst.write(buffer, 0, read);
            }
        }  catch (Exception e) {
            Log.e(TAG, "error loading config", e);
        }

    }

    /**
     * should ReadyNow Service be running or not. Checks service enabled settings and profile related
     * preconditions.
     *
     * @return true or false
     */
    public boolean shouldReadyNowBeRunning() {
        // Starts false so a disabled setting skips every other check and returns false at once.
        boolean shouldReadyNowBeRunning = false;
        boolean enabledInSettings = SettingsHelper.isEnabled(mContext);
        if (DEBUG) {
            Log.i(TAG, "Enabled in Settings? : " + enabledInSettings);
        }
        // The profile, account and remote-sync checks run only when the settings switch is on.
        if (enabledInSettings) {
            boolean isOnDeckRunningAsPrimary = ProfileUtils.isOnDeckRunningAsPrimary();
            boolean isPrimaryProfileRegistered = mAmazonAccountUtils.isPrimaryProfileRegistered();
            boolean isKET = mAmazonAccountUtils.isKETDevice();
            boolean isSyncDisabled = mApp.isSyncServiceDisabledRemotely();
            // All four conditions must hold: running as primary, primary profile registered, not a
            // KET device and sync not disabled remotely; any single failing one makes the result
            // false.
            boolean canReadyNowServiceRunForThisProfileOnThisDevice =
                    isOnDeckRunningAsPrimary && isPrimaryProfileRegistered && !isKET &&  !isSyncDisabled;
            if (DEBUG) {
                Log.i(TAG, "isOnDeckRunningAsPrimary=" + isOnDeckRunningAsPrimary + " isPrimaryProfileRegistered="
                        + isPrimaryProfileRegistered + " isKET=" + isKET + " isSyncSeviceDisabled=" + isSyncDisabled);
            }
            shouldReadyNowBeRunning = canReadyNowServiceRunForThisProfileOnThisDevice;
            if (DEBUG) {
                Log.i(TAG, "ShouldReadyNowBeRunning? : " + shouldReadyNowBeRunning);
            }
        }
        return shouldReadyNowBeRunning;
    }
}

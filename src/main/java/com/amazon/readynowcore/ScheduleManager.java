/*
 * Decides when the app may cache content and drives its three JobScheduler jobs: database cleanup,
 * cache refresh and cache cleanup. scheduleReadyNowJobsIfNeeded builds any missing job from
 * PolicyManager settings, and onStartJobInternal, reached from RNJobService, reschedules the job
 * that fired and asks the StateController to queue work when device constraints hold. While work
 * runs, registerBroadcastReceiver tracks screen, charging and battery state in shared fields. On
 * each change the receiver rechecks the policy for the controller's current refresh type; when
 * that check fails it marks sync as interrupted, notifies the controller and deregisters itself
 * through performCleanUp.
 */
package com.amazon.readynowcore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.SettingsHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps cached device state (screen, plug and battery level) that both the broadcast receiver and
 * isConstraintsSatisfied overwrite, plus a sync-interrupted flag that other code reads through
 * getSyncInterrupted.
 */
public class ScheduleManager {
    RNApplicationInterface mApp;
    private String TAG = "ReadyNowCore:ScheduleManager";
    private boolean DEBUG = true;
    /**
     * Set to true when a receiver-driven check fails, and set back to false at the end of
     * scheduleReadyNowJobsIfNeeded.
     */
    private boolean mSyncInterrupted = false;
    /**
     * Monitor for scheduleReadyNowJobsIfNeeded, so two callers cannot both see a job as missing
     * and both schedule it.
     */
    private String mSchedulerLock = new String();

    /* specify whether we want to hold the acquired wakelock */
    private static final boolean HOLD_WAKELOCK = false;

    protected Context mContext;

    IRNStorageUtils mRNStorageUtils;
    StateController mController;
    private PolicyManager mPolicyManager;


    private PowerManager.WakeLock mWakeLock;
    PowerManager mPowerManager;

    WifiManager mWifiManager;
    private boolean mSupplicantConnected;
    private int mWifiState;
    private static final int RSSI_LEVELS = 5;
    /**
     * Last known RSSI in dBm. It starts at -55 and keeps its previous value when WifiManager
     * returns no connection info.
     */
    private int mWifiRssi = -55;
    /**
     * Battery percentage, computed as 100 * level / scale and truncated to an int.
     */
    private int mLevel;
    private IntentFilter mIntentFilter;
    /**
     * Guards against registering mBroadcastReceiver twice and against unregistering it when it was
     * never registered.
     */
    private boolean mReceiverRegistered;
    private boolean mScreenOn;
    private boolean mPluggedIn;


    /* Minimum latency - If you call this, the job will not execute before that much time has elapsed */
    public static final long NO_EARLIEST_RUNTIME = 0L;
    /**
     * Sentinel for a job with no deadline; formatRunTime prints "none" when it sees this value or
     * NO_EARLIEST_RUNTIME.
     */
    public static final long NO_LATEST_RUNTIME = Long.MAX_VALUE;
    private JobScheduler mJobScheduler;

    /**
     * The application context must implement RNApplicationInterface, because it supplies the
     * controller, policy manager and metrics. The context argument itself is also cast to get
     * storage utils. Screen state is seeded here only if PowerManager is available.
     */
    protected ScheduleManager(Context context) {
        mContext = context;
        mApp = (RNApplicationInterface) mContext.getApplicationContext();
        mJobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        mController = mApp.getStateController();
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (mPowerManager != null) {
            mScreenOn = mPowerManager.isInteractive();
        }
        mPolicyManager = ((RNApplicationInterface) mContext.getApplicationContext()).getPolicyManager();
        mRNStorageUtils = ((RNApplicationInterface) context).getStorageUtils();
    }

    // get this from policy manager
    private boolean checkDeviceCacheable(boolean isScreenOn, boolean isPluggedIn, int batteryPercentage) {

        if(DEBUG) {
            Log.i(TAG, "checkDeviceCacheable. Idle Required Policy?: " + getIdlePolicy() + ". Charging Required Policy?: " + getChargingPolicy() + ". Minimum battery percentage required : " + getBatteryPercentagePolicy());
        }
        // Each policy yields a "not met" flag, and a disabled policy can never fail. The idle
        // policy fails whenever the screen is on.
        boolean idleRequiredNotMet;
        if (getIdlePolicy()) {
            idleRequiredNotMet = isScreenOn;
        } else {
            idleRequiredNotMet = false;
        }

        boolean chargingRequiredNotMet;
        if(getChargingPolicy()) {
            chargingRequiredNotMet = !isPluggedIn;
        } else {
            chargingRequiredNotMet = false;
        }

        // The battery floor applies only when the charging policy is on and the device is plugged
        // in. With the policy on, a floor of 50 and 30% while plugged in, the check fails. When
        // the device is unplugged, the charging flag has already failed.
        boolean batteryLevelNotMet;
        if(getChargingPolicy() && isPluggedIn) {
            batteryLevelNotMet = batteryPercentage < getBatteryPercentagePolicy();
        } else {
            batteryLevelNotMet = false;
        }

        // Any single failing flag makes the device non-cacheable. The reason string is built only
        // for the log.
        if (idleRequiredNotMet || chargingRequiredNotMet || batteryLevelNotMet) {
            if (DEBUG) {
                String reason = "";
                if (idleRequiredNotMet) {
                    reason += "Idle constraint not satisfied;";
                }
                if (chargingRequiredNotMet) {
                    reason += "Charging constraint not satisfied;";
                }
                if (batteryLevelNotMet) {
                    reason += "Battery level low: required = " + getBatteryPercentagePolicy() + "  found = " + batteryPercentage + ";";
                    
                }
                Log.i(TAG, "checkDeviceCacheable returning false: " + reason);
            }
            return false;
        }

        if (DEBUG) {
            Log.i(TAG, "checkDeviceCacheable returning true");
        }

        return true;
    }

    private boolean isStorageAvailable() {

        // Free space is checked at root 1 by default, or at root 3 when the settings allow videos
        // on the external SD card and that card is mounted.
        int rootToCheck = 1;
        if (SettingsHelper.allowVideosOnExternalSdCard(mContext) && mRNStorageUtils.isExternalSdCardMounted()) {
            rootToCheck = 3;
        }

        // The result needs both enough free bytes for caching and no anomaly in the reported
        // sizes.
        boolean result = mRNStorageUtils.checkFreeAvailableBytesForRN(rootToCheck);
        boolean error = false;
        long availableSpace = mRNStorageUtils.getAvailableBytes(rootToCheck);
        long totalCapacity = mRNStorageUtils.getTotalBytes(rootToCheck);
        // Free bytes larger than total capacity counts as inconsistent storage data. It is
        // reported to metrics and blocks the sync.
        if(availableSpace > totalCapacity) {
            error = true;
            if(DEBUG) {
                Log.i(TAG, "Available space > total capacity, something's not right, don't sync!");
            }
            mApp.getMetricsManager().reportStorageAnomaly(rootToCheck, availableSpace, totalCapacity);
        }
        if (DEBUG) {
            Log.i(TAG, "isStorageAvailable at root " + rootToCheck + " to start syncing? " + result);
        }
        return result && !error;
    }

    /**
     * Acts only on false. It raises the interrupted flag before notifying the controller, so code
     * reacting to the message can read the flag, then deregisters the receiver.
     */
    private void updateCacheableState(boolean isCacheable) {
        if (!isCacheable) {
            setSyncInterrupted(true);
            dispatchSystemStateChanged();
            performCleanUp();
        }
    }

    // get this from policy manager
    private boolean checkCacheCleanupConstraints(boolean isScreenOn) {

        if (DEBUG) {
            Log.i(TAG, "checkCacheCleanupConstraints. Idle Required Policy?: " + getIdlePolicy());
        }

        // Cleanup depends only on the idle policy. Charging and battery level are ignored, and
        // with the idle policy off this always returns true.
        if (getIdlePolicy() && isScreenOn) {
            if (DEBUG) {
                Log.i(TAG, "checkCacheCleanupConstraints idlePolicy: " + getIdlePolicy() + ", isScreenOn:" + isScreenOn);
                Log.i(TAG, "checkCacheCleanupConstraints returning false");

            }
            return false;
        }

        if (DEBUG) {
            Log.i(TAG, "checkCacheCleanupConstraints returning true");
        }

        return true;
    }

    /**
     * Unlike updateCacheableState, this leaves the sync-interrupted flag unchanged; it only
     * notifies the controller and cleans up.
     */
    private void updateCacheCleanupState(boolean isCacheCleanupConstraintMet) {
        if (!isCacheCleanupConstraintMet) {
            dispatchSystemStateChanged();
            performCleanUp();
        }
    }

    /**
     * checks the state for determining if download should begin
     * useful for when the app is manually launched so that constraints don't have to be met
     * @return boolean indicating whether cachable state has been met
     */
    public boolean isConstraintsSatisfied() {
        // Registering with a null receiver returns the current sticky battery intent without
        // registering anything. For example, level 45 on a scale of 50 gives 100f * 45 / 50 = 90,
        // and any nonzero EXTRA_PLUGGED counts as plugged in.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            mLevel = (int) (100.0f * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            mPluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        // Reads the screen state fresh, so a stale value from the receiver cannot decide a manual
        // or job-triggered check.
        mScreenOn = mPowerManager.isInteractive();

        boolean storageAvailable = isStorageAvailable();
        // Storage is evaluated before the short-circuit, so the storage anomaly metric is reported
        // even when the device constraints already fail.
        boolean result = checkDeviceCacheable(mScreenOn, mPluggedIn, mLevel) && storageAvailable;
        if (DEBUG) {
            Log.i(TAG, "isStorageAvailable : " + storageAvailable);
            Log.i(TAG, "All constraints satisfied to begin caching? " + result);
        }
        return result;
    }


    /**
     * Only logs the HOLD_WAKELOCK flag; no wake lock is acquired here.
     */
    public void acquireWakeLock() {
        Log.i(TAG, "acquireWakelock, HOLD ? " + HOLD_WAKELOCK);
    }

    /**
     * Removes the receiver first, so no further state change can trigger another cleanup, then
     * releases the wake lock.
     */
    public void performCleanUp() {
        deregisterBroadcastReceiver();
        releaseWakeLock();
    }

    public void registerBroadcastReceiver(boolean isFullRefresh) {
        // The screen state is refreshed even when the receiver is already registered.
        if (mPowerManager != null) {
            mScreenOn = mPowerManager.isInteractive();
        }

        // A second call while registered keeps the existing filter, even if isFullRefresh differs
        // from the first call.
        if (!mReceiverRegistered) {
            mIntentFilter = getIntentFilter(isFullRefresh);

            int foregroundProfileId = MultipleProfileHelper.getForegroundProfileId();
            if (DEBUG) {
                Log.i(TAG, "foregroundProfileId : " +foregroundProfileId);
            }
            if (foregroundProfileId != -1) {
                // Builds a UserHandle for the foreground profile by writing the id into a Parcel
                // and rewinding it for the UserHandle(Parcel) constructor. The parcel is recycled
                // once the handle is built.
                Parcel tmpParcel = Parcel.obtain();
                tmpParcel.writeInt(foregroundProfileId);
                tmpParcel.setDataPosition(0);
                UserHandle userHandle = new UserHandle(tmpParcel);
                tmpParcel.recycle();
                /* register for receiver from current userHandle */
                MultipleProfileHelper.registerReceiverAsUser(mContext,
                        mBroadcastReceiver,
                        userHandle,
                        mIntentFilter,
                        null,
                        null);
            } else {
                Log.i(TAG, "Error getting the currently foreground profile id from MultipleProfileHelper");
                // Without a profile id, the receiver is registered for the context's own user.
                mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
            }
            mReceiverRegistered = true;

            if (DEBUG) {
                Log.i(TAG,"ScheduleMgr BroadcastReceiver registered");
            }
        }
    }

    /**
     * The battery action is added only for full refreshes, because the cleanup check uses only the
     * screen state. Being sticky, ACTION_BATTERY_CHANGED is delivered once right after
     * registration, which seeds mLevel and mPluggedIn.
     */
    private IntentFilter getIntentFilter(boolean includeBatteryIntentFilter) {
        IntentFilter intentFilter = new IntentFilter();
        if (includeBatteryIntentFilter) {
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        return intentFilter;
    }

    private void deregisterBroadcastReceiver() {
        // An IllegalArgumentException means the receiver is already gone. It is logged, and the
        // flags are still reset below so that registration can happen again.
        if (mReceiverRegistered) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
                if (DEBUG) {
                    Log.i(TAG,"ScheduleMgr BroadcastReceiver deregistered");
                }
            } catch(IllegalArgumentException ce) {
                Log.e(TAG,"BroadcastReceiver already deregistered");
            }
            mIntentFilter = null;
            mReceiverRegistered = false;
        }
    }

    private void releaseWakeLock() {
        Log.i(TAG, "releaseWakelock, HELD ? " + HOLD_WAKELOCK);
    }

    /**
     * Updates the cached device state from each broadcast, then re-evaluates the constraints for
     * whichever refresh the controller is running. Any failure, including an unknown or null
     * refresh type, goes through updateCacheableState(false).
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Same percentage formula as isConstraintsSatisfied; a missing scale defaults to
                // 100, so the raw level is taken as a percentage.
                mLevel = (int)(100f * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
                mPluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i(TAG, "device state receiver received intent: " + action);
                mScreenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenOn = false;
            }

            // The refresh type is read on every broadcast, so the check that runs follows the
            // controller's current request, not the one active at registration.
            CacheRefreshRequest.RefreshType refreshType = mController.getRefreshRequestType();
            if (refreshType != null) {
                if (refreshType == CacheRefreshRequest.RefreshType.FULL_REFRESH) {
                    updateCacheableState(checkDeviceCacheable(mScreenOn, mPluggedIn, mLevel));
                } else if (refreshType == CacheRefreshRequest.RefreshType.CLEANUP){
                    updateCacheCleanupState(checkCacheCleanupConstraints(mScreenOn));
                } else {
                    Log.w(TAG, "refreshType is invalid. updating cacheable state to false");
                    updateCacheableState(false);
                }
            } else {
                Log.w(TAG, "refreshType is null. updating cacheable state to false");
                updateCacheableState(false);
            }
        }
    };

    /**
     * WifiManager is looked up lazily on first use and then cached in mWifiManager.
     */
    private int getWifiSignalLevel() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        }

        // Get current RSSI, if the API doesn't return current RSSI, use the one we store
        // from last call to it.
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            mWifiRssi = connectionInfo.getRssi();
        }

        // Maps the RSSI onto RSSI_LEVELS buckets, giving a level from 0 to 4.
        return WifiManager.calculateSignalLevel(mWifiRssi, RSSI_LEVELS);
    }

    private int getBatteryPercentagePolicy() {
        return mPolicyManager.getBatteryPolicy();
    }

    private boolean getChargingPolicy() {
        return mPolicyManager.getChargingPolicy();
    }

    private boolean getIdlePolicy() {
        return mPolicyManager.getIdlePolicy();
    }

    /**
     * Returns the WifiSignalLevel policy
     * @return integer policy value
     */
    private int getWifiSignalLevelPolicy() {
        return mPolicyManager.getWifiSignalPolicy();
    }

    /**
     * Builds the regular cache refresh job. The network type, charging and idle requirements,
     * minimum latency and persistence all come from the policy manager. It is one-shot and is
     * rescheduled from onStartJobInternal each time it runs.
     */
    public JobInfo createNextCacheRefreshJob() {
        final boolean chargingTobeRequired = mPolicyManager.getChargingPolicy();
        final boolean idleTobeRequired = mPolicyManager.getIdlePolicy();
        final long latency = mPolicyManager.getNextJobLatencyPolicy();
        final boolean persist = mPolicyManager.getPersistencePolicy();
        Log.i(TAG," createNextCacheRefreshJob, [charging: " + chargingTobeRequired + ", idle: " + idleTobeRequired
                                + ", latency: " + latency + ", persist: " + persist + "]");
        // job id 1: cache refresh
        JobInfo.Builder b = new JobInfo.Builder(Constants.CACHE_REFRESH_JOB_ID, new ComponentName(mContext, RNJobService.class));
        b.setRequiredNetworkType(mPolicyManager.getNetworkTypePolicy());
        b.setRequiresCharging(chargingTobeRequired);
        b.setRequiresDeviceIdle(idleTobeRequired);
        // No deadline is set, so the job waits until all of its constraints are met.
        b.setMinimumLatency(latency);
        // Needed item after reboot, so these jobs get persisted and loaded.
        b.setPersisted(persist);
        return b.build();
    }

    /**
     * Builds the database cleanup job with no network, charging or idle constraints.
     */
    public JobInfo createNextDatabaseCleanupJob() {
        // job id 2: database cleanup
        JobInfo.Builder b = new JobInfo.Builder(Constants.DB_CLEANUP_JOB_ID, new ComponentName(mContext, RNJobService.class));
        b.setMinimumLatency(mPolicyManager.getDbCleanupIntervalPolicy());
        // Minimum latency and deadline are the same interval, so once that interval passes the job
        // runs whether or not other conditions hold.
        b.setOverrideDeadline(mPolicyManager.getDbCleanupIntervalPolicy());
        // Needed item after reboot, so these jobs get persisted and loaded.
        b.setPersisted(mPolicyManager.getPersistencePolicy());
        return b.build();
    }

    public JobInfo createNextCacheCleanupJob() {
        // Kept only for the log; setRequiresCharging is not called, so the cleanup job never
        // requires charging.
        final boolean chargingTobeRequired = false;
        final boolean idleTobeRequired = mPolicyManager.getIdlePolicy();
        final long latency = mPolicyManager.getCacheCleanupLatencyPolicy();
        final boolean persist = mPolicyManager.getPersistencePolicy();
        Log.i(TAG, " createNextCacheCleanupJob, [charging: " + chargingTobeRequired + ", idle: " + idleTobeRequired
                + ", latency: " + latency + ", persist: " + persist + "]");
        // job id 3: cache cleanup
        JobInfo.Builder b = new JobInfo.Builder(Constants.CACHE_CLEANUP_JOB_ID, new ComponentName(mContext, RNJobService.class));
        b.setRequiredNetworkType(mPolicyManager.getNetworkTypePolicy());
        b.setRequiresDeviceIdle(idleTobeRequired);
        b.setMinimumLatency(latency);
        // Needed item after reboot, so these jobs get persisted and loaded.
        b.setPersisted(persist);
        return b.build();
    }

    /**
     * Uses the same job id as the regular refresh, so scheduling it replaces any pending refresh
     * job. It differs only in taking its latency from the interrupt latency policy.
     */
    public JobInfo createCacheRefreshJobForInterruption() {
        final boolean chargingTobeRequired = mPolicyManager.getChargingPolicy();
        final boolean idleTobeRequired = mPolicyManager.getIdlePolicy();
        final long latency = mPolicyManager.getInterruptLatencyPolicy();
        final boolean persist = mPolicyManager.getPersistencePolicy();
        Log.i(TAG, " createCacheRefreshJobForInterruption, [charging: " + chargingTobeRequired + ", idle: " + idleTobeRequired
                + ", latency: " + latency + ", persist: " + persist + "]");
        // job id 1: cache refresh
        JobInfo.Builder b = new JobInfo.Builder(Constants.CACHE_REFRESH_JOB_ID, new ComponentName(mContext, RNJobService.class));
        b.setRequiredNetworkType(mPolicyManager.getNetworkTypePolicy());
        b.setRequiresCharging(chargingTobeRequired);
        b.setRequiresDeviceIdle(idleTobeRequired);
        b.setMinimumLatency(latency);
        // Needed item after reboot, so these jobs get persisted and loaded.
        b.setPersisted(persist);
        return b.build();
    }

    /**
     * Call this to attempt to schedule the jobs that have not already been scheduled by the job scheduler
     */
    public void scheduleReadyNowJobsIfNeeded(boolean isConfigChanged) {
        // Holding the lock makes the read of pending jobs and the scheduling of missing ones a
        // single step with respect to other callers.
        synchronized (mSchedulerLock) {
            if (isConfigChanged) {
                Log.i(TAG, "Ready Now Config changed, clear the existing jobs scheduled with Job Scheduler");
                // Cancelling every job makes all three checks below find nothing pending, so each
                // job is rebuilt with the new policy values.
                clearAllJobs();
            }
            // A single snapshot serves the database cleanup and refresh checks. The cleanup check
            // below queries the scheduler again.
            List<Integer> scheduledJobs = getScheduledJobIds();

            if (!isJobScheduled(scheduledJobs, Constants.DB_CLEANUP_JOB_ID)) {
                scheduleDatabaseCleanupJob();
                if (DEBUG) {
                    Log.i(TAG, "scheduled database cleanup job ");
                }
            }

            boolean scheduleCacheRefresh = !isJobScheduled(scheduledJobs, Constants.CACHE_REFRESH_JOB_ID);
            if (scheduleCacheRefresh) {
                scheduleCacheRefreshJob();
            }
            if (!isJobScheduled(Constants.CACHE_CLEANUP_JOB_ID)) {
                scheduleCacheCleanupJob();
                if (DEBUG) {
                    Log.i(TAG, "scheduled cache cleanup job ");
                }
            } else {
                if (DEBUG) {
                    Log.i(TAG, "job CACHE_CLEANUP_JOB_ID already scheduled");
                }
            }
            // Scheduling resets the interrupted flag, so a new cycle starts uninterrupted.
            setSyncInterrupted(false);
        }
    }

    private void scheduleCacheRefreshJob() {
        mJobScheduler.schedule(createNextCacheRefreshJob());
    }

    /**
     * Picks the interrupt-latency variant when the last attempt could not run, otherwise the
     * regular one.
     */
    private void scheduleCacheRefreshJob(boolean isSyncInterrupted) {
        mJobScheduler.schedule(isSyncInterrupted ? createCacheRefreshJobForInterruption() : createNextCacheRefreshJob());
    }

    private void scheduleCacheCleanupJob() {
        mJobScheduler.schedule(createNextCacheCleanupJob());
    }

    private void scheduleDatabaseCleanupJob() {
        mJobScheduler.schedule(createNextDatabaseCleanupJob());
    }

    protected boolean isJobScheduled(int jobIdToCheck) {
        List<Integer> scheduledJobIds = getScheduledJobIds();
        return isJobScheduled(scheduledJobIds, jobIdToCheck);
    }

    /**
     * A null list counts as "not scheduled", which leads callers to schedule the job.
     */
    protected boolean isJobScheduled(List<Integer> scheduledJobIds, int jobIdToCheck) {
        if (scheduledJobIds != null) {
            return scheduledJobIds.contains(jobIdToCheck);
        }
        return false;
    }

    protected void clearAllJobs() {
        if (DEBUG) {
            Log.i(TAG, " cancelled all ReadyNow jobs");
        }
        // cancelAll removes every job this app scheduled, not only the three created here.
        mJobScheduler.cancelAll();
    }

    /**
     * Collects the ids of all pending jobs for membership checks; duplicates are kept but do not
     * affect contains().
     */
    private List<Integer> getScheduledJobIds() {
        List<Integer> retVal = new ArrayList<Integer>();
        List<JobInfo> jobInfos = mJobScheduler.getAllPendingJobs();
        for(JobInfo jobInfo : jobInfos) {
            retVal.add(jobInfo.getId());
        }
        return retVal;
    }

    /**
     * Called whenever onStartJob is called in {@link com.amazon.readynowcore.RNJobService}
     */
    protected void onStartJobInternal(JobParameters params) {
        // Null parameters are only logged; no job logic runs and nothing is rescheduled.
        if (params != null) {
            final int jobId = params.getJobId();
            if (DEBUG) {
                Log.i(TAG, " onStartJobInternal " + jobId);
            }
            onStartJobInternal(jobId);
        } else {
            Log.w(TAG, "job scheduler scheduled with null parameters");
        }
    }

    /**
     * Called whenever onStartJob is called in either Job class. Calls the implementation of the Job Specific logic
     * @param jobId
     */
    protected void onStartJobInternal(int jobId) {
        // The init message is queued before any branch, so the controller receives it ahead of the
        // job-specific message.
        mController.queueInitStartMessage();
        switch(jobId) {
            // Each job is one-shot, so every branch schedules its next run before queueing work; a
            // failure later on still leaves a job pending.
            case Constants.DB_CLEANUP_JOB_ID:
                // schedule the database cleanup job for the next run
                scheduleDatabaseCleanupJob();
                mController.queueDbCleanupScheduled();
                break;
            case Constants.CACHE_CLEANUP_JOB_ID:
                // schedule the cache cleanup job for the next run
                scheduleCacheCleanupJob();
                // If full refresh constraints already hold, the cleanup is dropped in favour of a
                // cacheable message, and the drop is recorded as a CLEANUP job drop.
                if(isConstraintsSatisfied()) {
                    Log.i(TAG, "full cache refresh constraints are met when cleanup job is scheduled, send a device cacheable message");
                    mController.queueDeviceCacheableMessage();
                    mApp.getMetricsManager().reportJobDrop(CacheRefreshRequest.RefreshType.CLEANUP);
                } else {
                    mController.queueCacheCleanupScheduled();
                }
                break;
            default: {
                // schedule the cache refresh job for the next run
                final boolean constraintsSatisfied = isConstraintsSatisfied();
                scheduleCacheRefreshJob(!constraintsSatisfied);
                if(constraintsSatisfied) {
                    mController.queueDeviceCacheableMessage();
                }
            }
        }
        // Periodic disk quota is allocated after every job start, whatever the job id, when the
        // policy enables it.
        if (mPolicyManager.getDiskQuotaEnabled()) {
            Log.i(TAG, "onStartJobInternal for JobId = " + jobId + ". Allocate Periodic Quota");
            mApp.getDiskQuotaManager().allocatePeriodicQuota();
        }

        // Daily and per-job metrics are reported on every start, after the job's messages have
        // been queued.
        mApp.getMetricsManager().reportDailyMetrics();
        mApp.getMetricsManager().reportJobMetrics(jobId);
    }

    /**
     * Called whenever onStopJob is called in {@link com.amazon.readynowcore.RNJobService}
     * @param jobParameters
     */
    protected void onStopJobInternal(JobParameters jobParameters) {
        if(DEBUG) {
            Log.i(TAG, "onStopJobInternal " + ((jobParameters == null) ? "null" : jobParameters.getJobId()));
        }
        // Each known id falls through to no action, so a stopped job is neither rescheduled nor
        // interrupted here.
        final int jobId = jobParameters.getJobId();
        switch (jobId) {
            case Constants.CACHE_CLEANUP_JOB_ID:
                break;
            case Constants.DB_CLEANUP_JOB_ID:
                break;
            case Constants.CACHE_REFRESH_JOB_ID:
                break;
        }
    }


    private void dispatchSystemStateChanged() {
        mController.queueSystemStateChangedMessage();
    }

    public boolean getSyncInterrupted() {
        return mSyncInterrupted;
    }

    /**
     * Written under the instance monitor; the getter reads the field without holding it.
     */
    public synchronized void setSyncInterrupted(boolean shouldStopCaching) {
        mSyncInterrupted = shouldStopCaching;
    }


    /**
     * Formats a time relative to now as a countdown. For example, now + 90000 ms gives "01:30" and
     * now - 5000 ms gives "-00:05"; the sentinel gives "none".
     */
    private String formatRunTime(long runtime, long defaultValue) {
        if (runtime == defaultValue) {
            return "none";
        } else {
            long now = SystemClock.elapsedRealtime();
            long offset = runtime - now;
            if (offset > 0) {
                return DateUtils.formatElapsedTime(offset/1000);
            }
            return "-" + DateUtils.formatElapsedTime(offset/-1000);
        }
    }

    /**
     * Builds a one-line summary of a pending job for dump, estimating the earliest and latest run
     * times as if the job had been scheduled at the current moment.
     */
    public String createString(JobInfo ti) {
        long nowElapsed = SystemClock.elapsedRealtime();
        boolean hasEarlyConstraint = false;
        boolean hasLateConstraint = false;
        final long earliestRunTimeElapsedMillis, latestRunTimeElapsedMillis;
        // Work out ready times.
        if(ti.isPeriodic()) {
            earliestRunTimeElapsedMillis = nowElapsed;
            latestRunTimeElapsedMillis = nowElapsed + ti.getIntervalMillis();
            hasEarlyConstraint = true;
            hasLateConstraint = true;
        } else {
            // A zero latency or zero delay counts as no constraint, so for example a 60000 ms
            // latency with no deadline prints R=(01:00,none).
            if (ti.getMinLatencyMillis() > 0) {
                hasEarlyConstraint = true;
            }
            if (ti.getMaxExecutionDelayMillis() > 0) {
                hasLateConstraint = true;
            }

            earliestRunTimeElapsedMillis = hasEarlyConstraint ?
                    nowElapsed + ti.getMinLatencyMillis() : NO_EARLIEST_RUNTIME;
            latestRunTimeElapsedMillis = hasLateConstraint ?
                    nowElapsed + ti.getMaxExecutionDelayMillis() : NO_LATEST_RUNTIME;
        }
        // Shows service, id, run window, network type, and the charging, idle and persisted flags,
        // in that order.
        return (":[" + ti.getService() + ","
                + "jId=" + ti.getId()
                + ",R=(" + (formatRunTime(earliestRunTimeElapsedMillis, NO_EARLIEST_RUNTIME))
                + "," + (formatRunTime(latestRunTimeElapsedMillis, NO_LATEST_RUNTIME)) + ")"
                + (",N=" + ti.getNetworkType())
                + (",C=" + ti.isRequireCharging())
                + (",I=" + ti.isRequireDeviceIdle())
                + (",P=" + ti.isPersisted()) + "]");
    }

    /**
     * Writes the wake lock state, then one createString line for each job pending in JobScheduler;
     * a null job list prints only the headers.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

        pw.println("Wake lock state:");
        if(mWakeLock != null) {
            pw.printf("\twakeLock=%s  isHold=%b%n", mWakeLock.toString(), mWakeLock.isHeld());
        } else {
            pw.printf("\twakeLock=null%n");
        }
        pw.println("================= Dump ReadyNow JobInfo information BEGIN ====================");
        List<JobInfo> myJobs = mJobScheduler.getAllPendingJobs();
        if(myJobs != null) {
            int N = myJobs.size();
            for (int i=0; i<N; i++) {
                JobInfo ti = myJobs.get(i);
                pw.printf("\nJob=%s", createString(ti));
            }
        }
        pw.println("================= Dump ReadyNow JobInfo information END ====================");
    }
}

package com.amazon.readynowcore;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.callback.IReadyNowDeleteCallback;
import com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.content.RNProvider;
import com.amazon.readynowcore.storage.IDiskQuotaManager;
import com.amazon.readynowcore.util.IMetricsManager;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.RNHelper;
import com.amazon.readynowcore.util.RNStorageThresholdCalculator;
import com.amazon.readynowcore.util.ReleaseLicensesDataHelper;
import com.amazon.readynowcore.util.SharedPreferencesUtils;
import com.amazon.readynowcore.util.StateMessageHistory;
import com.amazon.readynowcore.util.StatesPool;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * StateController handles the central state machine for ReadyNowCore.
 */
public class StateController {

    protected Handler mHandler;
    protected static final int MSG_STATE_TRANSITION = 0;
    protected static final int MSG_CACHE_TRIM = 1;
    protected static final int MSG_SYS_STATE_CHANGED = 2;
    protected static final int MSG_DEVICE_CACHEABLE = 3;
    protected static final int MSG_RN_DISABLED = 4;
    protected static final int MSG_STATUS_UPDATED = 5;
    protected static final int MSG_RN_ENABLED = 6;
    protected static final int MSG_INIT_START = 7;
    protected static final int MSG_CONFIG_CHANGED = 8;
    protected static final int MSG_DB_CLEANUP_SCHEDULED = 9;
    protected static final int MSG_STORAGE_AVAILABLE = 10;
    protected static final int MSG_CLIENT_CONNECTED = 11;
    protected static final int MSG_CLIENT_DISCONNECTED = 12;
    protected static final int MSG_TRANSITION_TO_REQUEST_STORAGE_STATE = 13;
    protected static final int MSG_CANCEL_EXPIRED_CLEANUP_REQUESTS = 14;
    protected static final int MSG_REQUEST_RELEASE_LICENSES = 15;
    protected static final int MSG_CACHE_CLEANUP_SCHEDULED = 16;

    private static final String TAG = "ReadyNowCore:StateController";
    /**
     * While true, every message handled is logged.
     */
    private static final boolean DEBUG = true;

    private RNState mCurrentState;
    private Context mContext;
    private SystemFacade mSysFacade;
    private IRNStorageUtils mRNStorageUtils;
    private IStateListener mListener;
    private IMetricsManager mMetricsMgr;
    private PolicyManager mPolicyManager;
    private DatabaseHelper mDbHelper;
    private StateMessageHistory mStateMessageHistory;
    private RNHelper mRNHelper;
    private HandlerThread mStateHandlerThread;

    // State transition related members
    private Long mStateTransitionToken;
    private StateTransitionJob mPendingStateTransitionJob;
    private ReentrantLock mLock;
    private boolean mReprocessMessage;

    // Cummulative RN cache size cleanup task
    private LowStorageCleanupTask mRNCacheCleanupTask;

    // Cache Sync Request type
    private CacheRefreshRequest.RefreshType mRefreshRequestType = null;

    // Cache Cleanup request queue
    List<CacheCleanupRequest> mCacheCleanupRequests = Collections
            .synchronizedList(new ArrayList<CacheCleanupRequest>());

    // Cursor used by sync state to iterate over sync items
    private SyncListCursor mSyncListCursor;

    // State objects
    private ClientConnectState mClientConnectState;
    private QueueDownloadState mQueueDownloadState;
    private DequeueDownloadState mDequeueDownloadState;
    private ServerSyncState mSyncState;
    private DownloadingState mDownloadingState;
    private PauseSyncState mPauseSyncState;
    private SyncCompleteState mSyncCompleteState;
    private ScheduledState mScheduledState;
    private WaitingScheduleState mWaitingScheduleState;
    private LowStorageState mLowStorageState;
    private DisabledState mDisabledState;
    private WaitForStorageState mWaitForStorageState;
    private RequestStorageState mRequestStorageState;
    private ReleaseLicensesState mReleaseLicensesState;

    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final long TEN_MINUTES_IN_MILLIS = 10 * 60 * 1000;

    /** Content database cleanup task */
    private DBCleanupAsyncTask mDbCleanupTask;

    private ClientFacade mClientFacade;
    private ClientServiceConnection mClientConnection;

    private RNApplicationInterface mApp;

    public interface IStateListener {
        void onStateChanged(RNState from, RNState to);
    }

    /**
     * On Android low storage, starts a background task that deletes the
     * ReadyNow cache contents, unless such a task is already pending or
     * running.
     */
    public void onAndroidLowStorageLimitReached() {
        long rnCacheSize = mRNStorageUtils.getRNCacheSize(1);
        Log.i(TAG, "onAndroidLowStorageLimitReached. rnCacheSize : " + rnCacheSize);
        mMetricsMgr.reportAndroidLowStorageMetrics(rnCacheSize);

        int[] storageRoot = new int[1];
        storageRoot[0] = 1;

        // A new task starts only when none exists or the last one has finished. Its
        // onPostExecute() also nulls the field, so the next low-storage event can start another.
        if ((mRNCacheCleanupTask == null)
                || ((mRNCacheCleanupTask.getStatus() != AsyncTask.Status.RUNNING) && (mRNCacheCleanupTask
                        .getStatus() != AsyncTask.Status.PENDING))) {
            Log.w(TAG,
                    "On low space warning, ReadyNow cache size is NOT zero. No existing LowStorageCleanupTask, to create and run one");
            // Root 1 only. The whole current cache size of root 1 is requested, and clients are
            // not notified.
            mRNCacheCleanupTask = new LowStorageCleanupTask(mDbHelper, mContext, rnCacheSize,
                    storageRoot, false);
            mRNCacheCleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.w(TAG,
                    "On low space warning, ReadyNow cache size NOT zero. Cleanup is probably already running in the background");
        }
    }

    /**
     * Constructor.
     *
     * @param context
     *            Service context.
     */
    public StateController(Context context) {
        mContext = context;
        mApp = (RNApplicationInterface) mContext.getApplicationContext();
        mSyncListCursor = mApp.getSyncListCursor();
        // The thread must be started before initHandler(); its looper exists only once it runs.
        mStateHandlerThread = new HandlerThread("ReadyNowStateHandler");
        mStateHandlerThread.start();
        mRNStorageUtils = mApp.getStorageUtils();
        initHandler(mStateHandlerThread.getLooper());
        mSysFacade = mApp.getSystemFacade();
        // This uses mRNStorageUtils and mSysFacade, so both must be assigned above.
        setLowThresholdAllPartitionsConditional();
        mDbHelper = new DatabaseHelper(mContext);
        mStateMessageHistory = new StateMessageHistory(20);
        mRNHelper = mApp.getRNHelper();
        // The counter starts at 0, so tokens generated before the first transition are 0.
        mStateTransitionToken = 0L;
        mLock = new ReentrantLock();
        mReprocessMessage = false;
        mMetricsMgr = mApp.getMetricsManager();
        mPolicyManager = mApp.getPolicyManager();
    }

    /**
     * Don't set up cache trim threshold for storage root with no ReadyNow
     * content
     */
    public void setLowThresholdAllPartitionsConditional() {
        // For local storage, set up the cache trim threshold only if there is
        // existing Ready Now content.
        if (mRNStorageUtils.getRNCacheSize(1) > 0) {
            Log.d(TAG, "Storage root 1 has ready now content, setup cache trim threshold");
            setUpLowThreshold(1, false);
        }

        // For external storage (SD card), set up the cache trim threshold only
        // if there is existing Ready Now content.
        if (mRNStorageUtils.getRNCacheSize(3) > 0) {
            Log.d(TAG, "Storage root 3 has ready now content, setup cache trim threshold");
            setUpLowThreshold(3, false);
        }
    }

    /**
     * Sets up or disables the cache trim threshold on all partitions.
     *
     * @param disableMonitoring {@code true} if to disable monitoring, {@code false} to enable
     */
    public void setLowThresholdAllPartitions(boolean disableMonitoring) {
        Log.d(TAG, (disableMonitoring ? "Disabling" : "Setting up") + " cache trim thresholds on all partitions");
        // For local storage (absent external storage)
        setUpLowThreshold(1, disableMonitoring);

        // For external storage (SD card)
        setUpLowThreshold(3, disableMonitoring);

    }

    /**
     * Sets the cache trim threshold for a partition, or -1 to disable it.
     *
     * @param partition
     *            for which the threshold is to be set
     * @param disableMonitoring
     *            is true to disable, false to enable
     */
    public void setUpLowThreshold(int partition, boolean disableMonitoring) {
        final RNStorageThresholdCalculator thresholdCalculator = new RNStorageThresholdCalculator(mContext);
        switch (partition) {
        // For external storage (SD card)
        case 3:
            // -1 turns off the external trim threshold. Any root other than 3 takes the internal
            // branch.
            long lowExternalThreshold = -1;
            /*-
             * When monitoring is disabled, lowExternalThreshold = -1
             */
            if (!disableMonitoring) {
                lowExternalThreshold = thresholdCalculator.getCurrentExternalLowThreshold();
            }
            mSysFacade.setExternalCacheTrimThreshold(lowExternalThreshold);
            break;
        // For local storage (absent external storage)
        default:
            long lowInternalThreshold = -1;
            /*-
             * When monitoring is disabled, lowInternalThreshold = -1
             */
            if (!disableMonitoring) {
                lowInternalThreshold = thresholdCalculator.getCurrentInternalLowThreshold();
            }
            mSysFacade.setInternalCacheTrimThreshold(lowInternalThreshold);
            break;
        }
    }

    /**
     * Sets the available space threshold for a partition, or -1 to disable it.
     *
     * @param partition
     *            for which the threshold is to be set
     * @param disableMonitoring
     *            is true to disable, false to enable
     */
    public void setUpAvailableThresholdSetting(int partition, boolean disableMonitoring) {
        final RNStorageThresholdCalculator thresholdCalculator = new RNStorageThresholdCalculator(mContext);
        switch (partition) {
        // For external storage (SD card)
        case 3:
            // -1 turns off the external available-space threshold. Any root other than 3 is
            // treated as internal.
            long externalThreshold = -1;
            if (!disableMonitoring) {
                externalThreshold = thresholdCalculator.getCurrentExternalHighThreshold();
            }
            mSysFacade.setExternalAvailableThreshold(externalThreshold);
            break;
        // For local storage (absent external storage)
        default:
            long internalThreshold = -1;
            if (!disableMonitoring) {
                internalThreshold = thresholdCalculator.getCurrentInternalHighThreshold();
            }
            mSysFacade.setInternalAvailableThreshold(internalThreshold);
            break;
        }
    }

    public void initHandler(Looper looper) {
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (DEBUG) {
                    Log.i(TAG, " handleMessage: " + msg);
                }
                // Held for the whole dispatch. A transition queued from inside a state callback
                // takes the same ReentrantLock again on this thread, so it does not block.
                mLock.lock();
                try {
                    // Each pass runs any pending transition first, then the message. A state that
                    // calls reprocessCurrentMessage() makes the same message run again, now
                    // handled by the state it just moved to.
                    do {
                        mReprocessMessage = false;
                        // Transition has highest priority
                        processPendingStateTransitionLocked();
                        // Handle other messages
                        if (msg.what != MSG_STATE_TRANSITION) {
                            mStateMessageHistory.addStateMessageHistory(msg, getCurrentRNState(), getClientFacade(),
                                    getCurrentReadyNowItem());
                            handleMessageImplLocked(msg);
                        }
                    } while (mReprocessMessage);
                } catch (RuntimeException ex) {
                    Log.e(TAG, "handleMessage: handler throws exception: " + ex, ex);
                    dumpHistory();
                    // The history is logged first and then the exception is rethrown, so the
                    // failure still reaches the looper and is not swallowed.
                    throw ex;
                } finally {
                    mLock.unlock();
                }
            }

            private void processPendingStateTransitionLocked() {
                // Performing transition can potentially generate new pending transition.
                // Hence need to loop to make sure there is no pending transition before
                // reprocessing other messages.
                while (mPendingStateTransitionJob != null) {
                    StateTransitionJob j = mPendingStateTransitionJob;
                    mPendingStateTransitionJob = null;
                    if (performTransitionLocked(j)) {
                        // if transition succeeded, add it to history
                        Message msg = new Message();
                        msg.what = MSG_STATE_TRANSITION;
                        msg.obj = j;
                        mStateMessageHistory.addStateMessageHistory(msg, getCurrentRNState(), getClientFacade(),
                                getCurrentReadyNowItem());
                    }
                }
            }

            private void handleMessageImplLocked(Message msg) {
                switch (msg.what) {
                case MSG_CACHE_TRIM:
                    onCacheLimitReached(msg.arg1, (Long) msg.obj);
                    break;
                case MSG_SYS_STATE_CHANGED:
                    onSystemStateChanged();
                    break;
                case MSG_DEVICE_CACHEABLE:
                    onDeviceCacheable();
                    break;
                case MSG_RN_DISABLED:
                    onDisabled();
                    break;
                case MSG_STATUS_UPDATED:
                    onStatusUpdated((Status) msg.obj, msg.arg1);
                    break;
                case MSG_RN_ENABLED:
                    onEnabled();
                    break;
                case MSG_INIT_START:
                    onInitStart();
                    break;
                case MSG_CONFIG_CHANGED:
                    onConfigChanged();
                    break;
                case MSG_DB_CLEANUP_SCHEDULED:
                    onDatabaseCleanupScheduled();
                    break;
                case MSG_STORAGE_AVAILABLE:
                    onStorageAvailable(msg.arg1);
                    break;
                case MSG_CLIENT_CONNECTED:
                    onClientConnected();
                    break;
                case MSG_CLIENT_DISCONNECTED:
                    onClientDisconnected();
                    break;
                case MSG_TRANSITION_TO_REQUEST_STORAGE_STATE:
                    performTransitionToRequestStorageState();
                    break;
                case MSG_CANCEL_EXPIRED_CLEANUP_REQUESTS:
                    onCleanupExpiredRequestStorageRequests();
                    break;
                case MSG_REQUEST_RELEASE_LICENSES:
                    int numOfLicenses = msg.arg1;
                    Bundle bundle = msg.getData();
                    String mimeType = null;
                    // A missing or null mime_type leaves mimeType null.
                    if (bundle.getCharSequence("mime_type") != null) {
                        mimeType = bundle.getCharSequence("mime_type").toString();
                    }
                    IReadyNowDeleteCallback releaseLicensesCallback = (IReadyNowDeleteCallback) msg.obj;
                    onReleaseLicenses(numOfLicenses, mimeType, releaseLicensesCallback);
                    break;
                case MSG_CACHE_CLEANUP_SCHEDULED:
                    onCacheCleanupScheduled();
                    break;
                }
            }
        };
    }

    /**
     * @param job {@link StateTransitionJob}
     * @return true if transition succeeded, false if transition expired (ignored)
     */
    private boolean performTransitionLocked(StateTransitionJob job) {
        boolean bRet = false;

        RNState.checkState((job.getDestinationState() != null), "Perform %s to null destination state",
                job.toString());
        RNState.checkState((job.getSourceState() == getCurrentRNState()),
                "Perform %s when current state(%s) != job source", job.toString(),
                RNState.getSimpleName(getCurrentRNState()));

        // These are the same conditions as the checks above. A job that fails them, or whose token
        // is stale, makes this return false without changing state.
        if (job.getSourceState() == getCurrentRNState() && job.getDestinationState() != null) {
            if (isStateTransitionTokenExpired(job.getToken())) {
                Log.i(TAG, "Attempt to transition with incorrect token: " + job);
            } else {
                // if the destination state is not a predefined "syncing" state, clear the refresh request and
                // perform the schedule cleanup
                if (!(isDestinationASyncingState(job.getDestinationState()))) {
                    Log.i(TAG, "Destination state is not a syncing state. Performing cleanup when transitioning from : " + RNState.getSimpleName(getCurrentRNState()) + " to : " + RNState.getSimpleName(job.getDestinationState()));
                    clearRefreshRequest();
                    mApp.getScheduleManager().performCleanUp();
                }
                // update transition token and perform transition
                mStateTransitionToken++;
                // The listener is told before the source's onExit() runs, so it sees the change
                // while the old state is still active.
                if (mListener != null) {
                    mListener.onStateChanged(job.getSourceState(), job.getDestinationState());
                }
                if (job.getSourceState() != null) {
                    job.getSourceState().onExit();
                }
                mCurrentState = job.getDestinationState();
                // The token is taken after the increment, so the new state holds the current value
                // and its own jobs are valid.
                job.getDestinationState().setTransitionToken(generateStateTransitionToken());
                job.getDestinationState().onEnter();
                bRet = true;
            }
        }
        return bRet;
    }

    public RNState getCurrentRNState() {
        return mCurrentState;
    }

    public SyncListCursor getSyncListCursor() {
        return mSyncListCursor;
    }

    public ReadyNowItem getCurrentReadyNowItem() {
        SyncListCursor syncListCursor = getSyncListCursor();
        if (syncListCursor != null) {
            // Null when there is no cursor or no list for the current type.
            SyncListCursor.ItemList itemList = syncListCursor.getListForCurrentType();
            if (itemList != null) {
                return itemList.getCurrentItem();
            }
        }
        return null;
    }

    /**
     * There is only ONE pending transition job. A new job is only queued when
     * no other transition job is pending.
     *
     * @param job A {@link StateTransitionJob}
     */
    public void queueStateTransitionMessage(StateTransitionJob job) {
        RNState.checkState(job.getDestinationState() != null,
                "queueStateTransitionMessage with %s to null destination state", job.toString());
        RNState.checkState(job.getSourceState() == getCurrentRNState(),
                "queueStateTransitionMessage with %s when current state(%s) != job source", job.toString(),
                RNState.getSimpleName(getCurrentRNState()));
        RNState.checkState(!isStateTransitionTokenExpired(job.getToken()),
                "queueStateTransitionMessage in incorrect state: %s, job: %s", RNState.getSimpleName(getCurrentRNState()),
                job.toString());

        // The state and the token are read here without mLock. A transition that completes on the
        // handler thread after this point makes the job expire when it is performed, rather than
        // here.
        if (job.getSourceState() == getCurrentRNState()) {
            if (job.getDestinationState() != null) {
                if (!isStateTransitionTokenExpired(job.getToken())) {
                    mLock.lock();
                    try {
                        // Only one transition can be pending. A second job queued before the first
                        // runs is not stored.
                        RNState.checkState(mPendingStateTransitionJob == null, "Already pending state transition job when queuing");
                        if (mPendingStateTransitionJob == null) {
                            mPendingStateTransitionJob = job;
                            mHandler.sendEmptyMessage(MSG_STATE_TRANSITION);
                        }
                    } finally {
                        mLock.unlock();
                    }
                }
            }
        }
    }

    public void queueSystemStateChangedMessage() {
        Log.i(TAG, "Queue System State Changed Message");
        mHandler.sendEmptyMessage(MSG_SYS_STATE_CHANGED);
    }

    synchronized public void queueDeviceCacheableMessage() {
        mHandler.sendEmptyMessage(MSG_DEVICE_CACHEABLE);
        Log.i(TAG, "successfully sent deviceCacheableMessage to the queue");
    }

    synchronized public void queueCacheCleanupScheduled() {
        mHandler.sendEmptyMessage(MSG_CACHE_CLEANUP_SCHEDULED);
        Log.i(TAG, "successfully sent cacheCleanupMessage to the queue");
    }

    /**
     * To be called when current sync completes
     */
    synchronized public void clearRefreshRequest() {
        mRefreshRequestType = null;
    }

    /**
     * Getter for refresh request type
     * @return RefreshType
     */
    synchronized public CacheRefreshRequest.RefreshType getRefreshRequestType() {
        return mRefreshRequestType;
    }

    /**
     * Queues a storage cleanup request and schedules expiry of pending requests.
     *
     * @param requiredBytes The number of bytes of required from ReadyNow to
     *            free up in the cache.
     */
    public void queueRequestStorageMessage(long requiredBytes, int storageRoot, IReadyNowInternalStorageCleanupCallback internalCb, int pid) {
        String callee = mRNHelper.getAppNameByPID(pid);
        // Requests are stamped with the current time, which is what the expiry check measures
        // against. The last argument is whether the caller's app name equals that fixed package
        // name.
        mCacheCleanupRequests.add(new CacheCleanupRequest(requiredBytes, System.currentTimeMillis(), storageRoot, internalCb, callee.equals(Constants.AIV_PACKAGE_NAME)));
        mHandler.sendEmptyMessage(MSG_TRANSITION_TO_REQUEST_STORAGE_STATE);
        // One expiry pass is scheduled per request, ten minutes after it is queued.
        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_EXPIRED_CLEANUP_REQUESTS, TEN_MINUTES_IN_MILLIS);
    }

    public CacheCleanupRequest getPendingCleanupRequest() {
        // FIFO: the oldest request is handed out and removed from the queue. Null when the queue
        // is empty.
        CacheCleanupRequest rc = null;
        if (areTherePendingCleanupRequests()) {
            rc = mCacheCleanupRequests.get(0);
            mCacheCleanupRequests.remove(0);
        }
        return rc;
    }

    public boolean areTherePendingCleanupRequests() {
        return mCacheCleanupRequests != null && !mCacheCleanupRequests.isEmpty();
    }

    public void cancelAllPendingCleanupRequests() {
        // A synchronized list must be held while it is iterated, so no request is added or
        // removed by another thread during the pass.
        synchronized (mCacheCleanupRequests) {
            if (areTherePendingCleanupRequests()) {
                // Every queued request gets onCleanupFailed(). A RemoteException from one callback is
                // logged, and the loop moves on to the rest. The list is emptied either way.
                for (CacheCleanupRequest cacheCleanupRequest : mCacheCleanupRequests) {
                    try {
                        cacheCleanupRequest.getInternalCallback().onCleanupFailed();
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException while sending result through callback");
                    }
                }
            }
            if (mCacheCleanupRequests != null) {
                mCacheCleanupRequests.clear();
            }
        }
    }

    private void onCleanupExpiredRequestStorageRequests() {
        synchronized (mCacheCleanupRequests) {
            if (areTherePendingCleanupRequests()) {
                Iterator<CacheCleanupRequest> cacheCleanupRequestIter = mCacheCleanupRequests.iterator();
                while(cacheCleanupRequestIter.hasNext()) {
                    CacheCleanupRequest cacheCleanupRequest = cacheCleanupRequestIter.next();
                    // Only requests older than ten minutes (window > 600000 ms) are failed and
                    // removed. Newer ones stay queued for a later pass.
                    long windowInMillis = System.currentTimeMillis() - cacheCleanupRequest.getScheduledTime();
                    if (windowInMillis > TEN_MINUTES_IN_MILLIS) {
                        try {
                            cacheCleanupRequest.getInternalCallback().onCleanupFailed();
                        } catch (RemoteException e) {
                            Log.e(TAG,"RemoteException while sending result through callback");
                        }
                        cacheCleanupRequestIter.remove();
                    }
                }
            }
        }
    }

    /**
     * The comparisons are by reference, which works because each state getter creates its instance
     * once and then returns it. Calling this creates all seven syncing states if they do not exist
     * yet.
     */
    private boolean isDestinationASyncingState(RNState destState) {
        boolean isSyncing = false;
        if(destState == getServerSyncState()
                || destState == getClientConnectState()
                || destState == getQueueDownloadState()
                || destState == getDequeueDownloadState()
                || destState == getDownloadingState()
                || destState == getPauseSyncState()
                || destState == getSyncCompleteState()) {
            isSyncing = true;
        }
        return isSyncing;
    }

    /**
     * @param storageRoot on which cache trim trigger observed.
     * @param growthRate observed storage growth rate.
     */
    public void queueCacheTrimThresholdReachedMessage(int[] storageRoot, long[] growthRate) {
        // Only the first element of each array is read: arg1 carries the root, and obj carries the
        // boxed growth rate.
        Message msg = Message.obtain(mHandler, MSG_CACHE_TRIM, storageRoot[0], 0, growthRate[0]);
        mHandler.sendMessage(msg);
    }

    public void queueStorageAvailableMessage(int[] availableStorageRoot) {
        Message msg = Message.obtain(mHandler, MSG_STORAGE_AVAILABLE, availableStorageRoot[0], 0);
        mHandler.sendMessage(msg);
    }

    public void queueStatusUpdateMessage(int state) {
        Status downloadStatus = new Status(state, new Reason(0, ""), 0L);
        // arg1 is 0, so the update is recorded for id 0 and never matches the current sync item
        // unless its id is 0.
        Message msg = Message.obtain(mHandler, MSG_STATUS_UPDATED, 0/*dummy rn id*/, 0, downloadStatus);
        mHandler.sendMessage(msg);
    }

    public void queueDownloadPauseMessage(int rnID) {
        Log.i(TAG, "queueDownloadPausedMessage");
        Status status = new Status(6, new Reason(0, ""));
        Message msg = Message.obtain(mHandler, MSG_STATUS_UPDATED, status);
            msg.arg1 = rnID;
        mHandler.sendMessage(msg);
    }

    public void queueEnqueueFailureMessage(int rnID) {
        Log.i(TAG, "queueEnqueueFailedMessage");
        Status status = new Status(4, new Reason(0, ""));
        Message msg = Message.obtain(mHandler, MSG_STATUS_UPDATED, status);
        msg.arg1 = rnID;
        mHandler.sendMessage(msg);
    }

    public void queueEnqueueSuccessMessage(int rnID) {
        Log.i(TAG, "queueEnqueueSuccessMessage");
        Status status = new Status(3, new Reason(0, ""));
        Message msg = Message.obtain(mHandler, MSG_STATUS_UPDATED, status);
        msg.arg1 = rnID;
        mHandler.sendMessage(msg);
    }

    public void queueInitStartMessage() {
        mHandler.sendEmptyMessage(MSG_INIT_START);
    }

    public void queueConfigChangedMessage() {
        mHandler.sendEmptyMessage(MSG_CONFIG_CHANGED);
    }

    public void queueDbCleanupScheduled() {
        mHandler.sendEmptyMessage(MSG_DB_CLEANUP_SCHEDULED);
    }

    public void queueClientConnectMessage() {
        Message msg = Message.obtain(mHandler, MSG_CLIENT_CONNECTED);
        mHandler.sendMessage(msg);
    }

    public void queueClientDisconnectMessage() {
        mHandler.sendEmptyMessage(MSG_CLIENT_DISCONNECTED);
    }

    /**
     * @param status The status of the item
     */
    public void queueStatusUpdatedMessage(int rnId, Status status) {
        Message msg = Message.obtain(mHandler, MSG_STATUS_UPDATED, rnId, 0, status);
        mHandler.sendMessage(msg);
    }

    public void queueRNDisabledMessage() {
        mHandler.sendEmptyMessage(MSG_RN_DISABLED);
    }

    public void queueRNEnabledMessage() {
        mHandler.sendEmptyMessage(MSG_RN_ENABLED);
    }

    public void queueReleaseLicensesMessage(int numOfLicenses, String mimeType, IReadyNowDeleteCallback releaseLicensesCallback) {
        // A null callback leaves obj null. The mime type is always put in the bundle, so the
        // handler reads back null when none was given.
        Message msg = Message.obtain(mHandler, MSG_REQUEST_RELEASE_LICENSES, numOfLicenses, 0);
        if (releaseLicensesCallback != null) {
            msg.obj = releaseLicensesCallback;
        }
        Bundle bundle = new Bundle();
        bundle.putCharSequence("mime_type", mimeType);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * @param r The Runnable that will be executed.
     * @param delayMillis The delay (in milliseconds) until the Runnable will be executed.
     */
    public void queueDelayedMessage(Runnable r, long delayMillis){
        Log.i(TAG, "queueDelayedMessage");
        mHandler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    /**
     * @return ClientConnectState
     */
    public ClientConnectState getClientConnectState() {
        // Each state is created once and reused. The reference comparisons in
        // isDestinationASyncingState depend on this.
        if(mClientConnectState == null) {
            mClientConnectState = new ClientConnectState(mContext);
        }
        return mClientConnectState;
    }

    /**
     * @return QueueDownloadState
     */
    public QueueDownloadState getQueueDownloadState() {
        if(mQueueDownloadState == null) {
            mQueueDownloadState = new QueueDownloadState(mContext);
        }
        return mQueueDownloadState;
    }

    /**
     * @return DequeueDownloadState
     */
    public DequeueDownloadState getDequeueDownloadState() {
        if(mDequeueDownloadState == null) {
            mDequeueDownloadState = new DequeueDownloadState(mContext);
        }
        return mDequeueDownloadState;
    }
    /**
     * @return WaitingScheduleState
     */
    public WaitingScheduleState getWaitingScheduleState() {
        if(mWaitingScheduleState == null) {
            mWaitingScheduleState = new WaitingScheduleState(mContext);
        }
        return mWaitingScheduleState;
    }
    /**
     * @return ScheduledState
     */
    public ScheduledState getScheduledState() {
        if(mScheduledState == null) {
            mScheduledState = new ScheduledState(mContext);
        }
        return mScheduledState;
    }
    /**
     * @return ServerSyncState
     */
    public ServerSyncState getServerSyncState() {
        if(mSyncState == null) {
            mSyncState = new ServerSyncState(mContext);
        }
        return mSyncState;
    }
    /**
     * @return DownloadingState
     */
    public DownloadingState getDownloadingState() {
        if(mDownloadingState == null) {
            mDownloadingState = new DownloadingState(mContext);
        }
        return mDownloadingState;
    }
    /**
     * @return PauseSyncState
     */
    public PauseSyncState getPauseSyncState() {
        if(mPauseSyncState == null) {
            mPauseSyncState = new PauseSyncState(mContext);
        }
        return mPauseSyncState;
    }
    /**
     * @return SyncCompleteState
     */
    public SyncCompleteState getSyncCompleteState() {
        if(mSyncCompleteState == null) {
            mSyncCompleteState = new SyncCompleteState(mContext);
        }
        return mSyncCompleteState;
    }
    /**
     * @return WaitForStorageState
     */
    public WaitForStorageState getWaitForStorageState() {
        if(mWaitForStorageState == null) {
            mWaitForStorageState = new WaitForStorageState(mContext);
        }
        return mWaitForStorageState;
    }
    /**
     * @return LowStorageState
     */
    public LowStorageState getLowStorageState() {
        if(mLowStorageState == null) {
            mLowStorageState = new LowStorageState(mContext);
        }
        return mLowStorageState;
    }
    /**
     * @return RequestStorageState
     */
    public RequestStorageState getRequestStorageState() {
        if(mRequestStorageState == null) {
            mRequestStorageState = new RequestStorageState(mContext);
        }
        return mRequestStorageState;
    }
    /**
     * @return DisabledState
     */
    public DisabledState getDisabledState() {

        if(mDisabledState == null) {
            mDisabledState = new DisabledState(mContext);
        }
        return mDisabledState;
    }

    public ReleaseLicensesState getReleaseLicensesState() {
        if(mReleaseLicensesState == null) {
            mReleaseLicensesState = new ReleaseLicensesState(mContext);
        }
        return  mReleaseLicensesState;
    }

    /**
     * Triggers a full cache refresh
     */
    private void onDeviceCacheable() {
        Log.i(TAG, "Device is in cacheable state");
        // A non-null refresh type means a refresh is already running, so a second request is
        // dropped rather than queued.
        if (null == mRefreshRequestType) {
            if (null != mCurrentState) {
                mRefreshRequestType = CacheRefreshRequest.RefreshType.FULL_REFRESH;
                mCurrentState.onDeviceCacheable();
            } else {
                Log.i(TAG, "StateController, onDeviceCacheable, INITializing STATE");
                // With no state yet, onInitStart() queues the first transition, and this message
                // is sent again. The handler runs the pending transition before it dispatches the
                // resent message, so the new state receives it.
                onInitStart();
                queueDeviceCacheableMessage();
            }
        } else {
            Log.w(TAG, "a sync is already in progress for refreshType : " + (null != mRefreshRequestType ? (Object)mRefreshRequestType : "NULL") + ", dropping onDeviceCacheable");
        }
    }

    /**
     * Receives a status update from a content provider app
     *
     * @param status
     *            The status of the content
     * @param rnId
     *            The id
     */
    private void onStatusUpdated(Status status, int rnId) {
        Log.i(TAG, "In " + RNState.getSimpleName(getCurrentRNState()) + ", status update received for " + rnId);
        int reportedState = status.getState();
        if (null != mCurrentState) {
            // The database is updated for every status, even one for an item other than the
            // current sync item. The result is passed to the state only when the item matches.
            boolean updateSuccess = mDbHelper.updateStatusById(rnId, status) > 0;
            Log.w(TAG, "update to the database successful? " + updateSuccess);
            mMetricsMgr.reportMetricsOnStatusUpdated(status, rnId);

            // before forwarding the updates to the active sync item, check the
            // id matches
            ReadyNowItem curItem = getCurrentReadyNowItem();

            // Quota is adjusted for every reported item, not only the current one.
            manageQuota(curItem, rnId, status);
            if ((curItem != null) && (curItem.getReadyNowId() == rnId)) {
                Log.i(TAG, "passing update for current sync item to current state");
                // forward the update directly to the current state only if the
                // item ids match
                mCurrentState.onStatusUpdated(status, rnId, updateSuccess);
            } else {
                Log.i(TAG, "status: " + reportedState + ", update for id:" + rnId + " doesn't match a current sync id.");
                // if the item doesn't match current sync item, and is in
                // download progress, pause it
                if (StatesPool.DOWNLOAD_PROGRESS_INDICATING_STATES.contains(reportedState)) {
                    // A progress update for another item is paused only in states that do not
                    // manage downloads themselves. In the queue, downloading and pause states it
                    // is left alone.
                    if ((!mCurrentState.equals(getQueueDownloadState()))
                            && (!mCurrentState.equals(getDownloadingState()))
                            && (!mCurrentState.equals(getPauseSyncState()))) {
                        pauseLooseDownload(rnId);
                    }
                }
                if (curItem == null) {
                    Log.w(TAG, String.format("onStatusUpdated is ignored by %s because there is no current item",
                            RNState.getSimpleName(getCurrentRNState())));
                } else if (curItem.getReadyNowId() != rnId) {
                    Log.w(TAG, String.format(
                            "onStatusUpdated is ignored by %s because current rnID: %d != incoming rnID: %d",
                            RNState.getSimpleName(getCurrentRNState()), curItem.getReadyNowId(), rnId));
                }
            }
        } else {
            Log.i(TAG, "onStatusUpdated, no current state");
            onInitStart();
            // With no state yet, init is started and the same update is re-queued, so the new
            // state processes it.
            queueStatusUpdatedMessage(rnId, status);
        }
    }

    /**
     * In case of an arbitrary ID, or a ID that doesn't match current active
     * sync item, call this method to pause the download.
     *
     * @param rnId
     *            The id of the content item you want to pause the download for.
     */
    private void pauseLooseDownload(int rnId) {
        ReadyNowItem item = new ReadyNowItem();
        item.setId(rnId);
        ClientFacade clientFacade = getClientFacade();
        // A separate connection is opened only for this pause and reset afterwards. The cached
        // facade object itself is kept.
        boolean connectSuc = clientFacade.connectToClient(null);
        Log.i(TAG, "PauseLooseDL, connected to client:  " + connectSuc);
        if (connectSuc) {
            boolean downloadPausedSuc = clientFacade.pauseDownload(item);
            Log.i(TAG, "PauseLooseDL, download pause success? " + downloadPausedSuc);
            clientFacade.resetClientConnection();
            Log.i(TAG, "PauseLooseDL, client disconnected");
        } else {
            Log.i(TAG, "PauseLooseDL, couldn't connect to client to pause the loose download");
        }
    }

    /**
     * Manage Disk Quota for item based on item state: debit the quota for
     * state 9, credit it for states 13 and 16.
     *
     * @param curItem the current sync item, may be null
     * @param rnID the id of the item the status belongs to
     * @param status the reported status
     */
    private void manageQuota(ReadyNowItem curItem, int rnID, Status status) {

        boolean debit;
        int availableRoot = -1;
        long downloadedSize = status.getDownloadedSize();

        int reportedState = status.getState();
        // State 9 debits the quota; 13 and 16 credit it. Any other state returns with no quota
        // change.
        if (reportedState == 9) {
            debit = true;
        } else if ((reportedState == 16) || (reportedState == 13)) {
            debit = false;
        } else {
            // state doesn't affect the quota, do nothing
            return;
        }

        // Root and size come from the current item when the IDs match. Otherwise they come from
        // the item's database row. A reported size of 0 is replaced by the stored size.
        if (curItem != null && curItem.getReadyNowId() == rnID) {
            // if current sync item is linked with the status update, get
            // downloaded size and storage root from it directly
            availableRoot = curItem.getStorageRoot();
            // if the reported size is 0, use the current item's size
            if (downloadedSize == 0) {
                downloadedSize = curItem.getDownloadedSize();
            }
        } else {
            // otherwise query the database for the item
            String[] projection = {"downloaded_size", "storage_root"};
            Cursor cursor = mDbHelper.queryById(rnID, projection);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // if the reported size is 0, refer corresponding row in
                    // the database
                    if (downloadedSize == 0) {
                        downloadedSize = RNProvider.getLongOrZero(cursor, "downloaded_size");
                    }
                    availableRoot = RNProvider.getIntOrZero(cursor, "storage_root");
                }
                cursor.close();
            }
        }

        // in case row was not found or storage root is unknown, we can't manage
        // disk quota for the status update, return
        if (availableRoot == -1 || downloadedSize == 0) {
            return;
        }

        // get disk quota manager from app context
        IDiskQuotaManager quotaManager = mApp.getDiskQuotaManager();

        // finally allocate or consume appropriate quota for the downloaded
        // size
        if (!debit) {
            Log.i(TAG, "Credit " + downloadedSize + " bytes on root" + availableRoot + " for item with rnId: " + rnID + "  and state = " + status.getState());
            quotaManager.allocate(availableRoot, downloadedSize);
        } else {
            Log.i(TAG, "Debit " + downloadedSize + " bytes on root" + availableRoot + " for item with rnId: " + rnID + "  and state = " + status.getState());
            quotaManager.consume(availableRoot, downloadedSize);
        }
    }

    /**
     * LETS NOT MODIFY ANYTHING ELSE HERE....NOTIFY ANY OTHER TO JUST CLOSE
     */
    private void onDisabled() {
        Log.i(TAG, "Ready Now is disabled");
        if (mCurrentState != null) {
            mCurrentState.onDisabled();
        } else {
            Log.i(TAG, "StateController, onDisabled, transit from null to DisabledState");
            // With no state, the machine goes straight to the disabled state instead of through
            // onInitStart.
            StateTransitionJob transitionJob = new StateTransitionJob(null, getDisabledState(),
                    generateStateTransitionToken());
            queueStateTransitionMessage(transitionJob);
        }
    }

    /**
     * LETS NOT MODIFY ANYTHING ELSE HERE....NOTIFY ANY OTHER TO JUST OPEN UP
     */
    private void onEnabled() {
        Log.i(TAG, "Ready Now is enabled");
        // The trim thresholds are re-armed before the state is told. With no state yet, normal
        // init follows.
        setLowThresholdAllPartitionsConditional();
        if (null != mCurrentState) {
            mCurrentState.onEnabled();
        } else {
            Log.i(TAG, "StateController, onEnabled calls onInitStart");
            onInitStart();
        }
    }

    private void onInitStart() {
        Log.i(TAG, "ReadyNow initStart");
        if (null != mCurrentState) {
            // Init runs only once. After the first transition, later init requests are only
            // logged.
            Log.i(TAG, "Error: state already initialized");
        } else {
            queueTransitionToRightDestinationState();
        }
    }

    private void onCacheLimitReached(int storageRoot, long purgeGrowthRate) {
        Log.i(TAG, "Cache limit reached");
        mRNStorageUtils.setCurrentLowStorageRoot(storageRoot);
        switch (storageRoot) {
        case 1: // fall through
        case 2:
            SharedPreferencesUtils.setLastObservedInternalStorageGrowthRate(mContext, purgeGrowthRate);
            // The growth rate is compared with 60 times the policy rate. Example: a policy of 1000
            // gives a threshold of 60000. Only roots 1 and 2 report metrics; root 3 only stores
            // its rate.
            if (purgeGrowthRate > (mPolicyManager.getMaxExpectedWriteRatePolicy() * 60L)) {
                mMetricsMgr.reportGrowthRateMetrics(storageRoot, purgeGrowthRate);
            } // else, we don't care as growth is probably within our tolerance
            // levels
            break;

        case 3:
            SharedPreferencesUtils.setLastObservedExternalStorageGrowthRate(mContext, purgeGrowthRate);
            break;
        // An unknown root is logged but is still recorded as the current low root, and the event
        // is still forwarded to the state.
        default:
            Log.i(TAG, "Invalid storage root");
            break;
        }

        if (null != mCurrentState) {
            mCurrentState.onCacheLimitReached();
        } else {
            onInitStart();
        }
    }

    private void onStorageAvailable(int availableStorageRoot) {
        Log.i(TAG, "Storage available");
        mRNStorageUtils.setCurrentAvailableStorageRoot(availableStorageRoot);

        if (null != mCurrentState) {
            mCurrentState.onStorageAvailable();
        } else {
            onInitStart();
        }
    }

    private void onSystemStateChanged() {
        Log.i(TAG, "System state changed");
        if (null != mCurrentState) {
            mCurrentState.onSystemStateChanged();
        } else {
            // With no state, a system change is only logged and does not start init, unlike config
            // or storage events.
            Log.i(TAG, "StateController, onSystemStateChanged, no current state");
        }
    }

    private void onConfigChanged() {
        Log.i(TAG, "on Ready Now config changed");
        if (null != mCurrentState) {
            mCurrentState.onConfigChanged();
        } else {
            Log.i(TAG, "StateController, onConfigChanged, no current state");
            onInitStart();
        }
    }

    /**
     * Figures out the most appropriate destination state (disabled, low
     * storage or waiting for schedule) and queues the transition to it.
     */
    public void queueTransitionToRightDestinationState() {
        StateTransitionJob transitionJob;
        // Low thresholds are re-armed only for roots that hold content, and both available-space
        // thresholds are turned off.
        if (mApp.getPolicyManager().shouldReadyNowBeRunning()) {
            setLowThresholdAllPartitionsConditional();
            setUpAvailableThresholdSetting(1/* root 1 */, true/* disable */);
            setUpAvailableThresholdSetting(3/* root 3 */, true/* disable */);
            // Low storage is chosen only when a low root has been recorded (not -1) and that root
            // still lacks free space for ReadyNow. Otherwise the machine waits for the schedule.
            if (mRNStorageUtils.getCurrentLowStorageRoot() != -1
                    && !(mRNStorageUtils.checkFreeAvailableBytesForRN(mRNStorageUtils.getCurrentLowStorageRoot()))) {
                // The source is the current state, which is null on first init. That matches the
                // source check in performTransitionLocked.
                transitionJob = new StateTransitionJob(mCurrentState, getLowStorageState(),
                        generateStateTransitionToken());
            } else {
                transitionJob = new StateTransitionJob(mCurrentState, getWaitingScheduleState(),
                        generateStateTransitionToken());
            }
        } else {
            transitionJob = new StateTransitionJob(mCurrentState, getDisabledState(), generateStateTransitionToken());
        }
        queueStateTransitionMessage(transitionJob);
    }

    /**
     * Returns true if currently executing in the handler thread
     *
     * @return boolean
     */
    public boolean isOnHandlerThread() {
        // True only on the thread that owns the handler's looper.
        return (Looper.myLooper() == mHandler.getLooper());
    }

    /**
     * Check if the current thread matches the looper from
     * {@link StateController} handler.
     *
     * @param errMessage
     *            message of the exception thrown if the looper doesn't match
     */
    private void checkOnHandlerThread(String errMessage) {
        if (!isOnHandlerThread()) {
            throw new IllegalStateException(errMessage);
        }
    }

    /**
     * reprocess current message To be called after handler processing the
     * current message has transitioned to a new state
     */
    protected void reprocessCurrentMessage() {
        // The flag is read only by the handler loop. Setting it from another thread would have no
        // defined effect, so it is rejected with IllegalStateException.
        checkOnHandlerThread("reprocessCurrentMessage can only be called from " + "state controller handler thread");
        mReprocessMessage = true;
    }

    /**
     * Event handler when database cleanup scheduled, forwards it to the
     * current state.
     * If init start is needed, resends the message to handler queue after
     * the init start message.
     */
    private void onDatabaseCleanupScheduled() {
        Log.i(TAG, "DatabaseCleanupScheduled");
        if (null != mCurrentState) {
            mCurrentState.onDatabaseCleanupScheduled();
        } else {
            // Unlike onDeviceCacheable, this queues the init as a message. The two messages are
            // FIFO, so the init runs before the resent cleanup message.
            queueInitStartMessage();
            queueDbCleanupScheduled();
        }
    }

    /**
     * Triggers an idle cleanup sync
     */
    private void onCacheCleanupScheduled() {
        Log.i(TAG, "onCacheCleanupScheduled");
        if (null == mRefreshRequestType) {
            if (null != mCurrentState) {
                mRefreshRequestType = CacheRefreshRequest.RefreshType.CLEANUP;
                mCurrentState.onIdleSyncScheduled();
            } else {
                Log.i(TAG, "StateController, onCacheCleanupScheduled, INITializing STATE");
                // The init message is sent first, so the first transition happens before this
                // request is retried.
                queueInitStartMessage();
                queueCacheCleanupScheduled();
            }
        } else {
            Log.w(TAG, "a sync is already in progress for refreshType : " + (null != mRefreshRequestType ? (Object)mRefreshRequestType : "NULL") + ", dropping onCacheCleanupScheduled");
        }
    }

    private void onClientConnected() {
        Log.i(TAG, "StateController, onClientConnected");
        // Connect and disconnect events are dropped when no state exists.
        if (null != mCurrentState) {
            mCurrentState.onClientConnected();
        }
    }

    private void onClientDisconnected() {
        Log.i(TAG, "StateController, onClientDisconnected");
        if (null != mCurrentState) {
            mCurrentState.onClientDisconnected();
        }
    }

    private void performTransitionToRequestStorageState() {
        if (null != mCurrentState) {
            mCurrentState.onStorageCleanupRequest();
        } else {
            Log.i(TAG, "performTransitionToRequestStorageState(). currentState is null");
            onInitStart();
            // The request is retried after init. The expiry is pushed to ten minutes from now.
            // removeMessages drops every pending expiry message, including those scheduled for
            // earlier requests.
            mHandler.sendEmptyMessage(MSG_TRANSITION_TO_REQUEST_STORAGE_STATE);
            // Also re-enting cleanup requests expiry runnable.
            mHandler.removeMessages(MSG_CANCEL_EXPIRED_CLEANUP_REQUESTS);
            mHandler.sendEmptyMessageDelayed(MSG_CANCEL_EXPIRED_CLEANUP_REQUESTS, TEN_MINUTES_IN_MILLIS);
        }
    }

    private void onReleaseLicenses(int numOfLicenses, String mimeType, IReadyNowDeleteCallback releaseLicensesCallback) {
        ReleaseLicensesDataHelper releaseLicensesDataHelper = ReleaseLicensesDataHelper.getInstance();
        // The request data is stored in the shared helper before the state is notified. The state
        // reads it from there. With no state, the machine goes straight to the release-licenses
        // state.
        releaseLicensesDataHelper.setReleaseLicensesData(mimeType, numOfLicenses, releaseLicensesCallback);

        if (mCurrentState != null) {
            mCurrentState.onReleaseLicenseRequest();
        } else {
            StateTransitionJob transitionJob = new StateTransitionJob(null, getReleaseLicensesState(),
                    generateStateTransitionToken());
            queueStateTransitionMessage(transitionJob);
        }
    }

    public void cancelAllReleaseLicensesRequests() {
        ReleaseLicensesDataHelper.getInstance().clearAllReleaseLicensesData();
    }

    /**
     * Check if the token is expired
     * @param token The token to be checked
     * @return true if expired
     */
    private boolean isStateTransitionTokenExpired(Object token) {
        // The token must be a Long; it is compared by value, not by identity. It is expired as
        // soon as any transition has run since it was generated.
        return (mStateTransitionToken.longValue() != ((Long) token).longValue());
    }

    public Object generateStateTransitionToken() {
        // A snapshot of the counter. A job or state holding it stays valid only until the next
        // successful transition.
        return mStateTransitionToken;
    }

    public void resetClientConnection() {
        if (null != mClientFacade) {
            mClientFacade.resetClientConnection();
        }
        // The cached facade is dropped. The next getClientFacade() builds a new one and checks
        // useAivSdk() again.
        mClientFacade = null;
    }

    public void resetSyncListCursor() {
        mSyncListCursor.resetCursor();
    }

    public ClientFacade getClientFacade() {
        // It is created on first use. The SDK choice is fixed until resetClientConnection() drops
        // it.
        if (mClientFacade == null) {
            if (mApp.useAivSdk()) {
                Log.i(TAG, "getting AIV clientfacade");
                mClientFacade =  new AivClientFacade(mContext);
            } else {
                Log.i(TAG, "getting RN_Api clientfacade");
                mClientFacade =  new RNApiClientFacade(mContext);
            }
        }
        return mClientFacade;
    }

    public void registerListener(IStateListener rs) {
        // Only one listener is kept; registering replaces the previous one.
        mListener = rs;
    }

    public void unregisterListener(IStateListener rs) {
        // Unregistering only clears the listener if it is the same instance that is registered.
        if (mListener == rs) {
            mListener = null;
        }
    }

    public void dumpHistory() {
        Log.i(TAG, "=== begin message history (latest message on top) ===");
        int counter = 0;
        for (String item : mStateMessageHistory.getHistory()) {
            Log.i(TAG, String.format("%2d %s", ++counter, item));
        }
        Log.i(TAG, "=== end message history ===");
    }

    /**
     * Dump State information into file descriptor. Called from service dump handler
     * @param fd The file descriptor
     * @param writer The print writer
     * @param args The arguments
     */
    public void dump(@SuppressWarnings("unused") FileDescriptor fd, PrintWriter writer, @SuppressWarnings("unused") String[] args) {
        writer.println("State information:");
        int counter = 0;
        for (String item : mStateMessageHistory.getHistory()) {
            writer.printf("\t%2d %s%n", ++counter, item);
        }
    }

    /**
     * CacheCleanupTask run when Android reports low storage.
     * <p>
     * Executes on {@code AsyncTask.THREAD_POOL_EXECUTOR} to delete existing
     * ready now cache contents.
     * </p>
     */
    private class LowStorageCleanupTask extends CacheCleanupTask {
        public LowStorageCleanupTask(DatabaseHelper dbHelper, Context ctx, long requiredBytes, int[] storageRoot,
                boolean notifyClient) {
            super(dbHelper, ctx, requiredBytes, storageRoot, notifyClient);
            // Sets the cleanup reason recorded for this subclass.
            mCleanupReason = "AndroidLowStorageCleanup";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The base cleanup runs first. Each root's cache directory is then cleared.
            super.doInBackground(params);
            Log.i(TAG, "Completed cleaning up cache contents");
            // Clean up the ReadyNow cache directory of each storage root.
            for (int i = 0; i < mStorageRoot.length; i++) {
                mApp.getSystemFacade().cleanupCacheDirectory(mStorageRoot[i]);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            Log.i(TAG, "Android LowStorage Cleanup completed successfully");
            // This runs only when the task finishes normally. It lets
            // onAndroidLowStorageLimitReached start a fresh task.
            mRNCacheCleanupTask = null;
        }

        @Override
        public void completedCleanupStatus(int storageRoot, CleanupReport cleanupReport) {
            mApp.getMetricsManager().reportCleanup(storageRoot, "AndroidLowStorage", cleanupReport);
        }
    }

}

/*
 * Gives callers a download API by binding to a download service in another installed package and
 * forwarding each call over the AivDownloadSdk binder, packing requests and replies into Bundles.
 * The constructor binds at once; the binder then arrives asynchronously in onServiceConnected, and
 * each public call first checks it is off the main thread, then blocks in getService until that
 * binder is published. getPreferredBitrate reads the other package's shared preferences first and
 * asks the service only if they give no positive value, while getMaxPreferredDeviceBitrate reads
 * only the preferences. cleanup unbinds once, and finalization warns through the guard and unbinds
 * if cleanup was never called.
 */
package com.amazon.avod.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.AivPackageDetector;
import com.amazon.avod.sdk.internal.CleanupGuard;
import com.amazon.avod.sdk.internal.aidl.AivDownloadSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the Downloads interface for AIV.
 */
class AivDownloads implements Downloads {

    /**
     * Returned by getPreferredBitrate when the package detector finds no package; -1 is also the
     * "not found" value for every other bitrate lookup here.
     */
    private static final int CONNECTION_FAILURE_RETURN = -1;
    private static final String LOGGER_TAG = "AmazonVideo";

    private final Context mContext;
    private final DownloadsServiceConnection mConnection;
    private final DownloadEventListener mEventListener;
    private final AivPackageDetector mPackageDetector;
    private final Map<String, String> mVideoQualityMap;

    /**
     * mConnection is assigned before connect() runs, because connect() passes that field to
     * bindService; connect() throws IllegalStateException when no service resolves or binding
     * fails, so construction fails too.
     */
    public AivDownloads(Context context, DownloadEventListener eventListener) {
        mContext = context;
        mConnection = new DownloadsServiceConnection();
        mEventListener = eventListener;
        mPackageDetector = new AivPackageDetector(mContext.getPackageManager());
        mVideoQualityMap = createVideoQualityMap();

        mConnection.connect();
    }

    /**
     * Six request constants map to three key fragments; each CUST_PREF_OR_ variant shares its
     * fragment with the plain one and differs only through shouldDeferToUserPreference. Any other
     * string misses the map, and getMaxPreferredDeviceBitrate returns -1.
     */
    private Map<String, String> createVideoQualityMap() {
        Map<String, String> videoQualityMap = new HashMap<String, String>();

        videoQualityMap.put("QUALITY_GOOD", "good");
        videoQualityMap.put("CUST_PREF_OR_GOOD", "good");
        videoQualityMap.put("QUALITY_BETTER", "better");
        videoQualityMap.put("CUST_PREF_OR_BETTER", "better");
        videoQualityMap.put("QUALITY_BEST", "best");
        videoQualityMap.put("CUST_PREF_OR_BEST", "best");

        return videoQualityMap;
    }

    @Override
    public String enqueue(DownloadRequest request) throws EnqueueFailedException {
        // ServiceConnection callbacks arrive on the main thread, so waiting there in getService
        // for the binder would never return.
        checkOffMainThread();

        final Bundle responseBundle;
        try {
            // An interrupted wait and a failed remote call both become EnqueueFailedException,
            // with the original exception as cause.
            responseBundle = mConnection.getService().enqueue(marshallRequest(request));
        } catch (InterruptedException | RemoteException e) {
            Log.e(LOGGER_TAG, "enqueue interrupted", e);
            throw new EnqueueFailedException("Remote call failed", e);
        }

        // A reply without downloadKey counts as a failure; getInt gives 0 if the service also left
        // out errorCode.
        if (!responseBundle.containsKey("downloadKey")) {
            int errorCode = responseBundle.getInt("errorCode");
            throw EnqueueFailedException.forErrorCode(errorCode);
        }

        return responseBundle.getString("downloadKey");
    }

    /**
     * Optional fields are put only when non-null, so the service sees the key as absent instead of
     * holding null; the audio format goes as its toString text and visibility as a plain int.
     */
    private Bundle marshallRequest(DownloadRequest request) {
        Bundle bundle = new Bundle();

        bundle.putString("directedCustomerId", request.getOwnerId());
        bundle.putString("asin", request.getAsin());
        bundle.putString("location", request.getSdkDownloadLocation());
        bundle.putString("path", request.getDownloadRoot());

        if (request.getAppSpecificId() != null) {
            bundle.putString("owningAppSpecificId", request.getAppSpecificId());
        }
        if (request.getDownloadQuality() != null) {
            bundle.putString("quality", request.getDownloadQuality());
        }
        if (request.getAudioLanguage() != null) {
            bundle.putString("audioLanguage", request.getAudioLanguage());
        }
        if (request.getDownloadAudioFormat() != null) {
            bundle.putString("audioFormat", request.getDownloadAudioFormat().toString());
        }
        if (request.getNotificationVisibility() != null) {
            bundle.putInt("notificationVisibility", request.getNotificationVisibility().intValue());
        }

        return bundle;
    }

    @Override
    public List<String> remove(String... downloadKeys) {
        checkOffMainThread();

        try {
            // Keys being deleted and keys the service did not know are merged into one list; a
            // failed call gives an empty list, the same as a reply with neither key.
            final List<String> responses = new ArrayList<>();
            final Bundle responseBundle = mConnection.getService().remove(Arrays.asList(downloadKeys));
            if (responseBundle.containsKey("deletingDownloads")) {
                responses.addAll(responseBundle.getStringArrayList("deletingDownloads"));
            }
            if (responseBundle.containsKey("missingDownloads")) {
                responses.addAll(responseBundle.getStringArrayList("missingDownloads"));
            }
            return responses;
        } catch (InterruptedException | RemoteException e) {
            Log.e(LOGGER_TAG, "remove interrupted ", e);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean disableDownloadQueue() {
        checkOffMainThread();

        try {
            // false means either that the service refused or that the wait or remote call failed.
            return mConnection.getService().disableDownloadQueue();
        } catch (InterruptedException | RemoteException e) {
            Log.e(LOGGER_TAG, "disableDownloadQueue interrupted ", e);
            return false;
        }
    }

    @Override
    public boolean enableDownloadQueue() {
        checkOffMainThread();

        try {
            return mConnection.getService().enableDownloadQueue();
        } catch (InterruptedException | RemoteException e) {
            Log.e(LOGGER_TAG, "enableDownloadQueue interrupted ", e);
            return false;
        }
    }

    @Override
    public Collection<DownloadStatus> query(String... downloadKeys) {
        checkOffMainThread();

        final Bundle responseBundle;
        try {
            responseBundle = mConnection.getService().query(Arrays.asList(downloadKeys));
        } catch (InterruptedException | RemoteException e) {
            Log.e(LOGGER_TAG, "query operation interrupted ", e);
            return Collections.emptyList();
        }
        // One status is built per key in the states bundle; a key with no entry in the errors
        // bundle gets error 0.
        final Bundle multipleDownloadStates = responseBundle.getBundle("multipleDownloadStates");
        final Bundle multipleDownloadErrors = responseBundle.getBundle("multipleDownloadErrors");

        final List<DownloadStatus> responseList = new ArrayList<>();
        for (String key : multipleDownloadStates.keySet()) {
            String statusKey = multipleDownloadStates.getString(key);
            int error = multipleDownloadErrors.getInt(key, 0);
            DownloadStatus status = new DownloadStatus(key, DownloadState.fromSdkState(statusKey), error);
            responseList.add(status);
        }

        return responseList;
    }

    @Override
    public void cleanup() {
        mConnection.disconnect();
    }

    /**
     * Ensures that the current thread is not the main thread.
     */
    private void checkOffMainThread() {
        // Comparing the current thread's Looper with the main Looper; a thread with no Looper gets
        // null here and passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't call on main thread");
        }
    }

    @Override
    public int getPreferredBitrate(VideoFormat videoFormat) {
        checkOffMainThread();
        // With no package found the service is never asked; otherwise a -1 from preferences
        // triggers the service call, so e.g. HD_VIDEO with hd_bitrate stored as 0 ends up asking
        // the service.
        String aivPackageName = mPackageDetector.getAIVPackageName();
        int bandwidth;
        if (aivPackageName == null) {
            bandwidth = CONNECTION_FAILURE_RETURN;
        } else {
            bandwidth = getBitrateFromPreferences(videoFormat, aivPackageName);

            if (bandwidth == -1) {
                bandwidth = getBitrateFromApk(videoFormat);
            }
        }
        return bandwidth;
    }

    private int getBitrateFromPreferences(VideoFormat videoFormat, String aivPackageName) {
        try {
            // Reads the other package's SharedPreferences file; every format other than HD_VIDEO
            // uses the "sd_bitrate" key, and only a positive stored value is returned, so a
            // missing, zero or negative value falls through to -1.
            Context packageContext = mContext.createPackageContext(aivPackageName, Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sharedPreferences = packageContext.getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);

            String res = videoFormat == VideoFormat.HD_VIDEO ? "hd" : "sd";
            String key = res + "_bitrate";
            int preferredBitrate = sharedPreferences.getInt(key, -1);
            if (preferredBitrate > 0) {
                return preferredBitrate;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignore this - just fall back to the service
        }
        Log.w(LOGGER_TAG, "Couldn't find a valid bitrate in preferences, falling back to the service");
        return -1;
    }

    private int getBitrateFromApk(VideoFormat videoFormat) {
        final int bitrate;
        try {
            // The format's toString name is sent, and whatever the service returns is passed back
            // unchanged.
            bitrate = mConnection.getService().getPreferredBitrate(videoFormat.toString());
        } catch (InterruptedException | RemoteException e) {
            Log.e(LOGGER_TAG, "getPreferredBitrate operation interrupted ", e);
            return -1;
        }

        return bitrate;
    }

    @Override
    public int getMaxPreferredDeviceBitrate(String defaultQuality) {
        checkOffMainThread();

        String aivPackageName = mPackageDetector.getAIVPackageName();
        if (aivPackageName == null) {
            Log.e(LOGGER_TAG, "AIV must be installed to get preferred bitrate");
            return -1;
        }

        // Example: "CUST_PREF_OR_BETTER" maps to "better" and sets shouldDefer, so the keys read
        // are hd_better_bitrate, sd_better_bitrate and the cust_pref_ ones.
        String videoQuality = mVideoQualityMap.get(defaultQuality);
        if (videoQuality == null) {
            Log.e(LOGGER_TAG, "defaultQuality must be from SdkVideoQualityPreference");
            return -1;
        }

        boolean shouldDefer = shouldDeferToUserPreference(defaultQuality);

        return getMaxBitrateFromPreferences(aivPackageName, videoQuality, shouldDefer);
    }

    /**
     * Without deferring, an HD-capable device takes the larger of the HD and SD values for the
     * quality, and any other device takes the SD value. When deferring, the customer values win:
     * on HD, max of cust_pref_hd and cust_pref_sd, falling back to the HD value only when that max
     * is -1 (e.g. hd missing, sd 1500 gives 1500; both missing gives hd_better_bitrate). canPlayHD
     * defaults to false when unset.
     */
    private int getMaxBitrateFromPreferences(String aivPackageName, String videoQuality, boolean shouldDefer) {
        int bandwidth;
        try {
            Context packageContext = mContext.createPackageContext(aivPackageName, Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences preferences = packageContext.getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);

            int sdkClientHdBitrate = preferences.getInt("hd_" + videoQuality + "_bitrate", -1);
            int sdkClientSdBitrate = preferences.getInt("sd_" + videoQuality + "_bitrate", -1);
            boolean deviceSupportsHd = preferences.getBoolean("canPlayHD", false);

            if (!shouldDefer) {
                if (deviceSupportsHd) {
                    bandwidth = Math.max(sdkClientHdBitrate, sdkClientSdBitrate);
                } else {
                    bandwidth = sdkClientSdBitrate;
                }
            } else {
                int customerPreferenceSdBitrate = preferences.getInt("cust_pref_sd_bitrate", -1);

                if (deviceSupportsHd) {
                    int customerPreferenceHdBitrate = preferences.getInt("cust_pref_hd_bitrate", -1);
                    bandwidth = Math.max(customerPreferenceHdBitrate, customerPreferenceSdBitrate);
                    bandwidth = bandwidth == -1 ? sdkClientHdBitrate : bandwidth;
                } else {
                    bandwidth = customerPreferenceSdBitrate == -1 ? sdkClientSdBitrate : customerPreferenceSdBitrate;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGGER_TAG, "Couldn't get bitrate from preferences");
            return -1;
        }

        return bandwidth;
    }

    /**
     * Only these three constants defer to the customer's stored bitrate; the QUALITY_ constants
     * never do.
     */
    private boolean shouldDeferToUserPreference(String defaultQuality) {
        return "CUST_PREF_OR_GOOD".equals(defaultQuality) ||
                "CUST_PREF_OR_BETTER".equals(defaultQuality) ||
                "CUST_PREF_OR_BEST".equals(defaultQuality);
    }

    /**
     * Manages a connection to the AIV downloads service.
     */
    private final class DownloadsServiceConnection implements ServiceConnection {

        /**
         * The guard is both the lock and the wait/notify monitor for mServiceHolder; open and
         * close mark whether a live connection still needs cleanup, which finalize reports.
         */
        private final CleanupGuard mConnectionGuard = new CleanupGuard();

        /**
         * Non-null only between onServiceConnected and onServiceDisconnected; getService blocks
         * while it is null.
         */
        private AivDownloadSdk mServiceHolder = null;

        /**
         * True from a successful bindService until disconnect, so unbindService is called at most
         * once.
         */
        private boolean mBound = false;

        private void connect() {
            Intent bindIntent = getBindIntent();
            if (bindIntent == null) {
                throw new IllegalStateException("Missing AIV download service; is it installed?");
            }

            // BIND_AUTO_CREATE starts the service if needed and keeps the binding alive across
            // restarts; the outer mConnection field holds this same instance.
            boolean bound = mContext.bindService(bindIntent, AivDownloads.this.mConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            if (!bound) {
                throw new IllegalStateException("Could not bind to the service");
            }
            mBound = true;
        }

        private void disconnect() {
            synchronized (mConnectionGuard) {
                // Unbinds once, whether or not the service has connected yet; a second cleanup()
                // or a later finalization does nothing.
                if (mBound) {
                    mContext.unbindService(this);
                    mBound = false;
                    // Pairs with the open in onServiceConnected, so a later finalize finds the
                    // guard closed and does not warn.
                    mConnectionGuard.close();
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                // The warning is checked before disconnect closes the guard, so a connection left
                // open by the caller is reported; super.finalize runs even if either step throws.
                mConnectionGuard.warnIfOpen();
                disconnect();
            } finally {
                super.finalize();
            }
        }

        @Override
        public void onServiceConnected(final ComponentName name,
                final IBinder binder) {
            // An attach failure is only swallowed, so the service stays usable for calls even when
            // events never arrive.
            Log.i(LOGGER_TAG, "SDK connected to AIV Downloads");
            synchronized (mConnectionGuard) {
                // The holder is set and notifyAll is sent under one lock, so every thread waiting
                // in getService sees the new holder when it wakes.
                mServiceHolder = AivDownloadSdk.Stub.asInterface(binder);
                mConnectionGuard.open("download connection");
                try {
                    mServiceHolder.attachDownloadEventListener(new DownloadEventReceiver(mEventListener));
                } catch (RemoteException e) {
                    //no action needed to handle this, event listeners just won't work
                }
                mConnectionGuard.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.w(LOGGER_TAG, "SDK unexpectedly disconnected");
            synchronized (mConnectionGuard) {
                // Clearing the holder makes later calls block in getService until the system
                // reconnects the still-bound service and onServiceConnected runs again.
                mServiceHolder = null;
                mConnectionGuard.close();
            }
        }

        /**
         * Gets the connected AIV download service. If the service is not connected, will wait until one becomes
         * available or we're interrupted.
         */
        public AivDownloadSdk getService() throws InterruptedException {
            synchronized (mConnectionGuard) {
                // The loop re-checks after each wake, which covers spurious wakeups and a
                // disconnect that slips in before the waiter runs; only interruption ends an
                // unanswered wait.
                while (mServiceHolder == null) {
                    mConnectionGuard.wait();
                }

                return mServiceHolder;
            }
        }

        private Intent getBindIntent() {
            // Resolves an implicit intent named after the AIDL interface, then returns an explicit
            // intent for the resolved component, since bindService needs an explicit intent on
            // newer Android releases; null means nothing resolved, which connect turns into an
            // exception.
            Intent intent = new Intent(AivDownloadSdk.class.getName());

            ResolveInfo resolveInfo = mContext.getPackageManager().resolveService(intent, 0);
            if (resolveInfo == null) {
                return null;
            }

            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;

            return new Intent().setClassName(packageName, className);
        }
    }
}

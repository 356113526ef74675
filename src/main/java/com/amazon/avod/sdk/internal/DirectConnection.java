/*
 * Wraps another AivConnection and forwards nearly every call to it unchanged. Only the four
 * screen-opening methods (watchlist, home, YVL and downloads) first try to start an activity
 * directly from a fixed intent action. They call the wrapped connection only when no activity
 * resolves that action. Connecting succeeds only if the wrapped connection connects and one of the
 * known app packages is installed. Direct launches always start on the main thread: when called
 * from another thread, the start is posted to a handler.
 */
package com.amazon.avod.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.avod.sdk.CacheLevel;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.FeatureSupportResponse;
import com.amazon.avod.sdk.PlaybackStateEventListener;
import com.amazon.avod.sdk.PlaybackSupportResponse;
import com.amazon.avod.sdk.ResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * Decorated connection which implements direct page launch functionality.
 * If no activities which can be matched and launched via direct page launch are found in the
 * installed AIV application, fall back to the wrapped connection.
 */
public class DirectConnection implements AivConnection {
    /**
     * Receives every call this class does not handle itself, and also the four show calls whenever
     * direct launch is unavailable.
     */
    private final AivConnection mFallbackConnection;

    private final AivPackageDetector mPackageDetector;
    /**
     * The two-argument constructor binds this handler to the main looper; it runs activity starts
     * requested from background threads.
     */
    private final Handler mUiHandler;
    private final Context mContext;

    /**
     * Takes all collaborators explicitly; the constructor below supplies a main-looper handler and
     * a detector built from the context's PackageManager.
     */
    DirectConnection(final AivConnection fallbackConnection,
                     final Handler uiHandler,
                     final AivPackageDetector packageDetector,
                     final Context context) {
        mFallbackConnection = fallbackConnection;
        mUiHandler = uiHandler;
        mPackageDetector = packageDetector;
        mContext = context;
    }

    DirectConnection(final Context context, final AivConnection fallbackConnection) {
        this(fallbackConnection, new Handler(Looper.getMainLooper()),
             new AivPackageDetector(context.getPackageManager()), context);
    }

    @Override
    public boolean tryConnect() {
        // The wrapped connection is always attempted first, even if the app turns out to be
        // missing; && then skips the package check when that attempt failed.
        final boolean connectionSuccess = mFallbackConnection.tryConnect();
        return connectionSuccess && mPackageDetector.checkForAIVInstallation();
    }

    @Override
    public void disconnect() {
        mFallbackConnection.disconnect();
    }

    @Override
    public boolean isConnected() {
        return mFallbackConnection.isConnected();
    }

    @Override
    public void playVideo(final String asin,
                          final Map<String, String> parameters) {
        mFallbackConnection.playVideo(asin, parameters);
    }

    @Override
    public void attachPlaybackStateEventListener(PlaybackStateEventListener listener) {
        mFallbackConnection.attachPlaybackStateEventListener(listener);
    }

    @Override
    public void queryPlaybackSupport(final PlaybackSupportResponse responseHandler) {
        mFallbackConnection.queryPlaybackSupport(responseHandler);
    }

    @Override
    public void queryFeatureSupport(final FeatureSupportResponse callback) {
        mFallbackConnection.queryFeatureSupport(callback);
    }

    @Override
    public void prepareVideo(final String asin, final ResponseHandler responseHandler) {
        mFallbackConnection.prepareVideo(asin, responseHandler);
    }

    @Override
    public void teardownPreparedVideo(final ResponseHandler responseHandler) {
        mFallbackConnection.teardownPreparedVideo(responseHandler);
    }

    @Override
    public void whisperCacheContent(final List<String> assetIds, final CacheLevel cacheLevel) {
        mFallbackConnection.whisperCacheContent(assetIds, cacheLevel);
    }

    @Override
    public void showDetailPage(final String asin) {
        mFallbackConnection.showDetailPage(asin);
    }

    @Override
    public void showWatchlist() {
        // tryLaunchActivity returns false only when no activity matches the action, so the wrapped
        // connection handles the request in that case.
        if (!tryLaunchActivity(Constants.DirectActivityLaunchActions.WATCHLIST)) {
            mFallbackConnection.showWatchlist();
        }
    }

    @Override
    public void showHomeScreen() {
        if (!tryLaunchActivity(Constants.DirectActivityLaunchActions.HOME_SCREEN)) {
            mFallbackConnection.showHomeScreen();
        }
    }

    @Override
    public void showYVL() {
        if (!tryLaunchActivity(Constants.DirectActivityLaunchActions.YVL)) {
            mFallbackConnection.showYVL();
        }
    }

    @Override
    public void showYVLOnDevice() {
        // The on-device YVL screen is reached through the DOWNLOADS launch action.
        if (!tryLaunchActivity(Constants.DirectActivityLaunchActions.DOWNLOADS)) {
            mFallbackConnection.showYVLOnDevice();
        }
    }

    @Override
    public void performSearch(final String searchString) {
        mFallbackConnection.performSearch(searchString);
    }

    @Override
    public void browse(final Constants.ContentType categoryName, final String subCategoryName,
                       final boolean primeOnly) {
        mFallbackConnection.browse(categoryName, subCategoryName, primeOnly);
    }

    @Override
    public void browse(final Constants.ContentType categoryName, final String subCategoryName,
                       final String ageFilter, final boolean primeOnly) {
        mFallbackConnection.browse(categoryName, subCategoryName, ageFilter, primeOnly);
    }

    @Override
    public void addToWatchlist(final String asin, final ResponseHandler responseCallback) {
        mFallbackConnection.addToWatchlist(asin, responseCallback);
    }

    @Override
    public void removeFromWatchlist(final String asin, final ResponseHandler responseCallback) {
        mFallbackConnection.removeFromWatchlist(asin, responseCallback);
    }

    private boolean tryLaunchActivity(final Constants.DirectActivityLaunchActions action) {
        final Intent intent = new Intent(action.getIntentAction());
        intent.putExtra("refMarker", action.getDefaultRefMarker());
        // Starting an activity from a non-activity context requires NEW_TASK. SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance of the target on the stack instead of adding
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Is there any activity that can handle the Intent?
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            // Nothing is launched here, and returning false makes the caller fall back to the
            // wrapped connection.
            Log.w("AmazonInstantVideoSDK", String.format(
                    "Installed AIV version does not support direct %s page launch by intent action: %s",
                    action.name(), intent.getAction()));
            return false;
        }

        // On the main thread the activity starts at once. From any other thread the start is
        // posted, so this method returns before the activity has actually been started.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mContext.startActivity(intent);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(intent);
                }
            });
        }

        // True means a matching activity was found and its start was issued or queued, not that
        // the screen is already showing.
        return true;
    }
}

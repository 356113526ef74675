/*
 * Declares what a connection to the video app offers: connecting, playback and its preparation,
 * support queries, caching hints, navigation to app pages, search, browsing and watchlist edits.
 * Only tryConnect and isConnected return values, so every other answer arrives through the
 * handler, callback or listener passed in.
 */
package com.amazon.avod.sdk.internal;

import com.amazon.avod.sdk.CacheLevel;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.FeatureSupportResponse;
import com.amazon.avod.sdk.PlaybackStateEventListener;
import com.amazon.avod.sdk.PlaybackSupportResponse;
import com.amazon.avod.sdk.ResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * A connection to the video app.
 */
interface AivConnection {
    boolean tryConnect();

    void disconnect();

    boolean isConnected();

    void playVideo(String asin, Map<String, String> parameters);

    void attachPlaybackStateEventListener(PlaybackStateEventListener listener);

    void queryPlaybackSupport(PlaybackSupportResponse responseHandler);

    void queryFeatureSupport(FeatureSupportResponse callback);

    void prepareVideo(String asin, ResponseHandler responseHandler);

    void teardownPreparedVideo(ResponseHandler responseHandler);

    void whisperCacheContent(List<String> assetIds, CacheLevel cacheLevel);

    void showDetailPage(String asin);

    void showWatchlist();

    void showHomeScreen();

    void showYVL();

    void showYVLOnDevice();

    void performSearch(String searchString);

    void browse(Constants.ContentType categoryName, String subCategoryName, boolean primeOnly);

    /**
     * Same as the other browse overload, plus an age filter string.
     */
    void browse(Constants.ContentType categoryName, String subCategoryName, String ageFilter, boolean primeOnly);

    void addToWatchlist(String asin, ResponseHandler responseCallback);

    void removeFromWatchlist(String asin, ResponseHandler responseCallback);
}

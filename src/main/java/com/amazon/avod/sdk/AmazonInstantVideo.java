/*
 * Gives apps their entry to the video app. getDownloads is static, so it builds a downloads
 * connection from a context and a download event listener without needing an instance of this
 * class.
 */
package com.amazon.avod.sdk;

import android.content.Context;

/**
 * Entry point of the video app's SDK.
 */
public class AmazonInstantVideo {

    public AmazonInstantVideo(final Context context) {
    }

    /**
     * Connects to the video app's download service. Throws IllegalStateException when the service
     * is missing or can't be bound; the connection completes asynchronously.
     */
    public static Downloads getDownloads(final Context context, final DownloadEventListener eventListener) {
        return new AivDownloads(context, eventListener);
    }

    /** Releases what this SDK instance holds; each Downloads is cleaned up on its own. */
    public void cleanup() {
    }
}

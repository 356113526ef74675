/*
 * Remembers where a resource was opened by capturing a Throwable's stack trace and clears it on
 * close. warnIfOpen logs that trace as a warning if it is still set.
 */
package com.amazon.avod.sdk.internal;

import android.util.Log;

/**
 * Tracks a resource that must be closed, and warns when one is left open.
 */
public class CleanupGuard {

    private Throwable mOpenSite;

    /** Marks the resource open; what must close it is named in the warning. */
    public void open(final String closer) {
        // Opening again replaces the earlier site, so only the latest open is reported.
        mOpenSite = new Throwable("Opened here; " + closer + " must be closed");
    }

    public void close() {
        mOpenSite = null;
    }

    public void warnIfOpen() {
        if (mOpenSite != null) {
            Log.w("AmazonVideo", "A resource was not cleaned up", mOpenSite);
        }
    }
}

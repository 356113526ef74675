/*
 * Receives download events from the SDK service over a Binder interface, reads each event's fields
 * out of a Bundle, and hands them to the client's DownloadEventListener on the main thread. State
 * strings are mapped through DownloadState.fromSdkState, so an unknown string reaches the client
 * as a null state. Events that fail a consistency check are logged as errors but are still
 * forwarded unchanged.
 */
package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;

class DownloadEventReceiver extends SdkDownloadEventListener.Stub {
    private final DownloadEventListener mClientListener;
    private final Handler mMainThreadHandler;

    public DownloadEventReceiver(DownloadEventListener clientListener) {
        mClientListener = clientListener;
        // Bound to the main looper so client callbacks run on the UI thread rather than on the
        // Binder thread that invokes the Stub methods.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDownloadStateChange(Bundle event) throws RemoteException {
        final String downloadKey = event.getString("downloadKey");
        final DownloadState downloadState = DownloadState.fromSdkState(event.getString("downloadState"));
        // Missing integer fields default to 0, which the check below reads as "no code".
        final int errorCode = event.getInt("errorCode", 0);
        final int unavailableReason = event.getInt("unavailableReason", 0);

        // An event is inconsistent when the key or state is missing, when an error state arrives
        // with no error code, or when UNAVAILABLE arrives with no reason.
        boolean weGotJunk = (downloadKey == null ||
                downloadState == null ||
                downloadState == DownloadState.PERMANENT_ERROR && errorCode == 0 ||
                downloadState == DownloadState.TRANSIENT_ERROR && errorCode == 0 ||
                downloadState == DownloadState.UNAVAILABLE && unavailableReason == 0);

        if (weGotJunk) {
            Log.e("AmazonVideo", "Bad SDK event. Report to AIV team with this data: " + event.toString());
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The two codes are merged with bitwise OR into one int; with errorCode 0 and
                // unavailableReason 7 the client receives 7.
                mClientListener.onDownloadStateChanged(downloadKey, downloadState, errorCode | unavailableReason);
            }
        });
    }

    @Override
    public void onDownloadProgressChange(Bundle event) throws RemoteException {
        final String downloadKey = event.getString("downloadKey");
        final DownloadState downloadState = DownloadState.fromSdkState(event.getString("downloadState"));
        // Defaults to -1 so that a missing progress value fails the progress >= 0 check.
        final int progress = event.getInt("progress", -1);

        // A progress event counts as consistent only in the DOWNLOADING state with a key and a
        // non-negative progress.
        final boolean weGotJunk = (!(downloadKey != null &&
                downloadState != null &&
                downloadState == DownloadState.DOWNLOADING &&
                progress >= 0));

        if (weGotJunk) {
            Log.e("AmazonVideo", "Bad SDK event. Report to AIV team with this data: " + event.toString());
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mClientListener.onDownloadProgressChange(downloadKey, progress);
            }
        });
    }
}

/*
 * Declares two callbacks keyed by download key: one for a state change with a service error code,
 * one for progress as a percent.
 */
package com.amazon.avod.sdk;

/**
 * Told of the video app's download events, on the main thread.
 */
public interface DownloadEventListener {

    void onDownloadStateChanged(String downloadKey, DownloadState newState, int serviceErrorCode);

    void onDownloadProgressChange(String downloadKey, int progressPercent);
}

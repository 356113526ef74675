/*
 * Lists download states and maps each to the string the SDK sends; DownloadEventReceiver decodes
 * incoming state strings through fromSdkState.
 */
package com.amazon.avod.sdk;

public enum DownloadState {
    QUEUED("QUEUED"),
    DOWNLOADING("DOWNLOADING"),
    DOWNLOADED("DOWNLOADED"),
    DELETED("DELETED"),
    DELETING("DELETING"),
    UNAVAILABLE("UNAVAILABLE"),
    TRANSIENT_ERROR("TRANSIENT_ERROR"),
    PERMANENT_ERROR("PERMANENT_ERROR"),
    READ_ONLY("READ_ONLY");

    private final String mSdkState;

    DownloadState(String sdkState) {
        mSdkState = sdkState;
    }

    static DownloadState fromSdkState(String sdkState) {
        for (DownloadState state : values()) {
            if (state.mSdkState.equals(sdkState)) {
                return state;
            }
        }

        // Null for an unknown or null string, which the event receiver treats as a bad event.
        return null;
    }
}

/*
 * Immutable snapshot of one download's key, state and error code. Equality and hash depend only on
 * the key, so two statuses for the same download with different states or codes compare equal.
 */
package com.amazon.avod.sdk;

public class DownloadStatus {
    private final String mDownloadKey;
    private final DownloadState mState;
    /**
     * No range check is applied to the code.
     */
    private final int mErrorCode;

    DownloadStatus(String downloadKey, DownloadState state, int errorCode) {
        mDownloadKey = downloadKey;
        mState = state;
        mErrorCode = errorCode;
    }

    public String getDownloadKey() {
        return mDownloadKey;
    }

    public DownloadState getState() {
        return mState;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DownloadStatus that = (DownloadStatus) o;

        // State and error code are not compared.
        return mDownloadKey.equals(that.mDownloadKey);
    }

    @Override
    public int hashCode() {
        return mDownloadKey.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "mDownloadKey='" + mDownloadKey + '\'' +
                ", mState=" + mState +
                ", mErrorCode=" + mErrorCode +
                '}';
    }
}

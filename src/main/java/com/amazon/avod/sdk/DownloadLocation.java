/*
 * Maps storage locations to the strings the SDK uses; SD_CARD travels as "SDCARD", so conversions
 * must go through getSdkLocation and fromSdkLocation rather than name().
 */
package com.amazon.avod.sdk;

/**
 * External or internal storage.
 */
public enum DownloadLocation {
    INTERNAL("INTERNAL"),
    SD_CARD("SDCARD");

    private final String mSdkDownloadLocation;

    DownloadLocation(String sdkDownloadLocation) {
        mSdkDownloadLocation = sdkDownloadLocation;
    }

    String getSdkLocation() {
        return mSdkDownloadLocation;
    }

    static DownloadLocation fromSdkLocation(String sdkLocation) {
        for (DownloadLocation location : values()) {
            if (location.mSdkDownloadLocation.equals(sdkLocation)) {
                return location;
            }
        }

        // Unmatched or null input yields null.
        return null;
    }
}

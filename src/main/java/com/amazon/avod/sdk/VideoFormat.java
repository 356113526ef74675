/*
 * Pairs each video format with its string from ParameterKeys.SdkVideoFormat; toString returns that
 * string and fromSdkVideoFormat turns it back into the constant.
 */
package com.amazon.avod.sdk;

public enum VideoFormat {
    UHD_VIDEO(ParameterKeys.SdkVideoFormat.UHD_VIDEO),
    HD_VIDEO(ParameterKeys.SdkVideoFormat.HD_VIDEO),
    SD_VIDEO(ParameterKeys.SdkVideoFormat.SD_VIDEO);
    
    private final String mVideoFormat;
    
    private VideoFormat(final String sdkVideoFormat) {
        mVideoFormat = sdkVideoFormat;
    }

    static VideoFormat fromSdkVideoFormat(final String sdkVideoFormat) {
        
        for (final VideoFormat videoFormat : VideoFormat.values()) {
            if (videoFormat.mVideoFormat.equals(sdkVideoFormat)) {
                return videoFormat;
            }
        }
        
        // Reached for null or for any string that matches no constant, so callers get null instead
        // of an exception.
        return null;
    }
    
    @Override
    public String toString() {
        return mVideoFormat;
    }
    
}

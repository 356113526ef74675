package com.amazon.avod.sdk;

/**
 * Defines the audio formats for a download request.
 */
public enum DownloadAudioFormat {
    /** Stereo audio format. */
    STEREO        ("STEREO"),
    /** Dolby 5.1 surround audio format. */
    AC_3_5_1     ("AC_3_5_1"),
    /** Dolby 7.1 surround audio format. */
    AC_3_7_1     ("AC_3_7_1");

    private final String mFormat;

    private DownloadAudioFormat(final String format) {
        mFormat = format;
    }

    @Override
    public String toString() {
        // Returns the stored format string rather than name(), so this text is kept separate from
        // the constant name.
        return mFormat;
    }
}

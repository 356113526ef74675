package com.amazon.readynowcore.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Provides methods for accessing ReadyNow settings.
 */
public final class SettingsHelper {

    private static final String TAG = "ReadyNowCore:SettingsHelper";

    private static final String KEY_DOWNLOAD_VIDEOS_TO_EXTERNAL_SDCARD = "download_pref_videos";
    private static final int DEFAULT_VALUE_DOWNLOAD_VIDEOS_TO_EXTERNAL_SDCARD = 0;

    /**
     * @return whether ReadyNow is enabled in the global settings; enabled while unset
     */
    public static boolean isEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "ready_now_enabled", 1) == 1;
    }

    /**
     * Set ReadyNow to be enabled in the global settings
     * @param enabled {@code true} to enable ReadyNow
     */
    public static void setEnabled(Context context, boolean enabled) {
        // The value is stored as 1 or 0 under ready_now_enabled. Writing Settings.Global needs a
        // system-granted permission; without it, putInt throws SecurityException.
        int enabledInt = enabled ? 1 : 0;
        Log.d(TAG, "Setting ready now global setting, ready_now_enabled = " + enabledInt);
        Settings.Global.putInt(context.getContentResolver(), "ready_now_enabled", enabledInt);
    }

    /**
     * Whether ReadyNow may download videos to the external SD card instead of
     * internal storage
     */
    public static boolean allowVideosOnExternalSdCard(Context context) {
        int downloadPref = Settings.Secure.getInt(context.getContentResolver(),
                                                  KEY_DOWNLOAD_VIDEOS_TO_EXTERNAL_SDCARD,
                                                  DEFAULT_VALUE_DOWNLOAD_VIDEOS_TO_EXTERNAL_SDCARD);

        // Only the value 1 allows the SD card. A missing key falls back to 0, and every other
        // value also means no.
        return (1 == downloadPref);
    }
}

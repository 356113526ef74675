/*
 * Gathers app-wide constants: job ids, which jobIdString turns into names for logs, along with
 * default values, preference and setting keys, enums for content, partition and card format types,
 * and debug switches.
 */
package com.amazon.readynowcore;

import android.os.Build;

public class Constants {
    public final static int CACHE_REFRESH_JOB_ID = 1;
    public final static int DB_CLEANUP_JOB_ID = 2;
    public final static int CACHE_CLEANUP_JOB_ID = 3;


    /**
     * Any id other than the three job ids maps to "UNIDENTIFIED_JOB_ID"; for example,
     * jobIdString(7) returns that name.
     */
    public static String jobIdString(int jobId) {
        switch (jobId) {
            case CACHE_REFRESH_JOB_ID: return "CACHE_REFRESH_JOB_ID";
            case DB_CLEANUP_JOB_ID: return "DB_CLEANUP_JOB_ID";
            case CACHE_CLEANUP_JOB_ID: return "CACHE_CLEANUP_JOB_ID";
            default: return "UNIDENTIFIED_JOB_ID";
        }
    }

    public final static int TEST_RNID = 0;

    public static final int DEFAULT_LICENSES_TO_CLEANUP = 0;
    public static final int DEFAULT_VIDEO_CONTENT_PREFERRED_BITRATE = 766425;
    /**
     * 5 × 60 × 60 × 1000 = 18,000,000. This is computed in int arithmetic before widening to long,
     * and it fits within the int range.
     */
    public static final long SAVE_TIMEOUT = 5 * 60 * 60 * 1000; //5 hours in millisecond
    public final static String CONTENT_ASIN = "a123456b";
    public final static String AIV_PACKAGE_NAME = "com.amazon.avod";
    public static final String RN_SERVICE_NAME = "ReadyNowAggregtorService";

    public static final String RN_SERVICE_REMOTE_SETTINGS_PREFIX = "NowAggregtorService";

    public enum ExternalSDCardFileFormat {
        exFAT,
        FAT32
    }

    public enum ContentType {
        VIDEO,
        PERIODICALS,
        BOOKS,
        GAMES,
        APPS
    }

    public final static String TAG = "ReadyNowCore";
    public static final int MAX_CLIENT_CONN_COUNT = 3;

    //Current Version of ReadyNow
    public static final int READY_NOW_VERSION_NUMBER = 1;

    public static final String LAST_UPDATE_TIME = "last_update_timestamp";

    /**
     * With DEBUG true, IS_DEBUGGABLE and DEBUG_VERBOSE are true and DEBUG_VVERBOSE is false.
     * Setting DEBUG to false turns all of them off, while DEBUG_VVERBOSE can only become true by
     * changing its own literal.
     */
    public static final boolean DEBUG = true;
    public static final boolean IS_DEBUGGABLE = DEBUG;
    public static final boolean DEBUG_VERBOSE = DEBUG && true;
    public static final boolean DEBUG_VVERBOSE = DEBUG && false;

    public final static String KEY_LAST_OBSERVED_INTERNAL_STORAGE_GROWTH_RATE = "last_internal_storage_growth_rate";
    public final static String KEY_LAST_OBSERVED_EXTERNAL_STORAGE_GROWTH_RATE = "last_external_storage_growth_rate";

    public static final String KEY_LICENSES_TO_RELEASE = "licenses_to_release";

    public static final String PREF_KEY_VIDEO_BITRATE = "PREFERRED_BITRATE";
    public static final String PREF_KEY_VIDEO_ALLOWED_ON_EXTERNAL_SDCARD = "VIDEO_ALLOWED_ON_EXTERNAL_SDCARD";
    /**
     * Passed as the state list to DatabaseHelper.deleteByStates by DBCleanupAsyncTask, so rows in
     * any of these states are deleted.
     */
    public final static Integer[] STATES_FOR_DB_CLEANUP = {4, 8, 10, 14};
    public static final String KEY_RN_SYNC_COUNTER = "rnsync_counter";

    public enum PartitionType {
        FIXED,
        REMOVABLE
    }

    /**
     * Evaluated once when the class loads. Build.TYPE is "user" on release builds, so PII logging
     * is off there and on for types such as "userdebug" or "eng".
     */
    public static final boolean ENABLE_PII_LOGS = !"user".equals(Build.TYPE); // Enables logs containing PII data.
}

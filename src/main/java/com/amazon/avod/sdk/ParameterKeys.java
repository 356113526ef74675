package com.amazon.avod.sdk;

/**
 * Represents the keys that should be used in the various extras and parameters
 * passed between Android Andes and this client.
 */
public class ParameterKeys {
    /** Extra for passing the asin list of products - This list may not be null and may not be empty */
    public static final String EXTRA_ASIN_LIST = "asinList";

    /** String extra for type of response , returned as a part of onActivityResult response */
    public static final String EXTRA_CALL_RESPONSE_TYPE = "callResponseType";

    /** String extra for error code , returned as a part of onActivityResult response.  */
    public static final String EXTRA_CALL_ERROR_CODE = "callErrorCode";

    /** Extra for Additional other response message. OPTIONAL This returned as a part of response Intent , onActivityResult */
    public static final String EXTRA_CALL_RESPONSE_MESSAGE = "callResponseMessage";

    /** Extra for whispersync cache */
    public static final String EXTRA_WHISPER_CACHE_LEVEL = "whisperCacheLevel";

    /** Extra for entry point */
    public static final String EXTRA_ENTRY_POINT = "entryPoint";

    /** Utility constant for true */
    public static final String URI_PARAMETER_TRUE = "T";
    /** Utility constant for false */
    public static final String URI_PARAMETER_FALSE = "F";

    /** AIV Intent Extra keys */
    public static final String AIV_SDK_DATA_EXTRA = "com.amazon.avod.SDK_DATA";
    /** ASIN */
    public static final String AIV_BUNDLE_ASIN = "asin";
    /** URL Type */
    public static final String AIV_BUNDLE_URL_TYPE = "urlType";
    /** Referrer Marker */
    public static final String AIV_REF_MARKER = "refMarker";
    /** Whether or not playback is supported for user */
    public static final String AIV_BUNDLE_IS_PLAYBACK_SUPPORTED = "isPlaybackSupported";
    /** Whether or not playback is determined "sustainable" */
    public static final String AIV_BUNDLE_IS_PLAYBACK_SUSTAINABLE = "isPlaybackSustainable";
    /** Whether or not playback UHD is supported */
    public static final String AIV_BUNDLE_IS_UHD_SUPPORTED = "isUhdSupported";
    /** Whether or not playback HDR is supported */
    public static final String AIV_BUNDLE_IS_HDR_SUPPORTED = "isHdrSupported";
    /** Whether or not playback Dolby Digital Plus is supported */
    public static final String AIV_BUNDLE_IS_DDP_SUPPORTED = "isDolbyDigitalPlusSupported";

    /** Open to a specific section on Browse screen */
    public static final String BROWSE_SELECTED_SECTION = "selectedSection";
    /** Open to a specific sub section on Browse screen */
    public static final String BROWSE_SELECTED_CHILD_SECTION = "selectedChildSection";
    /** Prime-only flag for the Browse screen */
    public static final String BROWSE_PRIME_ONLY = "primeOnly";

    /**
     * Represents keys used in the communication between Andes and this client.
     * Specifically for the purchasing flow. 
     */
    public static class SdkPurchasingKeys {
        /** The type of the response */
        public static final String RESPONSE_TYPE = "type";
        /** The title for the message, may be null */
        public static final String RESPONSE_TITLE = "title";
        /** The message for the response */
        public static final String RESPONSE_MESSAGE = "message";
    }

    /**
     * Represents keys used in the communication between Andes and this client.
     * Specifically for the playback flow. 
     */
    public static class PlaybackKeys {
        /** The playback profile requested by the client */
        public static final String PLAYBACK_PROFILE = "playbackProfile";
        /** The timecode to resume playback at */
        public static final String RESUME_TIMECODE = "playbackTimecode";
        /** The audio language to use for playback */
        public static final String AUDIO_LANGUAGE = "audioLanguage";
        /** The subtitle language to use for playback */
        public static final String SUBTITLE_LANGUAGE = "subtitleLanguage";
        /** Whether or not to resume playback */
        public static final String RESUME = "resumePlayback";
        /** The unique client session identifier */
        public static final String CLIENT_SESSION_ID = "clientSessionId";
        /** Whether trailer versus actual program should be played */
        public static final String PLAY_TRAILER = "playTrailer";

        /**
         * Holds constants only; the private constructor prevents instances.
         */
        private PlaybackKeys() {
        }
    }

    /**
     * Represents keys used in the communication between Andes and this client.
     * Specifically for the download flow.
     */
    public static class SdkDownloadParameters {
        /**
         * These values and every key below are compile-time constants, so Java inlines them into
         * callers' class files. Changing a string here takes effect only once callers are rebuilt.
         */
        public static final String LOCATION_INTERNAL = "INTERNAL";
        public static final String LOCATION_SDCARD = "SDCARD";
        
        /** Possible requests parameters sent to client application */
        public static final String REQUEST_AUDIO_LANGUAGE = "audioLanguage";
        /**
         * Shares the string "subtitleLanguage" with PlaybackKeys.SUBTITLE_LANGUAGE.
         * REQUEST_AUDIO_LANGUAGE likewise matches PlaybackKeys.AUDIO_LANGUAGE, so both flows use
         * the same extra names.
         */
        public static final String REQUEST_SUBTITLE_LANGUAGE = "subtitleLanguage";
        public static final String REQUEST_QUALITY = "quality";
        /**
         * Same string as PlaybackKeys.PLAYBACK_PROFILE, despite the different constant name.
         */
        public static final String REQUEST_PLAYBACK_PROFILER = "playbackProfile";
        public static final String REQUEST_LOCATION = "location";
        public static final String REQUEST_PATH = "path";
        public static final String REQUEST_NOTIFICATION_VISIBILITY = "notificationVisibility";
        /**
         * "asin" is also the value of AIV_BUNDLE_ASIN, so either constant names the same extra.
         */
        public static final String REQUEST_ASIN = "asin";
        public static final String REQUEST_OWNER_ID = "directedCustomerId";
        public static final String REQUEST_DOWNLOAD_KEYS = "downloadKeys";
        public static final String REQUEST_AUDIO_FORMAT = "audioFormat";
        /**
         * Same key string as RESPONSE_OWNING_APP_SPECIFIC_ID, so one name is used in both
         * directions.
         */
        public static final String REQUEST_OWNING_APP_SPECIFIC_ID = "owningAppSpecificId";
        
        /** Possible response parameters received from client application */
        public static final String RESPONSE_ERROR_CODE = "errorCode";
        public static final String RESPONSE_DOWNLOAD_STATE = "downloadState"; 
        public static final String RESPONSE_DOWNLOAD_PROGRESS = "progress";
        public static final String RESPONSE_UNAVAILABLE_REASON = "unavailableReason";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_STATE = "multipleDownloadStates";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_ERROR = "multipleDownloadErrors";
        public static final String RESPONSE_MISSING_DOWNLOADS = "missingDownloads";
        public static final String RESPONSE_DOWNLOAD_KEY = "downloadKey";
        public static final String RESPONSE_OWNING_APP_SPECIFIC_ID = "owningAppSpecificId";
        public static final String RESPONSE_DELETING_DOWNLOADS = "deletingDownloads";

    }
    
    public static class SdkDownloadNotificationVisibilityKeys {
        /**
         * Each value spells its own constant name, e.g. VISIBILITY_HIDDEN is "VISIBILITY_HIDDEN".
         */
        public static final String VISIBILITY_VISIBLE = "VISIBILITY_VISIBLE";
        public static final String VISIBILITY_VISIBLE_NOTIFY_COMPLETED = "VISIBILITY_VISIBLE_NOTIFY_COMPLETED";
        public static final String VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = "VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION";
        public static final String VISIBILITY_HIDDEN = "VISIBILITY_HIDDEN";
    }
    
    public static class SdkDownloadState {
        /**
         * Each value repeats its constant name exactly, in upper case.
         */
        public static final String QUEUED = "QUEUED";
        public static final String DOWNLOADING = "DOWNLOADING";
        public static final String DOWNLOADED = "DOWNLOADED";
        public static final String READ_ONLY = "READ_ONLY";
        public static final String DELETED = "DELETED";
        public static final String DELETING = "DELETING";
        public static final String TRANSIENT_ERROR = "TRANSIENT_ERROR";
        public static final String PERMANENT_ERROR = "PERMANENT_ERROR";
        public static final String UNAVAILABLE = "UNAVAILABLE";
    }
    
    public static class SdkVideoFormat {
        /**
         * VideoFormat.fromSdkVideoFormat matches these strings exactly and case-sensitively. A
         * changed or added value without a matching enum constant makes that lookup return null.
         */
        public static final String UHD_VIDEO = "UHD_VIDEO";
        public static final String HD_VIDEO = "HD_VIDEO";
        public static final String SD_VIDEO = "SD_VIDEO";
    }
    
    public static class SdkVideoQualityPreference {
        /** Values for customer quality preference */
        public static final String QUALITY_BEST = "QUALITY_BEST";
        public static final String QUALITY_BETTER = "QUALITY_BETTER";
        public static final String QUALITY_GOOD = "QUALITY_GOOD";
        /** Values for encoding quality */
        public static final String CUST_PREF_OR_BEST = "CUST_PREF_OR_BEST";
        public static final String CUST_PREF_OR_BETTER = "CUST_PREF_OR_BETTER";
        public static final String CUST_PREF_OR_GOOD = "CUST_PREF_OR_GOOD";
    }
    
    public static class SdkAudioFormatKeys {
        /**
         * Each value repeats its constant name exactly.
         */
        public static final String STEREO = "STEREO";
        public static final String AC_3_5_1 = "AC_3_5_1";
        public static final String AC_3_7_1 = "AC_3_7_1";
    }

    public static class SdkDownloadErrorCodes {
        /**
         * Codes run from 1 to 13 without gaps or repeats. EnqueueFailedException gives text for 1
         * and 12, sets 13 when it wraps a cause, and uses the generic message for the rest.
         */
        public static final int ERROR_NO_RIGHTS = 1;
        public static final int ERROR_DISK_FULL = 2;
        public static final int ERROR_DOWNLOAD_CORRUPT = 3;
        public static final int ERROR_DATA_CONNECTION_UNAVAILABLE = 4;
        public static final int ERROR_STORAGE_ACCESS = 5;
        public static final int GENERIC_SERVICE_ERROR = 6;
        public static final int GENERIC_DRM_ERROR = 7;
        public static final int GENERIC_STANDARD_ERROR = 8;
        public static final int ERROR_ALREADY_DOWNLOADED = 9;
        public static final int UKNOWN_USER = 10;
        public static final int CLIENT_LOCAL_ERROR = 11;
        public static final int UNKNOWN_ASIN = 12;
        /**
         * Assigned by EnqueueFailedException whenever it is built from a message and a cause.
         */
        public static final int SERVICE_CONNECTION_ERROR = 13;
        
        /** @deprecated Does not correspond to a valid error code */
        @Deprecated
        public static final int UNKNOWN_ERROR = Integer.MAX_VALUE;
    }

    /**
     * Feature keys. Use to query current features.
     */
    public static class FeatureKeys {
        /** Feature key to query if purchasing is supported */
        public static final String PURCHASE_SUPPORTED_KEY = "isPurchaseSupported";
        /** Feature key to query if the user's watch list is supported */
        public static final String WATCHLIST_SUPPORTED_KEY = "isWatchlistSupported";
        /** Feature key to query if search is supported */
        public static final String SEARCH_SUPPORTED_KEY = "isSearchSupported";
        /** Feature key to query if the storefront is supported */
        public static final String STOREFRONT_SUPPORTED_KEY = "isStorefrontSupported";
        /** Feature key to query if the download is supported */
        public static final String DOWNLOADING_SUPPORTED_KEY = "isDownloadingSupported";

        /**
         * Not instantiable; the keys are read as static constants.
         */
        private FeatureKeys() {
        }
    }

    /**
     * Not instantiable. The nested classes are static, so they need no enclosing ParameterKeys
     * instance.
     */
    private ParameterKeys() {}
}

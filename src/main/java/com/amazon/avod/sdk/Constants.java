/*
 * Groups the SDK's enums: call outcomes with their numeric codes, browsable content kinds, and
 * pages opened by intent. Each page derives its intent action and its default ref marker from its
 * enum name.
 */
package com.amazon.avod.sdk;

/**
 * Constants of the video app's SDK.
 */
public class Constants {

    /** Outcome of a call; the video app sends its response code. */
    public enum CallResponseType {
        SUCCESS(1),
        FAILURE(2);

        private final int mResponseCode;

        CallResponseType(final int responseCode) {
            mResponseCode = responseCode;
        }

        /** @return the type with this response code, or null */
        public static CallResponseType fromResponseCode(final int responseCode) {
            // Scans both values in a linear search: 1 gives SUCCESS, 2 gives FAILURE, and any
            // other code gives null, which callers must check.
            for (CallResponseType type : values()) {
                if (type.mResponseCode == responseCode) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Kinds of content to browse. */
    public enum ContentType {
        MOVIE,
        TV
    }

    /** Pages of the video app that can be opened directly by intent action. */
    public enum DirectActivityLaunchActions {
        WATCHLIST,
        HOME_SCREEN,
        YVL,
        DOWNLOADS;

        public String getIntentAction() {
            // For example, WATCHLIST gives com.amazon.avod.action.WATCHLIST, so renaming a
            // constant changes its action.
            return "com.amazon.avod.action." + name();
        }

        public String getDefaultRefMarker() {
            // For example, HOME_SCREEN gives atv_sdk_home_screen.
            return "atv_sdk_" + name().toLowerCase();
        }
    }

    private Constants() {
    }
}

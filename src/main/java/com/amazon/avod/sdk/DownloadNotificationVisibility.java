package com.amazon.avod.sdk;

/**
 * Specifies the notification Visibility for a download request.
 */
public enum DownloadNotificationVisibility {
    /** Notifications are shown. */
    VISIBILITY_VISIBLE("VISIBILITY_VISIBLE", 0),
    /** Notifications are not shown. */
    VISIBILITY_HIDDEN("VISIBILITY_HIDDEN", 2),
    /** Notifications are shown, including on completion. */
    VISIBILITY_VISIBLE_NOTIFY_COMPLETED("VISIBILITY_VISIBLE_NOTIFY_COMPLETED", 1),
    /** Only the completion notification is shown. */
    VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION("VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION", 3);

    private final String mVisibility;
    /**
     * The int values do not follow declaration order (0, 2, 1, 3), so use intValue() rather than
     * ordinal().
     */
    private final int mIntValue;

    private DownloadNotificationVisibility(final String visibility, final int intValue) {
        mVisibility = visibility;
        mIntValue = intValue;
    }

    /**
     * @return Int value of the DownloadNotificationVisibility.
     */
    public int intValue() {
        return mIntValue;
    }

    @Override
    public String toString() {
        // Returns the visibility string rather than relying on name().
        return mVisibility;
    }
}

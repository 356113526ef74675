/*
 * Lists the intent provider's paths; get returns each one's path segment.
 */
package com.amazon.avod.sdk.internal;

/** Paths of the video app's intent provider. */
enum ModulePath {
    ITEM("item");

    private final String mPath;

    ModulePath(final String path) {
        mPath = path;
    }

    public String get() {
        return mPath;
    }
}

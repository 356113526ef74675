/*
 * Names the content provider authority and builds its item URIs from it: the base URI is the
 * content scheme with that authority, and the items URI adds the path segment "items".
 */
package com.amazon.readynow.api.content;

import android.net.Uri;

/**
 * Where ReadyNow's content provider keeps the cached items: ALL_CONTENT_URI lists them and
 * ALL_CONTENT_URI/&lt;id&gt; is one of them.
 */
public final class ReadyNowContract {

    public static final String AUTHORITY = "com.amazon.readynow";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri ALL_CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "items");

    private ReadyNowContract() {
    }
}

/*
 * Static argument checks: verifyNotNull throws IllegalArgumentException on null and otherwise
 * returns the argument, and argOrFallback replaces null with a default.
 */
package com.amazon.avod.sdk.internal;

/** Internal helpers for checking argument values. */
public final class ArgUtils {
    private ArgUtils() {}

    public static <T> T verifyNotNull(final T arg, final String errMsg) {
        if (arg == null) {
            throw new IllegalArgumentException(errMsg);
        }
        return arg;
    }

    public static <T> T argOrFallback(final T any, final T fallBack) {
        return any == null ? fallBack : any;
    }
}

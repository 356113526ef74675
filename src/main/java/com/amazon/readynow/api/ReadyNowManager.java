/*
 * Holds one read-only list of item state codes shared with clients; the private constructor stops
 * instantiation, and the wrapped list throws UnsupportedOperationException on any change.
 */
package com.amazon.readynow.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Values shared by ReadyNow and its clients.
 */
public final class ReadyNowManager {

    /**
     * Item states whose bytes are not in the ReadyNow cache: the known states that
     * StatesPool.STATES_IN_RN_CACHE leaves out.
     */
    public static final List<Integer> NON_READYNOW_CACHE_STATES =
            Collections.unmodifiableList(Arrays.asList(2, 7, 10, 12, 14, 20, 21, 22, 25));

    private ReadyNowManager() {
    }
}

/*
 * Holds fixed integer codes for content cache row states and groups them into static lookup
 * tables. A map turns each code into a CacheRefreshRequest.State and another gives it a readable
 * name. Lists and arrays group codes by role, such as refreshable, consumption, enqueue, dequeue,
 * in cache, completed, queued and deleted. One array gives a cleanup priority order, and a map
 * lists which states may lead to a given state. isStateMember tests membership in the Integer
 * array groups. Every table is filled when the class loads.
 */
package com.amazon.readynowcore.util;

import com.amazon.readynowcore.CacheRefreshRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data structure class that contains info about ReadyNow states
 *
 */
public class StatesPool {

    /**
     * Maps a client-side content cache state to a CacheRefreshRequest.State.
     */
    public static final HashMap<Integer, CacheRefreshRequest.State> clientToServerMap =
            new HashMap<Integer, CacheRefreshRequest.State>() {
                {
                    // No key 19 is put, so a lookup of 19, or of any code not listed, returns
                    // null.
                    put(1, CacheRefreshRequest.State.STATE_NEW);
                    put(2,
                            CacheRefreshRequest.State.STATE_REQUEST_SENT_TO_CLIENT);
                    put(3,
                            CacheRefreshRequest.State.STATE_DOWNLOAD_ENQUEUE_SUCCESS);
                    // Code 5, named STATE_DOWNLOAD_IN_PROGRESS in prettyStateNames, reports the
                    // same server state as 3, so the server state cannot tell the two apart.
                    put(5,
                            CacheRefreshRequest.State.STATE_DOWNLOAD_ENQUEUE_SUCCESS);
                    put(9, CacheRefreshRequest.State.STATE_DOWNLOAD_SUCCESS);
                    put(7,
                            CacheRefreshRequest.State.STATE_DOWNLOAD_CANCELLED);
                    put(6, CacheRefreshRequest.State.STATE_DOWNLOAD_PAUSED);
                    put(4,
                            CacheRefreshRequest.State.STATE_DOWNLOAD_ENQUEUE_FAILED);
                    put(8, CacheRefreshRequest.State.STATE_DOWNLOAD_FAILED);
                    put(12, CacheRefreshRequest.State.STATE_INTERRUPTED);
                    put(10, CacheRefreshRequest.State.STATE_DELETED);
                    // Code 23, like 24 and 25 further down, maps to STATE_DELETED together with
                    // 10, so rows only marked for removal already report as deleted.
                    put(23, CacheRefreshRequest.State.STATE_DELETED);
                    put(11, CacheRefreshRequest.State.STATE_EVICTED);
                    put(13, CacheRefreshRequest.State.STATE_START_SAVE);
                    put(14, CacheRefreshRequest.State.STATE_SAVE_SUCCESS);
                    put(15, CacheRefreshRequest.State.STATE_SAVE_FAILURE);
                    put(16, CacheRefreshRequest.State.STATE_START_CONSUMPTION);
                    put(17, CacheRefreshRequest.State.STATE_STOP_CONSUMPTION);
                    put(18,
                            CacheRefreshRequest.State.STATE_COMPLETE_CONSUMPTION);
                    put(20,
                            CacheRefreshRequest.State.STATE_INCONSISTENT_FILES);
                    put(21, CacheRefreshRequest.State.STATE_LICENSE_EXPIRED);
                    put(22, CacheRefreshRequest.State.STATE_LOCKED_FOR_UI);
                    put(24,
                            CacheRefreshRequest.State.STATE_DELETED);
                    put(25, CacheRefreshRequest.State.STATE_DELETED);
                }
            };

    /**
     * States in which a content cache row is eligible to be refreshed.
     */
    public static final ArrayList<Integer> REFRESHABLE_CONTENT_STATES = new ArrayList<Integer>(Arrays.asList(
            2, 3,
            4, 5,
            7, 8,
            23, 24,
            10, 11,
            12, 20,
            21));

    /**
     * rows in consumption state.
     */
    public static final ArrayList<Integer> TRANSIENT_CONSUMPTION_PLAYBACK_STATES = new ArrayList<Integer>(Arrays.asList(
            13, 14,
            16, 22, 10, 25));

    /**
     * Holds the new and paused codes, 1 and 6 by prettyStateNames; both also appear in
     * PRIORITIZED_STATES_FOR_CLEANUP.
     */
    public static final ArrayList<Integer> ACTIONABLE_ENQUEUE_CONTENT_STATES = new ArrayList<Integer>(Arrays.asList(
            1, 6));

    /**
     * Holds the three removal codes other than plain deletion 10; together with 10 they make up
     * DELETED_CACHED_ITEMS.
     */
    public static final ArrayList<Integer> ACTIONABLE_DEQUEUE_CONTENT_STATES = new ArrayList<Integer>(Arrays.asList(
            23, 24, 25));

    /**
     * Covers the same codes as clientToServerMap, again with no 19. Unlike that map, it gives 23,
     * 24 and 25 names distinct from 10, so the removal steps can be told apart by name.
     */
    public static final HashMap<Integer, String> prettyStateNames = new HashMap<Integer, String>() {
        {
            put(1, "STATE_NEW");
            put(2,
                    "STATE_DOWNLOAD_REQUEST_SENT_TO_CLIENT");
            put(3,
                    "STATE_DOWNLOAD_ENQUEUE_SUCCESS");
            put(4,
                    "STATE_DOWNLOAD_ENQUEUE_FAILURE");
            put(5,
                    "STATE_DOWNLOAD_IN_PROGRESS");
            put(6, "STATE_DOWNLOAD_PAUSED");
            put(7, "STATE_DOWNLOAD_CANCELED");
            put(8, "STATE_DOWNLOAD_FAILED");
            put(9, "STATE_DOWNLOAD_SUCCESS");
            put(23, "STATE_MARKED_FOR_REMOVAL");
            put(24, "STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION");
            put(25,
                    "STATE_DELETED_PENDING_NOTIFICATION");
            put(10, "STATE_DELETED");
            put(12,
                    "STATE_INTERRUPTED");
            put(11, "STATE_EVICTED");
            put(13, "STATE_START_SAVE");
            put(14,
                    "STATE_SAVE_SUCCESS");
            put(15,
                    "STATE_SAVE_FAILURE");
            put(16,
                    "STATE_START_CONSUMPTION");
            put(17,
                    "STATE_STOP_CONSUMPTION");
            put(18,
                    "STATE_COMPLETE_CONSUMPTION");
            put(20,
                    "STATE_INCONSISTENT_FILES");
            put(21,
                    "STATE_LICENSE_EXPIRED");
            put(22,
                    "STATE_LOCKED_FOR_UI");
        };
    };

    /* following Valid_state_list structures mean from any of the states on the list we can transition to this state*/
    static final ArrayList<Integer> STATE_SAVE_SUCCESS_VALID_STATE_TRANSITIONS =
            new ArrayList<Integer>();
    /**
     * Eviction (11) is listed as reachable only from the two marked-for-removal codes 24 and 23.
     */
    static final ArrayList<Integer> STATE_EVICTED_VALID_STATE_TRANSITIONS =
            new ArrayList<Integer>() {
                {
                    add(24);
                    add(23);
                }
            };
    /**
     * By this table, deletion (10) can follow only the new state 1.
     */
    static final ArrayList<Integer> STATE_DELETED_VALID_STATE_TRANSITIONS =
            new ArrayList<Integer>() {
                {
                    add(1);
                }
            };
    /**
     * Code 24 can follow either 23 or 25.
     */
    static final ArrayList<Integer> STATE_MARKED_FOR_REMOVAL_PENDING_VALID_STATE_TRANSITIONS =
            new ArrayList<Integer>() {
                {
                    add(23);
                    add(25);
                }
            };
    /**
     * Code 23 can follow only 10, as 25 does below. So the chain 1, then 10, then 23, then 24,
     * then 11 passes the table at every step.
     */
    static final ArrayList<Integer> STATE_MARKED_FOR_REMOVAL_VALID_STATE_TRANSITIONS =
            new ArrayList<Integer>() {
                {
                    add(10);
                }
            };
    static final ArrayList<Integer> STATE_DELETED_PENDING_NOTIFICATION_VALID_STATE_TRANSITIONS =
            new ArrayList<Integer>() {
                {
                    add(10);
                }
            };
    /**
     * Keys of this map are states - the values are lists of states from which the key state can be reached.
     */
    public static final Map<Integer, List<Integer>> VALID_STATE_TRANSITIONS_LIST =
            new HashMap<Integer, List<Integer>>() {
                {

                    // Save success (14) maps to an empty list, so no state is listed as leading to
                    // it. That differs from a code with no key at all, such as 1, where get
                    // returns null.
                    put(14,
                            STATE_SAVE_SUCCESS_VALID_STATE_TRANSITIONS);
                    put(10,
                            STATE_DELETED_VALID_STATE_TRANSITIONS);
                    put(23,
                            STATE_MARKED_FOR_REMOVAL_VALID_STATE_TRANSITIONS);
                    put(24,
                            STATE_MARKED_FOR_REMOVAL_PENDING_VALID_STATE_TRANSITIONS);
                    put(25, STATE_DELETED_PENDING_NOTIFICATION_VALID_STATE_TRANSITIONS);
                    put(11,
                            STATE_EVICTED_VALID_STATE_TRANSITIONS);

                }

            };

    /**
     * Codes 3 and 5, the two that clientToServerMap reports as STATE_DOWNLOAD_ENQUEUE_SUCCESS.
     */
    public static final ArrayList<Integer> DOWNLOAD_PROGRESS_INDICATING_STATES =
            new ArrayList<Integer>() {
                {
                    add(3);
                    add(5);
                }
            };

    /**
     * This is the PRIORITIZED list for submitting the items to content controller for cleanup
     */
    public static final int[] PRIORITIZED_STATES_FOR_CLEANUP = {
            4,
            8,
            15,
            11,
            13,
            1,
            6,
            18,
            9,
            17
    };

    /**
     * Scans the array from the start and stops at the first match, so an empty array gives false.
     * For example, isStateMember(QUEUED_CACHED_ITEMS, 2) returns true at index 2, while 9 returns
     * false after all four checks. It takes Integer arrays such as STATES_IN_RN_CACHE, not the
     * ArrayList fields above.
     */
    public static final boolean isStateMember(Integer[] states, final int state) {
        boolean result = false;
        for (int i = 0; i < states.length; i++) {
            // The Integer element is unboxed for this comparison, so a null entry throws
            // NullPointerException rather than counting as a miss.
            if (states[i] == state) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This is the list of states of items in RN cache
     */
    public static final Integer[] STATES_IN_RN_CACHE = {
            4, 1, 3,
            5, 6, 9,
            13, 15, 11,
            16, 17, 18,
            23, 24, 8};

    /**
     * Holds codes 9, 13, 16, 17, 18 and 22; of these only 22 is not also in STATES_IN_RN_CACHE.
     */
    public static final Integer[] COMPLETED_CACHED_ITEMS =
            {9,
                    13,
                    16,
                    17,
                    18,
                    22};

    /**
     * isStateMember ignores the order here and checks each entry in turn.
     */
    public static final Integer[] QUEUED_CACHED_ITEMS =
            {6,
                    3,
                    2,
                    1};

    /**
     * The deleted code 10 plus the three removal codes of ACTIONABLE_DEQUEUE_CONTENT_STATES.
     */
    public static final Integer[] DELETED_CACHED_ITEMS =
            {23,
                    24,
                    10,
                    25};

    /**
     * Holds only the download-success code 9, which is also the first entry of
     * COMPLETED_CACHED_ITEMS.
     */
    public static final Integer[] UNWATCHED_ITEMS_IN_RN_CACHE = {9};
}

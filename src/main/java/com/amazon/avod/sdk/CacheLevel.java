/*
 * Names two caching depths, partial or full, that whisperCacheContent takes along with the asset
 * ids.
 */
package com.amazon.avod.sdk;

/** How much of a title the video app caches ahead of playback. */
public enum CacheLevel {
    PARTIAL,
    FULL
}

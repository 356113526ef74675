package com.amazon.avod.sdk;

/** Told of the video app's playback state changes. */
public interface PlaybackStateEventListener {
}

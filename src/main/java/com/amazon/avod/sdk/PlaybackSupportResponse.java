package com.amazon.avod.sdk;

/** Told whether playback is supported. */
public interface PlaybackSupportResponse {
}

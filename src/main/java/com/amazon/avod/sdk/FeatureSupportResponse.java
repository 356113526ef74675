package com.amazon.avod.sdk;

/** Told which features the video app supports. */
public interface FeatureSupportResponse {
}

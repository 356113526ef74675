/*
 * Declares one callback that receives the parsed CallResponse of a call.
 */
package com.amazon.avod.sdk;

/**
 * Told of the video app's answer to a call.
 */
public interface ResponseHandler {
    void handleResponse(CallResponse callResponse);
}

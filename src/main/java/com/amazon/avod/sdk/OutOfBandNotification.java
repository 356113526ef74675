package com.amazon.avod.sdk;

/**
 * Represents a displayable response that contains information the client may
 * want to provide for the user.
 */
public class OutOfBandNotification extends DisplayableResponse {

    /**
     * Create a new out of band change response.
     * @param title Title for the response. May be {@code null}.
     * @param message Message for the response. Must not be {@code null}.
     */
    public OutOfBandNotification(String title, String message) {
        // Adds nothing to DisplayableResponse; the distinct type is what
        // PurchaseHandler.handleOutOfBandNotification accepts.
        super(title, message);
    }
}

package com.amazon.avod.sdk;

/**
 * Represents a displayable response that contains information the client may
 * want to provide for the user.
 */
public class PurchaseErrorResponse extends DisplayableResponse {

    /**
     * Create a new error response.
     * @param title Title for the response. May be {@code null}.
     * @param message Message for the response. Must not be {@code null}.
     */
    public PurchaseErrorResponse(String title, String message) {
        // Adds nothing to DisplayableResponse; the distinct type is what
        // PurchaseHandler.handleFailure accepts.
        super(title, message);
    }
}

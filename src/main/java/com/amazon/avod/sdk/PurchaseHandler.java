package com.amazon.avod.sdk;

/**
 * Interface for handling the result of a purchase.
 */
public interface PurchaseHandler {
    /**
     * Invoked when a purchase has succeeded.
     */
    void handleSuccess();

    /**
     * Invoked when a purchase has failed.
     * 
     * @param response Reasons why the purchase failed.
     */
    void handleFailure(PurchaseErrorResponse response);

    /**
     * Invoked when an purchase state changed out of band. Out of band state
     * changes are those that are outside of the scope of current flow, but
     * result in user needing to return to this client to continue or abort the
     * purchase flow.
     * 
     * @param response Information relating to the out of band notification.
     */
    void handleOutOfBandNotification(OutOfBandNotification response);
}

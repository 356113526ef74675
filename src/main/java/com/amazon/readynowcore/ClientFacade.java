package com.amazon.readynowcore;

import com.amazon.readynow.api.content.ReadyNowItem;

import java.util.Map;

/**
 * Connection to the client that performs downloads for one content type. ClientConnectState uses
 * the attempt count here to cap reconnects.
 */
public abstract class ClientFacade {

    /**
     * Possible results of resumeDownload. -1 separates a disconnected client from any other
     * failure (0). Only 1, by its name, expects an acknowledgement to follow.
     */
    public static final int RESUME_FAILURE_DISCONNECTED_CLIENT = -1;
    public static final int RESUME_FAILURE = 0;
    public static final int RESUME_SUCCESS_OR_EXCEPTION_EXPECTING_ACK = 1;

    /**
     * Method to check if client is connected.
     */
    public abstract boolean isClientConnected();

    /** Get the preferences for a specific content type */
    public abstract Map<String, String> getPreferences(String type);

    /**
     * Method that instructs client to start downloading the item.
     * @param item This is the rnItem that contains the information that the client requires.
     */
    public abstract boolean startDownload(ReadyNowItem item);

    /**
     * Method that instructs client to pause the download.
     * @param item This is the rnItem that contains the information that the client requires.
     */
    public abstract boolean pauseDownload(ReadyNowItem item);

    /**
     * Method that instructs client to resume the download.
     * @param item This is the rnItem that contains the information that the client requires.
     */
    public abstract int resumeDownload(ReadyNowItem item);

    /**
     * Method that instructs client to update the deleted state.
     */
    public abstract boolean notifyDelete(long rnId, String clientId);

    /**
     * Method that instructs the implementation to connect to the client for the given type
     * @param type
     */
    public abstract boolean connectToClient(String type);

    /**
     * Method that instructs the implementation to disconnect from the client.
     */
    public abstract void resetClientConnection();

    /**
     * Method that attempts reconnection to the client.
     */
    public abstract void reconnectToClient(String type);

    /**
     * Method that validates the connection for the given type.
     */
    public abstract boolean validateConnection(String type);

    /**
     * Method that checks for the number of times client service attempts to connect to client.
     */
    public abstract int getConnectionAttemptCount();

    /**
     * Method that increments the number of times the client service has
     * attempted to connect to client.
     */
    public abstract void countConnectionAttempt();

    /**
     * Method that resets the number of times client service attempts to connect to client.
     */
    public abstract void resetConnectionAttemptCount();


}

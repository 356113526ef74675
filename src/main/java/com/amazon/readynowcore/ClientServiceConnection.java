/*
 * Tracks a single bound client service for the StateController. On connect it turns the binder
 * into an IReadyNowClient, records the component name and marks the link connected, then resets
 * the facade's attempt count and queues a client-connect message. Disconnect and resetClient clear
 * the same three fields.
 */
package com.amazon.readynowcore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.amazon.readynow.api.client.IReadyNowClient;

public class ClientServiceConnection implements ServiceConnection {
    private static final String TAG = "ReadyNowClientServiceConnection";
    private IReadyNowClient mClient;
    private ComponentName mClientName;
    private boolean mIsConnected = false;
    private StateController mController;

    public ClientServiceConnection(StateController controller) {
        mController = controller;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG, "on client - " + componentName.toString() + " connected, queueing state transition");
        // asInterface wraps the raw binder, so later calls on mClient go through the generated
        // interface whether the service runs locally or in another process.
        mClient = IReadyNowClient.Stub.asInterface(iBinder);
        mClientName = componentName;
        mIsConnected = true;
        ClientFacade clientFacade = mController.getClientFacade();
        clientFacade.resetConnectionAttemptCount();
        // The fields are set before the message is queued, so code handling that message sees the
        // new client from getClient and a true value from isClientConnected.
        mController.queueClientConnectMessage();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "on client - " + componentName.toString() + " disconnected");
        this.mClient = null;
        this.mClientName = null;
        this.mIsConnected = false;
    }

    public IReadyNowClient getClient() {
        return this.mClient;
    }

    public ComponentName getClientName() {
        return this.mClientName;
    }

    /**
     * Clears the same state as onServiceDisconnected, but the owner calls it directly rather than
     * waiting for the system to report a disconnect; getClient then returns null.
     */
    public void resetClient() {
        Log.d(TAG, "Client reset");
        this.mClient = null;
        this.mClientName = null;
        this.mIsConnected = false;
    }

    public boolean isClientConnected() {
        return this.mIsConnected;
    }
}

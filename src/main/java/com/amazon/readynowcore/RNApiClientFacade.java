/*
 * Connects ReadyNow to a client app's download service by binding to the component that
 * SyncListCursor.TypeToClientMap gives for a content type. The single ClientServiceConnection both
 * receives the bind and supplies the IReadyNowClient that each request uses. Start, pause and
 * resume build a Bundle from the item's id, asin, storage root and user id, plus the last update
 * time read from the content provider. The client calls are wrapped in try blocks that log any
 * exception and report failure as a false result or a no-op. A plain counter tracks connection
 * attempts until it is reset.
 */
package com.amazon.readynowcore;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.readynow.api.client.IReadyNowClient;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.SettingsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the client facade for RNApi clients
 */

public class RNApiClientFacade extends ClientFacade {

    private static final String TAG = "ReadyNowCore:RN_ApiClientFacade";
    /**
     * The same connection object is passed to bindService and unbindService, and getClient reads
     * the client it holds; isClientConnected treats a null client as not connected.
     */
    private ClientServiceConnection mClientConnection;
    private Context mContext;
    private StateController mController;
    /**
     * Only changed by countConnectionAttempt and resetConnectionAttemptCount; it has no upper
     * bound.
     */
    private int mCountConnectionAttempt;


    public RNApiClientFacade(Context ctx) {
        mContext = ctx;
        // The application context must implement RNApplicationInterface, or this cast throws
        // ClassCastException.
        mController = ((RNApplicationInterface)mContext.getApplicationContext()).getStateController();
        mClientConnection = new ClientServiceConnection(mController); // create the connection inline
    }

    public void notifyDelete(ReadyNowItem dwn) {

        // With no connected client this is null, and the resulting exception is caught by the
        // generic handler below and only logged.
        IReadyNowClient client = mClientConnection.getClient();
        long rnId = dwn.getReadyNowId();
        Log.d(TAG, " notifyDelete for " + rnId);
        try
        {
            client.notifyDelete(new long[]{rnId});
        } catch (RemoteException e)
        {
            Log.e(TAG, "RemoteException when notifying delete for " + rnId, e);
        }
        catch (Exception e)
        {
        	Log.e(TAG, " cannot notifydelete RnApi Client",e);
         }

    }

    @Override
    public boolean notifyDelete(long rnId, String clientId) {

        IReadyNowClient client = mClientConnection.getClient();
        Log.d(TAG, " notifyDelete for " + rnId);
        try
        {
            if(client != null)
                client.notifyDelete(new long[]{rnId});
            else
            {
                Log.e(TAG, "Not connected to the client when notifying delete for " + rnId);
                return false;
            }
        } catch (RemoteException e)
        {
            Log.e(TAG, "RemoteException when notifying delete for " + rnId, e);
            return false;
        }
        catch (Exception e)
        {
            Log.e(TAG, " cannot notify delete RnApi Client", e);
            return false;
        }

        return true;
    }

    /**
     *  Asks the client to start the download of the given item and, on success, marks the item
     *  as started in the database. Returns false if the request to the client failed.
     */

    @Override
    public boolean startDownload(ReadyNowItem dwn) {

        long rnId = dwn.getReadyNowId();
        Log.d(TAG, "startDownload for " + rnId);

        IReadyNowClient client = mClientConnection.getClient();

        ContentResolver contentResolver = mContext.getContentResolver();
        // Uses the provider's call method; the returned Bundle's last_update_time is forwarded to
        // the client alongside the item fields.
        Bundle b = contentResolver.call(ReadyNowContract.BASE_CONTENT_URI, "get_last_update_time", null, null);

        long lastUpdateTime = b.getLong("last_update_time");

        Bundle bundle = new Bundle();
        bundle.putLong("rnid", rnId);
        bundle.putString("asin", dwn.getAsin());
        bundle.putInt("storage_root", dwn.getStorageRoot());
        bundle.putInt("user_id", dwn.getUserId());
        bundle.putLong("last_update_time", lastUpdateTime);

        boolean status = false;
        try
        {
            client.startDownload(bundle);
            // The flag is set before the database write, so if updateState throws, the exception
            // is logged but the method still returns true.
            status = true;
            DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
            // State 2 is written only after the client call returns without throwing;
            // QueueDownloadState then waits for the client's reportStatus.
            databaseHelper.updateState(rnId, 2);

        } catch (RemoteException e)
        {
            Log.e(TAG, "RemoteException when starting download " + rnId, e);
            //status will be false
        }
        catch (Exception e)
        {
        	Log.e(TAG, " cannot start download with RnApi Client", e);
            //status will be false
         }
        return status;
    }

    /**
     * Asks the client to pause the download of the given item
     */
    @Override
    public boolean pauseDownload(ReadyNowItem dwn) {


        long rnId = dwn.getReadyNowId();

        ContentResolver contentResolver = mContext.getContentResolver();
        Bundle b = contentResolver.call(ReadyNowContract.BASE_CONTENT_URI, "get_last_update_time", null, null);
        // Same Bundle layout as startDownload, so the client can identify the item by any of these
        // keys.
        long lastUpdateTime = b.getLong("last_update_time");

        Bundle bundle = new Bundle();
        bundle.putLong("rnid", rnId);
        bundle.putString("asin", dwn.getAsin());
        bundle.putInt("storage_root", dwn.getStorageRoot());
        bundle.putInt("user_id", dwn.getUserId());
        bundle.putLong("last_update_time", lastUpdateTime);

        // call client and request to pause this download
        IReadyNowClient client = mClientConnection.getClient();
        try
        {
            Log.d("ReadyNowCore:RN_ApiClientFacadePauseSync", "requesting pause download for id " + rnId + ", title " + dwn.getTitle());

            client.pauseDownload(bundle);
        } catch (RemoteException e)
        {
            Log.e(TAG, "RemoteException when pausing download " + rnId, e);
        }
        catch (Exception e)
        {
        	Log.e(TAG, " cannot pause RnApi Client", e);
         }

        // Returns true whether or not the client call succeeded; failures show only in the log.
        return true;

    }

    /**
     * Resumes by starting the download again; returns 1 on success and 0 on failure.
     */
    @Override
    public int resumeDownload(ReadyNowItem dwn) {

        Log.d(TAG, "resumeDownload (wrapper)"  +dwn.getReadyNowId());
        // Resume is a fresh start request, so a true result becomes 1 and false becomes 0; this
        // facade never returns a negative value.
        return startDownload(dwn) ? 1 : 0;
    }

	@Override
    public void resetClientConnection() {
        try	{
            // Unbinds only while a client is held; otherwise it just logs, so calling this twice
            // is harmless.
            if ((mClientConnection != null) && (mClientConnection.isClientConnected()))	{
                mContext.unbindService(mClientConnection);
                mClientConnection.resetClient();
            }	else {
                Log.w(TAG, " mClientConnection is already null or client is already disconnected");
            }
        } catch (Exception e) {
        	Log.e(TAG, " cannot reset RnApi Client", e);
        }
    }

    @Override
    public boolean isClientConnected() {
        return  (mClientConnection != null) && (mClientConnection.getClient() != null);
    }

    @Override
    public boolean connectToClient(String serviceName) {
        try
        {
        	 mController.getSyncListCursor();
             Intent serviceIntent = new Intent();

             Log.d(TAG, "ClientConnect, connecting to " + serviceName);

             // If the type has no mapping, the component is null and the intent carries no target.
             ComponentName serviceComponent = SyncListCursor.TypeToClientMap.get(serviceName);
             serviceIntent.setComponent(serviceComponent);

             // The bind result is only logged; whether a client arrives is seen later through
             // mClientConnection.
             boolean isConnected =  mContext.bindService(serviceIntent, mClientConnection, Context.BIND_AUTO_CREATE);

             Log.d(TAG, "ClientConnect, isClientConnected : " + isConnected);
        } catch (Exception e) {
        	Log.e(TAG, " cannot connect RnApi Client", e);
         }
        // Returns false in every case, so callers must check isClientConnected to learn the
        // outcome.
        return false;
    }

    @Override
    public void reconnectToClient(String currentType) {
        mController.getSyncListCursor();
        Intent serviceIntent = new Intent();
        Log.d(TAG, "ClientConnect, connecting to " + currentType);
        ComponentName serviceComponent = SyncListCursor.TypeToClientMap.get(currentType);
        serviceIntent.setComponent(serviceComponent);
        boolean isConnected = mContext.bindService(serviceIntent, mClientConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "ClientConnect, isClientConnected : " + isConnected);
    }

    @Override
    public boolean validateConnection(String requestedType) {
        boolean serviceIsCorrect = false;
        try	{
            mController.getSyncListCursor();

            ComponentName expectedComponentName = SyncListCursor.TypeToClientMap.get(requestedType);
            ComponentName connectedComponentName  = mClientConnection.getClientName();

            // A match needs both components present and equal in both package and class name; for
            // example, the right package with a different service class fails.
            if ( (expectedComponentName!= null) && (connectedComponentName != null) && expectedComponentName.getPackageName().equals(connectedComponentName.getPackageName()) && expectedComponentName.getClassName().equals(connectedComponentName.getClassName()) ) {
                serviceIsCorrect = true;
            }
            else {
                Log.d(TAG, "ClientConnect, ERROR: already connected to unexpected client " + connectedComponentName.getClassName() + " for " + requestedType);
            }
        } catch (Exception e) {
        	Log.e(TAG, " cannot validate connection RnApi Client", e);
        }
        return serviceIsCorrect;
    }

	@Override
    public int getConnectionAttemptCount() {

		return mCountConnectionAttempt;
    }

	@Override
    public void countConnectionAttempt() {
        mCountConnectionAttempt++;
    }

	@Override
    public void resetConnectionAttemptCount() {
        mCountConnectionAttempt = 0;
    }

	@Override
    public Map<String, String> getPreferences(String mimeType)
    {
        HashMap<String, String> prefs = new HashMap<>();

        prefs.put(Constants.PREF_KEY_VIDEO_BITRATE, String.valueOf(Constants.DEFAULT_VIDEO_CONTENT_PREFERRED_BITRATE));
        boolean videosAllowedOnExternalSDCard = SettingsHelper.allowVideosOnExternalSdCard(mContext);
        prefs.put(Constants.PREF_KEY_VIDEO_ALLOWED_ON_EXTERNAL_SDCARD, String.valueOf(videosAllowedOnExternalSDCard));

        return prefs;
    }
}

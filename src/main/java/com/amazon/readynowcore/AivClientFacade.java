/*
 * Drives video downloads for ready-now items through the Amazon Instant Video SDK, behind the
 * ClientFacade operations the state controller calls. connectToClient or reconnectToClient creates
 * the SDK client and the Downloads manager and queues a client-connect message on the
 * StateController. Each download method skips its SDK call while that manager is null.
 * startDownload resolves the item's storage path, enables the shared download queue and enqueues a
 * request, saving the returned key on the item's row. pauseDownload and resumeDownload act on the
 * whole queue rather than the single item, and resetClientConnection tears both SDK objects down
 * again.
 */
package com.amazon.readynowcore;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.amazon.avod.sdk.AmazonInstantVideo;
import com.amazon.avod.sdk.DownloadEventListener;
import com.amazon.avod.sdk.DownloadLocation;
import com.amazon.avod.sdk.DownloadRequest;
import com.amazon.avod.sdk.DownloadState;
import com.amazon.avod.sdk.Downloads;
import com.amazon.avod.sdk.EnqueueFailedException;
import com.amazon.avod.sdk.ParameterKeys;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.RNHelper;
import com.amazon.readynowcore.util.SettingsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * concrete implemenation for interfacing with Aiv
 * this class uses the AIV SDK routines to download content
 *
 */
public class AivClientFacade extends ClientFacade implements DownloadEventListener
{
    private static final String TAG = "ReadyNowCore:AivClientFacade";

    /**
     * Created on connect and nulled by cleanup; isClientConnected looks only at this field.
     */
    private AmazonInstantVideo mAivClient;
    private StateController    mController;
    /**
     * Static and shared by all instances, and refilled with the same three entries by each
     * constructor. It maps an item's storage root to an SDK location: roots 1 and 2 go to internal
     * storage, 3 to the SD card, and any other root gets null from get.
     */
    private static HashMap<Integer, DownloadLocation> StoragePartitionMap = new HashMap<Integer, DownloadLocation>();
    private int                mCountConnectionAttempt;
    /**
     * SDK handle for the download queue; null until a connect gets it and again after cleanup.
     */
    private Downloads          mAivDownloadMgr;
    private Context            mContext;

    public AivClientFacade(Context context)
    {
        // initialize table of supported storage partitions
        StoragePartitionMap.put(1, DownloadLocation.INTERNAL);
        StoragePartitionMap.put(2, DownloadLocation.INTERNAL);
        StoragePartitionMap.put(3, DownloadLocation.SD_CARD);

        mContext = context;
        // The context's application must implement RNApplicationInterface, or this cast throws
        // ClassCastException.
        mController = ((RNApplicationInterface) mContext.getApplicationContext()).getStateController();
    }

    @Override
    public boolean notifyDelete(long rnId, String clientId)
    {
        // Returns false only when the SDK call throws; a null manager, a null clientId or an empty
        // removal list still counts as success and is just logged.
        boolean success = true;

        Log.i(TAG, " notifyDelete " + rnId + " w/ dlKey " + clientId);

        try
        {
            List<String> removedDls = null;

            if (mAivDownloadMgr != null && clientId != null)
            {
                removedDls = mAivDownloadMgr.remove(clientId);
            }

            if (removedDls != null && removedDls.size() > 0)
            {
                for (String dl : removedDls)
                {
                    Log.i(TAG, "download removed: " + dl);
                }

            }
            else
            {
                Log.i(TAG, "Error: no downloads removed");
            }

        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error removing download, leave the item in pending delete notification state ", ex);
            success = false;
        }

        return success;
    }

    /**
     * Returns true only when enqueue counted as success and the download queue is enabled: either
     * enableDownloadQueue returned true or its IllegalStateException said it already was.
     */
    @Override
    public boolean startDownload(ReadyNowItem item)
    {
        boolean success = false;
        boolean qResumed = false;

        RNApplicationInterface app = (RNApplicationInterface) mContext.getApplicationContext();

        int rnId = item.getReadyNowId();
        app.getAmazonAccountUtils();
        // Null when the storage root is not 1, 2 or 3, and that null is passed on into the
        // DownloadRequest.
        DownloadLocation downloadPathId = StoragePartitionMap.get(item.getStorageRoot());
        String asin = item.getAsin();
        String directedId = item.getDirectedId();
        Log.i(TAG, " startDownload for " + rnId);

        String storagePath = item.getStorageLocation();
        DatabaseHelper databaseInfo = new DatabaseHelper(mContext);

        // create the directory if necessary, and add the path to the contentProvider
        if (storagePath == null)
        {
            // A missing path is built from the storage root, asin and user id, then saved to the
            // row's storage_path column so the database matches the path used for this request.
            RNHelper rnHelper = app.getRNHelper();
            storagePath = rnHelper.createStorageLocationWithPermissions(item.getStorageRoot(), asin, item.getUserId());

            ContentValues values = new ContentValues();
            values.put("storage_path", storagePath);
            databaseInfo.updateById(rnId, values);

        }

        try
        {
            if (mAivDownloadMgr != null)
            {
                // The queue is enabled before enqueuing, but its outcome only feeds the return
                // value, so a failure here does not stop the enqueue below.
                qResumed = mAivDownloadMgr.enableDownloadQueue();
                Log.i(TAG, "dl q enabled: " + qResumed);
            }

        }
        catch (IllegalStateException iex)
        {
            // ignore. this indicates the queue is already enabled.
            Log.d(TAG, "error trying to enable download queue", iex);
            // An already-enabled queue counts the same as a successful enable.
            qResumed = true;
        }
        catch (Exception ex)
        {
            // handle all other exceptions, mostly from the service call
            Log.e(TAG, "Error during queue resume. ", ex);
        }

        try
        {
            DownloadRequest req = new DownloadRequest(asin, directedId, downloadPathId, storagePath);
            // The ready-now id goes with the request as a decimal string, e.g. 42 becomes "42".
            req.setAppSpecificId(Integer.toString(rnId));
            req.setDownloadQuality(ParameterKeys.SdkVideoQualityPreference.CUST_PREF_OR_GOOD);
            // now download the video
            String downloadKey = null;
            if (mAivDownloadMgr != null)
            {
                // success is set as soon as enqueue returns, even if the key is null; in that case
                // nothing is written to the database.
                downloadKey = mAivDownloadMgr.enqueue(req);
                Log.i(TAG, "enqueued download for " + rnId + " downloadKey: " + downloadKey);

                // everything went according to plan, this is the only point of success
                success = true;
            }

            int updatedRows = 0;
            if (downloadKey != null)
            {
                // Saves the SDK download key in the cliend_id column, which CacheCleanupTask reads
                // back as the client id it passes to removeFromCache.
                updatedRows = databaseInfo.updateById(rnId, "cliend_id", downloadKey);
            }

            Log.i(TAG, "download key " + downloadKey + " for " + rnId + " updated cols? " + updatedRows);

        }
        catch (EnqueueFailedException enqEx)
        {
            // Other error codes count as success because the client reports that failure itself;
            // only SERVICE_CONNECTION_ERROR leaves success false.
            Log.w(TAG, "Error during enqueue of download for " + item.getReadyNowId(), enqEx);

            // error code 13 is a service error
            if (enqEx.getErrorCode() != ParameterKeys.SdkDownloadErrorCodes.SERVICE_CONNECTION_ERROR)
            {
                // the client will report the enqueue failure
                success = true;

            }
            else
            {
                // caught a service error during enqueue, means we should
                // recover and pretend like the flow ended without any callbacks
                // from the client
                Log.e(TAG, "caught service error during enqueue, not expecting an enqueue failure from client, so recover");
            }

        }
        catch (Exception aex)
        {
            // Any other exception leaves success false, so the method returns false.
            Log.d(TAG, "error during download enqueue", aex);
        }

        // Example: with the queue already enabled qResumed is true, but an enqueue failing with
        // SERVICE_CONNECTION_ERROR leaves success false, so the result is false. With no download
        // manager, both flags stay false.
        return success && qResumed;
    }

    @Override
    public boolean pauseDownload(ReadyNowItem item)
    {
        Log.i(TAG, "pauseDownload " + item.getReadyNowId());

        // Stays false when no manager is held; an already-disabled queue counts as paused, and any
        // other exception returns false.
        boolean qPaused = false;
        try
        {
            if (mAivDownloadMgr != null)
            {
                qPaused = mAivDownloadMgr.disableDownloadQueue();
            }
            Log.i(TAG, "download queue paused: " + qPaused);
        }
        catch (IllegalStateException e)
        {
            // ignore. this indicates the queue is already disabled
            Log.d(TAG, "attempting to disable an already-disabled download queue");
            qPaused = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "error trying to pause download queue", e);
        }

        return qPaused;
    }

    /**
     * 
     * @param item
     * @return resumeDownloadResult -1 do nothing, 0 fail, 1 success
     */
    @Override
    public int resumeDownload(ReadyNowItem item)
    {
        Log.i(TAG, "resumeDownload " + item.getReadyNowId());

        // Stays -1 only when no manager is held. IllegalStateException and every other exception
        // both map to 1, so 0 comes only from enableDownloadQueue returning false.
        int qResumed = -1;
        try
        {
            if (mAivDownloadMgr != null)
            {
                qResumed = mAivDownloadMgr.enableDownloadQueue() ? 1 : 0;
            }
            Log.i(TAG, "download queue resumed: " + qResumed);
        }
        catch (IllegalStateException e)
        {
            // ignore. this indicates the queue is already enabled.
            Log.d(TAG, "error trying to enable download queue", e);
            qResumed = 1;
        }
        catch (Exception e)
        {
            Log.e(TAG, "error trying to resume the download queue", e);
            // oh well, move along
            qResumed = 1;
        }

        return qResumed;
    }

    @Override
    public void resetClientConnection()
    {
        Log.i(TAG, "resetClientConn ");
        // Clears both SDK objects, so every download call skips the SDK until the next connect.
        cleanupConnectionsToAivApp();
    }

    @Override
    public boolean isClientConnected()
    {
        boolean isConnected = false;

        // Only the client object is checked; the download manager may still be null, e.g. after
        // getDownloads threw during connectToClient.
        if (mAivClient != null) isConnected = true;
        Log.i(TAG, "isClientConnected " + isConnected);
        return isConnected;
    }

    @Override
    public void reconnectToClient(String mimeType)
    {
        Log.i(TAG, "reconnectToClient");
        if(mAivClient == null)
        {
            // Unlike connectToClient, an existing client object is kept and only the Downloads
            // manager is fetched again.
            mAivClient = new AmazonInstantVideo(mContext);
        }
        try
        {
            mAivDownloadMgr = AmazonInstantVideo.getDownloads(mContext, this);
            // The connect message is queued only after getDownloads succeeds; a failure is only
            // logged.
            mController.queueClientConnectMessage();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error encountered reconnecting to client", ex);            
        }
    }
    
    @Override
    public boolean connectToClient(String mimeType)
    {
        Log.i(TAG, "connectToClient for mimeType " + mimeType);
        // open the async cursor
        mController.getSyncListCursor();

        // get the AIV client going
        boolean success = true;
        // A new client is created on each call and assigned before the try, so it stays set even
        // when getDownloads fails and the method returns false.
        mAivClient = new AmazonInstantVideo(mContext);
        try
        {
            mAivDownloadMgr = AmazonInstantVideo.getDownloads(mContext, this);
            mController.queueClientConnectMessage();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error encountered connecting to client", ex);
            success = false;

        }

        return success;
    }

    @Override
    public boolean validateConnection(String mimeType)
    {
        Log.i(TAG, "validateConnection: always returns TRUE");
        // Ignores mimeType and does not look at either SDK object.
        return true;
    }

    @Override
    public int getConnectionAttemptCount()
    {
        return mCountConnectionAttempt;
    }

    @Override
    public void countConnectionAttempt()
    {
        // Only resetConnectionAttemptCount sets this back to zero; resetClientConnection leaves it
        // as it is.
        mCountConnectionAttempt++;

    }

    @Override
    public void resetConnectionAttemptCount()
    {
        mCountConnectionAttempt = 0;
    }

    @Override
    public void onDownloadStateChanged(String key, DownloadState newState, int serviceErrorCode)
    {
        // Download callbacks are only logged; nothing is passed on to the controller or the
        // database here.
        Log.i("AIVSDK", String.format("Download state changed: [key=%s, newstate=%s, errorCode=%d]", key, newState, serviceErrorCode));
    }

    @Override
    public void onDownloadProgressChange(String key, int progressPercent)
    {
        Log.i(TAG, String.format("Download progress changed: [key=%s, progress=%d]", key, progressPercent));
    }

    /******************************************************** HELPER FUNCTIONS **************************************************** */
    // helper function
    private void cleanupConnectionsToAivApp()
    {
        try
        {
            if(mAivDownloadMgr != null)
            {
                mAivDownloadMgr.cleanup();
            }
            if(mAivClient != null)
            {
                mAivClient.cleanup();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "error trying to cleanup client connetion", ex);
        }

        // Both fields are cleared even when an SDK cleanup call throws, so a failed cleanup still
        // leaves the facade disconnected.
        mAivDownloadMgr = null;
        mAivClient = null;
    }

    private int getBitrate()
    {
        int bitrate = 0;
        try
        {
            // Uses its own Downloads instance and cleans it up right after, leaving
            // mAivDownloadMgr untouched.
            Downloads downloads = AmazonInstantVideo.getDownloads(mContext, this);
            bitrate = downloads.getMaxPreferredDeviceBitrate(ParameterKeys.SdkVideoQualityPreference.CUST_PREF_OR_GOOD);
            downloads.cleanup();
            Log.i(TAG, String.format("AIV getMaxPreferredDeviceBitrate(%s) = %d", ParameterKeys.SdkVideoQualityPreference.CUST_PREF_OR_GOOD, bitrate));
        }
        catch (Exception ex)
        {
            Log.e(TAG, " error trying to read the preferred bitrate", ex);
        }

        // Any failure above leaves the bitrate at 0.
        return bitrate;
    }

    @Override
    public Map<String, String> getPreferences(String mimeType)
    {
        Map<String, String> prefs = new HashMap<String, String>();

        // Both values are stored as strings, e.g. "0" when the bitrate lookup failed and "true" or
        // "false" for the SD card setting.
        prefs.put(Constants.PREF_KEY_VIDEO_BITRATE, String.valueOf(getBitrate()));
        prefs.put(Constants.PREF_KEY_VIDEO_ALLOWED_ON_EXTERNAL_SDCARD, String.valueOf(SettingsHelper.allowVideosOnExternalSdCard(mContext)));
        return prefs;
    }
}

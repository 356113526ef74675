/*
 * Deletes cached items from disk and moves their database rows through the removal states,
 * notifying the owning client along the way. It also creates per-user storage directories and
 * answers small process and state lookups. Removal has two steps: markItemForRemoval sets a marked
 * state and broadcasts, then removeItemMarkedForRemoval deletes the files and advances the row to
 * a deleted state. In each step a pending-notification state is kept unless notifyClient returns
 * true. Both state-changing steps are synchronized on the instance and share one DatabaseHelper.
 */
package com.amazon.readynowcore.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.android.os.SharedAssetStorage;
import com.amazon.readynow.api.content.ReadyNowItem;
import com.amazon.readynow.api.content.SqlSelection;
import com.amazon.readynowcore.ClientFacade;
import com.amazon.readynowcore.Constants;
import com.amazon.readynowcore.RNApplicationInterface;
import com.amazon.readynowcore.StateController;
import com.amazon.readynowcore.content.DatabaseHelper;

import java.io.File;
import java.util.List;

/**
 * Helper class for sharing common functionality among classes
 */

public class RNHelper {

    private static final String TAG = "ReadyNowCore:RNHelper";

    /**
     * State codes stored in the row's state column. The PENDING_NOTIFICATION variants mean the
     * step is done but the client has not yet been notified successfully.
     */
    private static final int STATE_DELETED = 10;
    private static final int STATE_MARKED_FOR_REMOVAL = 23;
    private static final int STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION = 24;
    private static final int STATE_DELETED_PENDING_NOTIFICATION = 25;

    private static final String ACTION_CONTENT_MARKED_FOR_REMOVAL =
            "com.amazon.readynow.ACTION_CONTENT_MARKED_FOR_REMOVAL";

    Context mContext;

    DatabaseHelper mDatabaseHelper;

    public RNHelper(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * First moves the row to MARKED_FOR_REMOVAL_PENDING_NOTIFICATION, where updateState must
     * report exactly one row. Only if notifyClient is requested and returns true does the row go
     * on to MARKED_FOR_REMOVAL. Otherwise the result is simply whether the first update succeeded.
     */
    private synchronized boolean markItemForRemoval(long rnId, String clientId
            , boolean notifyClient, String lastKnownStatus) {
        boolean isSuccessful;

        boolean isMarked = mDatabaseHelper.updateState(rnId, STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION
                , lastKnownStatus) == 1;

        if(isMarked) {

            Log.d(TAG, "rnId : " + rnId + "  marked with STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION");

            Intent i = new Intent();
            i.setAction(ACTION_CONTENT_MARKED_FOR_REMOVAL);
            // Stopped packages do not receive the broadcast. It is sent only when the row was
            // actually marked, with the rnId as a long extra named "rnid".
            i.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
            i.putExtra("rnid", rnId);
            Log.d(TAG, "Sending content marked for removal intent broadcast for Id: "+rnId);
            mContext.sendBroadcast(i);
        }

        boolean postClientNotification =false;
        int state = STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION;
        if (notifyClient) {
            postClientNotification = notifyClient(rnId, clientId);
            state = postClientNotification
                    ? STATE_MARKED_FOR_REMOVAL : STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION;
        }

        if (postClientNotification) {
            isSuccessful = mDatabaseHelper.updateState(rnId, state) == 1;

            if (isSuccessful) {
                Log.d(TAG, "rnId : " + rnId + "  marked with state = " + state);
            } else {
                Log.e(TAG, "rnId : " + rnId + " could not be updated to status = " + state);
            }
        } else {
            isSuccessful = isMarked;
        }

        return isSuccessful;
    }


    /*
    * Marks the item with the given Id for removal and removes it from the file system.
    *
    * @param notifyClient whether the client should be notified of the removal.
    * @param lastKnownStatus the reason why the file is being deleted.
    *
    * @return true if the item is removed from the file system, false otherwise.
    * */
    public boolean removeFromCache(long rnId, boolean notifyClient, String lastKnownStatus) {
        Log.d(TAG, "removeFromCache, notifyClient for Id =" + rnId + "? = " + notifyClient);

        // The path comes from the row's storage_path column. A missing row gives null, and the
        // file step then reports failure.
        String storageLocation = getStorageLocation(rnId);

        return removeFromCache(rnId, storageLocation, null, notifyClient, lastKnownStatus);
    }


    /**
     * Marking comes first because removeItemMarkedForRemoval picks its state change from the row's
     * marked state. The marking result is ignored, and only the file deletion decides the return
     * value.
     */
    public boolean removeFromCache(long rnId, String storageLocation,
                                   String clientId, boolean notifyClient, String lastKnownStatus) {
        Log.d(TAG, "removeFromCache, notifyClient for Id =" + rnId + "? = " + notifyClient
                + " , Storage location = " + storageLocation);
        markItemForRemoval(rnId, clientId, notifyClient, lastKnownStatus);

        return removeItemMarkedForRemoval(rnId, storageLocation, clientId, notifyClient);
    }

    // Storage location is looked up from the database
    public boolean removeItemMarkedForRemoval(long rnId, String clientId, boolean notifyClient) {
        String storagePath = getStorageLocation(rnId);
        return removeItemMarkedForRemoval(rnId, storagePath, clientId, notifyClient);
    }

    /*
    * Removes item from the file system and updates its state in db
    * ( can be called from any thread so synchronized).
    *
    * @param clientId ClientID associated with the entry. Can be null in which case it'll
    *                 be queried from the Database.
    * @param notifyClient Should client be notified.
    *
    * Returns true if the item was deleted from the file system.
    * */
    public synchronized boolean removeItemMarkedForRemoval(long rnId, String storageLocation
            , String clientId, boolean notifyClient) {
        boolean isSuccessful;
        boolean updateDb = false;

        Log.d(TAG, "removeItemMarkedForRemoval, notifyClient for Id =" + rnId
                + " notifyClient? " + notifyClient + " path = " + storageLocation);

        if(storageLocation != null) {
            isSuccessful = delete(new File(storageLocation));
            // A failed delete is tried a second time only when
            // SharedAssetStorage.shareWithAmznApps returns true for the application context.
            if (!isSuccessful && SharedAssetStorage.shareWithAmznApps(mContext.getApplicationContext())){
                isSuccessful = delete(new File(storageLocation));
            }
        }
        else {
            isSuccessful = false;
        }

        // The state read here picks the transition. From MARKED_FOR_REMOVAL_PENDING_NOTIFICATION
        // the row goes to DELETED_PENDING_NOTIFICATION, and then to DELETED only if notifyClient
        // is requested and succeeds. For example, state 24 with notifyClient false ends at 25.
        // From MARKED_FOR_REMOVAL, which markItemForRemoval sets only after a successful
        // notification, it goes straight to DELETED with no second notification. Any other state,
        // including 0 for a missing row, is left unchanged.
        int state = getItemState(rnId);

        if(isSuccessful) {

            if (Constants.ENABLE_PII_LOGS) {
                Log.d(TAG, "Successfully deleted file from path : " + storageLocation + ". rnID : " + rnId);
            } else {
                Log.i(TAG, "Successfully deleted files associated with the rnID : " + rnId);
            }

            boolean canSendDeletePendingNotification = false;
            if (state == STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION) {
                canSendDeletePendingNotification = true;
            }

            if (canSendDeletePendingNotification) {
                updateDb = mDatabaseHelper.updateState(rnId, STATE_DELETED_PENDING_NOTIFICATION) == 1;

                if (updateDb) {
                    Log.d(TAG, "rnId : " + rnId + "  marked with STATE_DELETED_PENDING_NOTIFICATION");
                }
            }

            int newState = STATE_DELETED_PENDING_NOTIFICATION;
            boolean postClientNotification = false;
            if (notifyClient && canSendDeletePendingNotification) {
                postClientNotification = notifyClient(rnId, clientId);
                newState = postClientNotification
                        ? STATE_DELETED : STATE_DELETED_PENDING_NOTIFICATION;
            } else if (state == STATE_MARKED_FOR_REMOVAL) {
                postClientNotification = true;

                newState = STATE_DELETED;
            }

            if (postClientNotification) {
                updateDb = mDatabaseHelper.updateState(rnId, newState) == 1;

                // Might not be an error scenario. If this API has been called directly
                // and the item never went through the queue, it'll just not be there.
                if (updateDb) {
                    Log.d(TAG, "Update status to " + newState + " for id = " + rnId);
                } else {
                    Log.w(TAG, "rnId : " + rnId + "could not be updated to the " + newState
                            + "even though it is already removed from the filesystem.");
                }
            }
        } else {
            // The row keeps its marked state, so a later removeAllItemsMarkedForRemoval call will
            // select it again.
            Log.e(TAG, "delete from the file system unsuccessful for rnId" + rnId
                    + "; keeping the item in state: " + state);
        }

        return isSuccessful;
    }

    /*
    * ClientId can be null, if the caller does not have it readily available like in the
    * case of removal calls coming from notification
    * */
    public boolean notifyClient(long rnId, String clientId) {

        // With no clientId given, it is read from the row's cliend_id column. If the row is
        // missing, the id stays null and is still passed to notifyDelete.
        if (clientId == null) {
            String[] proj = { "cliend_id" };
            Cursor cursor = mDatabaseHelper.queryById(rnId, proj);
            if(cursor != null) {

                if (cursor.moveToFirst()) {
                    clientId = cursor.getString(cursor.getColumnIndex("cliend_id"));
                }

                else {
                    Log.w(TAG, "Client Id does not exist for rnId : " + rnId );
                }
                cursor.close();
            }
        }

        // Casts mContext itself to RNApplicationInterface, so the context given to the constructor
        // must implement it or a ClassCastException follows. The directory helpers instead cast
        // getApplicationContext().
        StateController sc = ((RNApplicationInterface) mContext).getStateController();
        ClientFacade cf = sc.getClientFacade();
        return cf.notifyDelete(rnId, clientId);
    }

    /**
     * Removes all items of the foreground profile that are in one of the given states,
     * stopping at the first failure.
     * @param notifyClient Flag to specify if client needs to be called.
     * @param lastKnownStatus Points the user/app to why the file is being deleted.
     */
    public boolean removeItemsByStates(Integer[] states, boolean notifyClient
            , String lastKnownStatus) {
        Log.d(TAG, "removeItemsByStates, notifyClient? " + notifyClient);

        boolean isSuccessful = true;

        String[] proj = { "_id" };

        SqlSelection selection = DatabaseHelper.getSqlSelection(states);
        // Limits removal to the given states and to rows whose user_id is the foreground profile,
        // so other profiles' items are untouched.
        selection.appendClause("user_id = ?", new Integer[]{MultipleProfileHelper.getForegroundProfileId()});

        Log.d(TAG, "removeItemsByStates + whereClause: " + selection.getSelection());

        Cursor cursor = mDatabaseHelper.query(selection, proj);
        if(cursor != null) {

            Log.d(TAG, "Number of items to be deleted: " + cursor.getCount());

            // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs
            // and the result stays true.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                int rnId = cursor.getInt(cursor.getColumnIndex("_id"));
                // The && short-circuits: after the first failure, later removeFromCache calls are
                // skipped and the remaining items stay in the cache for this pass.
                isSuccessful = isSuccessful && removeFromCache(rnId, notifyClient, lastKnownStatus);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return isSuccessful;
    }

    /*
    * Removes all items marked for removal, with or without a pending notification.
    * */
    public boolean removeAllItemsMarkedForRemoval(boolean notifyClient) {

        Log.d(TAG, "removeAllItemsMarkedForRemoval, notifyClient? " + notifyClient);

        boolean isSuccessful = true;

        String[] proj = { "_id" };

        // Both marked states are selected, with no user_id clause added here, unlike
        // removeItemsByStates.
        Integer[] states = {STATE_MARKED_FOR_REMOVAL, STATE_MARKED_FOR_REMOVAL_PENDING_NOTIFICATION};

        Cursor cursor = mDatabaseHelper.queryByState(states, proj);
        if(cursor != null) {
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                int rnId = cursor.getInt(cursor.getColumnIndex("_id"));
                // A null clientId makes notifyClient look the id up from the row. The same
                // short-circuit stops deleting after the first failure.
                isSuccessful = isSuccessful && removeItemMarkedForRemoval(rnId, null, notifyClient);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return isSuccessful;
    }

    /**
     * Deletes depth-first: every child goes before its directory, and the directory is removed
     * only if all children were deleted. A path that does not exist counts as success and null
     * counts as failure. Once one child fails, later children are skipped.
     */
    public boolean delete(File targetLocation) {
        boolean isSuccessful = true;

        if(targetLocation == null) {
            Log.i(TAG, "error: attempting to delete a null file reference");
            isSuccessful = false;
        }

        else if (targetLocation.exists()) {

            if (targetLocation != null && targetLocation.isDirectory()) {
                File[] children = targetLocation.listFiles();
                // listFiles can return null, and in that case the directory's own delete is still
                // attempted.
                if (children != null) {
                    for (File child : children) {
                        isSuccessful = isSuccessful && delete(child);
                    }
                }
            }

            if (isSuccessful) {
                isSuccessful = targetLocation.delete();
            }
        }

        return isSuccessful;
    }

    public String getStorageLocation(long rnId) {
        String storageLocation = null;

        String[] proj = { "storage_path" };
        Cursor cursor = mDatabaseHelper.queryById(rnId, proj);
        if(cursor != null) {

            if (cursor.moveToFirst()) {
                storageLocation = cursor.getString(cursor.getColumnIndex("storage_path"));
            }

            else {
                Log.w(TAG, "storageLocation does not exist for rnId : " + rnId );
            }
            cursor.close();
        }

        // Null when the cursor or the row is missing.
        return storageLocation;
    }

    private void createDirectoryAndSetPermissions(String dir) {

        if (dir != null) {

            File storageLocation = new File(dir);

            // mkdir creates only the last path element, so the parent must already exist.
            // Permissions are set only when this call created the directory, and an existing
            // directory is left as it is.
            if (storageLocation.mkdir()) {
                boolean retVal = ((RNApplicationInterface)mContext.getApplicationContext()).getSystemFacade().setPermissions(dir);
                if (!retVal) {
                    Log.w(TAG, " setting permissions for " + dir + " failed");
                }

            } else if (!storageLocation.exists()) {
                Log.w(TAG, "storage location directory structure creation failed : " + dir);

            }
        }
    }

    /*
    * Create directory and set full permissions
    * */
    public String createStorageLocationWithPermissions(int storageType, String asin, int userId) {

        String storageLocation;

        String storageRoot =
                ((RNApplicationInterface)mContext.getApplicationContext()).getSystemFacade()
                        .getCacheDirectoryPath(storageType);

        if(storageRoot == null) {
            storageLocation = null;
        }
        else {
            // Builds root/userId/asin, creating the user directory first so that mkdir on the asin
            // directory has its parent. For example, root /cache, user 10 and asin A1 give
            // /cache/10/A1. The path is returned even if creation failed; only a null root yields
            // null.
            String userStorage = storageRoot + "/" + userId;
            createDirectoryAndSetPermissions(userStorage);
            storageLocation = userStorage + "/" + asin;
            createDirectoryAndSetPermissions(storageLocation);
        }

        return storageLocation;
    }

    public boolean isAppRunning(String packageName) {

        boolean isAppRunning = false;

        ActivityManager activityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfo = activityMgr.getRunningAppProcesses();

        for(int i = 0; i < procInfo.size(); i++) {
            // Matches the exact process name, so a process named with a suffix after the package
            // name does not count.
            if(procInfo.get(i).processName.equals(packageName)) {
                isAppRunning = true;
                Log.d(TAG, packageName + " is running");
                break;
            }
        }

        if(!isAppRunning) {
            Log.d(TAG, packageName + " is not running");
        }

        return isAppRunning;
    }

    public String getAppNameByPID(int pid)
    {
        ActivityManager activityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo processInfo : activityMgr.getRunningAppProcesses())
        {
            if (processInfo.pid == pid)
            {
                return processInfo.processName;
            }
        }
        // Returned when no running process has this pid.
        return "";
    }

    /*
    * Returns the state associated with an item in the DB.
    * */
    public int getItemState(long rnId) {

        // Stays 0 when the cursor or the row is missing. 0 matches none of the removal states, so
        // removeItemMarkedForRemoval then makes no state change.
        int state = 0;
        String[] proj = { "state" };
        Cursor cursor = mDatabaseHelper.queryById(rnId, proj);
        if(cursor != null) {

            if (cursor.moveToFirst()) {
                state = cursor.getInt(cursor.getColumnIndex("state"));
            }

            else {
                Log.w(TAG, "State does not exist for rnId : " + rnId);
            }
            cursor.close();
        }
        return state;
    }

    /**
     * Notify Client that download is paused.
     */
    public boolean notifyPauseDownload() {
        // Asks the client to pause the item the StateController reports as current. Returns false
        // when there is no current item or pauseDownload fails.
        StateController sc = ((RNApplicationInterface) mContext).getStateController();
        ReadyNowItem item = sc.getCurrentReadyNowItem();

        boolean isSuccessful;

        if (item == null) {
            Log.w(TAG, "Can't notify client cause there is no current item");
            isSuccessful = false;
        } else {
            ClientFacade cf = sc.getClientFacade();
            isSuccessful = cf.pauseDownload(item);
            if (!isSuccessful) {
                Log.d(TAG, "Error pausing download queue.");
            }
        }

        return isSuccessful;
    }
}

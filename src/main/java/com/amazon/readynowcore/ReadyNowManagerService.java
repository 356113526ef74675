/*
 * Runs the bound service that gives client apps the remote interface for storage paths, status
 * reports, storage requests, enabling, deletes and license release. Most interface methods only
 * log and hand the call to the application's shared StateController as a queued message, so state
 * changes happen there rather than inside the binder call. getStorageLocation is the exception: it
 * works synchronously, reading the item's row through the content resolver, checking storage-root
 * compatibility, creating directories through RNHelper and writing the resulting path back to the
 * database. delete runs cache removal on the AsyncTask thread pool, and dump gathers diagnostics
 * from the application's managers.
 */
package com.amazon.readynowcore;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.callback.IReadyNowDeleteCallback;
import com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.content.SqlSelection;
import com.amazon.readynow.api.service.IReadyNowService;
import com.amazon.readynowcore.content.DatabaseHelper;
import com.amazon.readynowcore.util.MetricsManager;
import com.amazon.readynowcore.util.RNHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ReadyNowManagerService extends Service {

    /**
     * Service logging tag
     */
    protected static final String TAG = "ReadyNowCore:RNService";

    /**
     * Holds the application context set in onCreate; the binder methods use it for the content
     * resolver and for DatabaseHelper.
     */
    private Context mContext;

    /**
     * Shared with the rest of the application; the binder methods never change state directly,
     * they only queue messages on this controller.
     */
    private StateController mStateController;

    private RNHelper mRNHelper;

    /**
     * Binder methods read mContext, mStateController and mRNHelper, so these must be assigned in
     * onCreate, which Android runs before onBind hands this stub to any client.
     */
    private final IReadyNowService.Stub mBinder = new IReadyNowService.Stub() {

        /**
         * Get the storage location for the requested ReadyNow id, creating the directories with the proper
         * permissions and storing the path in the database.
         * 
         * @param bundle
         *            holds the ReadyNow id ("rnid") and the requested storage root ("storage_root")
         *
         * @return the path to the storage directory for the requested item, or null if the item is unknown, the
         *         requested storage root is not compatible or the directories could not be created
         */
        @Override
        public String getStorageLocation(final Bundle bundle) {

            long rnId = bundle.getLong("rnid");
            // Bundle getters return 0 for a missing key, and a storage root of 0 never passes
            // isRequestedStorageRootValid.
            int requestedStorageRoot = bundle.getInt("storage_root");
            String storageLocation = null;

            DatabaseHelper dbHelper = new DatabaseHelper(mContext);

            final String[] projection = {
                    "user_id",
                    "owner_uid",
                    "storage_root",
                    "asin"
            };

            SqlSelection sqlSelection = DatabaseHelper.getSqlSelection(rnId);

            Cursor cursor = mContext.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, projection,
                    sqlSelection.getSelection(), sqlSelection.getParameters(), null);

            // Exactly one row must match the id; for no rows, duplicate rows or a null cursor, the
            // method only logs and returns the initial null.
            if (cursor == null || cursor.getCount() != 1) {
                Log.e(TAG, "Invalid results when querying the database in getStorageLocation for the rnId : " + rnId);
                if (cursor != null) {
                    cursor.close();
                }

            } else {
                cursor.moveToFirst();
                int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                int ownerUid = cursor.getInt(cursor.getColumnIndex("owner_uid"));
                int storageRoot = cursor.getInt(cursor.getColumnIndex("storage_root"));
                String asin = cursor.getString(cursor.getColumnIndex("asin"));
                Log.v(TAG, "owner_uid : " + ownerUid);
                Log.v(TAG, "user_id : " + userId);
                Log.v(TAG, "storage_root : " + storageRoot);
                Log.v(TAG, "asin : " + asin);
                cursor.close();

                // A stored root of 2 with a requested root of 1 passes, while a stored root of 3
                // with a requested root of 1 returns null before any directory is created.
                if (!isRequestedStorageRootValid(requestedStorageRoot, storageRoot)) {
                    Log.e(TAG, "Client requested StorageRoot: " + requestedStorageRoot + "but actual StorageRoot : "
                            + storageRoot + " are not compatible for the rnId : " + rnId + ";returning null");
                    return null;
                }

                RNHelper rnHelper = ((RNApplicationInterface) getApplication()).getRNHelper();
                // The directories are built under the root the client requested rather than the
                // stored root, using the row's asin and user id.
                storageLocation = rnHelper.createStorageLocationWithPermissions(requestedStorageRoot, asin, userId);

                if (storageLocation == null) {
                    return null; // Failed to create the directories with correct permissions
                }

                // The path is written only after the directories were created, so a failed
                // creation leaves the stored storage_path unchanged.
                ContentValues values = new ContentValues();
                values.put("storage_path", storageLocation);
                dbHelper.updateById(rnId, values);
            }
            return storageLocation;
        }

        // Roots 1 and 2 are interchangeable; root 3 only matches itself
        private boolean isRequestedStorageRootValid(int requestedStorageRoot, int storageRoot) {
            boolean result = false;
            switch (storageRoot) {
            case 1:
            case 2: {
                if (requestedStorageRoot == 1
                        || requestedStorageRoot == 2) {
                    result = true;
                }
                break;
            }
            case 3: {
                if (requestedStorageRoot == 3) {
                    result = true;
                }
                break;
            }
            }
            return result;
        }

        /**
         * Reports the current status of the given ReadyNow item
         * 
         * @param rnId
         *            the ReadyNow id of the item
         * @param status
         *            includes the state, downloadSize, and reason information
         */
        @Override
        public void reportStatus(long rnId, com.amazon.readynow.api.Status status) {

            // A null status is only logged; no message reaches the state controller.
            if (status != null) {

                Reason reasonObject = status.getReason();

                // The reason is optional, so its code and description stay null and print as NULL
                // when the status carries no reason.
                Integer reasonCode = null;
                if (reasonObject != null) {
                    reasonCode = reasonObject.getReason();
                }
                String reasonDescription = null;
                if (reasonObject != null) {
                    reasonDescription = reasonObject.getReasonDescription();
                }
                Log.i(TAG, "reportStatus rnId: " + rnId + ", state:" + status.getState() + ", downloadedSize : "
                        + status.getDownloadedSize() + ", reason code" + (reasonCode != null ? reasonCode : "NULL")
                        + ", reason description : " + (reasonObject != null ? reasonDescription : "NULL"));

                // The id is narrowed to int because the controller's status message takes an int
                // id.
                mStateController.queueStatusUpdatedMessage((int) rnId, status);

            } else {
                Log.w(TAG, "null status reported");
            }
        }

        @Override
        public void requestStorage(final long size, final int storageRoot, final IReadyNowInternalStorageCleanupCallback callback) {

            Log.i(TAG, "requestStorage");
            // The caller's pid is captured here because Binder.getCallingPid only identifies the
            // client while this transaction is being handled.
            mStateController.queueRequestStorageMessage(size, storageRoot, callback, getCallingPid());
        }

        @Override
        public void setEnabled(final boolean isEnabled, final int userId) {
            Log.i(TAG, "setEnabled " + isEnabled + " userId: " + userId);
            // Every call queues a message and reports a metric, even when the requested value
            // equals the current one; userId is only logged.
            if (isEnabled) {
                mStateController.queueRNEnabledMessage();
            } else {
                mStateController.queueRNDisabledMessage();
            }
            RNApplicationInterface application = (RNApplicationInterface) getApplicationContext();
            application.getMetricsManager().reportEnableFlip(isEnabled);
        }

        @Override
        public void delete(final long rnId, final Reason reason) {
            Log.i(TAG, "Deleting content with ReadyNowID : " + rnId + " reason=" + reason);

            // Only reason code 7 is counted in delete metrics as an app-initiated delete; removal
            // below happens for every reason, including null.
            if (reason != null && reason.getReason() == 7) {
                RNApplicationInterface application = (RNApplicationInterface) getApplicationContext();
                application.getMetricsManager().reportDeletes(MetricsManager.DELETE_FROM_APP, 1L);
                application.getMetricsManager().reportEvictedItemAge(MetricsManager.DELETE_FROM_APP, rnId);
            }
            // Removal runs on the thread pool so the binder call returns before the cache work
            // finishes; a null reason is passed on as an empty description.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    mRNHelper.removeFromCache(rnId, true, reason == null ? "" : reason.getReasonDescription());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void releaseLicenses(final int numOfLicenses, final String mimeType, final IReadyNowDeleteCallback callback) {
            Log.i(TAG, "releaseLicences() called. numLicenses : " + numOfLicenses + " mimeType : " + mimeType
                    + ". Calling PID : " + getCallingPid());

            if (callback != null) {
                Log.i(TAG, "releaseLicensesCallback not null");
            } else {
                Log.i(TAG, "releaseLicensesCallback is null");
            }

            // The callback may be null; it is forwarded unchanged with the count and mime type.
            mStateController.queueReleaseLicensesMessage(numOfLicenses, mimeType, callback);
        }
    };

    /**
     * Return this service's remote interface.
     */
    @Override
    public IBinder onBind(final Intent intent) {

        Log.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i(TAG, "Starting Ready Now Manager Service");
        // START_STICKY asks the system to recreate the service after it is killed; no work is done
        // per start.
        return START_STICKY;
    }

    @Override
    public void onCreate() {

        mContext = getApplicationContext();
        mStateController = ((RNApplication) getApplication()).getStateController();
        mRNHelper = ((RNApplication) getApplication()).getRNHelper();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        // Each component writes its own section to the same writer in the order below.
        RNApplication application = (RNApplication) getApplication();

        application.dump(fd, writer, args);
        application.getPolicyManager().dump(fd, writer, args);
        application.getStateController().dump(fd, writer, args);
        application.getScheduleManager().dump(fd, writer, args);
        application.getSystemFacade().dump(fd, writer, args);

        writer.println("Disk Quota Information:");
        // The quota manager is printed through its toString only when the policy manager reports
        // the feature enabled.
        if (application.getPolicyManager().getDiskQuotaEnabled()) {
            writer.println(application.getDiskQuotaManager());
        } else {
            writer.println("\tDisk Quota feature is disabled.");
        }
    }
}

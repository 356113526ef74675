/*
 * Sync adapter whose sync pass ignores the account, extras and provider and drives the state
 * machine instead. It queues an init-start message, then an enabled or disabled message chosen by
 * the policy manager. Finally it asks the metrics manager to reset its preference if needed. The
 * constructors only forward to AbstractThreadedSyncAdapter and keep the context, whose application
 * context must implement RNApplicationInterface.
 */
package com.amazon.readynowcore;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

public class RNSyncAdapter extends AbstractThreadedSyncAdapter
{
    final Context mContext;
    private static final String TAG = RNSyncAdapter.class.getSimpleName();

    public RNSyncAdapter(Context context) {
        // The single-argument form passes false for autoInitialize.
        super(context, false);
        mContext = context;
    }

    public RNSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    public RNSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
    }

    /**
     * The sync framework calls this on the adapter's own sync thread. The controller work below is
     * only queued as messages, not run here.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Log.v(TAG, "Received request from CSF. Init RN State Machine");
        RNApplicationInterface app = (RNApplicationInterface)mContext.getApplicationContext();
        StateController controller = app.getStateController();
        controller.queueInitStartMessage();

        /* Enable or disable Ready Now depending on the policy */
        enableReadyNowIfRequired();

        app.getMetricsManager().resetMetricsPreferenceIfNeeded();

    }

    /**
     * Queues an enable message if the policy manager says Ready Now should be
     * running, otherwise queues a disable message.
     */
    private void enableReadyNowIfRequired() {
        RNApplicationInterface app = (RNApplicationInterface)mContext.getApplicationContext();
        // The enable or disable message is queued after the init-start message from onPerformSync.
        if(app.getPolicyManager().shouldReadyNowBeRunning())
        {
            Log.i(TAG, "enableReadyNowIfRequired, shouldReadyNowBeRunning : true");
            app.getStateController().queueRNEnabledMessage();
        }
        else
        {
            Log.i(TAG, "Ready Now not enabled as it does not meet required conditions.");
            app.getStateController().queueRNDisabledMessage();
        }
    }
}

/*
 * Shows and edits the app's schedule policy and service preferences, and offers manual triggers
 * and a server connection test. onCreate loads the policy into the shared conf object and binds
 * every widget. updateUI then copies conf and the application's preferences into those widgets.
 * onCommit parses the edited fields back into conf, writes the policy file, asks the policy
 * manager to re-read it, and stores the text preferences. Between onStart and onStop the activity
 * listens for state changes and shows the previous and current state. Button handlers queue
 * messages on the StateController, and the connection test runs in a background AsyncTask that
 * posts its status back to the screen.
 */
package com.amazon.readynowcore.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.readynowcore.CacheRefreshRequest;
import com.amazon.readynowcore.CacheRefreshResponse;
import com.amazon.readynowcore.ConnectionManager;
import com.amazon.readynowcore.PolicyManager;
import com.amazon.readynowcore.R;
import com.amazon.readynowcore.RNApplication;
import com.amazon.readynowcore.RNState;
import com.amazon.readynowcore.StateController;

public class RnConfigActivity extends Activity implements StateController.IStateListener {

    static final String CONF = "schedule_policy.json";
    static final String TAG = "ReadyNowCore:RnConfig";
    TextView state;
    ToggleButton charge;
    ToggleButton idle;
    TextView syncInterval;
    TextView cleanuptextView;
    EditText dbCleanupIntervalEditText;
    EditText storageInterval;
    EditText serviceEndpoint;
    CheckBox skipServer;
    CheckBox useCert;
    CheckBox useAiv;
    EditText internalTrimThreshold = null;
    EditText externalTrimThreshold = null;
    Button commit;
    Button schedule;
    Button syncNow;
    Button cleanupNow;
    EditText marketplace;
    RNApplication mApp;
    /**
     * Single config instance shared by updateUI, which reads it, and onCommit, which writes it;
     * the PolicyManager calls in onCreate fill it before any widget reads it.
     */
    PolicyManager.ScheduleConfig conf = new PolicyManager.ScheduleConfig();
    private TextView recCountTv;
    private TextView sessionTv;
    private TextView responseTv;
    private TextView errorTv;
    private TextView timestampTv;
    private TextView connectionStatusTv;
    /**
     * Set by the auth and directed-id checkbox handlers and copied into each connection task when
     * onServerConnect creates it.
     */
    private boolean mAuthRequired = false;
    private boolean mDirIdRequired = false;
    private TextView availableStorage = null;
    private TextView externalAvailableStorage = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.config);
        mApp = (RNApplication) this.getApplicationContext();
        PolicyManager.checkForWritableConfig(this);
        PolicyManager.populateConfig(this, conf);

        charge = (ToggleButton) findViewById(R.id.toggleCharge);
        idle = (ToggleButton) findViewById(R.id.toggleIdle);
        syncInterval = (TextView) findViewById(R.id.textView1);
        cleanuptextView=(TextView) findViewById(R.id.cleanuptextView);
        dbCleanupIntervalEditText=(EditText)findViewById(R.id.dbCleanupInterval);
        serviceEndpoint=(EditText)findViewById(R.id.service);
        marketplace = (EditText)findViewById(R.id.marketplace);
        state = (TextView) findViewById(R.id.state);
        skipServer = (CheckBox) findViewById(R.id.skip);
        useAiv = (CheckBox) findViewById(R.id.aivSdk);
        recCountTv=(TextView) findViewById(R.id.rec_count);
        sessionTv=(TextView) findViewById(R.id.session);
        responseTv=(TextView) findViewById(R.id.response);
        errorTv=(TextView) findViewById(R.id.error_msg);
        timestampTv=(TextView) findViewById(R.id.timestamp);
        connectionStatusTv=(TextView) findViewById(R.id.connection_status);
        useCert =  (CheckBox) findViewById(R.id.certificate);
        internalTrimThreshold = (EditText)findViewById(R.id.storage_threshold);
        availableStorage = (TextView) findViewById(R.id.available_storage);
        externalTrimThreshold =  (EditText)findViewById(R.id.external_storage_threshold);
        externalAvailableStorage = (TextView) findViewById(R.id.external_available_storage);
        storageInterval = (EditText)findViewById(R.id.storage_interval);
        syncNow = (Button) findViewById(R.id.sync_now);
        cleanupNow = (Button) findViewById(R.id.cleanup_now);

        // Must stay after all the findViewById calls, because updateUI calls onIdle, which touches
        // syncNow and cleanupNow, and those would still be null if this ran earlier.
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterListener in onStop, so state updates reach this screen only
        // between those two callbacks. No previous state is known yet, so only the current one is
        // filled in.
        mApp.getStateController().registerListener(this);
        state.setText(" prev : unkown \n" +
                "curr : " + getSimpleName(mApp.getStateController().getCurrentRNState()));
    }

    @Override
    public void onStop() {
        super.onStop();
        mApp.getStateController().unregisterListener(this);
    }

    private String getSimpleName(Object obj) {
        return obj == null?"null":obj.getClass().getSimpleName();
    }

    @Override
    public void onStateChanged(RNState prev, RNState curr) {
        final String update = "prev : " + getSimpleName(prev) + "\n" +
                "curr : " + getSimpleName(curr);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state.setText(update);
            }
        });
    }

    private void updateUI() {
        // Converts stored milliseconds to hours by dividing by 3,600,000, so 7,200,000 shows as 2
        // hrs; this interval is display only and is not read back on commit.
        syncInterval.setText("Sync Interval : " + conf.mNextJobLatencyRestriction/(1000*60*60) + " hrs") ;
        cleanuptextView.setText("Cleanup Interval : " + conf.mCacheCleanupLatencyRestriction/(1000*60*60) + " hrs");
        charge.setChecked(conf.mChargingRestriction);
        idle.setChecked(conf.mIdleRestriction);
        // Brings the manual sync and cleanup buttons in line with the restored idle toggle; the
        // View argument is not used by onIdle.
        onIdle(idle);
        // Shown in minutes (ms / 60,000), the same unit that onCommit multiplies back, so
        // 1,800,000 ms shows 30.
        dbCleanupIntervalEditText.setText(""+conf.mDbCleanupInterval/(1000*60));
        serviceEndpoint.setText(mApp.getEnvironment());
        marketplace.setText(mApp.getMarketplacePreference());
        skipServer.setChecked(mApp.skipAggServiceCall());
        useAiv.setChecked(mApp.useAivSdk());
        useCert.setChecked(mApp.useCertificate());

        // findViewById returns null when the layout has no such id; these guards skip the storage
        // rows in that case.
        if(availableStorage != null) {
            availableStorage.setText("Total available internal storage is : " + mApp.getStorageUtils().getAvailableBytes(1) + " bytes");
        }
        if(internalTrimThreshold != null) {
            internalTrimThreshold.setText(""+conf.mConfiguredInternalLowThreshold);
        }

        if(externalAvailableStorage != null) {
            externalAvailableStorage.setText("Total available external storage is : " + mApp.getStorageUtils().getAvailableBytes(3) + " bytes");
        }
        if(externalTrimThreshold != null) {
            externalTrimThreshold.setText(""+conf.mConfiguredExternalLowThreshold);
        }

        // Also shown in minutes, matching the factor of 60,000 applied in onCommit.
        storageInterval.setText(""+conf.mWaitForStorageInterval/(1000*60));

        updateSummaryUI();

    }

    public void onCommit(final View v) {

        // Charging, idle and latency are written to conf before parsing, so an aborted commit
        // still leaves them changed in memory, though not saved. The latency comes from the policy
        // manager, not from the screen, and the cleanup latency is left as loaded.
        conf.mChargingRestriction = charge.isChecked();
        conf.mIdleRestriction = idle.isChecked();
        conf.mNextJobLatencyRestriction = mApp.getPolicyManager().getNextJobLatencyPolicy();
        // Empty or non-numeric text ends the commit before populateFile runs, so nothing is saved.
        // An entry of 30 minutes becomes 1,800,000 ms.
        try {
            conf.mDbCleanupInterval=Long.parseLong(dbCleanupIntervalEditText.getText().toString())*(1000*60);
            // Thresholds are stored as typed, with no unit conversion. If a later field fails to
            // parse, the fields before it have already been written into conf.
            conf.mConfiguredInternalLowThreshold=Long.parseLong(internalTrimThreshold.getText().toString());
            conf.mConfiguredExternalLowThreshold=Long.parseLong(externalTrimThreshold.getText().toString());
            conf.mWaitForStorageInterval=Long.parseLong(storageInterval.getText().toString())*(1000*60);
        } catch (NumberFormatException e) {
            Log.w(TAG, "not a number, nothing saved", e);
            return;
        }
        PolicyManager.populateFile(this, conf);

        // Runs after populateFile so the policy manager reloads the values just written. The
        // preferences below are saved only when every field parsed.
        mApp.getPolicyManager().readPolicy();
        mApp.updatePreference(RNApplication.ENV, serviceEndpoint.getText().toString());
        mApp.updatePreference(RNApplication.USE_CERT, useCert.isChecked());
        mApp.updatePreference(RNApplication.MARKETPLACE_PREF, marketplace.getText().toString());
    }

    public void onSchedule(final View v) {
        // Each of these handlers only enqueues a message; the work itself happens wherever
        // StateController processes its queue.
        mApp.getStateController().queueConfigChangedMessage();
    }

    public void onSyncFullCacheRefreshNow(final View v) {
        mApp.getStateController().queueDeviceCacheableMessage();
    }

    public void onSyncCleanupNow(final View v) {
        mApp.getStateController().queueCacheCleanupScheduled();
    }

    /**
     * When the idle restriction is on, the manual sync and cleanup buttons are hidden; otherwise
     * they are shown. The null check covers calls made before the toggle is bound.
     */
    public void onIdle(final View v) {
        if(idle != null) {
            if(idle.isChecked()) {
                syncNow.setVisibility(View.INVISIBLE);
                cleanupNow.setVisibility(View.INVISIBLE);
            } else {
                syncNow.setVisibility(View.VISIBLE);
                cleanupNow.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onLogin(final View view) {
    }

    public void onAuthClicked(View view) {
        boolean checked = ((CheckBox)view).isChecked();

        if(checked) {
            mAuthRequired = true;
        } else {
            mAuthRequired = false;
        }
    }

    public void onDirIdClicked(View view) {
        boolean checked = ((CheckBox)view).isChecked();

        if(checked) {
            mDirIdRequired = true;
        } else {
            mDirIdRequired = false;
        }
    }

    /**
     * Clears any earlier status first, so the label stays empty if the new attempt reports no
     * status.
     */
    public void onServerConnect(final View view) {
        connectionStatusTv.requestFocus();
        connectionStatusTv.setText("");
        ServerConnectionAsyncTask serverConnectTask = new ServerConnectionAsyncTask(getApplicationContext(), mAuthRequired, mDirIdRequired);
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of on the single serial
        // executor that plain execute() uses.
        serverConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Non-static inner class, so onPostExecute can reach the activity's connectionStatusTv; the
     * flags are copied at construction, so later checkbox changes do not affect a task already
     * created.
     */
    private class ServerConnectionAsyncTask extends AsyncTask<Void, Void, Void>{

        private boolean mUseAuth = false;
        private boolean mUseDirId = false;
        private Context mContext = null;
        private ConnectionManager.ServerConnectionStatus mStatus = null;
        private CacheRefreshResponse mResponse;

        public ServerConnectionAsyncTask(Context context, boolean useAuth, boolean useDirectedId) {
            mContext = context;
            mUseAuth = useAuth;
            mUseDirId = useDirectedId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ConnectionManager connMgr = new ConnectionManager(mContext);
            // The log prints the activity's current flags, while the request below uses the copies
            // the task took at construction.
            Log.d(TAG, "Calling ConnectionManager with params: Authenticate Connection = " + mAuthRequired + "   Use DirectedId = " + mDirIdRequired);
            mResponse = connMgr.fetchCacheRefreshResponse(mContext, CacheRefreshRequest.RefreshType.FULL_REFRESH, mUseAuth, mUseDirId, true);
            // Read after the fetch returns, so it describes this attempt; both fields are written
            // here in the background and read in onPostExecute on the UI thread.
            mStatus = connMgr.getServerConnectionStatus();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A null status leaves the label as onServerConnect cleared it.
            if(mStatus != null) {
                CharSequence status = "Response Code : " + mStatus.getResponseCode() + "   Error Msg : " + mStatus.getErrorMsg();
                connectionStatusTv.requestFocus();
                connectionStatusTv.setText(status);
            }
        }
    }

    private void updateSummaryUI() {
        // Each value comes from the RN_PREF_NAME preferences and shows "None" when that key was
        // never written.
        recCountTv.setText(getSharedPreferences(RNApplication.RN_PREF_NAME, Context.MODE_PRIVATE).getString(RNApplication.REC_COUNT, "None"));
        sessionTv.setText(getSharedPreferences(RNApplication.RN_PREF_NAME, Context.MODE_PRIVATE).getString(RNApplication.SESSION_ID, "None"));
        errorTv.setText(getSharedPreferences(RNApplication.RN_PREF_NAME, Context.MODE_PRIVATE).getString(RNApplication.ERROR_MSG, "None"));
        responseTv.setText(getSharedPreferences(RNApplication.RN_PREF_NAME, Context.MODE_PRIVATE).getString(RNApplication.RESPONSE_CODE, "None"));
        // An empty default means no timestamp is stored, which getFormattedDate shows as "--".
        timestampTv.setText(getFormattedDate(getSharedPreferences(RNApplication.RN_PREF_NAME, Context.MODE_PRIVATE).getString(RNApplication.TIMESTAMP, "")));
    }

    /**
     * The stored text must be decimal epoch milliseconds; any other non-empty text makes
     * Long.parseLong throw, and nothing here catches it. The date is formatted in the device's
     * local time zone.
     */
    private String getFormattedDate (String millisecs) {
        String dateStr = "";
        if(millisecs.isEmpty()) {
            dateStr = "--";
        } else {
            CharSequence s  = DateFormat.format("dd/MM/yyyy HH:mm:ss", Long.parseLong(millisecs));
            dateStr = s.toString();
        }
        return dateStr;
    }

    /**
     * These checkbox handlers save their preference at once, unlike the endpoint and marketplace,
     * which wait for onCommit. USE_CERT is also saved again on commit.
     */
    public void onSkipServer(View v) {
        boolean enable = ((CheckBox) v).isChecked();
        mApp.updatePreference(RNApplication.SKIP_SERVER,enable);
    }

    public void onUseAiv(View v) {
        boolean enable = ((CheckBox) v).isChecked();
        mApp.updatePreference(RNApplication.USE_AIV_SDK,enable);
    }

    public void onUseCertificate(View v) {
        boolean enable = ((CheckBox) v).isChecked();
        mApp.updatePreference(RNApplication.USE_CERT,enable);
    }
}

/*
 * Serves as the process-wide Application that holds configuration and the shared managers, which
 * other code reaches through RNApplicationInterface. onCreate hands the app context to the
 * settings cache and fills the debug marketplace and default endpoint tables. It then reads the
 * private "rncore" preferences, sets the cache directory permissions, builds the policy and state
 * managers, and resolves the marketplace id. updatePreference writes a value and then reloads
 * every preference field. getServiceEndpoint joins the environment and the cached marketplace id
 * into a remote settings key, and falls back to the default endpoint for the environment.
 */
package com.amazon.readynowcore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.readynowcore.fireos.AmazonInternalSystemFacade;
import com.amazon.readynowcore.storage.DiskQuotaManager;
import com.amazon.readynowcore.storage.IDiskQuotaManager;
import com.amazon.readynowcore.util.AmazonAccountUtils;
import com.amazon.readynowcore.util.IMetricsManager;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.MetricsManager;
import com.amazon.readynowcore.util.RNHelper;
import com.amazon.readynowcore.util.RNStorageUtils;
import com.amazon.readynowcore.util.SharedPreferencesUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class RNApplication extends Application implements RNApplicationInterface {

    static final String TAG = "ReadyNowCore:RNApplication";

    public static final String RN_PREF_NAME = "rncore";
    /**
     * Remote settings key that isSyncServiceDisabledRemotely reads on each call.
     */
    private static final String REMOTE_SETTINGS_KEY_DISABLE_SYNC_SVC = "disableSyncService";

    // SharedPreferences
    public static final String ENV = "environment";
    public static final String USE_AIV_SDK = "use_aiv_sdk";
    public static final String USE_CERT = "use_cert";
    public static final String SKIP_SERVER = "SKIP_server";
    public static final String MARKETPLACE_PREF = "marketplace";
    /**
     * An empty string means no marketplace override. Any non-empty preference replaces the
     * account's marketplace id.
     */
    private static final String NO_MARKETPLACE_PREF = "";

    public static final String PROD = "prod";

    public static final String GAMMA = "gamma";

    public static final String BETA = "beta";

    // ReadyNowServer headers
    public final static String SESSION_ID = "sessionId";
    public final static String REQUEST = "request";
    public final static String RESPONSE = "response";
    public final static String ERROR_MSG = "error_msg";
    public final static String REC_COUNT = "rec_count";
    public final static String TIMESTAMP = "request_timestamp";
    public static final String X_AMZN_REQUEST_ID_HEADER = "x-amzn-RequestId";
    public final static String RESPONSE_CODE = "response_code";

    // Local file payload
    public final static String localRecommendations = "rnrecs.json";

    // Policy file for ReadyNow scheduler in json format.
    protected static final String jsonPolicyFilename = "schedule_policy.json";

    //default endpoints for ReadyNow aggregator service
    private static final String DEFAULT_BETA_ENDPOINT = "readynow-agg.integ.example:443";
    private static final String DEFAULT_GAMMA_ENDPOINT = "readynow-agg-preprod-na.example:443";
    private static final String DEFAULT_PROD_ENDPOINT = "readynow-agg-na.example:443";

    /**
     * Read from preferences and defaults to PROD. It is also the key into mDefaultEndpoints, so
     * any value other than beta, gamma or prod gives a null default endpoint.
     */
    private String mEnvironment;
    private boolean mSkipServer = false;
    private boolean mUseAivSdk = false;
    /**
     * Raw preference such as "jp", which is used as a key into mMarketplacesDebug.
     */
    private String mMarketplacePref;
    private String mMarketplaceId;
    /**
     * Maps short marketplace preference names to the marketplace ids that replace the account's
     * id.
     */
    private Map<String, String> mMarketplacesDebug = new HashMap<String, String>();
    private Map<String, String> mDefaultEndpoints = new HashMap<String, String>();
    private boolean mUseCertificate;

    private Context mContext;
    private StateController mStateController;
    private MetricsManager mMetricsManager;
    private PolicyManager mPolicyManager;
    private AuthManager mAuthManager;
    private AmazonAccountUtils mAccountUtils;
    private SystemFacade mSystemFacade;
    private DiskQuotaManager mDiskQuotaManager;
    private IRNStorageUtils mRNStorageUtils;
    private RNHelper mRNHelper;
    private SyncListCursor mSyncListCursor;
    private ScheduleManager mScheduleManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, " RNApplication onCreate");

        // Stored first because initSettingsCache and getAmazonAccountUtils both pass mContext on.
        mContext = getApplicationContext();

        initSettingsCache();

        // The tables must be filled before loadPreferences, because a changed marketplace
        // preference is looked up in mMarketplacesDebug there.
        initDefaultEndpoints();

        loadPreferences();

        // The system facade is created here on first use. Permissions are applied to the path it
        // returns for cache directory 1.
        getSystemFacade().setPermissions(getSystemFacade().getCacheDirectoryPath(1));

        // initiate all managers
        getPolicyManager();
        getStateController();
        // Sets mMarketplaceId. getServiceEndpoint reads that field directly and does not refresh
        // it.
        getMarketplaceId();
    }

    private void initSettingsCache() {
        // The context is set before the initial sync wait starts on the background thread.
        // onCreate carries on without waiting for the sync.
        SettingsCache.setContext(mContext);

        // Wait for the initial settings sync on a separate thread to avoid
        // blocking the app's UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsCache.waitForInitialSync();
            }
        }).start();
    }

    private void initDefaultEndpoints() {
        mMarketplacesDebug.put("us", "ATVPDKIKX0DER");
        mMarketplacesDebug.put("jp", "A1VC38T7YXB528");
        mMarketplacesDebug.put("uk", "A1F83G8C2ARO7P");
        mMarketplacesDebug.put("de", "A1PA6795UKMFR9");

        mDefaultEndpoints.put(BETA, DEFAULT_BETA_ENDPOINT);
        mDefaultEndpoints.put(GAMMA, DEFAULT_GAMMA_ENDPOINT);
        mDefaultEndpoints.put(PROD, DEFAULT_PROD_ENDPOINT);
    }

    @Override
    public String getMarketplaceId() {
        // Each call starts again from the account's id, then lets a non-empty preference override
        // it. For example, preference "uk" replaces the account's id with the id mapped to "uk".
        mMarketplaceId = getAmazonAccountUtils().getMarketplaceId();
        Log.i(TAG, "Current Marketplace Id[" + mMarketplaceId + "]");

        updateMarketplaceIdBasedOnPref();
        return mMarketplaceId;
    }

    private void updateMarketplaceIdBasedOnPref() {
        if (!NO_MARKETPLACE_PREF.equals(mMarketplacePref)) {
            // A preference that is not a key in the map gives null here. getServiceEndpoint then
            // treats the marketplace as missing and returns the default endpoint.
            mMarketplaceId = mMarketplacesDebug.get(mMarketplacePref);
            Log.i(TAG, "Override with marketplace preference["
                    + mMarketplacePref + "] marketplaceId[" + mMarketplaceId + "]");
        }
    }

    private void loadPreferences() {
        Log.d(TAG, "begin loadPreferences");
        SharedPreferences pref = getSharedPreferences(RN_PREF_NAME, MODE_PRIVATE);
        String oldEnv = mEnvironment;
        mEnvironment = pref.getString(ENV, PROD);
        // On the first load oldEnv is null, so the environment is always logged once.
        if (oldEnv == null || !oldEnv.equalsIgnoreCase(mEnvironment)) {
            Log.i(TAG, "new environment is:" + mEnvironment);
        }

        String oldMarketplacePref = mMarketplacePref;
        mMarketplacePref = pref.getString(MARKETPLACE_PREF, NO_MARKETPLACE_PREF);
        // The override is reapplied only when the preference changed, ignoring case. Clearing the
        // preference to empty leaves any earlier override in mMarketplaceId until getMarketplaceId
        // runs again.
        if (oldMarketplacePref == null
                || !oldMarketplacePref.equalsIgnoreCase(mMarketplacePref)) {
            Log.i(TAG, "new Marketplace[" + mMarketplacePref + "]");
            updateMarketplaceIdBasedOnPref();
        }

        mSkipServer = pref.getBoolean(SKIP_SERVER, false);

        // Defaults to true, so with no stored value the aiv-sdk path is used and useTestClient
        // returns false.
        mUseAivSdk = pref.getBoolean(USE_AIV_SDK, true);

        mUseCertificate = pref.getBoolean(USE_CERT, false);
    }

    public void updatePreference(String key, String value) {
        Log.d(TAG, "begin updatePreference " + key + ":" + value);
        SharedPreferences pref = getSharedPreferences(RN_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();

        e.putString(key, value);
        // commit writes synchronously, so loadPreferences below reads the new value back into the
        // fields.
        e.commit();

        loadPreferences();
    }

    /**
     * Same write-then-reload flow for boolean keys such as USE_CERT or SKIP_SERVER.
     */
    public void updatePreference(String key, boolean value) {
        Log.d(TAG, "begin updatePreference " + key + ":" + value);
        SharedPreferences pref = getSharedPreferences(RN_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();

        e.putBoolean(key, value);
        e.commit();

        loadPreferences();
    }

    @Override
    public String getEnvironment() {
        return mEnvironment;
    }

    @Override
    public boolean skipAggServiceCall() {
        return mSkipServer;
    }

    /**
     * If true, the common APIs to communicate with the aggregator service use
     * aiv-sdk. Otherwise, use the test client.
     */
    @Override
    public boolean useAivSdk() {
        return mUseAivSdk;
    }

    @Override
    public boolean useTestClient() {
        return !mUseAivSdk;
    }

    /**
     * Aggregator endpoint is kept in remote settings with a key like:
     * "NowAggregtorService.prod.ATVPDKIKX0DER".
     * Here we use SettingString to retrieve the corresponding endpoint value.
     * If we could not find service endpoint or the endpoint is empty, use
     * default endpoint.
     */
    public String getServiceEndpoint() {
        // Null when mEnvironment is not beta, gamma or prod.
        String defaultEndpoint = mDefaultEndpoints.get(mEnvironment);

        // Uses the id as last set by getMarketplaceId or loadPreferences, not a fresh account
        // lookup.
        if (mMarketplaceId == null || mMarketplaceId.isEmpty()) {
            Log.w(TAG, "No marketplace id, return default endpoint");
            return defaultEndpoint;
        }

        // Domain, environment, marketplace id and key value pair like:
        // NowAggregtorService.prod.ATVPDKIKX0DER, readynow-service-endpoint
        // Get setting value associated with key.
        StringBuilder keySb = new StringBuilder();
        keySb.append(Constants.RN_SERVICE_REMOTE_SETTINGS_PREFIX)
                .append('.').append(mEnvironment).append('.')
                .append(mMarketplaceId);
        Log.i(TAG, "RemoteSettings key for endpoint[" + keySb.toString() + "]");
        // For example, environment "prod" and marketplace id M give the key prefix + ".prod.M".
        // defaultEndpoint is passed as the setting's default, and the check below also sends a
        // null or empty result back to it.
        String endpoint = new SettingString(keySb.toString(), defaultEndpoint).getValue();
        Log.i(TAG, "marketplace id[" + mMarketplaceId + "]: endpoint[" + endpoint + "]");
        if (endpoint != null && !endpoint.isEmpty()) {
            return endpoint;
        } else {
            Log.w(TAG,
                    "Could not get endpoint from Device Remote Settings, return default endpoint");
            return defaultEndpoint;
        }
    }

    @Override
    public boolean isSyncServiceDisabledRemotely() {
        // Read from remote settings on every call rather than cached, with false as the default.
        boolean disabled = new SettingBoolean(REMOTE_SETTINGS_KEY_DISABLE_SYNC_SVC, false).getValue();
        Log.i(TAG, disabled ? "ReadyNow Sync Service is DISABLED from RemoteSettings!!!"
                  : "ReadyNow Sync Service is not disabled from RemoteSettings");
        return disabled;
    }

    @Override
    public StateController getStateController() {
        // Each manager getter creates its instance on the first request, passes this application
        // to it, and returns that same instance afterwards.
        if (mStateController == null) {
            mStateController = new StateController(this);
        }
        return mStateController;
    }

    @Override
    public IMetricsManager getMetricsManager() {
        if (mMetricsManager == null) {
            mMetricsManager = new MetricsManager(this);
        }
        return mMetricsManager;
    }

    @Override
    public PolicyManager getPolicyManager() {
        if (mPolicyManager == null) {
            mPolicyManager = new PolicyManager(this);
        }
        return mPolicyManager;
    }

    @Override
    public ScheduleManager getScheduleManager() {
        if (mScheduleManager == null) {
            mScheduleManager = new ScheduleManager(this);
        }
        return mScheduleManager;
    }

    /**
     * Get the authorization manager, creating it on first use.
     */
    public AuthManager getAuthManager() {
        if (mAuthManager == null) {
            mAuthManager = new AuthManager(this);
        }
        return mAuthManager;
    }

    /**
     * Synchronized, so concurrent first calls share one RNHelper.
     */
    @Override
    public synchronized RNHelper getRNHelper() {
        if (mRNHelper == null) {
            mRNHelper = new RNHelper(this);
        }
        return mRNHelper;
    }

    @Override
    public synchronized IRNStorageUtils getStorageUtils() {
        if (mRNStorageUtils == null) {
            mRNStorageUtils = new RNStorageUtils(this);
        }
        return mRNStorageUtils;
    }

    @Override
    public SystemFacade getSystemFacade() {
        if (mSystemFacade == null) {
            // The concrete facade is chosen here. Callers see only SystemFacade.
            mSystemFacade = new AmazonInternalSystemFacade(this);
        }
        return mSystemFacade;
    }

    @Override
    public SyncListCursor getSyncListCursor() {
        if (mSyncListCursor == null) {
            mSyncListCursor = new SyncListCursor(this);
        }
        return mSyncListCursor;
    }

    /**
     * Whether we should use certificate based authentication with aggregator
     * service or not.
     *
     * @return true if using certificate based authentication, false otherwise
     */
    public boolean useCertificate() {
        return mUseCertificate;
    }

    /**
     * Get the marketplace preference from shared preferences.
     *
     * @return Marketplace preference
     */
    public String getMarketplacePreference() {
        return mMarketplacePref;
    }

    @Override
    public AmazonAccountUtils getAmazonAccountUtils() {
        if (mAccountUtils == null) {
            // Built with mContext, which onCreate sets before it makes its first call here.
            mAccountUtils = new AmazonAccountUtils(mContext);
        }
        return mAccountUtils;
    }

    @Override
    public synchronized IDiskQuotaManager getDiskQuotaManager() {
        if (mDiskQuotaManager == null) {
           mDiskQuotaManager = new DiskQuotaManager(this);
        }
        return mDiskQuotaManager;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // dump all preferences
        writer.println("Configurations in Preferences:");
        // Prints every stored preference, then three values read through SharedPreferencesUtils.
        SharedPreferences pref = getSharedPreferences(RN_PREF_NAME, MODE_PRIVATE);
        try {
            Map<String,?> keys = pref.getAll();

            for(Map.Entry<String,?> entry : keys.entrySet()){
                // A null stored value throws here. The catch below logs it, and the lines after
                // it, including the three extra values, are not printed.
                writer.printf("\t%s=%s%n", entry.getKey(), entry.getValue().toString());
            }
            writer.printf("\t%s=%s%n", Constants.KEY_LAST_OBSERVED_INTERNAL_STORAGE_GROWTH_RATE,
                    "" + SharedPreferencesUtils.getLastObservedInternalStorageGrowthRate(this));
            writer.printf("\t%s=%s%n", Constants.KEY_LAST_OBSERVED_EXTERNAL_STORAGE_GROWTH_RATE,
                    "" + SharedPreferencesUtils.getLastObservedExternalStorageGrowthRate(this));
            writer.printf("\t%s=%s%n", Constants.LAST_UPDATE_TIME,
                    "" + SharedPreferencesUtils.getLastUpdateTimestamp(this));
        } catch(NullPointerException e) {
            Log.e(TAG, "Failed to retrieve all values from readynow preferences", e);
        }
    }
}

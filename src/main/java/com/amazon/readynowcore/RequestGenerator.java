/*
 * Builds the cache refresh request sent to the ReadyNow service from the current account, device,
 * storage, cache and download state. createCacheRefreshRequest first checks the account data and
 * throws before any field is filled, then fills the request in a fixed order from one private
 * getter per field. Account values come from the AmazonAccountUtils held by the application
 * object, and storage, quota and policy helpers come from the same object. Cached items are read
 * through the ReadyNow content provider, user downloads come from a JSON string in global
 * settings, and Wi-Fi details are added last and only when the active network is Wi-Fi.
 */
package com.amazon.readynowcore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.CacheRefreshRequest.CacheContent;
import com.amazon.readynowcore.CacheRefreshRequest.DeviceInfo;
import com.amazon.readynowcore.CacheRefreshRequest.Preference;
import com.amazon.readynowcore.CacheRefreshRequest.RNEnabled;
import com.amazon.readynowcore.CacheRefreshRequest.RefreshType;
import com.amazon.readynowcore.CacheRefreshRequest.State;
import com.amazon.readynowcore.CacheRefreshRequest.StoragePartitionState;
import com.amazon.readynowcore.CacheRefreshRequest.UserDownloads;
import com.amazon.readynowcore.Constants.ContentType;
import com.amazon.readynowcore.Constants.PartitionType;
import com.amazon.readynowcore.content.RNProvider;
import com.amazon.readynowcore.storage.IDiskQuotaManager;
import com.amazon.readynowcore.util.AmazonAccountUtils;
import com.amazon.readynowcore.util.IRNStorageUtils;
import com.amazon.readynowcore.util.ProfileUtils;
import com.amazon.readynowcore.util.RNStorageUtils;
import com.amazon.readynowcore.util.SettingsHelper;
import com.amazon.readynowcore.util.SharedPreferencesUtils;
import com.amazon.readynowcore.util.StatesPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains business logic related to creation of request for ReadyNow Service
 */
public class RequestGenerator {
    private static final String TAG = RequestGenerator.class.getSimpleName();
    Context mContext;
    /**
     * Application object cast in the constructor; the getters below use it for account, storage,
     * disk-quota, policy and state-controller helpers.
     */
    private RNApplicationInterface mApp;
    private AmazonAccountUtils accountUtil;

    public RequestGenerator(Context context) {
        mContext = context.getApplicationContext();
        // The application context must implement RNApplicationInterface, otherwise this cast
        // throws ClassCastException during construction.
        mApp = (RNApplicationInterface)context.getApplicationContext();
        accountUtil = mApp.getAmazonAccountUtils();
    }

    /**
     * Creates a Cache Refresh request.
     *
     * @param refreshType
     * @return {@link CacheRefreshRequest}
     * @throws UnsupportedOperationException if account information could not be fetched
     * @throws IllegalArgumentException if refreshType is null
     */
    public CacheRefreshRequest createCacheRefreshRequest(RefreshType refreshType) throws UnsupportedOperationException, IllegalArgumentException {

        // Checked before anything else, so a null type fails fast without building a partial
        // request.
        if (refreshType == null) {
            throw new IllegalArgumentException("refreshType is null");
        }

        CacheRefreshRequest request = new CacheRefreshRequest();
        request.setVersion(1);

        // All four account values are checked before any field is set, so a missing value throws
        // before any part of the request is built; the same getters are called again below to fill
        // the fields.
        if (accountUtil.getCustomerDirectedIds() == null ||
                accountUtil.getDeviceInfo() == null ||
                accountUtil.getMarketplaceId().isEmpty() ||
                accountUtil.getForegroundProfileDirectedId() == null) {
            throw new UnsupportedOperationException("Could not fetch account info from MAP. Cannot make a request at this point");
        }

        request.setCustomerIds(accountUtil.getCustomerDirectedIds());

        String activeUser = accountUtil.getForegroundProfileDirectedId();
        request.setActiveUser(activeUser);

        // The flag is inverted: true means the foreground profile is a secondary one.
        boolean isActiveNotPrimary = !ProfileUtils.isForegroundProfilePrimary();
        request.setActiveNotPrimary(isActiveNotPrimary);

        DeviceInfo deviceInfo = accountUtil.getDeviceInfo();
        request.setDeviceInfo(deviceInfo);

        // The session id is the device serial plus the current time, so each call yields a new id
        // for the same device.
        String sessionId = generateSessionId(deviceInfo);
        request.setSession(sessionId);

        String marketPlaceId = accountUtil.getMarketplaceId();
        request.setMarketplaceId(marketPlaceId);

        request.setBuildVersion(Build.VERSION.INCREMENTAL);
        request.setRefreshType(refreshType);
        // The stored timestamp string must parse as a long, otherwise parseLong throws
        // NumberFormatException out of this method.
        request.setLastRefresh(getLastRefreshTime());
        request.setRetryCount(getRequestRetryCount());
        // Each of these getters reads live state at call time, so the request is a snapshot taken
        // while this method runs.
        request.setCacheOccupantList(getCurrentCacheItemsList());
        request.setStorageState(getDeviceStorageState());
        request.setRnState(getDeviceReadyNowState());
        request.setContentTypes(getContentTypes());
        request.setHistory(getHistory());
        request.setPreference(getPreference());
        request.setUserDownloads(getUserDownloads());

        // Access-point fields are set only when the active network is connected Wi-Fi; on any
        // other network they are left as the request's defaults.
        updateAccessPointData(request);

        return request;
    }

    /**
     * Fills the SSID and BSSID fields from the current Wi-Fi connection; a missing network info or
     * WifiInfo leaves the request unchanged.
     */
    void updateAccessPointData(CacheRefreshRequest request) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // The SSID is passed together with the localized R.string.phone text, and
                // setSsidHasPhone compares the two.
                request.setSsidHasPhone(wifiInfo.getSSID(), mContext.getResources().getString(R.string.phone));
                request.setMacAddrPrefix(wifiInfo.getBSSID());
            }
        }
    }

    private CacheContent[] getDummyItemList() {
        List<CacheContent> contentList = new ArrayList<CacheContent>();
        CacheContent content = new CacheContent();
        content.setContentAsin("foo");
        content.setState(State.STATE_NEW);
        content.setCreatedTime(System.currentTimeMillis());
        content.setDownloadedSize(1000000l);
        content.setTotalSize(100000000l);
        content.setScore(0l);
        content.setPartitionType(PartitionType.FIXED);
        content.setUsers(accountUtil.getCustomerDirectedIds());
        contentList.add(content);
        return contentList.toArray(new CacheContent[contentList.size()]);
    }

    private int getRequestRetryCount() {
        return 0;
    }

    /**
     * Joins the DSN and the current millisecond time with an underscore, e.g. DSN "ABC" at time
     * 1000 gives "ABC_1000".
     */
    private String generateSessionId(DeviceInfo deviceInfo) {
        String dsn = deviceInfo.getDsn();
        StringBuilder idBuilder = new StringBuilder(dsn);
        idBuilder.append("_");
        long timestamp = System.currentTimeMillis();
        idBuilder.append(timestamp);
        return idBuilder.toString();
    }

    private long getLastRefreshTime() {
        String timestamp = SharedPreferencesUtils.getLastRequestTimestamp(mContext);
        return Long.parseLong(timestamp);
    }

    /**
     * Reports one entry for storage root 1 as the fixed "data" partition, and a second entry for
     * root 3 as the removable "usdcard" partition only when the SD card is mounted.
     */
    private CacheRefreshRequest.StoragePartitionState[] getDeviceStorageState() {
        List<CacheRefreshRequest.StoragePartitionState> storageStateList = new ArrayList<StoragePartitionState>();
        IRNStorageUtils stUtils = mApp.getStorageUtils();
        IDiskQuotaManager diskQuotaManager = mApp.getDiskQuotaManager();
        CacheRefreshRequest.StoragePartitionState storageState = new CacheRefreshRequest.StoragePartitionState();
        storageState.setAccessType(CacheRefreshRequest.AccessType.PRIVATE);
        // Available space is the amount ReadyNow may use on this root, while capacity is the total
        // size of the root.
        storageState.setAvailableSpace(stUtils.getTotalAvailableBytesForRN(1));
        storageState.setCapacity(stUtils.getTotalBytes(1));
        storageState.setPartitionName("data");
        storageState.setPartitionType(PartitionType.FIXED);

        // The policy flag is read once and applies to both partitions; when it is off,
        // allowedWriteSize is never set.
        boolean isDiskQuotaEnabled = mApp.getPolicyManager().getDiskQuotaEnabled();
        if(isDiskQuotaEnabled) {
            // internal storage remaining quota
            long allowedWriteSizeInternal = diskQuotaManager.getCurrentQuota(1);
            storageState.setAllowedWriteSize(allowedWriteSizeInternal);
        }
        storageStateList.add(storageState);

        // Without a mounted card the array has a single element, so the service sees only the
        // internal partition.
        if (stUtils.isExternalSdCardMounted()) {
            CacheRefreshRequest.StoragePartitionState externalStorageState = new CacheRefreshRequest.StoragePartitionState();
            externalStorageState.setAccessType(CacheRefreshRequest.AccessType.PRIVATE);
            externalStorageState.setAvailableSpace(stUtils.getTotalAvailableBytesForRN(3));
            externalStorageState.setCapacity(stUtils.getTotalBytes(3));
            externalStorageState.setPartitionName("usdcard");
            externalStorageState.setPartitionType(PartitionType.REMOVABLE);
            if(isDiskQuotaEnabled) {
                // external storage remaining quota
                long allowedWriteSizeExternal = diskQuotaManager.getCurrentQuota(3);
                externalStorageState.setAllowedWriteSize(allowedWriteSizeExternal);
            }
            storageStateList.add(externalStorageState);
        } else {
            Log.i(TAG, "External SD Card is not mounted.");
        }
        // The array length is always 1 or 2, and the internal partition always comes first.
        return storageStateList.toArray(new CacheRefreshRequest.StoragePartitionState[storageStateList.size()]);
    }

    private CacheRefreshRequest.ReadyNowState getDeviceReadyNowState() {
        CacheRefreshRequest.ReadyNowState rnState = new CacheRefreshRequest.ReadyNowState();
        // The boolean setting is mapped to the RNEnabled enum the request expects.
        rnState.setEnabled(SettingsHelper.isEnabled(mContext) ? RNEnabled.TRUE : RNEnabled.FALSE);
        return rnState;
    }

    /**
     * VIDEO is the only content type requested, which matches the single VIDEO key set in
     * getPreference.
     */
    private ContentType[] getContentTypes() {
        return new ContentType[]{ContentType.VIDEO};
    }

    private CacheRefreshRequest.HistoryContent[] getHistory() {
        List<CacheRefreshRequest.HistoryContent> historyList = new ArrayList<CacheRefreshRequest.HistoryContent>();
        // History is not collected, so an empty list is sent
        return historyList.toArray(new CacheRefreshRequest.HistoryContent[0]);
    }

    /**
     * Converts every row of the ReadyNow content URI into a CacheContent; a null cursor yields an
     * empty array.
     */
    private CacheContent[] getCurrentCacheItemsList() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(ReadyNowContract.ALL_CONTENT_URI, null, null, null, null);
        ArrayList<CacheContent> list = new ArrayList<CacheContent>();
        if (cursor != null) {
            Log.i(TAG, String.format("Sending %d cached items in request ", cursor.getCount()));
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and an empty array is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CacheContent citem = new CacheContent();
                citem.setContentAsin(RNProvider.getStringOrNull(cursor, "asin"));
                // The integer state stored on the client is translated to the server-side State
                // through StatesPool.clientToServerMap.
                State st = StatesPool.clientToServerMap.get(RNProvider.getIntOrZero(cursor, "state"));
                assert (st != null);
                citem.setState(st);
                citem.setCreatedTime(RNProvider.getLongOrZero(cursor, "creation_time"));
                citem.setCachedTime(RNProvider.getLongOrZero(cursor, "cached_time"));
                citem.setConsumedTime(RNProvider.getLongOrZero(cursor, "consume_time"));
                citem.setStartSaveTime(RNProvider.getLongOrZero(cursor, "start_save_time"));
                citem.setDownloadedSize(RNProvider.getLongOrZero(cursor, "downloaded_size"));
                citem.setTotalSize(RNProvider.getLongOrZero(cursor, "total_size"));
                citem.setScore(RNProvider.getLongOrZero(cursor, "recommendation_strength"));
                int storageRoot = RNProvider.getIntOrZero(cursor, "storage_root");
                // The storage_root number of the row is converted to the partition type reported
                // to the service.
                citem.setPartitionType(RNStorageUtils.getPartitionType(storageRoot));
                // Each item lists exactly one user, the directedId column of its row.
                citem.setUsers(new String[]{RNProvider.getStringOrNull(cursor, "directedId")});
                citem.setReasonDesc(RNProvider.getStringOrNull(cursor, "reason_description"));
                list.add(citem);
                cursor.moveToNext();
            }
            // The cursor is closed only after every row has been copied into the list.
            cursor.close();
        }
        return list.toArray(new CacheContent[list.size()]);
    }

    /**
     * Only the VIDEO preferences are sent; they are read from the ClientFacade of the state
     * controller.
     */
    private Preference getPreference() {
        Preference pref = new Preference();
        ClientFacade clientFacade = mApp.getStateController().getClientFacade();
        pref.put(ContentType.VIDEO, clientFacade.getPreferences("VIDEO"));
        return pref;
    }

    /**
     * Parses a JSON object from the global setting, keyed by numeric user index, into one
     * UserDownloads per key; a missing setting or invalid JSON returns an empty array.
     */
    private UserDownloads[] getUserDownloads() {

        String downloadsStr = Settings.Global.getString(mContext.getContentResolver(),
                "ready_now_mgr_user_downloads");

        List<UserDownloads> userDownloads = new ArrayList<>();

        // A null setting means nothing has been written yet, and an empty array is sent instead of
        // failing the request.
        if(downloadsStr == null) {
            Log.w(TAG, "No user downloads avaiable");
            return userDownloads.toArray(new UserDownloads[0]);
        }

        JSONObject deviceDownloads;
        try {
             // Malformed JSON is logged and treated like an empty setting rather than aborting
             // request creation.
             deviceDownloads = new JSONObject(downloadsStr);
        } catch (JSONException e) {
            Log.w(TAG, "Failed to create JSONObject from downloads string", e);
            return userDownloads.toArray(new UserDownloads[0]);
        }

        Iterator<String> users = deviceDownloads.keys();

        if(users == null)
            return userDownloads.toArray(new UserDownloads[0]);

        // A key whose value lookup throws JSONException is logged and skipped, and the other users
        // are still processed.
        while(users.hasNext()) {
            String user = users.next();
            JSONObject userDownloadsJObject;
            try {
                userDownloadsJObject = (JSONObject) deviceDownloads.get(user);
            } catch (JSONException e) {
                Log.w(TAG, "Counldn't find user downloads for user[" + user + "]");
                continue;
            }
            UserDownloads downloads = new UserDownloads();
            // The key is parsed as an int user index and mapped to that user's directed id, and
            // the user's raw JSON object is stored as its client downloads.
            downloads.setUser(accountUtil.getDirectedId(Integer.parseInt(user)));
            downloads.SetClientsDownloads(userDownloadsJObject);

            userDownloads.add(downloads);
        }

        return userDownloads.toArray(new UserDownloads[userDownloads.size()]);

    }
}

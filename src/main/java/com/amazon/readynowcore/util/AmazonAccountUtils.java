/*
 * Wraps the account, profile, device-data and settings services used by this component. A
 * MAPAccountManager and a MultipleAccountManager are built once in the constructor and reused by
 * every lookup. The profile checks all go through getDirectedId, which maps an integer profile id
 * to a directed customer id, where null means no account is mapped to that profile. Device info
 * and the KET flag come from the DeviceDataStore and the marketplace from the
 * CustomerAttributeStore. isSupportedMarketplaceId matches a marketplace against AppLocal setting
 * keys and then falls back to one built-in default.
 */
package com.amazon.readynowcore.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.readynowcore.CacheRefreshRequest;
import com.amazon.readynowcore.Constants;

import java.util.Map;
import java.util.Set;

/*
 * Util to store all interaction with Amazon Library.
 */
public class AmazonAccountUtils {

    private Context mContext;

    private MAPAccountManager mMapAcntMgr;

    private MultipleAccountManager mMultipleAccountMgr;

    private static final String TAG = "ReadyNowCore.AmazonAccountUtils";

    /**
     * Accepted by isSupportedMarketplaceId, ignoring case, even when no AppLocal setting key
     * contains it.
     */
    private static final String DEFAULT_SUPPORTED_MARKETPLACE = "ATVPDKIKX0DER";

    public AmazonAccountUtils(Context context) {
        mContext = context;
        mMapAcntMgr = new MAPAccountManager(mContext);
        mMultipleAccountMgr = new MultipleAccountManager(mContext);
    }

    /*
     * Get user id for directed customer id
     */
    public int getProfileId(String customerId) {
        // A customer id maps to a profile only when it equals the foreground profile's directed
        // id. A null id, or an id belonging to any other profile, yields -1, so callers cannot
        // tell a background account from an unknown one.
        return (customerId != null && customerId.equals(getForegroundProfileDirectedId())) ?
                MultipleProfileHelper.getForegroundProfileId() : -1;
    }

    /*
    * Get All registered customer directed Ids
    */
    public String[] getCustomerDirectedIds() {
        Set<String> custIdsSet = mMapAcntMgr.getAccounts();
        // A null or empty account set is returned as null rather than as an empty array, so
        // callers must null-check before iterating.
        return (custIdsSet != null && custIdsSet.size() > 0) ?
                custIdsSet.toArray(new String[custIdsSet.size()]) : null;
    }

    /*
    * Get the directed customer id for the profile that is currently in foreground
    */
    public String getForegroundProfileDirectedId() {
        return getDirectedId(MultipleProfileHelper.getForegroundProfileId());
    }

    public boolean isForegroundProfileRegistered() {
        return getForegroundProfileDirectedId() != null;
    }

    /*
    * Is Primary Profile Registered
    */
    public boolean isPrimaryProfileRegistered() {
        return getDirectedId(MultipleProfileHelper.DEVICE_OWNER_ID) != null;
    }

    /*
    * Get device serial number and device type, or null if they can't be read
    */
    public CacheRefreshRequest.DeviceInfo getDeviceInfo() {
        CacheRefreshRequest.DeviceInfo deviceInfo;

        String dsn = null;
        String deviceTypeId = null;

        DeviceDataStore mDeviceDataStore = DeviceDataStore.getInstance(mContext);
        String infoKey = "Device Serial Number";

        // Both reads share one try block, so an exception on either key makes the whole result
        // null, even when the serial number was already read. Values returned without an exception
        // are stored as they are.
        try {
            // get the dsn
            dsn = mDeviceDataStore.getValue(infoKey);

            // get the device type
            infoKey = "DeviceType";

            deviceTypeId = mDeviceDataStore.getValue(infoKey);

            if (Constants.ENABLE_PII_LOGS) {
                Log.d(TAG, "dsn = " + dsn + "  Device Type Id = " + deviceTypeId);
            }

            deviceInfo = new CacheRefreshRequest.DeviceInfo();

            deviceInfo.setDeviceType(deviceTypeId);
            deviceInfo.setDsn(dsn);

        } catch (DeviceDataStoreException e) {
            Log.d(TAG, "Exception encountered while reading device info from device data store");
            deviceInfo = null;
        }

        return deviceInfo;
    }

    /*
    * What device is this
    * @return true if running on a KET device.
    */
    public boolean isKETDevice() {
        boolean isKETDevice = false;

        final String ddsKey = "ke_device";
        DeviceDataStore dds = DeviceDataStore.getInstance(mContext);
        try {
            String ketFlag = dds.getValue(ddsKey);
            Log.i(TAG, "ketFlag=" + ketFlag);
            // Boolean.parseBoolean gives true only for the text "true", in any letter case. Null,
            // any other value, or an exception all count as non-KET.
            isKETDevice = Boolean.parseBoolean(ketFlag);
        } catch (DeviceDataStoreException e) {
            Log.i(TAG, "reading KET information from dds resulted in exception." +
                    " indicating non-KET");
        }
        return isKETDevice;
    }


    /*
    * Get Marketplace ID
    */
    public String getMarketplaceId() {
        CustomerAttributeStore customerAttStore = CustomerAttributeStore.getInstance(mContext);
        // Reads the "PFM" attribute for the account returned by getAccount(). An "error_code_key"
        // entry in the bundle marks a failed read, and the method then returns the empty string
        // rather than null.
        Bundle bundle = customerAttStore.peekAttribute(mMapAcntMgr.getAccount(), "PFM");
        String pfm = "";
        if (bundle.containsKey("error_code_key")) {
            Log.i(TAG, "Encountered error while readin PFM from CustomerAttributeStore");
        } else {
            pfm = CustomerAttributeStore.getValueOrAttributeDefault(bundle);
            Log.i(TAG, "PFM = " + pfm);
        }
        return pfm;
    }


    /*
    * Get Directed Id from User Id
    */
    public String getDirectedId(int id) {
        // Wraps a primary-user mapping for the profile in a one-element array.
        // getAccountForMapping returns the directed id mapped to it, and a null result is what the
        // registration checks treat as unregistered.
        MultipleAccountManager.PrimaryUserMappingType primaryUserMapping =
                MultipleAccountManager.PrimaryUserMappingType
                        .createPrimaryMappingForProfile(id);

        MultipleAccountManager.AccountMappingType[] types =
                new MultipleAccountManager.AccountMappingType[1];
        types[0] = primaryUserMapping;

        return mMultipleAccountMgr.getAccountForMapping(types);
    }


    /*
    * Is the marketplace contained in a key of the AppLocal remote settings, or the default one
    */
    public boolean isSupportedMarketplaceId(String marketPlaceId) {
        if (marketPlaceId == null || marketPlaceId.isEmpty()) {
            Log.w(TAG, "passing market place id is null or empty");
            return false;
        }

        final SettingsCache sCache = SettingsCache.getInstance();
        final Map<String, String> appLocalSettings = sCache.getSettings(SettingsNamespace.AppLocal);

        //iterate for logging only
        final Set<String> keys = appLocalSettings.keySet();
        for (String key : keys) {
            Log.i(TAG, "RemoteSettings key:" + key);
            Log.i(TAG, "RemoteSettings value:" + appLocalSettings.get(key));
        }

        // Matching is a substring test on each key, and the setting values are never consulted.
        // For example, an id "X1" matches a key "mp_X1_enabled".
        for (String key : keys) {
            if (key.contains(marketPlaceId)) {
                Log.i(TAG, "Remote Settings key[" + key + "] contains " + marketPlaceId);
                return true;
            }
        }

        // Reached only after the key scan finds nothing.
        if (DEFAULT_SUPPORTED_MARKETPLACE.equalsIgnoreCase(marketPlaceId)) {
            Log.w(TAG, "It's default supported market place[" +
                    DEFAULT_SUPPORTED_MARKETPLACE + "]");
            return true;
        }

        return false;
    }

}

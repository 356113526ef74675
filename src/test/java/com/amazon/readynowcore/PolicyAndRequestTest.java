/*
 * Tests two things. First, PolicyManager reading schedule_policy.json from the files folder into a
 * ScheduleConfig. Second, RequestGenerator building a CacheRefreshRequest from provider rows, that
 * policy, the active network and the account properties. The request test must populate the
 * config, write it and call readPolicy before generating, because the quota the request reports
 * comes from that policy.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.readynow.api.content.ReadyNowContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;

/** Reading the policy file, and building the request the server gets. */
public class PolicyAndRequestTest extends ReadyNowTestCase {

    /**
     * Overwrites the same file on each call, the one that populateConfig and
     * checkForWritableConfig read in these tests.
     */
    private void writePolicy(String json) throws Exception {
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "schedule_policy.json"))) {
            out.write(json);
        }
    }

    @Test
    public void policyKeepsItsFloorsStopsAtABadKeyAndIsReplacedByANewerAsset() throws Exception {
        // Several values are out of range or malformed. The asserts expect the 60000 ms
        // nextJobLatency to be raised to 14 hours and cacheCleanupLatency to pass unchanged. The
        // non-boolean diskQuotaEnabled leaves false, and the battery percentage stays 0.
        writePolicy("{\"version\": 1, \"networkType\": 0, \"networkMetered\": true, \"charging\": false,"
                + " \"idle\": true, \"nextJobLatency\": 60000, \"cacheCleanupLatency\": 90000000,"
                + " \"interruptLatency\": 1, \"dbCleanupInterval\": 1, \"diskQuotaEnabled\": \"maybe\"}");
        PolicyManager.ScheduleConfig conf = new PolicyManager.ScheduleConfig();

        PolicyManager.populateConfig(app, conf);

        assertEquals(false, conf.mChargingRestriction);
        assertEquals(true, conf.mIdleRestriction);
        assertEquals(14 * 3600000L, conf.mNextJobLatencyRestriction);
        assertEquals(90000000L, conf.mCacheCleanupLatencyRestriction);
        assertEquals(false, conf.mDiskQuotaEnabled);
        assertEquals(0, conf.mBatteryPercentageRestriction);

        // A file with version 0 is replaced by checkForWritableConfig, so the reread reports
        // version 1 and a battery floor of 50.
        writePolicy("{\"version\": 0}");
        PolicyManager.checkForWritableConfig(app);
        PolicyManager.populateConfig(app, conf);
        assertEquals(1, conf.mVersion);
        assertEquals(50, conf.mBatteryPercentageRestriction);
    }

    @Test
    public void requestCarriesTheAccountTheCacheTheQuotaAndAPhonesHotspot() throws Exception {
        ContentValues row = new ContentValues();
        row.put("asin", "A1");
        row.put("state", 9);
        row.put("directedId", "amzn1.account.DEVICEOWNER");
        row.put("storage_root", 1);
        app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row);
        PolicyManager.ScheduleConfig conf = new PolicyManager.ScheduleConfig();
        PolicyManager.populateConfig(app, conf);
        // Quota is forced on after reading and before populateFile and readPolicy, so the request
        // below carries an allowed write size for root 1.
        conf.mDiskQuotaEnabled = true;
        PolicyManager.populateFile(app, conf);
        app.getPolicyManager().readPolicy();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi one, which the hotspot and MAC-prefix fields are
        // read from.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // With this SSID the request reports getSsidHasPhone as 1, and the BSSID gives the prefix
        // AA:BB:CC, its first three octets.
        shadowOf(wifi).setSSID("Alex's Phone");
        shadowOf(wifi).setBSSID("AA:BB:CC:DD:EE:FF");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        CacheRefreshRequest request = new RequestGenerator(app)
                .createCacheRefreshRequest(CacheRefreshRequest.RefreshType.FULL_REFRESH);

        assertEquals("amzn1.account.DEVICEOWNER", request.getActiveUser());
        assertEquals("ATVPDKIKX0DER", request.getMarketplaceId());
        assertEquals(CacheRefreshRequest.State.STATE_DOWNLOAD_SUCCESS, request.getCacheOccupantList()[0].getState());
        assertEquals("amzn1.account.DEVICEOWNER", request.getCacheOccupantList()[0].getUsers()[0]);
        assertEquals(Long.valueOf(app.getDiskQuotaManager().getCurrentQuota(1)),
                request.getStorageState()[0].getAllowedWriteSize());
        assertEquals(1, request.getSsidHasPhone());
        assertEquals("AA:BB:CC", request.getMacAddrPrefix());
        // The session is the device serial followed by an underscore and a suffix.
        assertTrue(request.getSession().startsWith("DSN0000000000001_"));
    }

    @Test
    public void requestNeedsARefreshTypeAndTheAccount() {
        RequestGenerator generator = new RequestGenerator(app);
        try {
            // A null refresh type is rejected with IllegalArgumentException before the account is
            // looked at.
            generator.createCacheRefreshRequest(null);
            fail();
        } catch (IllegalArgumentException expected) {
            // a refresh type is required
        }
        // With the directed id emptied, even a CLEANUP request is refused with
        // UnsupportedOperationException.
        System.setProperty("map.directedId", "");
        try {
            generator.createCacheRefreshRequest(CacheRefreshRequest.RefreshType.CLEANUP);
            fail();
        } catch (UnsupportedOperationException expected) {
            // no request without the account
        }
    }
}

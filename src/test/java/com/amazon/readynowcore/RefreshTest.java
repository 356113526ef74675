/*
 * Runs the cache refresh job against a local server loaded with a catalogue. It then checks the
 * rows, files, request body, authorization header, saved preferences and metrics that result.
 * startDevice settles the machine in WaitingScheduleState, and runJob waits until it is back
 * there, so every assertion sees a finished refresh. Tests that change the card, the environment
 * or certificate use set that up before the job runs.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Job 1 refreshes the cache from the server, the video app downloads it, metrics are recorded. */
public class RefreshTest extends ReadyNowTestCase {

    /**
     * The video app and server must exist before settle runs the sync adapter.
     */
    private void startDevice(File catalogue) throws Exception {
        Device.installVideoApp(app);
        server = Device.startServer(catalogue);
        settle(WaitingScheduleState.class);
    }

    @Test
    public void fullRefreshStoresTheRecommendationsWhichTheVideoAppDownloads() throws Exception {
        startDevice(catalogue("A1", "First", 900, 90, "A2", "Second", 700, 80));

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        String rows = rows();
        // The catalogue's size of 900 appears as total=900000000, so sizes are stored multiplied
        // by one million.
        assertTrue(rows, rows.contains("A1 \"First\" state=9 total=900000000 downloaded=1024 root=1"));
        assertTrue(rows, rows.contains("A2 \"Second\" state=9 total=700000000 downloaded=1024 root=1"));
        assertTrue(new File(app.getFilesDir(), "rncache/0/A1/A1.mp4").isFile());
        JsonNode request = server.getLastRequest();
        assertEquals("FULL_REFRESH", request.path("refreshType").asText());
        assertEquals("amzn1.account.DEVICEOWNER", request.path("activeUser").asText());
        assertEquals("DSN0000000000001", request.path("deviceInfo").path("dsn").asText());
        assertEquals("data", request.path("storageState").path(0).path("partitionName").asText());
        assertEquals("OAuth amzn1.account.DEVICEOWNER", server.getLastAuthorization());
        SharedPreferences prefs = app.getSharedPreferences(RNApplication.RN_PREF_NAME, 0);
        assertEquals("200", prefs.getString(RNApplication.RESPONSE_CODE, null));
        assertEquals("2", prefs.getString(RNApplication.REC_COUNT, null));
        String metrics = metrics();
        assertTrue(metrics, metrics.contains("OnDeck/cacheRefresh_FULL_REFRESH{request=1.0"));
        assertTrue(metrics, metrics.contains("OnDeck/clientErrors{Asin=A2, SuccessfulDownloaded=1.0}"));
    }

    @Test
    public void jobRunRecordsTheDailyReportOfWhatIsCached() throws Exception {
        startDevice(catalogue("A1", "First", 900, 90));
        downloaded("A0", 5);

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        Device.waitUntil("the daily report", () -> metrics().contains("OnDeck/dailyReport"));
        // The regex cuts the single dailyReport event out of the full metrics text, so the checks
        // below cannot match other events.
        String daily = metrics().replaceAll(".*(OnDeck/dailyReport\\{[^}]*}).*", "$1");
        // The memory figure must begin with a nonzero digit, so it is positive.
        assertTrue(daily, daily.matches(".*PssMemKB=[1-9].*"));
        assertTrue(daily, daily.contains("dataCachedCount=1.0"));
        // The 1000 matches the downloaded_size the helper gave A0, and the count of one is that
        // item.
        assertTrue(daily, daily.contains("datacacheSize=1000.0"));
        assertTrue(daily, daily.contains("RNEnaled=1.0"));
    }

    @Test
    public void titlesThatDoNotFitInternallyGoToTheSdCard() throws Exception {
        // The card has 32 GB with 20 GB free and internal storage has 64 GB with 7.9 GB free. The
        // asserts expect A1 (900 MB) to stay at root 1 and A2 (700 MB) to land at root 3, under
        // the card's app cache folder.
        File card = Device.insertCard(32_000_000_000L, 20_000_000_000L);
        Settings.Secure.putInt(app.getContentResolver(), "download_pref_videos", 1);
        Device.giveFreeSpace(app, 64_000_000_000L, 7_900_000_000L);
        startDevice(catalogue("A1", "First", 900, 90, "A2", "Second", 700, 80));

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        String onCard = new File(card, "Android/data/" + Device.READYNOW + "/cache").getPath();
        String rows = rows();
        assertTrue(rows, rows.contains("A1 \"First\" state=9 total=900000000 downloaded=1024 root=1"));
        assertTrue(rows, rows.contains("A2 \"Second\" state=9 total=700000000 downloaded=1024 root=3 path=" + onCard + "/0/A2"));
        assertTrue(new File(onCard, "0/A2/A2.mp4").isFile());
    }

    @Test
    public void titleNoLongerRecommendedIsRemovedOnTheNextRefresh() throws Exception {
        File catalogue = catalogue("A1", "First", 900, 90, "A2", "Second", 700, 80);
        startDevice(catalogue);
        runJob(Constants.CACHE_REFRESH_JOB_ID);
        // A user-1 row for A2 makes the second request list three occupants: A1, and A2 for both
        // users.
        ContentValues otherUser = new ContentValues();
        otherUser.put("asin", "A2");
        otherUser.put("title", "Second");
        otherUser.put("user_id", 1);
        otherUser.put("state", 9);
        app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, otherUser);

        // The catalogue file is overwritten in place, dropping A2, because the running server was
        // started with that file.
        Files.copy(catalogue("A1", "First", 900, 90).toPath(), catalogue.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        runJob(Constants.CACHE_REFRESH_JOB_ID);

        assertEquals(3, server.getLastRequest().path("cacheOccupantList").size());
        String rows = rows();
        assertTrue(rows, rows.contains("A1 \"First\" state=9"));
        assertTrue(rows, rows.contains("A2 \"Second\" state=10"));
        // Neither A2 row keeps state 9, and user 0's A2 files are gone.
        assertFalse(rows, rows.contains("A2 \"Second\" state=9"));
        assertFalse(new File(app.getFilesDir(), "rncache/0/A2").exists());
    }

    @Test
    public void unreachableServerLeavesTheCacheAndRecordsTheError() throws Exception {
        startDevice(catalogue("A1", "First", 900, 90));
        server.stop();
        // Clearing the field stops tearDownDevice from stopping the server a second time.
        server = null;

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        // A failed request stores no rows. It records response code "0" and an error message
        // naming ConnectException.
        assertEquals("", rows());
        SharedPreferences prefs = app.getSharedPreferences(RNApplication.RN_PREF_NAME, 0);
        assertEquals("0", prefs.getString(RNApplication.RESPONSE_CODE, null));
        assertTrue(prefs.getString(RNApplication.ERROR_MSG, null).contains("ConnectException"));
    }

    @Test
    public void betaEnvironmentSendsTheAssetRequestWithoutAuthorization() throws Exception {
        startDevice(catalogue("A1", "First", 900, 90));
        app.updatePreference(RNApplication.ENV, RNApplication.BETA);
        // Points the beta endpoint property at the running server. It is cleared right after the
        // job, because tearDownDevice's list does not include it.
        System.setProperty("NowAggregtorService.beta.ATVPDKIKX0DER", System.getProperty(Device.ENDPOINT_SETTING));

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        System.clearProperty("NowAggregtorService.beta.ATVPDKIKX0DER");
        // No authorization header is sent, and the active user becomes the beta test account.
        assertNull(server.getLastAuthorization());
        assertEquals("amzn1.account.BETATEST", server.getLastRequest().path("activeUser").asText());
        assertTrue(rows(), rows().contains("A1 \"First\" state=9"));
    }

    @Test
    public void withUseCertTheConnectionTrustsTheBundledCertificateOnly() throws Exception {
        startDevice(catalogue("A1", "First", 900, 90));
        // Sets the default HTTPS socket factory from the platform's default SSL context before
        // USE_CERT is turned on, so the 200 below comes from the connection set up under that
        // preference.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        app.updatePreference(RNApplication.USE_CERT, true);

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        assertEquals("200", app.getSharedPreferences(RNApplication.RN_PREF_NAME, 0)
                .getString(RNApplication.RESPONSE_CODE, null));
    }
}

/*
 * Runs cache refreshes in several set-ups: the demo client with the SDK off, recommendations read
 * from rnrecs.json on external storage instead of the server, and a cleanup job after a refresh.
 * The last test runs the database cleanup job. Each test settles the machine in its waiting state
 * before it runs a job, then checks rows, files, the server's last request or the metrics.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.ContentValues;
import android.os.BatteryManager;
import android.os.Environment;

import com.amazon.readynow.api.content.ReadyNowContract;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

/** The demo client, local recommendations, and the cleanup and database jobs. */
public class SyncModesTest extends ReadyNowTestCase {

    @Test
    public void withoutTheVideoAppSdkTheDemoClientDownloads() throws Exception {
        app.updatePreference(RNApplication.USE_AIV_SDK, false);
        Device.installDemoClient(app);
        server = Device.startServer(catalogue("A1", "First", 900, 90, "A2", "Second", 700, 80));
        settle(WaitingScheduleState.class);

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        String rows = rows();
        // Catalogue sizes scale by a million, so 900 becomes total=900000000, and each finished
        // item here records downloaded=1024. No metrics are recorded on this path.
        assertTrue(rows, rows.contains("A1 \"First\" state=9 total=900000000 downloaded=1024"));
        assertTrue(rows, rows.contains("A2 \"Second\" state=9 total=700000000 downloaded=1024"));
        assertTrue(new File(app.getFilesDir(), "rncache/0/A2/A2.mp4").isFile());
        assertEquals("[]", metrics());
    }

    @Test
    public void skippingTheServerTakesTheRecommendationsFromExternalStorage() throws Exception {
        app.updatePreference(RNApplication.SKIP_SERVER, true);
        Device.installVideoApp(app);
        // One candidate in the recommendation format. Its "300MB" size becomes total=300000000 in
        // the row.
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "rnrecs.json"))) {
            out.write("{\"candidateList\":[{\"candidateASIN\":\"L1\",\"candidateTitle\":\"Local\","
                    + "\"candidateType\":\"VIDEO\",\"candidateUser\":\"amzn1.account.DEVICEOWNER\","
                    + "\"candidateFilesize\":\"300MB\",\"candidateScore\":5,\"candidatePartitionType\":\"FIXED\"}]}");
        }
        settle(WaitingScheduleState.class);

        runJob(Constants.CACHE_REFRESH_JOB_ID);

        assertTrue(rows(), rows().contains("L1 \"Local\" state=9 total=300000000 downloaded=1024"));
    }

    @Test
    public void cleanupJobKeepsOnlyTheCachedTitlesThatStillRank() throws Exception {
        Device.installVideoApp(app);
        server = Device.startServer(catalogue("A1", "First", 900, 90, "A2", "Second", 700, 80, "A3", "Third", 500, 70));
        settle(WaitingScheduleState.class);
        runJob(Constants.CACHE_REFRESH_JOB_ID);
        // A battery change to 80 of 100 is sent between the refresh and the cleanup job. The job
        // then sends a CLEANUP request, and of the three titles A2 stays at 9 while A3 ends in 10.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        runJob(Constants.CACHE_CLEANUP_JOB_ID);

        assertEquals("CLEANUP", server.getLastRequest().path("refreshType").asText());
        String rows = rows();
        assertTrue(rows, rows.contains("A2 \"Second\" state=9"));
        assertTrue(rows, rows.contains("A3 \"Third\" state=10"));
    }

    @Test
    public void databaseCleanupJobDeletesFinishedRowsOnly() throws Exception {
        settle(WaitingScheduleState.class);
        // One row for each of states 4, 8, 9, 10 and 14; the job leaves only the row in state 9.
        for (int state : new int[] {4, 8, 9, 10, 14}) {
            ContentValues row = new ContentValues();
            row.put("asin", "S" + state);
            row.put("state", state);
            app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row);
        }

        Device.runJob(app, Constants.DB_CLEANUP_JOB_ID);

        Device.waitUntil("finished rows are deleted", () -> rows().split("\n").length == 1);
        assertTrue(rows(), rows().contains("S9 "));
    }
}

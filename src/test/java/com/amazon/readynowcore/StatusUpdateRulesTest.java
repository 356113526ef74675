/*
 * Each test starts in a sync: SDK use off, a client that only records calls, two titles on the
 * server, the refresh job run and item 1 requested. The tests then report statuses through the
 * service on the client's behalf. They check the calls ReadyNow makes to the client, the state
 * names in states and the rows. Rows are read by index, so line rnId - 1 is the row for that rnid.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.client.IReadyNowClient;
import com.amazon.readynow.api.service.IReadyNowService;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state machine's rules on the statuses a client reports during a sync. The client here does
 * nothing of its own: it records ReadyNow's calls and the test reports for it.
 */
public class StatusUpdateRulesTest extends ReadyNowTestCase {

    /**
     * Written from the client's calls and read by the waits, hence a concurrent list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private IReadyNowService service;

    @Before
    public void startSync() throws Exception {
        // With the SDK preference off, the client installed below is the one asked to download.
        app.updatePreference(RNApplication.USE_AIV_SDK, false);
        Device.installClient(app, new IReadyNowClient.Stub() {
            @Override
            public void startDownload(Bundle bundle) {
                calls.add("start " + bundle.getLong("rnid"));
            }

            @Override
            public void pauseDownload(Bundle bundle) {
                calls.add("pause " + bundle.getLong("rnid"));
            }

            @Override
            public void notifyDelete(long[] rnIds) {
                // Only the first id of each delete call is recorded.
                calls.add("delete " + rnIds[0]);
            }
        });
        server = Device.startServer(catalogue("A1", "First", 900, 90, "A2", "Second", 700, 80));
        settle(WaitingScheduleState.class);
        service = Device.readyNowService(app);
        // The refresh job starts the sync; setup returns only once item 1 has been requested.
        Device.runJob(app, Constants.CACHE_REFRESH_JOB_ID);
        requested(1);
    }

    /** Waits until ReadyNow asked the client for the item and recorded the request as sent (2). */
    private void requested(int rnId) throws Exception {
        // Both the client's start call and state 2 in the row must show before the wait ends,
        // since either one can appear before the other.
        Device.waitUntil("item " + rnId + " is requested", () -> calls.contains("start " + rnId)
                && rows().split("\n")[rnId - 1].contains("state=2 "));
    }

    private void report(int rnId, int state) throws Exception {
        // Reports a zero reason code, empty text and zero bytes, so only the state varies.
        service.reportStatus(rnId, new Status(state, new Reason(0, ""), 0L));
    }

    @Test
    public void refusedEnqueueSkipsToTheNextItemAndAFailedDownloadIsDeletedAndEndsTheSync() throws Exception {
        // State 4 on item 1 moves ReadyNow on to request item 2. State 3 starts its download, and
        // state 8 gets it deleted through the client with its row ending in 10, while item 1 keeps
        // 4.
        report(1, 4);
        requested(2);
        report(2, 3);
        Device.waitUntil("the download is under way", () -> states.contains("DownloadingState"));

        report(2, 8);

        Device.waitForState(app, WaitingScheduleState.class);
        assertTrue(calls.contains("delete 2"));
        String[] rows = rows().split("\n");
        assertTrue(rows[0], rows[0].contains("state=4 "));
        assertTrue(rows[1], rows[1].contains("state=10 "));
    }

    @Test
    public void unpluggingTheDeviceDuringADownloadPausesItUntilTheClientReportsPaused() throws Exception {
        report(1, 3);
        Device.waitUntil("the download is under way", () -> states.contains("DownloadingState"));

        // A battery change at 80 of 100 with no plugged extra. ReadyNow then asks the client to
        // pause item 1 and stays in PauseSyncState until the client reports state 6.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        Device.waitUntil("the client is asked to pause", () -> calls.contains("pause 1"));
        assertEquals("PauseSyncState", states.get(states.size() - 1));
        report(1, 6);
        Device.waitForState(app, WaitingScheduleState.class);
        assertTrue(rows(), rows().split("\n")[0].contains("state=6 "));
    }
}

/*
 * Base class for the device tests. Before each test it takes the app from Device and records the
 * simple name of every state the controller moves to. After each test it stops any server and
 * clears the system properties tests set. Helpers write catalogues, settle the state machine, run
 * jobs and create downloaded items. They rely on the states list growing to know the machine has
 * moved.
 */
package com.amazon.readynowcore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.server.RecommendationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test on the device: the app as Android starts it, its state changes recorded, and the settings
 * and server a test changes put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReadyNowTestCase {

    protected RNApplication app;
    protected RecommendationServer server;
    /**
     * A copy-on-write list, so the listener can append while the test thread polls its size and
     * emptiness.
     */
    protected final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUpDevice() {
        app = Device.app();
        // Records only the target state's name; the from state is ignored.
        app.getStateController().registerListener((from, to) -> states.add(RNState.getSimpleName(to)));
    }

    @After
    public void tearDownDevice() {
        if (server != null) {
            server.stop();
        }
        // Clears account, marketplace, sync and endpoint overrides so they cannot carry into the
        // next test.
        for (String key : new String[] {"map.directedId", "map.marketplace", "map.ke_device", "disableSyncService",
                Device.ENDPOINT_SETTING}) {
            System.clearProperty(key);
        }
    }

    /** Starts the server stand-in with a catalogue of the given titles: asin, title, size in MB, score. */
    protected File catalogue(Object... titles) throws IOException {
        File file = File.createTempFile("catalogue", ".json");
        StringBuilder json = new StringBuilder("[");
        // Arguments come in groups of four: ("A1", "First", 900, 90) gives one object with size
        // 900 and score 90. Size and score must be integers for %d, and an incomplete last group
        // throws an index error.
        for (int i = 0; i < titles.length; i += 4) {
            json.append(i == 0 ? "" : ",").append(String.format(
                    "{\"asin\":\"%s\",\"title\":\"%s\",\"type\":\"VIDEO\",\"size\":%d,\"score\":%d}",
                    titles[i], titles[i + 1], titles[i + 2], titles[i + 3]));
        }
        try (FileWriter out = new FileWriter(file)) {
            out.write(json.append("]").toString());
        }
        return file;
    }

    /** The sync adapter has run and the state machine settled. */
    protected void settle(Class<? extends RNState> state) throws Exception {
        Device.runSyncAdapter(app);
        // Waits for at least one transition first, so a machine that already sat in the target
        // state before the sync adapter ran is not taken as settled.
        Device.waitUntil("a first state", () -> !states.isEmpty());
        Device.waitForState(app, state);
    }

    /** Runs the scheduled job and waits until the state machine is back waiting for the schedule. */
    protected void runJob(int jobId) throws Exception {
        // The count is taken before the job, so the wait needs a new transition and not the
        // earlier WaitingScheduleState.
        int before = states.size();
        Device.runJob(app, jobId);
        Device.waitUntil("a state change", () -> states.size() > before);
        Device.waitForState(app, WaitingScheduleState.class);
    }

    /** A downloaded item, as a download leaves it: its row, and its file in the folder ReadyNow gave. */
    protected File downloaded(String asin, int strength) throws Exception {
        ContentValues row = new ContentValues();
        row.put("asin", asin);
        row.put("title", asin + " title");
        row.put("user_id", 0);
        row.put("state", 9);
        row.put("storage_root", 1);
        row.put("recommendation_strength", strength);
        row.put("downloaded_size", 1000);
        // parseId needs the insert to succeed; an asin and user pair that already exists yields
        // null and the call fails.
        long id = ContentUris.parseId(app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row));
        Bundle request = new Bundle();
        request.putLong("rnid", id);
        request.putInt("storage_root", 1);
        // The file goes in the folder the service returns for this row id and root 1, and its 1000
        // bytes match downloaded_size.
        File file = new File(Device.readyNowService(app).getStorageLocation(request), asin + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        return file;
    }

    /** The metric events the metrics service recorded. */
    protected String metrics() {
        return ((MetricsFactory) app.getSystemService("com.amazon.client.metrics.api")).getRecordedEvents().toString();
    }

    protected String rows() {
        return Device.rows(app.getContentResolver());
    }
}

/*
 * Runs the app once from start to finish and prints what happens. A listener that records every
 * state change is registered first. Then the video app, the demo client and the server loaded from
 * stubs/server/catalogue.json are installed, and the sync adapter runs. The machine must be
 * waiting before the cache refresh job runs. The test then waits for SyncCompleteState and the
 * return to waiting, prints the server's last request and the .mp4 count, and expects five rows in
 * state 9. The finally block stops the server even when a wait or an assertion fails.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;

import com.amazon.readynow.server.RecommendationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's start (mvn -q test -Dtest=Start): Robolectric creates RNApplication from the manifest
 * on a device with the video app, the demo client and the recommendation server stand-ins; the
 * sync adapter runs, then the cache refresh job as JobScheduler would run it. Prints the state
 * changes and the provider's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RNApplication app = Device.app();
        List<String> changes = new CopyOnWriteArrayList<>();
        app.getStateController().registerListener((from, to) -> {
            changes.add(RNState.getSimpleName(to));
            System.out.println("state: " + RNState.getSimpleName(from) + " -> " + RNState.getSimpleName(to));
        });
        Device.installVideoApp(app);
        Device.installDemoClient(app);
        RecommendationServer server = Device.startServer(new File("stubs/server/catalogue.json"));
        try {
            Device.runSyncAdapter(app);
            Device.waitForState(app, WaitingScheduleState.class);

            System.out.println("running job " + Constants.jobIdString(Constants.CACHE_REFRESH_JOB_ID));
            Device.runJob(app, Constants.CACHE_REFRESH_JOB_ID);
            Device.waitUntil("the refresh is done", () -> changes.contains("SyncCompleteState"));
            Device.waitForState(app, WaitingScheduleState.class);
            System.out.println("server saw a " + server.getLastRequest().path("refreshType").asText() + " for "
                    + server.getLastRequest().path("activeUser").asText() + "; files downloaded by the video app: "
                    + Files.walk(app.getFilesDir().toPath()).filter(f -> f.toString().endsWith(".mp4")).count());

            String rows = Device.rows(app.getContentResolver());
            System.out.print("provider rows:\n" + rows);
            // Splitting gives one more piece than there are matches, so five rows in state 9 give
            // six pieces. The trailing space stops a state such as 90 from counting.
            assertEquals(5, rows.split("state=9 ").length - 1);
        } finally {
            server.stop();
        }
    }
}

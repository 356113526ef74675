/*
 * Robolectric tests of the video SDK's Downloads client and PurchaseConnection against services
 * that Device registers under the com.amazon.avod package. Download calls run on one worker thread
 * through call. Meanwhile the test thread keeps draining the main looper with Device.waitUntil,
 * because the calls wait on work that the main thread delivers. The first test moves one download
 * through queueing, progress, completion and removal. The second checks that blocked calls are
 * released and that cleanup unbinds once, and the third checks the purchase failure answer.
 */
package com.amazon.avod.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.avod.sdk.internal.PurchaseConnection;
import com.amazon.readynowcore.Device;
import com.amazon.readynowcore.RNApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The video app SDK's download calls and its purchase, against the video app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoAppSdkTest {

    /**
     * A single thread, so calls made through call run in submission order.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private RNApplication app;

    @Before
    public void setUp() {
        // Device.app also makes ReadyNow's own service bindable before the video app's services
        // are registered.
        app = Device.app();
        Device.installVideoApp(app);
    }

    /** The SDK's download calls block, so they are made off the main thread, whose work goes on. */
    private <T> T call(Callable<T> call) throws Exception {
        Future<T> result = mWorker.submit(call);
        // Polling isDone while idling the main looper keeps the main thread's work going; blocking
        // on result.get() here would halt the work the call waits for.
        Device.waitUntil("the call returns", result::isDone);
        // get rethrows a failure of the call wrapped in ExecutionException, which fails the test.
        return result.get();
    }

    @Test
    public void downloadsAreQueuedQueriedDownloadedAndRemovedThroughTheSdk() throws Exception {
        List<String> events = new ArrayList<>();
        Downloads downloads = AmazonInstantVideo.getDownloads(app, new DownloadEventListener() {
            @Override
            public void onDownloadStateChanged(String key, DownloadState state, int errorCode) {
                events.add(key + " " + state);
            }

            @Override
            public void onDownloadProgressChange(String key, int progressPercent) {
                events.add(key + " " + progressPercent + "%");
            }
        });
        File folder = app.getCacheDir();

        // The queue is disabled first, so the new download stays QUEUED long enough to be queried
        // in that state.
        assertTrue(call(downloads::disableDownloadQueue));
        String key = call(() -> downloads.enqueue(new DownloadRequest("B1", "amzn1.account.DEVICEOWNER",
                DownloadLocation.INTERNAL, folder.getPath())));
        assertEquals(DownloadState.QUEUED, call(() -> downloads.query(key)).iterator().next().getState());

        assertTrue(call(downloads::enableDownloadQueue));
        // Listener events arrive asynchronously, so the test waits on the event list rather than
        // on a call.
        Device.waitUntil("the download is done", () -> events.contains(key + " DOWNLOADED"));
        assertTrue(events.contains(key + " 100%"));
        assertEquals(DownloadState.DOWNLOADED, call(() -> downloads.query(key)).iterator().next().getState());
        assertTrue(new File(folder, "B1.mp4").isFile());
        assertEquals(4000000, (int) call(() -> downloads.getPreferredBitrate(VideoFormat.HD_VIDEO)));
        assertEquals(2500000, (int) call(() -> downloads.getMaxPreferredDeviceBitrate("CUST_PREF_OR_GOOD")));

        // remove answers with every key it was given, the unknown one included.
        assertEquals(List.of(key, "unknown"), call(() -> downloads.remove(key, "unknown")));
        assertFalse(new File(folder, "B1.mp4").exists());
        assertTrue(call(() -> downloads.query(key)).isEmpty());
        downloads.cleanup();
    }

    @Test
    public void everyCallWaitingForTheBindingGoesOnAndCleanupUnbindsOnce() throws Exception {
        // A null listener is accepted. Cleaning up twice must record a single unbind.
        Downloads unconnected = AmazonInstantVideo.getDownloads(app, null);
        unconnected.cleanup();
        unconnected.cleanup();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        Downloads downloads = AmazonInstantVideo.getDownloads(app, null);
        // Two threads call at once on a client that has no binding yet, so both must block.
        Thread first = new Thread(downloads::disableDownloadQueue);
        Thread second = new Thread(downloads::disableDownloadQueue);
        first.start();
        second.start();
        // Spins until both threads are parked in WAITING, which shows both calls are blocked
        // before the main looper delivers the connection.
        while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Draining the main looper delivers the connection, which must release both waiting
        // threads, not just one.
        Device.waitUntil("both calls return", () -> !first.isAlive() && !second.isAlive());
    }

    @Test
    public void purchaseThroughTheVideoAppIsNotPaidFor() throws Exception {
        PurchaseErrorResponse[] failure = new PurchaseErrorResponse[1];
        // One-element arrays let the callbacks, which run later, report back to the test thread.
        boolean[] paid = new boolean[1];

        new PurchaseConnection(app).purchase("B1", "ATVPDKIKX0DER", new PurchaseHandler() {
            @Override
            public void handleSuccess() {
                paid[0] = true;
            }

            @Override
            public void handleFailure(PurchaseErrorResponse response) {
                failure[0] = response;
            }

            @Override
            public void handleOutOfBandNotification(OutOfBandNotification response) {
            }
        });

        // Only the failure is awaited; afterwards success is checked as never having been called.
        Device.waitUntil("the video app answers", () -> failure[0] != null);
        assertFalse(paid[0]);
        assertEquals("Purchase not completed", failure[0].getTitle());
        assertEquals("No payment was made for B1.", failure[0].getMessage());
    }
}

/*
 * Calls IReadyNowService the way a client app does. The service is bound only after the state
 * machine settles, and results are checked in the provider's rows, the files on disk and the disk
 * quota. insert writes rows directly with user 0, root 1 and a movie mimetype, while downloaded
 * makes items with files and a recommendation strength. Operations that finish later answer
 * through callback stubs, which the tests record and wait on.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.callback.IReadyNowDeleteCallback;
import com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.service.IReadyNowService;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The calls client apps make on IReadyNowService. */
public class ServiceApiTest extends ReadyNowTestCase {

    private IReadyNowService service;

    /**
     * Returns the new row's id parsed from the inserted URI; that id is the rnid the service calls
     * take.
     */
    private long insert(String asin, int state, int strength) {
        ContentValues row = new ContentValues();
        row.put("asin", asin);
        row.put("user_id", 0);
        row.put("state", state);
        row.put("storage_root", 1);
        row.put("recommendation_strength", strength);
        row.put("mimetype", "mime_type_movie");
        return ContentUris.parseId(app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row));
    }

    /**
     * Each test starts from the waiting state before it binds, so no sync is under way when it
     * calls in.
     */
    private void startService() throws Exception {
        settle(WaitingScheduleState.class);
        service = Device.readyNowService(app);
    }

    @Test
    public void storageLocationIsAFolderForTheItemOnItsOwnRootOnly() throws Exception {
        startService();
        long id = insert("A1", 1, 5);
        Bundle request = new Bundle();
        request.putLong("rnid", id);
        request.putInt("storage_root", 3);
        // Root 3 differs from the row's root 1, so the service returns null. With root 1 it
        // creates a folder ending in rncache/0/A1 (user 0, then the asin) and stores it as the
        // row's path.
        assertNull(service.getStorageLocation(request));

        request.putInt("storage_root", 1);
        String folder = service.getStorageLocation(request);

        assertTrue(new File(folder).isDirectory());
        assertTrue(folder.endsWith("rncache/0/A1"));
        assertTrue(rows(), rows().contains("path=" + folder));
    }

    @Test
    public void reportedStatusUpdatesTheRowAndDebitsOrCreditsTheDiskQuota() throws Exception {
        startService();
        long id = insert("A1", 3, 5);
        // Quota for root 1 before any report. State 9 with 4000 bytes debits exactly 4000 and
        // records downloaded=4000. A later state 16 with 0 bytes credits those 4000 back, while
        // the row keeps downloaded=4000.
        long quota = app.getDiskQuotaManager().getCurrentQuota(1);

        service.reportStatus(id, new Status(9, new Reason(0, ""), 4000));

        Device.waitUntil("the quota is debited", () -> app.getDiskQuotaManager().getCurrentQuota(1) == quota - 4000);
        assertTrue(rows(), rows().contains("state=9 total=0 downloaded=4000"));

        service.reportStatus(id, new Status(16, new Reason(0, ""), 0));

        Device.waitUntil("the stored size is credited", () -> app.getDiskQuotaManager().getCurrentQuota(1) == quota);
        assertTrue(rows(), rows().contains("state=16 total=0 downloaded=4000"));
    }

    @Test
    public void requestedStorageIsFreedFromTheWeakestItemsThenTheCallerIsToldSo() throws Exception {
        startService();
        // Strengths 1 and 9. Asking for 500 bytes more than root 1 has free removes the weak A1
        // and keeps A2, and A1's row moves to state 25.
        File weak = downloaded("A1", 1);
        File strong = downloaded("A2", 9);
        // The one-element array lets the anonymous callback set a flag that the wait lambda reads.
        boolean[] freed = new boolean[1];
        IReadyNowInternalStorageCleanupCallback callback = new IReadyNowInternalStorageCleanupCallback.Stub() {
            @Override
            public void onCleanupComplete() {
                freed[0] = true;
            }

            @Override
            public void onCleanupFailed() {
            }
        };

        service.requestStorage(app.getStorageUtils().getAvailableBytes(1) + 500, 1, callback);

        Device.waitUntil("the storage is freed", () -> freed[0]);
        assertFalse(weak.exists());
        assertTrue(strong.exists());
        assertTrue(rows(), rows().contains("A1 \"A1 title\" state=25"));
        Device.waitForState(app, WaitingScheduleState.class);
    }

    @Test
    public void deletedItemLosesItsFilesAndEndsDeleted() throws Exception {
        startService();
        File file = downloaded("A1", 5);

        // rnid 1 is A1, the first item made. It ends in state 10, and its folder, the file's
        // parent, is gone.
        service.delete(1, new Reason(7, "user deleted"));

        Device.waitUntil("the item is deleted", () -> rows().contains("A1 \"A1 title\" state=10"));
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void releasingLicensesRemovesTheWeakestItemsAndCallsBackPerItemAndAtTheEnd() throws Exception {
        startService();
        // A1 has strength 9 and A2 has strength 1. Releasing one movie license removes only A2, so
        // the callback gets one item call for rnid 2 in state 10, then the final call.
        downloaded("A1", 9);
        File weak = downloaded("A2", 1);
        // A concurrent list, so callbacks can add entries while the wait reads it.
        List<String> calls = new CopyOnWriteArrayList<>();
        IReadyNowDeleteCallback callback = new IReadyNowDeleteCallback.Stub() {
            @Override
            public void onItemDeleteComplete(long rnId, Status status) {
                calls.add("item " + rnId + " state " + status.getState());
            }

            @Override
            public void onDeleteOperationComplete() {
                calls.add("done");
            }
        };

        service.releaseLicenses(1, "mime_type_movie", callback);

        Device.waitUntil("the release is done", () -> calls.contains("done"));
        assertEquals("[item 2 state 10, done]", calls.toString());
        assertFalse(weak.exists());
        Device.waitForState(app, WaitingScheduleState.class);
    }
}

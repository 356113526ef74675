/*
 * Checks how the app's state machine reacts when the feature is switched off and on through the
 * bound service, when the stored setting is read by the sync adapter, and when the account is
 * removed. Each test first settles the machine through the base class, then drives one input and
 * waits for DisabledState or WaitingScheduleState. Along the way it checks the provider rows and
 * the cache files.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.service.IReadyNowService;
import com.amazon.readynowcore.util.SettingsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** Switching the feature off and on, and removing the device's account. */
public class EnableAndAccountTest extends ReadyNowTestCase {

    @Test
    public void disablingThroughTheServiceRemovesTheCacheAndEnablingResumes() throws Exception {
        Device.installVideoApp(app);
        server = Device.startServer(catalogue("A1", "First", 900, 90));
        settle(WaitingScheduleState.class);
        // A refresh job runs first so that A1 has a row and files under rncache/0/A1 before
        // disabling has to remove them.
        runJob(Constants.CACHE_REFRESH_JOB_ID);
        IReadyNowService service = Device.readyNowService(app);

        service.setEnabled(false, 0);

        // The row is kept and only its state changes, to 10 as rows() prints it, so the wait looks
        // for that text rather than for an empty table.
        Device.waitUntil("the cache is removed", () -> rows().contains("A1 \"First\" state=10"));
        assertTrue(app.getStateController().getCurrentRNState() instanceof DisabledState);
        assertTrue(!new File(app.getFilesDir(), "rncache/0/A1").exists());

        service.setEnabled(true, 0);

        Device.waitForState(app, WaitingScheduleState.class);
    }

    @Test
    public void aSecondDisableWithNoClientRemovesTheCacheAfterTheConnectionTimeout() throws Exception {
        Device.installVideoApp(app);
        settle(WaitingScheduleState.class);
        IReadyNowService service = Device.readyNowService(app);
        service.setEnabled(false, 0);
        Device.waitForState(app, DisabledState.class);
        service.setEnabled(true, 0);
        Device.waitForState(app, WaitingScheduleState.class);
        // The item is added only after re-enabling, so the second disable is the one that has to
        // remove it.
        File file = downloaded("A1", 5);
        // Deleting the video app's package leaves no client, which per the test name makes removal
        // wait for the connection timeout.
        shadowOf(app.getPackageManager()).deletePackage("com.amazon.avod");

        service.setEnabled(false, 0);
        Device.waitForState(app, DisabledState.class);
        // Advancing the Robolectric clock by a minute lets that timeout pass without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        Device.waitUntil("the cache is removed", () -> !file.exists());
    }

    @Test
    public void syncAdapterDisablesOnceTheSettingIsOff() throws Exception {
        settle(WaitingScheduleState.class);
        SettingsHelper.setEnabled(app, false);

        Device.runSyncAdapter(app);

        Device.waitForState(app, DisabledState.class);
    }

    @Test
    public void removingThePrimaryProfilesAccountDisablesAndForgetsItsRows() throws Exception {
        Device.installVideoApp(app);
        settle(WaitingScheduleState.class);
        ContentValues row = new ContentValues();
        row.put("asin", "A1");
        row.put("user_id", 0);
        row.put("state", 1);
        app.getContentResolver().insert(ReadyNowContract.ALL_CONTENT_URI, row);
        // An empty directed id makes the account appear gone when the broadcast below is handled.
        System.setProperty("map.directedId", "");

        app.sendBroadcast(new Intent(MAPAccountManager.ACTION_ACCOUNT_REMOVED));

        Device.waitUntil("the rows are forgotten", () -> rows().isEmpty());
        Device.waitForState(app, DisabledState.class);
        // The stored setting is still on; only the state machine moved to DisabledState.
        assertEquals(true, SettingsHelper.isEnabled(app));
    }
}

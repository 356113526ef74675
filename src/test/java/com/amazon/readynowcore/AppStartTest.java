/*
 * Tests on the ReadyNowTestCase base where the state machine settles after start. With the app
 * enabled it settles in WaitingScheduleState with the expected policy values and three pending
 * jobs. It settles in DisabledState when the settings flag or the disableSyncService system
 * property turns it off.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import com.amazon.readynowcore.util.SettingsHelper;

import org.junit.Test;

/** The app's start, its policy and where the state machine settles. */
public class AppStartTest extends ReadyNowTestCase {

    @Test
    public void enabledAppSettlesWaitingForItsScheduledJobsUnderTheAssetPolicy() throws Exception {
        settle(WaitingScheduleState.class);

        PolicyManager policy = app.getPolicyManager();
        assertTrue(policy.getChargingPolicy());
        assertEquals(50, policy.getBatteryPolicy());
        assertEquals(50400000L, policy.getNextJobLatencyPolicy());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs 1 to 3 must all be pending; the failure message names the missing id.
        for (int jobId = 1; jobId <= 3; jobId++) {
            assertNotNull("job " + jobId, jobs.getPendingJob(jobId));
        }
    }

    @Test
    public void appDisabledInSettingsSettlesDisabled() throws Exception {
        // Set before settle, so the start already sees the app disabled.
        SettingsHelper.setEnabled(app, false);

        settle(DisabledState.class);
    }

    @Test
    public void remoteKillSwitchSettlesDisabled() throws Exception {
        // Set as a system property before settle, so it is in place when start reads it.
        System.setProperty("disableSyncService", "true");

        settle(DisabledState.class);
    }
}

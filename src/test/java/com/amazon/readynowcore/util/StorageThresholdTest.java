/*
 * Gives the device 64 GB of disk with 7 GB free, then checks the low and high thresholds and the
 * bytes ReadyNow may use or must free. It checks them again after a growth rate is recorded, with
 * less free space, and after a configured low threshold is written to the policy file and reread.
 */
package com.amazon.readynowcore.util;

import static org.junit.Assert.assertEquals;

import com.amazon.readynowcore.Device;
import com.amazon.readynowcore.PolicyManager;
import com.amazon.readynowcore.RNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage thresholds and the space ReadyNow may use or must free, from the policy and the disk. */
@RunWith(RobolectricTestRunner.class)
public class StorageThresholdTest {

    @Test
    public void thresholdsFollowTheDiskThePolicyAndTheObservedGrowth() {
        RNApplication app = Device.app();
        Device.giveFreeSpace(app, 64_000_000_000L, 7_000_000_000L);
        RNStorageThresholdCalculator thresholds = new RNStorageThresholdCalculator(app);
        IRNStorageUtils storage = app.getStorageUtils();

        // A tenth of the disk plus the larger of the biggest file (500 MB) and 300 s of writes at 1 MB/s.
        assertEquals(6_900_000_000L, thresholds.getCurrentInternalLowThreshold());
        // The high threshold is 1 GB above the low one. Free space above the low threshold is what
        // ReadyNow may use, and the gap up to the high threshold is what a cleanup must free;
        // passing 2 as the second argument doubles that amount.
        assertEquals(7_900_000_000L, thresholds.getCurrentInternalHighThreshold());
        long free = storage.getAvailableBytes(1);
        assertEquals(free - 6_900_000_000L, storage.getFreeAvailableBytesForRN(1));
        assertEquals(7_900_000_000L - free, storage.getBytesToBeCleanedUp(1, 1));
        assertEquals(2 * (7_900_000_000L - free), storage.getBytesToBeCleanedUp(1, 2));

        // A recorded growth of 200 MB leaves the low threshold unchanged but raises the dynamic
        // one by 500 MB, to 7.4 GB.
        SharedPreferencesUtils.setLastObservedInternalStorageGrowthRate(app, 200_000_000L);
        assertEquals(6_900_000_000L, thresholds.getCurrentInternalLowThreshold());
        assertEquals(7_400_000_000L, thresholds.getCurrentDynamicInternalLowThreshold());

        // With 6 GB free, below the 6.9 GB low threshold, the usable bytes are 0 rather than
        // negative, and the check reports false.
        Device.giveFreeSpace(app, 64_000_000_000L, 6_000_000_000L);
        assertEquals(0, storage.getFreeAvailableBytesForRN(1));
        assertEquals(false, storage.checkFreeAvailableBytesForRN(1));

        // Fills a config from the current policy, overrides its low threshold, writes it to file
        // and rereads it, so the calculator uses 1 GB.
        PolicyManager.ScheduleConfig conf = new PolicyManager.ScheduleConfig();
        PolicyManager.populateConfig(app, conf);
        conf.mConfiguredInternalLowThreshold = 1_000_000_000L;
        PolicyManager.populateFile(app, conf);
        app.getPolicyManager().readPolicy();
        assertEquals(1_000_000_000L, thresholds.getCurrentInternalLowThreshold());
        assertEquals(storage.getAvailableBytes(1) - 1_000_000_000L, storage.getFreeAvailableBytesForRN(1));
    }
}

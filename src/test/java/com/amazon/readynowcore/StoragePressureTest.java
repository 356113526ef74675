/*
 * Puts the device under storage pressure in two ways, a storage threshold broadcast and the
 * platform's low-storage broadcast, against downloaded items. Each test checks that the cached
 * files go and that rows move to state 25. For the threshold case it also checks for a metric with
 * a non-zero sizeOverLimit.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;

/** The device running short of space. */
public class StoragePressureTest extends ReadyNowTestCase {

    @Test
    public void cacheTrimThresholdTrimsTheCacheThenWaitsForStorage() throws Exception {
        settle(WaitingScheduleState.class);
        File weak = downloaded("A1", 1);
        File strong = downloaded("A2", 9);
        // 7 GB free of 64 GB, and a cache trim threshold of 1000 bytes. Both items, strengths 1
        // and 9, are trimmed, and the machine passes through LowStorageState into
        // WaitForStorageState.
        Device.giveFreeSpace(app, 64_000_000_000L, 7_000_000_000L);
        HashMap<String, Long> thresholds = new HashMap<>();
        thresholds.put("rn_cache_trim_threshold", 1000L);

        app.sendBroadcast(new Intent("amazon.intent.action.ACTION_STORAGE_SPACE_THRESHOLD_REACHED")
                .putExtra("StorageThreshold", thresholds));

        Device.waitForState(app, WaitForStorageState.class);
        assertTrue(states.contains("LowStorageState"));
        assertFalse(weak.exists());
        assertFalse(strong.exists());
        assertTrue(rows(), rows().contains("A1 \"A1 title\" state=25"));
        String metrics = metrics();
        assertTrue(metrics, metrics.contains("OnDeck/LowStorageINdata{sizeOverLimit="));
        assertFalse(metrics, metrics.contains("sizeOverLimit=0.0"));
    }

    @Test
    public void androidLowStorageEmptiesTheCache() throws Exception {
        settle(WaitingScheduleState.class);
        File file = downloaded("A1", 5);

        // The rncache folder itself stays; the wait checks only that it has no entries.
        app.sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_LOW"));

        Device.waitUntil("the cache folder is emptied", () -> new File(app.getFilesDir(), "rncache").list().length == 0);
        assertFalse(file.exists());
        assertTrue(rows(), rows().contains("A1 \"A1 title\" state=25"));
    }
}

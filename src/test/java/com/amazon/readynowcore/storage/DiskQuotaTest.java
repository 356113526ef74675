/*
 * Builds DiskQuota objects on SharedPreferences stores and checks the limits, the saved state and
 * the growth over time.
 */
package com.amazon.readynowcore.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.readynowcore.Device;
import com.amazon.readynowcore.RNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The write quota ReadyNow keeps per partition. */
@RunWith(RobolectricTestRunner.class)
public class DiskQuotaTest {

    @Test
    public void quotaStaysBetweenZeroAndItsMaximumAndGrowsWithTime() throws Exception {
        RNApplication app = Device.app();
        SharedPreferences store = app.getSharedPreferences("DiskQuota", 0);
        // Starts at 1000. Consuming 400 succeeds, consuming 0 is refused, and allocating 2000
        // clamps to the 1500 maximum, after which even 1 more is refused. Consuming 5000 then
        // drains to 0 rather than going below it, and any further consume fails.
        DiskQuota quota = new DiskQuota.Builder(store, "disk").periodicQuota(100, 1000).maximumQuota(1500).build(app);
        assertEquals(1000, quota.getCurrentQuota());

        assertTrue(quota.consume(400));
        assertFalse(quota.consume(0));
        assertTrue(quota.allocate(2000));
        assertEquals(1500, quota.getCurrentQuota());
        assertFalse(quota.allocate(1));
        assertTrue(quota.consume(5000));
        assertFalse(quota.consume(1));
        assertEquals(0, quota.getCurrentQuota());

        // Backdating the last periodic allocation by 5000 ms. A new object on the same store keeps
        // the saved 0, and allocatePeriodicQuota then adds at least 500.
        store.edit().putLong("diskLastPeriodicAllocation", System.currentTimeMillis() - 5000).commit();
        DiskQuota later = new DiskQuota.Builder(store, "disk").periodicQuota(100, 1000).maximumQuota(1500).build(app);
        assertEquals(0, later.getCurrentQuota());
        assertTrue(later.allocatePeriodicQuota());
        assertTrue(later.getCurrentQuota() >= 500);

        // A new store with a 500 maximum starts clamped at 500. No DiskQuotaAnomaly event is
        // recorded.
        DiskQuota small = new DiskQuota.Builder(app.getSharedPreferences("SmallDisk", 0), "disk")
                .periodicQuota(100, 1000).maximumQuota(500).build(app);
        assertEquals(500, small.getCurrentQuota());
        assertFalse(((MetricsFactory) app.getSystemService("com.amazon.client.metrics.api"))
                .getRecordedEvents().toString().contains("DiskQuotaAnomaly"));
    }
}

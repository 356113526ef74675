package com.amazon.readynowcore.fireos;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DSMHelperTest {

    @Test
    public void thresholdsAreKeptPerRootInGlobalSettingsAndUnsetReadsMinusOne() {
        DSMHelper helper = new DSMHelper(RuntimeEnvironment.getApplication());
        assertEquals(-1, helper.getInternalCacheTrimThreshold());

        helper.setInternalCacheTrimThreshold(5000L);
        helper.setExternalAvailableThreshold(7000L);

        assertEquals(5000L, helper.getInternalCacheTrimThreshold());
        assertEquals(-1, helper.getExternalCacheTrimThreshold());
        assertEquals(7000L, helper.getExternalAvailableThreshold());
    }
}

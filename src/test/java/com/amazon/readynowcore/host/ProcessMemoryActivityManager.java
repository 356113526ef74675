/*
 * Shadows ActivityManager so getProcessMemoryInfo returns one MemoryInfo per pid, in the order
 * asked. Every entry stays zero except the one for this process, whose dalvikPss holds the JVM
 * heap in use.
 */
package com.amazon.readynowcore.host;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part: a device answers getProcessMemoryInfo with one Debug.MemoryInfo for each pid
 * asked, where Robolectric answers null. This process's entry holds the heap it uses, in KB.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid()) {
                Runtime runtime = Runtime.getRuntime();
                // Used heap is total minus free memory, divided by 1024 and cast to int; for
                // example, 256 MB in use gives 262144.
                infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            }
        }
        return infos;
    }
}

/*
 * Tests the debug and diagnostic paths that broadcasts reach. Debug intents drive the state
 * machine and the provider, one request logs the state message history, and the unified-search
 * easter egg logs a dump. The manager service's own dump is checked as well. Results are read back
 * from Robolectric's captured log, the state controller's dump and the provider rows.
 */
package com.amazon.readynowcore;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The debug broadcasts, the state history and the diagnostic dumps. */
public class DebugAndDumpTest extends ReadyNowTestCase {

    /**
     * Joins every captured message for the tag, one per line, so a test can search them as one
     * string.
     */
    private String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void debugBroadcastsOnADebuggableBuildReachTheStateMachineAndItsHistory() throws Exception {
        settle(WaitingScheduleState.class);
        // A debuggable build. RNReceiver reads Build.IS_DEBUGGABLE once, when its class loads, which an
        // earlier test of this sandbox may have done already, so its copy is set.
        ReflectionHelpers.setStaticField(RNReceiver.class, "mIsDebuggable", true);
        try {
            app.sendBroadcast(new Intent(RNReceiver.DWNLD_FAIL_INTENT));
            app.sendBroadcast(new Intent("com.amazon.readynowcore.provider.test.insert2"));
            // The failure is handled through the main looper after the broadcast, so the test
            // waits on the history dump.
            Device.waitUntil("the download failure is handled", () -> history().contains("obj=Status(8"));
            assertTrue(rows(), rows().contains("a123456b \"Breaking Bad\" state=1"));
        } finally {
            ReflectionHelpers.setStaticField(RNReceiver.class, "mIsDebuggable", false);
        }

        // Handled with the flag already back to false.
        app.sendBroadcast(new Intent("com.amazon.readynowcore.statemsghistory"));

        Device.waitUntil("the history is logged", () -> log("ReadyNowCore:StateController").contains("obj=Status(8"));
    }

    private String history() {
        StringWriter out = new StringWriter();
        // The state controller writes its message history into the string writer.
        app.getStateController().dump(null, new PrintWriter(out), null);
        return out.toString();
    }

    @Test
    public void searchEasterEggDumpsTheStateToTheLogAndTheServiceDumpsItToo() throws Exception {
        settle(WaitingScheduleState.class);
        // One downloaded row, so the dump's entry count reads 1.
        downloaded("A1", 5);

        app.sendBroadcast(new Intent("com.amazon.kindle.unifiedSearch.EasterEgg").putExtra(Intent.EXTRA_TEXT, ";rn"));

        // Waits for END, the last line the dump writes, so the whole dump is in the log before it
        // is read.
        Device.waitUntil("the dump is logged", () -> log("ReadyNowExternalReceiver").contains("END"));
        String dump = log("ReadyNowExternalReceiver");
        assertTrue(dump, dump.contains("ReadyNow Cache Content DB Entries: 1"));
        assertTrue(dump, dump.contains("Enforced config policy:"));

        StringWriter out = new StringWriter();
        // A newly set-up service instance is used only to call dump.
        Robolectric.setupService(ReadyNowManagerService.class).dump(null, new PrintWriter(out), null);
        assertTrue(out.toString(), out.toString().contains("State information:"));
        assertTrue(out.toString(), out.toString().contains("rn_cache_trim_threshold="));
        assertTrue(out.toString(), out.toString().contains("Disk Quota feature is disabled."));
    }
}

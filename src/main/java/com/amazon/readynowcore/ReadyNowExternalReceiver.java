/*
 * Listens for a unified-search broadcast and writes a diagnostic dump to logcat when the
 * broadcast's text extra begins with ";rn". The dump first shows a short toast. A background
 * AsyncTask then gathers every content row, plus the dump output of the application, policy
 * manager, state controller, schedule manager and system facade, into one string. That string is
 * logged in 500-character pieces. Any exception during the dump is caught and logged as a warning.
 */
package com.amazon.readynowcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynowcore.util.RNStorageUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ReadyNowExternalReceiver extends BroadcastReceiver {

    private static final String TAG = "ReadyNowExternalReceiver";
    private static final String AMAZON_EASTER_EGG_INTENT = "com.amazon.kindle.unifiedSearch.EasterEgg";
    private static final String AMAZON_EASTER_EGG_RN = ";rn";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction.equals(AMAZON_EASTER_EGG_INTENT)) {
            Log.i(TAG, "receive EastEgg intent");
            String query = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (isOurEgg(query)) {
                dumpInfoToLogcat(context);
            }
        }
    }

    private boolean isOurEgg(final String query) {
        // A null extra counts as no match. The prefix test is case-sensitive, so ";RN" does not
        // trigger the dump.
        return query != null && query.startsWith(AMAZON_EASTER_EGG_RN);
    }

    private void dumpInfoToLogcat(final Context context) {
        Toast toast = Toast.makeText(context, "Dump ReadyNow state information to logcat", Toast.LENGTH_SHORT);
        toast.show();
        // The dump calls below need the concrete RNApplication type; any other application class
        // makes this cast throw.
        final RNApplication application = (RNApplication) context.getApplicationContext();
        // AsyncTask.execute uses the default serial executor, which keeps the database query and
        // the dumps off the main thread.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    StringWriter sWriter = new StringWriter();
                    PrintWriter pWriter = new PrintWriter(sWriter);
                    pWriter.println("================= Dump ReadyNow state information BEGIN ===================="  );
                    /* dump Content DB information */
                    Cursor cursor = context.getContentResolver().query(ReadyNowContract.ALL_CONTENT_URI, null, null, null, null);
                    // The cursor comes from a query with null projection, selection and sort
                    // order, so all columns of the returned rows are written.
                    RNStorageUtils.writeToLogs(cursor, pWriter);
                    /* RN application */
                    application.dump(null, pWriter, null);
                    /* PolicyManager */
                    application.getPolicyManager().dump(null, pWriter, null);
                    /* State Machine */
                    application.getStateController().dump(null, pWriter, null);
                    /* ScheduleManager */
                    application.getScheduleManager().dump(null, pWriter, null);
                    /* system facade */
                    application.getSystemFacade().dump(null, pWriter, null);
                    pWriter.println("================= Dump ReadyNow state information END ===================="  );
                    String outStr = sWriter.toString();
                    int strLen = outStr.length();
                    /* Print the dump in 500 character chunks. */
                    int chunkSize = 500;
                    // Example: a 1200-character dump gives 1200/500+1 = 3 passes, logging
                    // characters 0-499, 500-999 and 1000-1199. endIndex is clamped to the last
                    // character, so the final piece can be shorter than 500.
                    int numIterations = strLen / chunkSize + 1;
                    for (int i=0; i<numIterations; i++) {
                        int startIndex = i * chunkSize;
                        int endIndex = (i+1) * chunkSize - 1;
                        if (endIndex >= strLen) {
                            endIndex = strLen - 1;
                        }
                        Log.i(TAG, outStr.substring(startIndex, endIndex+1));
                    }
                    pWriter.close();
                } catch (Exception e) {
                    Log.w(TAG, "Something went wrong when dumping info to logcat" + e.getMessage());
                }
            }
        });
    }
}

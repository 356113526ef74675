package com.amazon.avod.sdk.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.amazon.avod.sdk.CallResponse;
import com.amazon.avod.sdk.ResponseHandler;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * Used to send String Uris representing intents to the purchase and playback apps
 */
class IntentHelper {
    private static final String LOG_TAG = "AmazonInstantVideoSDK";
    private static final String SDK_PERMISSION = "com.amazon.avod.SDK_ACCESS";

    private static final String AUTHORITY_URI = "content://com.amazon.avod.intent";
    private static final String NO_SELECTION = null;
    private static final String[] NO_SELECTION_ARGS = null;
    private static final String NO_SORT_ORDER = null;

    private final Context mContext;
    private final ActivityStarter mActivityStarter;

    /**
     * Uses the real ActivityStarter. The private constructor lets the starter be replaced.
     */
    IntentHelper(final Context context) {
        this(context, new ActivityStarter());
    }

    private IntentHelper(final Context context, final ActivityStarter activityStarter) {
        mContext = context;
        mActivityStarter = activityStarter;
    }

    /**
     * Sends an activity launch intent as an asynchronous call to the purchase or playback app
     *
     * @param intentUri A String representing an intent which can launch an activity in the
     *                  purchase or playback apps
     */
    public void goToApp(final String intentUri) {
        Intent intent;

        try {
            Log.i(LOG_TAG, String.format("Invoking AIV intent to go to app: %s", intentUri));
            // Flags 0 parses the string in the standard intent URI format. A malformed string is
            // logged, and nothing is launched.
            intent = Intent.parseUri(intentUri, 0);
            // Any flags decoded from the URI are overwritten inside ActivityStarter, because it
            // calls setFlags.
            mActivityStarter.startActivity(mContext, intent);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, String.format(
                    "AIV app provided invalid intent uri to activity launcher: %s", intentUri));
        }
    }

    /**
     * Sends an intent as an ordered broadcast which is sent to another app. Once that app responds,
     * the response handler is invoked with the result of that call.
     *
     * @param intentUri A String representing an intent which can be sent as a broadcast
     * @param responseHandler The handler to be notified on response
     */
    public void informApp(final String intentUri, final ResponseHandler responseHandler) {
        this.broadcastWithResponse(intentUri, new ResponseHandlerReceiver(responseHandler));
    }

    /**
     * Creates and sends a synchronous content provider request
     *
     * @param modulePath The path of the desired intent
     * @param column Name of the column to send as part of the content provider request
     * @return The intent data based on the column name
     */
    public String getIntent(final ModulePath modulePath, final IntentColumn column) {
        // Produces AUTHORITY_URI/<path> with no ASIN segment.
        String uriString = String.format("%s/%s", AUTHORITY_URI, modulePath.get());
        return this.makeProviderRequest(uriString, column);
    }

    /**
     * Creates and sends a synchronous content provider request with an AsinId
     *
     * @param modulePath The path of the desired intent
     * @param asin The AsinId to be used in the URI path of the content provider request
     * @param column Name of the column to send as part of the content provider request
     * @return The intent data based on the column name
     */
    public String getIntent(final ModulePath modulePath, final String asin,
            final IntentColumn column) {
        // The ASIN is inserted as given, so a null asin becomes the text "null" in the path.
        String uriString = String.format("%s/%s/%s", AUTHORITY_URI, modulePath.get(), asin);
        return this.makeProviderRequest(uriString, column);
    }

    /**
     * Creates and sends a synchronous content provider request
     *
     * @param modulePath The path of the desired intent
     * @param asin The AsinId to be used in the URI path of the content provider request
     * @param recoveryOptions Map of string key-value pairs to be sent as request parameters.
     * @param column Name of the column to send as part of the content provider request
     * @return The intent data based on the column name
     */
    public String getIntent(final ModulePath modulePath, final String asin,
            final Map<String, String> recoveryOptions, final IntentColumn column) {
        String uriString = String.format("%s/%s/%s", AUTHORITY_URI, modulePath.get(), asin);
        StringBuilder uriStringBuilder = new StringBuilder(uriString);

        // An empty map leaves the URI without a '?', so it matches the ASIN-only overload.
        if (!recoveryOptions.isEmpty()) {
            uriStringBuilder.append("?");

            // Keys and values are URL encoded, and a '&' follows every pair. For example, {a=1 2}
            // gives .../<path>/<asin>?a=1%202&. The pair order follows the map's iteration order.
            for (Map.Entry<String, String> entry : recoveryOptions.entrySet()) {
                uriStringBuilder.append(String.format("%s=%s&", Uri.encode(entry.getKey()), Uri.encode(entry.getValue())));
            }
        }
        return this.makeProviderRequest(uriStringBuilder.toString(), column);
    }

    /**
     * Given a content provider URI and a column name, makes the necessary request to return the
     * desired column data (usually some sort of intent data)
     *
     * @param uriString A String representing the request URI endpoint
     * @param column Name of the column returned by the content provider query
     * @return The intent data based on the column name
     */
    private String makeProviderRequest(final String uriString, final IntentColumn column) {
        final ContentResolver resolver = mContext.getContentResolver();

        // The projection holds only the requested column, so that column is always at index 0 in
        // the cursor.
        Cursor cursor = resolver.query(Uri.parse(uriString), new String[] {column.getColumnName()},
                NO_SELECTION, NO_SELECTION_ARGS, NO_SORT_ORDER);

        if (cursor != null) {
            try {
                // Only the first row is read. Any further rows are ignored.
                if (cursor.moveToNext()) {
                    // The finally block still closes the cursor when this returns.
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        // Reached on a null cursor and on a cursor with no rows. Callers get null in both cases.
        Log.e(LOG_TAG,
                String.format("com.amazon.avod.intent content provider returned null or empty "
                        + "cursor {URI=%s COLUMN=%s}", uriString, column));
        return null;
    }

    /**
     * Used by the IntentHelper to turn a response handler into a broadcast receiver (which is
     * needed to reply to an ordered broadcast)
     */
    public static class ResponseHandlerReceiver extends BroadcastReceiver {
        private final ResponseHandler mResponseHandler;

        public ResponseHandlerReceiver(final ResponseHandler responseHandler) {
            mResponseHandler = responseHandler;
        }

        /**
         * Reads the returned extras on an ordered broadcast and notifies the response handler.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Passing true yields an empty Bundle when no receiver set result extras, so
            // fromBundle never receives null here.
            Bundle extras = getResultExtras(true);

            // With no handler the receiver still consumes the result but notifies nobody.
            if (mResponseHandler != null) {
                mResponseHandler.handleResponse(CallResponse.fromBundle(extras));
            }
        }
    }

    /**
     * Sends an intent as an ordered broadcast, restricted to receivers holding the SDK
     * permission.
     *
     * @param intentUri The String representation of an intent which can be broadcasted
     * @param broadcastReceiver The receiver which should receive a response from the called app
     */
    public void broadcastWithResponse(final String intentUri,
            final BroadcastReceiver broadcastReceiver) {
        Intent intent;

        Log.i(LOG_TAG, String.format("Invoking AIV intent to inform app: %s", intentUri));
        try {
            intent = Intent.parseUri(intentUri, 0);
            // Only receivers that hold SDK_PERMISSION get the broadcast. broadcastReceiver runs
            // last, after all of them, on the context's main thread because the scheduler is null.
            // The initial result code is -1, with no initial data or extras.
            mContext.sendOrderedBroadcast(intent, SDK_PERMISSION, broadcastReceiver, null, -1,
                    null, null);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, String.format(
                    "AIV app provided invalid intent uri to activity launcher: %s", intentUri));
        }
    }

    /**
     * Private class encapsulating the action of launching an activity from this SDK
     */
    private static class ActivityStarter {
        public void startActivity(final Context context, final Intent intent) {
            // if this SDK is being called from an activity, launch the resulting activity from that
            // activity. otherwise, start the new activity in a new task
            if (context instanceof Activity) {
                // setFlags replaces any existing flags rather than adding to them.
                intent.setFlags(
                        // Do not relaunch the activity if it is already at the top of the stack
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // If the activity already exists on the task stack, launch the existing
                        // activity instead of creating another state.
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The action is forced to VIEW only on this path. The non-Activity path keeps the
                // action parsed from the URI.
                intent.setAction(Intent.ACTION_VIEW);
                ((Activity) context).startActivityForResult(intent, 0);
            } else {
                // Without NEW_TASK, starting an activity from a non-Activity context fails at
                // runtime.
                intent.setFlags(
                        // Required when starting an activity from outside an activity
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        // Do not relaunch the activity if it is already at the top of the stack
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // If the activity already exists on the task stack, launch the existing
                        // activity instead of creating another state.
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);
            }
        }
    }
}

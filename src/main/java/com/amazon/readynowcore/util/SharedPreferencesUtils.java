/*
 * Reads and writes small pieces of persisted state: a sync counter, the last observed internal and
 * external storage growth rates in bytes per day, and two timestamps. Every value except the
 * request timestamp lives in the app's default SharedPreferences. The request timestamp is read
 * from the private preference file named by RNApplication.RN_PREF_NAME. Writers use commit(), so
 * each write reaches storage before the method returns.
 */
package com.amazon.readynowcore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.readynowcore.Constants;
import com.amazon.readynowcore.RNApplication;

public class SharedPreferencesUtils {

    private static final String TAG = "ReadyNowCore.SharedPreferencesUtil";


    public static void setRNSyncCount(Context context, int count) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = sharedPref.edit();
        prefEdit.putInt(Constants.KEY_RN_SYNC_COUNTER, count);
        // commit() writes synchronously, so a getRNSyncCount call made afterwards sees the new
        // count.
        prefEdit.commit();
    }

    public static int getRNSyncCount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no count has been stored yet.
        int rnSyncCount = sharedPref.getInt(Constants.KEY_RN_SYNC_COUNTER, 0);
        return rnSyncCount;
    }

    public static void setLastObservedInternalStorageGrowthRate(Context context, long bytesPerDay){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = sharedPref.edit();
        prefEdit.putLong(Constants.KEY_LAST_OBSERVED_INTERNAL_STORAGE_GROWTH_RATE, bytesPerDay);
        prefEdit.commit();
    }

    public static long getLastObservedInternalStorageGrowthRate(Context context){
        long lastObservedInternalStorageGrowthRate = 0;
        // Any exception while reading is logged and turns into 0, the same result as an absent
        // value. One example is a ClassCastException when the key holds a value that is not a
        // long.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            lastObservedInternalStorageGrowthRate = sharedPref.getLong(Constants.KEY_LAST_OBSERVED_INTERNAL_STORAGE_GROWTH_RATE, 0);
        }
        catch (Exception e) {
            Log.d(TAG, "Exception while reading LastObservedInternalStorageGrowthRate" +
                    " from shared preferences");
        }

        return lastObservedInternalStorageGrowthRate;
    }

    public static void setLastObservedExternalStorageGrowthRate(Context context, long bytesPerDay){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = sharedPref.edit();
        prefEdit.putLong(Constants.KEY_LAST_OBSERVED_EXTERNAL_STORAGE_GROWTH_RATE, bytesPerDay);
        prefEdit.commit();
    }

    public static long getLastObservedExternalStorageGrowthRate(Context context){
        long lastObservedExternalStorageGrowthRate = 0;
        // Uses the same fallback as the internal rate: an absent value or a failed read yields 0.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            lastObservedExternalStorageGrowthRate = sharedPref.getLong(Constants.KEY_LAST_OBSERVED_EXTERNAL_STORAGE_GROWTH_RATE, 0);
        }
        catch (Exception e) {
            Log.d(TAG, "Exception while reading LastObservedExternalStorageGrowthRate" +
                    " from shared preferences");
        }

        return lastObservedExternalStorageGrowthRate;
    }

    public static String getLastRequestTimestamp(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(RNApplication.RN_PREF_NAME,
                Context.MODE_PRIVATE);

        // The timestamp is stored as a string; -1 + "" builds the default "-1", which is returned
        // when nothing has been saved.
        String lastRefreshTime = prefs.getString(RNApplication.TIMESTAMP,
                -1 + "");

        return lastRefreshTime;
    }

    public static long getLastUpdateTimestamp (Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A result of -1 means no update time has been stored. Unlike the request timestamp, this
        // one is a long kept in the default preferences.
        long lastUpdateTime = prefs.getLong(Constants.LAST_UPDATE_TIME, -1);

        return lastUpdateTime;
    }
}

package com.amazon.readynowcore.fireos;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

/**
 * Helper to get and set the cache trim and storage available threshold values kept in the
 * global settings.
 *
 */
public class DSMHelper {

    //
    // Constants
    //

    private static final String TAG = "ReadyNowCore .DSMHelper";
    public static final String RN_CACHE_TRIM_THRESHOLD = "rn_cache_trim_threshold";
    public static final String RN_STORAGE_AVAILABLE_WATERMARK = "rn_storage_available_watermark";
    public static final String RN_EXTERNAL_CACHE_TRIM_THRESHOLD =
            "rn_external_cache_trim_threshold";
    public static final String RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK =
            "rn_external_storage_available_watermark";
    public static final String INTENT_EXTRA_KEY = "StorageThreshold";
    /**
     * Maps each settings key to its storage root: 1 for internal, 3 for external. This map is
     * public and mutable.
     */
    public static final HashMap<String, Integer> STORAGE_ROOT_MAP = new HashMap<>();

    //
    // instance fields
    //

    private Context mContext;

    //
    // Static block
    //

    static {
        STORAGE_ROOT_MAP.put(RN_CACHE_TRIM_THRESHOLD, 1);
        STORAGE_ROOT_MAP.put(RN_STORAGE_AVAILABLE_WATERMARK, 1);

        STORAGE_ROOT_MAP.put(RN_EXTERNAL_CACHE_TRIM_THRESHOLD, 3);
        STORAGE_ROOT_MAP.put(RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK, 3);
    }

    //
    // Constructors
    //

    protected DSMHelper(Context appContext) {
        mContext = appContext;
    }

    //
    // methods
    //

    /**
     * Set the internal cache trim threshold
     *
     * @param internalCacheTrim The threshold in bytes
     */
    protected void setInternalCacheTrimThreshold(long internalCacheTrim){
        // Writing Settings.Global requires the WRITE_SECURE_SETTINGS permission.
        Settings.Global.putLong(mContext.getContentResolver(), RN_CACHE_TRIM_THRESHOLD, internalCacheTrim);
        Log.i(TAG, "Set " + RN_CACHE_TRIM_THRESHOLD + " to " + internalCacheTrim);
    }

    /**
     * Set the internal storage available threshold in bytes
     */
    protected void setInternalAvailableThreshold(long internalAvailable){
        Settings.Global.putLong(mContext.getContentResolver(), RN_STORAGE_AVAILABLE_WATERMARK, internalAvailable);
        Log.i(TAG, "Set " + RN_STORAGE_AVAILABLE_WATERMARK + " to " + internalAvailable);
    }

    /**
     * Set the external cache trim threshold
     *
     * @param externalCacheTrim The threshold in bytes
     */
    protected void setExternalCacheTrimThreshold(long externalCacheTrim){
        Settings.Global.putLong(mContext.getContentResolver(), RN_EXTERNAL_CACHE_TRIM_THRESHOLD, externalCacheTrim);
        Log.i(TAG, "Set " + RN_EXTERNAL_CACHE_TRIM_THRESHOLD + " to " + externalCacheTrim);
    }

    /**
     * Set the external storage available threshold in bytes
     */
    protected void setExternalAvailableThreshold(long externalAvailable){
        Settings.Global.putLong(mContext.getContentResolver(), RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK, externalAvailable);
        Log.i(TAG, "Set " + RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK + " to " + externalAvailable);
    }

    /**
     * Gets the cache trim threshold for the Internal media.
     *
     * @return the threshold in bytes, or -1 if no threshold was set
     */
    protected long getInternalCacheTrimThreshold(){

        long ret;

        // getLong throws SettingNotFoundException when the key is missing or its value is not a
        // number. Both cases map to -1.
        try{
            ret = Settings.Global.getLong(mContext.getContentResolver(), RN_CACHE_TRIM_THRESHOLD);
        } catch(Settings.SettingNotFoundException e){
            Log.d(TAG, RN_CACHE_TRIM_THRESHOLD + "Setting not found" );
            // -1 doubles as "not set", so a stored -1 cannot be told apart from a missing setting.
            ret = -1;
        }

        return ret;
    }

    /**
     * Gets the storage available threshold for the Internal media.
     *
     * @return the threshold in bytes, or -1 if no threshold was set
     */
    protected long getInternalAvailableThreshold(){

        long ret;

        try{
            // Same fallback as the internal trim getter: a missing or non-numeric value gives -1.
            ret = Settings.Global.getLong(mContext.getContentResolver(), RN_STORAGE_AVAILABLE_WATERMARK);
        } catch(Settings.SettingNotFoundException e){
            Log.d(TAG, RN_STORAGE_AVAILABLE_WATERMARK + "Setting not found" );
            ret = -1;
        }

        return ret;
    }

    /**
     * Gets the cache trim threshold for the external media.
     *
     * @return the threshold in bytes, or -1 if no threshold was set
     */
    protected long getExternalCacheTrimThreshold(){

        long ret;

        try{
            // Reads the external trim key. A missing or non-numeric value gives -1.
            ret = Settings.Global.getLong(mContext.getContentResolver(), RN_EXTERNAL_CACHE_TRIM_THRESHOLD);
        } catch(Settings.SettingNotFoundException e){
            Log.d(TAG, RN_EXTERNAL_CACHE_TRIM_THRESHOLD + "Setting not found" );
            ret = -1;
        }

        return ret;
    }

    /**
     * Gets the storage available threshold for the External media.
     *
     * @return the threshold in bytes, or -1 if no threshold was set
     */
    protected long getExternalAvailableThreshold(){

        long ret;

        try{
            // Reads the external watermark key. A missing or non-numeric value gives -1.
            ret = Settings.Global.getLong(mContext.getContentResolver(), RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK);
        } catch(Settings.SettingNotFoundException e){
            Log.d(TAG, RN_EXTERNAL_STORAGE_AVAILABLE_WATERMARK + "Setting not found" );
            ret = -1;
        }

        return ret;
    }
}

package com.amazon.readynowcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.readynowcore.util.ProfileUtils;
import com.amazon.readynowcore.util.SettingsHelper;

/**
 * Intercept the de-registration of an amazon account.
 *
 */
public class AccountDeregisteredReceiver extends BroadcastReceiver
{
    private static final String TAG = "ReadyNowCore:AccountDeregisteredReceiver";


    /**
     * Disables the feature when the removed account leaves the primary profile without one.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(TAG, "AccountDeregisteredReceiver triggered");
        disableReadyNowIfRequired(context);
    }
        

    /**
     * Acts only when both checks hold: the foreground profile has no registered account and is the
     * primary profile. Secondary profiles leave the feature as it is.
     */
    private void disableReadyNowIfRequired(Context context)
    {
        // The application object must implement RNApplicationInterface, or this cast throws
        // ClassCastException.
        RNApplicationInterface app = (RNApplicationInterface) context.getApplicationContext();

        // only act when the foreground profile is no longer registered with amazon
        // and it is the primary profile
        if ( !app.getAmazonAccountUtils().isForegroundProfileRegistered() &&
             ProfileUtils.isForegroundProfilePrimary() )
        {
            // since this could be the primary user logging out,
            //remove all items and disable readyNow

            // generate notifications indicating feature disabled.
            //the state controller will handle removing all db items, moving them 
            //to a delete pending state
            app.getStateController().queueRNDisabledMessage();
            
            // emptying the inventory, would cause all the existing rnIds in db be deemed not existent on
            // next db sync with backend.
            
            SettingsHelper.setEnabled(context, true);
            
            // leave the global social settings intact
        }
    }

}

/*
 * Stand-in for the device OS's profile extensions (not part of this app). The device has one
 * profile, the owner, and it is an adult.
 */
package com.amazon.android.os;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

public class MultipleProfileHelper {

    public static final int DEVICE_OWNER_ID = 0;

    public static int getForegroundProfileId() {
        return DEVICE_OWNER_ID;
    }

    public static int myProfileId() {
        return DEVICE_OWNER_ID;
    }

    public static String getStringForProfile(ContentResolver resolver, String key, int profileId) {
        return profileId == DEVICE_OWNER_ID && "USER_ROLE".equals(key) ? "ADULT" : null;
    }

    public static Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }
}

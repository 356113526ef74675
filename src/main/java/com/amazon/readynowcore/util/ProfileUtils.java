/*
 * Static helpers that read the current profile from MultipleProfileHelper. They answer whether the
 * foreground profile's USER_ROLE is ADULT, and whether the foreground profile or this process's
 * own profile is the device owner.
 */
package com.amazon.readynowcore.util;

import android.content.ContentResolver;

import com.amazon.android.os.MultipleProfileHelper;

public class ProfileUtils {

    private static final String USER_ROLE = "USER_ROLE";
    private static final String ADULT_ROLE = "ADULT";

    /**
     * isAdultProfile
     * Does the foreground profile have User_Role ADULT
     */
    public static boolean isAdultProfile(ContentResolver cr) {

        boolean isAdult = false;

        // A null resolver throws IllegalArgumentException instead of returning false. A missing or
        // non-ADULT role yields false.
        if(cr != null) {

            int userProfileId = MultipleProfileHelper.getForegroundProfileId();
            String role = MultipleProfileHelper.getStringForProfile(cr, USER_ROLE, userProfileId);

            if(ADULT_ROLE.equals(role)) {
                isAdult = true;
            }
        }
        else {
            throw new IllegalArgumentException("Content resolver should not be null.");
        }
        return isAdult;
    }

    public static boolean isForegroundProfilePrimary() {
        return (MultipleProfileHelper.DEVICE_OWNER_ID == MultipleProfileHelper.getForegroundProfileId());
    }

    /**
     * Compares this process's own profile, not the foreground profile.
     */
    public static boolean isOnDeckRunningAsPrimary() {
        return (MultipleProfileHelper.DEVICE_OWNER_ID == MultipleProfileHelper.myProfileId());
    }
}

/*
 * Stand-in for the device's sign-in service (not part of this app): maps a profile to the account
 * registered for it. The device has one profile, the owner (0), which holds the registered account.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MultipleAccountManager {

    private final MAPAccountManager mAccountManager;

    public MultipleAccountManager(Context context) {
        mAccountManager = new MAPAccountManager(context);
    }

    public interface AccountMappingType {
    }

    public static class PrimaryUserMappingType implements AccountMappingType {
        final int mProfileId;

        private PrimaryUserMappingType(int profileId) {
            mProfileId = profileId;
        }

        public static PrimaryUserMappingType createPrimaryMappingForProfile(int profileId) {
            return new PrimaryUserMappingType(profileId);
        }
    }

    /** @return the directed id of the account mapped to every one of the given mappings, or null */
    public String getAccountForMapping(AccountMappingType[] mappings) {
        for (AccountMappingType mapping : mappings) {
            if (!(mapping instanceof PrimaryUserMappingType) || ((PrimaryUserMappingType) mapping).mProfileId != 0) {
                return null;
            }
        }
        return mAccountManager.getAccount();
    }
}

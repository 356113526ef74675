/*
 * Stand-in for the device's sign-in service (not part of this app). One account is registered on
 * this device: its directed id is the Java system property "map.directedId" (default
 * "amzn1.account.DEVICEOWNER"); an empty value means no account is registered.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class MAPAccountManager {

    /** Account type of the registered account, as the sync adapter names it. */
    public static final String ACCOUNT_TYPE = "com.amazon.account";

    /** Broadcast sent when the account is removed from the device. */
    public static final String ACTION_ACCOUNT_REMOVED = "com.amazon.identity.auth.device.api.ACCOUNT_REMOVED";

    public MAPAccountManager(Context context) {
    }

    /** @return the directed id of the registered account, or null when there is none */
    public String getAccount() {
        String directedId = System.getProperty("map.directedId", "amzn1.account.DEVICEOWNER");
        return directedId.isEmpty() ? null : directedId;
    }

    public Set<String> getAccounts() {
        String account = getAccount();
        return account == null ? Collections.<String>emptySet() : Collections.singleton(account);
    }
}

/*
 * Stand-in for the device's sign-in service (not part of this app): customer attributes of the
 * registered account. Its marketplace ("PFM") is the Java system property "map.marketplace"
 * (default "ATVPDKIKX0DER").
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

public class CustomerAttributeStore {

    private static final String KEY_VALUE = "value_key";
    private static final String KEY_ERROR_CODE = "error_code_key";

    private final MAPAccountManager mAccountManager;

    private CustomerAttributeStore(Context context) {
        mAccountManager = new MAPAccountManager(context);
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    /** @return the attribute's value, or an error code when the account or attribute is unknown */
    public Bundle peekAttribute(String directedId, String key) {
        Bundle bundle = new Bundle();
        if (directedId == null || !directedId.equals(mAccountManager.getAccount()) || !"PFM".equals(key)) {
            bundle.putInt(KEY_ERROR_CODE, 1);
        } else {
            bundle.putString(KEY_VALUE, System.getProperty("map.marketplace", "ATVPDKIKX0DER"));
        }
        return bundle;
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle.getString(KEY_VALUE);
    }
}

/*
 * Stand-in for the device's sign-in service (not part of this app): device values read from the
 * Java system properties "map.dsn", "map.deviceType" and "map.ke_device", with plain defaults.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class DeviceDataStore {

    private static final DeviceDataStore INSTANCE = new DeviceDataStore();

    public static DeviceDataStore getInstance(Context context) {
        return INSTANCE;
    }

    public String getValue(String key) throws DeviceDataStoreException {
        switch (key) {
            case "Device Serial Number":
                return System.getProperty("map.dsn", "DSN0000000000001");
            case "DeviceType":
                return System.getProperty("map.deviceType", "A1DEVICETYPE");
            case "ke_device":
                return System.getProperty("map.ke_device", "false");
            default:
                throw new DeviceDataStoreException("No device value for " + key);
        }
    }
}

/* Stand-in for the device's remote settings service (not part of this app): a setting read from the Java system properties. */
package com.amazon.dcp.settings;

public class SettingString {

    private final String mKey;
    private final String mDefault;

    public SettingString(String key, String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String getValue() {
        return System.getProperty(mKey, mDefault);
    }
}

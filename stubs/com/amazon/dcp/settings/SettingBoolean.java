/* Stand-in for the device's remote settings service (not part of this app): a setting read from the Java system properties. */
package com.amazon.dcp.settings;

public class SettingBoolean {

    private final String mKey;
    private final boolean mDefault;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public boolean getValue() {
        String value = System.getProperty(mKey);
        return value == null ? mDefault : Boolean.parseBoolean(value);
    }
}

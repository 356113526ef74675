/*
 * Stand-in for the device's remote settings service (not part of this app). Remote settings come
 * from the Java system properties, under the setting's own key, so a run can set them. The app's
 * own namespace (AppLocal) holds its settings: NowAggregtorService.* and disableSyncService.
 */
package com.amazon.dcp.settings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SettingsCache {

    private static final SettingsCache INSTANCE = new SettingsCache();

    public static void setContext(Context context) {
    }

    /** The settings are local here, so there is no initial sync to wait for. */
    public static void waitForInitialSync() {
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getSettings(SettingsNamespace namespace) {
        Map<String, String> settings = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("NowAggregtorService.") || key.equals("disableSyncService")) {
                settings.put(key, System.getProperty(key));
            }
        }
        return settings;
    }
}

/* Stand-in for the device's remote settings service (not part of this app). */
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    AppLocal
}

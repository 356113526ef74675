/* Stand-in for the device's sign-in service (not part of this app). */
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    OAuth
}

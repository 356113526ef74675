/* Stand-in for the device's sign-in service (not part of this app): a value could not be read. */
package com.amazon.identity.auth.device.api;

public class DeviceDataStoreException extends Exception {
    public DeviceDataStoreException(String message) {
        super(message);
    }
}

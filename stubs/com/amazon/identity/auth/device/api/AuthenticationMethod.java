/* Stand-in for the device's sign-in service (not part of this app): how to sign requests for one account. */
package com.amazon.identity.auth.device.api;

public class AuthenticationMethod {

    final String mDirectedId;
    final AuthenticationType mType;

    AuthenticationMethod(String directedId, AuthenticationType type) {
        mDirectedId = directedId;
        mType = type;
    }
}

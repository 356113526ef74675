/* Stand-in for the device's sign-in service (not part of this app). */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class AuthenticationMethodFactory {

    private final String mDirectedId;

    public AuthenticationMethodFactory(Context context, String directedId) {
        mDirectedId = directedId;
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod(mDirectedId, type);
    }
}

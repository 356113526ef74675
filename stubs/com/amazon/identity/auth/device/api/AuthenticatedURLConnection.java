/*
 * Stand-in for the device's sign-in service (not part of this app): opens the URL's own connection
 * and adds an authorization header naming the account, "OAuth <directed id>".
 */
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class AuthenticatedURLConnection {

    public static URLConnection openConnection(URL url, AuthenticationMethod method) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("Authorization", method.mType + " " + method.mDirectedId);
        return connection;
    }
}

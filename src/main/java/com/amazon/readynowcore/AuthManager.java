/*
 * Opens an OAuth-authenticated HTTPS connection on behalf of the foreground user profile. The
 * application object supplies that profile's directed id, which seeds an
 * AuthenticationMethodFactory. The factory's OAuth method is then passed, with the parsed URL, to
 * AuthenticatedURLConnection.openConnection.
 */
package com.amazon.readynowcore;

import android.content.Context;
import android.util.Log;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.readynowcore.util.AmazonAccountUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * A class to generate authenticated httpURLConnection to the foreground user profile. 
 *
 */
public class AuthManager 
{    
    private static final String TAG = "ReadyNowCore:AuthManager";
    
    /**
     * Used only to reach the application object; the context argument of
     * getAuthenticatedUrlConnection is the one handed to the authentication factory.
     */
    protected Context mContext;
    
    /**
     * Package-private, so instances are created only from inside this package.
     */
    AuthManager(Context context)
    {
        mContext = context;
        
    }
    
    /**
     * Returns null when the foreground profile has no directed id, when the URL can't be parsed, or
     * when opening the connection throws IOException.
     */
    public HttpsURLConnection getAuthenticatedUrlConnection(Context context, String UrlString)
    {
        HttpsURLConnection connection = null;
        
        // The application must implement RNApplicationInterface, or this cast throws
        // ClassCastException.
        RNApplicationInterface app = (RNApplicationInterface) mContext.getApplicationContext();
        AmazonAccountUtils accountUtil = app.getAmazonAccountUtils();
        String foregroundProfileDirId = accountUtil.getForegroundProfileDirectedId();
        
        if (foregroundProfileDirId != null)
        {

            // The factory is bound to the foreground profile's directed id, so the OAuth
            // credentials are that profile's.
            final AuthenticationMethodFactory authFactory = new AuthenticationMethodFactory(context, foregroundProfileDirId);
            AuthenticationMethod authMethod = authFactory.newAuthenticationMethod(AuthenticationType.OAuth);
            
            URL url = null;
            try
            {
                url = new URL(UrlString);
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "MalformedURLException when generating authenticated URL", e);
                return null;
            }
            
            try
            {
                connection = (HttpsURLConnection) AuthenticatedURLConnection.openConnection(url, authMethod);
                Log.d(TAG, "Created authenticated http url connection");
            } 
            catch (IOException e)
            {
                Log.e(TAG, "IOException when generating authenticated URL", e);
            }

        }
        
        return connection;
    }

}

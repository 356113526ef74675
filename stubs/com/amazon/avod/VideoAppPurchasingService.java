/*
 * Stand-in for the video app's purchasing service (package com.amazon.avod, not part of this app),
 * answering the action com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk. Nothing is paid for
 * here: every purchase fails, with a title and a message.
 */
package com.amazon.avod;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk;

public class VideoAppPurchasingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AivPurchasingSdk.Stub() {
            @Override
            public void purchase(String asin, AivPurchasingResponse listener) throws RemoteException {
                Bundle response = new Bundle();
                response.putInt("type", 2);
                response.putString("title", "Purchase not completed");
                response.putString("message", "No payment was made for " + asin + ".");
                if (listener != null) {
                    listener.onPurchaseResponse(response);
                }
            }
        };
    }
}

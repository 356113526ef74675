/*
 * Stand-in for the demo client app's service (package com.amazon.readynow.demo, not part of this
 * app): an IReadyNowClient that, on startDownload, asks ReadyNow for the item's folder, writes a
 * small file there and reports 3 (enqueued) then 9 (downloaded) with its size; pauseDownload stops
 * a download not yet done and reports 6 (paused); notifyDelete deletes the items' files. Its work
 * runs on its main thread, as a service's handler would.
 */
package com.amazon.readynow.demo;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.client.IReadyNowClient;
import com.amazon.readynow.api.service.IReadyNowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReadyNowClientServiceDemo extends Service {

    private static final String TAG = "DemoClientStandIn";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Long, File> mFiles = new ConcurrentHashMap<>();
    private final Set<Long> mPaused = new HashSet<>();
    private IReadyNowService mReadyNow;

    private final ServiceConnection mReadyNowConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mReadyNow = IReadyNowService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mReadyNow = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent().setClassName("com.amazon.readynowcore", "com.amazon.readynowcore.ReadyNowManagerService"),
                mReadyNowConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IReadyNowClient.Stub() {
            @Override
            public void startDownload(final Bundle bundle) {
                synchronized (mPaused) {
                    mPaused.remove(bundle.getLong("rnid"));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        download(bundle);
                    }
                });
            }

            @Override
            public void pauseDownload(Bundle bundle) {
                long rnId = bundle.getLong("rnid");
                synchronized (mPaused) {
                    mPaused.add(rnId);
                }
                report(rnId, 6, 0);
            }

            @Override
            public void notifyDelete(long[] rnIds) {
                for (long rnId : rnIds) {
                    File file = mFiles.remove(rnId);
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        };
    }

    private void download(Bundle request) {
        long rnId = request.getLong("rnid");
        synchronized (mPaused) {
            if (mPaused.contains(rnId)) {
                return;
            }
        }
        try {
            String folder = mReadyNow == null ? null : mReadyNow.getStorageLocation(request);
            if (folder == null) {
                report(rnId, 4, 0);
                return;
            }
            report(rnId, 3, 0);
            File file = new File(folder, request.getString("asin") + ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1024]);
            }
            mFiles.put(rnId, file);
            report(rnId, 9, file.length());
        } catch (IOException | RemoteException e) {
            Log.w(TAG, "download of " + rnId + " failed", e);
            report(rnId, 8, 0);
        }
    }

    private void report(long rnId, int state, long size) {
        try {
            if (mReadyNow != null) {
                mReadyNow.reportStatus(rnId, new Status(state, new Reason(0, ""), size));
            }
        } catch (RemoteException e) {
            Log.w(TAG, "could not report " + rnId + " to ReadyNow", e);
        }
    }
}

/*
 * Stand-in for the video app's download service (package com.amazon.avod, not part of this app),
 * answering the action com.amazon.avod.sdk.internal.aidl.AivDownloadSdk. It keeps a small
 * download queue: enqueue checks the request and queues it; with the queue on, each download
 * writes a small file for its title into the request's folder, sends state and progress events to
 * the attached listeners and, as a client of ReadyNow, reports the item's status under its
 * owningAppSpecificId: 3 (enqueued), then 9 (downloaded) with its size. Its SDKPreferences hold
 * the bitrates the SDK reads.
 */
package com.amazon.avod;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.aidl.AivDownloadSdk;
import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;
import com.amazon.readynow.api.Reason;
import com.amazon.readynow.api.Status;
import com.amazon.readynow.api.service.IReadyNowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VideoAppDownloadService extends Service {

    private static final String TAG = "VideoAppStandIn";

    private static class Download {
        String mKey;
        String mAsin;
        String mPath;
        String mAppSpecificId;
        String mState = "QUEUED";
        int mErrorCode;
    }

    private final Map<String, Download> mDownloads = new LinkedHashMap<>();
    private final List<SdkDownloadEventListener> mListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final CountDownLatch mReadyNowBound = new CountDownLatch(1);
    private volatile IReadyNowService mReadyNow;
    private boolean mQueueEnabled;
    private int mLastKey;
    private SharedPreferences mPreferences;

    private final ServiceConnection mReadyNowConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mReadyNow = IReadyNowService.Stub.asInterface(binder);
            mReadyNowBound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mReadyNow = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mPreferences = createPackageContext("com.amazon.avod", 0)
                    .getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);
        } catch (Exception e) {
            mPreferences = getSharedPreferences("SDKPreferences", Context.MODE_MULTI_PROCESS);
        }
        mPreferences.edit().putBoolean("canPlayHD", true)
                .putInt("sd_bitrate", 1200000).putInt("hd_bitrate", 4000000)
                .putInt("sd_good_bitrate", 800000).putInt("hd_good_bitrate", 2500000)
                .putInt("sd_better_bitrate", 1200000).putInt("hd_better_bitrate", 4000000)
                .putInt("sd_best_bitrate", 1500000).putInt("hd_best_bitrate", 6000000).commit();
        bindService(new Intent().setClassName("com.amazon.readynowcore", "com.amazon.readynowcore.ReadyNowManagerService"),
                mReadyNowConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final AivDownloadSdk.Stub mBinder = new AivDownloadSdk.Stub() {
        @Override
        public Bundle enqueue(Bundle request) {
            Bundle response = new Bundle();
            String location = request.getString("location");
            int error = request.getString("asin") == null ? 12
                    : request.getString("directedCustomerId") == null ? 10
                    : request.getString("path") == null || !("INTERNAL".equals(location) || "SDCARD".equals(location)) ? 5
                    : 0;
            if (error != 0) {
                response.putInt("errorCode", error);
                return response;
            }
            final Download download = new Download();
            download.mAsin = request.getString("asin");
            download.mPath = request.getString("path");
            download.mAppSpecificId = request.getString("owningAppSpecificId");
            synchronized (VideoAppDownloadService.this) {
                download.mKey = "download-" + (++mLastKey);
                mDownloads.put(download.mKey, download);
            }
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    sendState(download);
                    report(download, 3, 0);
                }
            });
            startQueuedDownloads();
            response.putString("downloadKey", download.mKey);
            response.putString("owningAppSpecificId", download.mAppSpecificId);
            return response;
        }

        @Override
        public Bundle remove(List<String> downloadKeys) {
            ArrayList<String> deleting = new ArrayList<>();
            ArrayList<String> missing = new ArrayList<>();
            for (String key : downloadKeys) {
                Download download;
                synchronized (VideoAppDownloadService.this) {
                    download = mDownloads.remove(key);
                }
                if (download == null) {
                    missing.add(key);
                } else {
                    new File(download.mPath, download.mAsin + ".mp4").delete();
                    download.mState = "DELETED";
                    sendState(download);
                    deleting.add(key);
                }
            }
            Bundle response = new Bundle();
            response.putStringArrayList("deletingDownloads", deleting);
            response.putStringArrayList("missingDownloads", missing);
            return response;
        }

        @Override
        public Bundle query(List<String> downloadKeys) {
            Bundle states = new Bundle();
            Bundle errors = new Bundle();
            synchronized (VideoAppDownloadService.this) {
                for (String key : downloadKeys) {
                    Download download = mDownloads.get(key);
                    if (download != null) {
                        states.putString(key, download.mState);
                        errors.putInt(key, download.mErrorCode);
                    }
                }
            }
            Bundle response = new Bundle();
            response.putBundle("multipleDownloadStates", states);
            response.putBundle("multipleDownloadErrors", errors);
            return response;
        }

        @Override
        public boolean enableDownloadQueue() {
            synchronized (VideoAppDownloadService.this) {
                mQueueEnabled = true;
            }
            startQueuedDownloads();
            return true;
        }

        @Override
        public boolean disableDownloadQueue() {
            synchronized (VideoAppDownloadService.this) {
                mQueueEnabled = false;
            }
            return true;
        }

        @Override
        public int getPreferredBitrate(String videoFormat) {
            return mPreferences.getInt("HD_VIDEO".equals(videoFormat) ? "hd_bitrate" : "sd_bitrate", -1);
        }

        @Override
        public void attachDownloadEventListener(SdkDownloadEventListener listener) {
            mListeners.add(listener);
        }
    };

    /** With the queue on, starts every queued download, one after the other. */
    private synchronized void startQueuedDownloads() {
        if (!mQueueEnabled) {
            return;
        }
        for (final Download download : mDownloads.values()) {
            if ("QUEUED".equals(download.mState)) {
                download.mState = "DOWNLOADING";
                mWorker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(download);
                    }
                });
            }
        }
    }

    private void download(Download download) {
        synchronized (this) {
            if (!mDownloads.containsKey(download.mKey)) {
                return;
            }
            if (!mQueueEnabled) {
                download.mState = "QUEUED";
                return;
            }
        }
        sendState(download);
        File file = new File(download.mPath, download.mAsin + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int percent = 50; percent <= 100; percent += 50) {
                out.write(new byte[512]);
                sendProgress(download, percent);
            }
            download.mState = "DOWNLOADED";
        } catch (IOException e) {
            Log.w(TAG, "download of " + download.mAsin + " failed", e);
            download.mState = "PERMANENT_ERROR";
            download.mErrorCode = 5;
        }
        sendState(download);
        report(download, "DOWNLOADED".equals(download.mState) ? 9 : 8, file.length());
    }

    private void sendState(Download download) {
        Bundle event = new Bundle();
        event.putString("downloadKey", download.mKey);
        event.putString("downloadState", download.mState);
        event.putInt("errorCode", download.mErrorCode);
        for (SdkDownloadEventListener listener : mListeners) {
            try {
                listener.onDownloadStateChange(event);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    private void sendProgress(Download download, int percent) {
        Bundle event = new Bundle();
        event.putString("downloadKey", download.mKey);
        event.putString("downloadState", "DOWNLOADING");
        event.putInt("progress", percent);
        for (SdkDownloadEventListener listener : mListeners) {
            try {
                listener.onDownloadProgressChange(event);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    /** Reports the item's status to ReadyNow, once it is bound, when the request named the item. */
    private void report(Download download, int state, long size) {
        try {
            if (download.mAppSpecificId != null && mReadyNowBound.await(30, TimeUnit.SECONDS)) {
                mReadyNow.reportStatus(Long.parseLong(download.mAppSpecificId), new Status(state, new Reason(0, ""), size));
            }
        } catch (InterruptedException | RemoteException e) {
            Log.w(TAG, "could not report " + download.mKey + " to ReadyNow", e);
        }
    }
}

package com.amazon.readynowcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Define a Service that returns an RNSyncAdapter binder in response to bind requests.
 */
public class SyncService extends Service {
    /**
     * Sync adapter shared by all instances of this service.
     */
    private static RNSyncAdapter s_syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Locking on the class means that when service instances are created concurrently, only
        // one adapter is built. Every later bind then shares it.
        synchronized (SyncService.class) {
            if (s_syncAdapter == null) {
                s_syncAdapter = new RNSyncAdapter(this);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android runs onCreate before onBind, so the shared adapter has already been built here.
        return s_syncAdapter.getSyncAdapterBinder();
    }
}

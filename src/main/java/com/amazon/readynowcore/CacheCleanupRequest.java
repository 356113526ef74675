/*
 * Holds one cache cleanup request: the size to clean up, the scheduled time, the storage root, an
 * internal cleanup callback and whether the client should be notified. All five values are set in
 * the constructor and read back through the getters.
 */
package com.amazon.readynowcore;

import com.amazon.readynow.api.callback.IReadyNowInternalStorageCleanupCallback;

public class CacheCleanupRequest
{
    long           mSize;
    long           mWhen;
    IReadyNowInternalStorageCleanupCallback mCallbackWrapper;
    int            mStorageRoot;
    boolean        mNotifyClient;

    public CacheCleanupRequest(long size, long when, int storageRoot, IReadyNowInternalStorageCleanupCallback callbackWrapper, boolean notifyClient)
    {
        mSize = size;
        mWhen = when;
        mStorageRoot = storageRoot;
        mCallbackWrapper = callbackWrapper;
        mNotifyClient = notifyClient;
    }

    public long getCleanupRequestSize()
    {
        return mSize;
    }

    public int getCleanupRequestStorageRoot()
    {
        return mStorageRoot;
    }

    public IReadyNowInternalStorageCleanupCallback getInternalCallback()
    {
        return mCallbackWrapper;
    }

    public long getScheduledTime()
    {
        return mWhen;
    }

    public boolean shouldNotifyClient()
    {
        return mNotifyClient;
    }
}

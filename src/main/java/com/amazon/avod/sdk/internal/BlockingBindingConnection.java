/*
 * Binds to whichever service resolves for an interface class's name, and lets other threads block
 * until the binding delivers a binder. bind and unbind switch the binding on and off together with
 * a CleanupGuard that flags a missed unbind. onServiceConnected converts the binder and wakes the
 * threads waiting in getService. All state is guarded by this object's monitor.
 */
package com.amazon.avod.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

/**
 * A connection to the service that answers an AIDL interface's name, whose callers can wait for
 * the binding.
 */
public class BlockingBindingConnection<T> implements ServiceConnection {

    /** Turns the bound binder into the interface. */
    public interface BinderAsInterface<T> {
        T asInterface(IBinder binder);
    }

    private final Context mContext;
    private final Class<?> mInterfaceClass;
    private final BinderAsInterface<T> mBinderAsInterface;
    private final CleanupGuard mGuard = new CleanupGuard();
    /**
     * True only between a successful bindService and unbind, so repeated bind or unbind calls do
     * nothing.
     */
    private boolean mBound;
    /**
     * Null until connected, and null again after a disconnect or unbind; getService waits while it
     * is null.
     */
    private T mService;

    public BlockingBindingConnection(final Context context, final Class<?> interfaceClass,
            final BinderAsInterface<T> binderAsInterface) {
        mContext = context;
        mInterfaceClass = interfaceClass;
        mBinderAsInterface = binderAsInterface;
    }

    /** The first service that answers the interface's name, as an explicit intent, or null. */
    private Intent getBindIntent() {
        // The interface's class name is used as the intent action; flags 0 add no extra matching
        // rules.
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveService(new Intent(mInterfaceClass.getName()), 0);
        // An explicit component is built because newer Android versions reject binding a service
        // by implicit intent.
        return resolveInfo == null ? null
                : new Intent().setClassName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
    }

    public boolean canBind() {
        return getBindIntent() != null;
    }

    /** Binds unless bound already. */
    public synchronized void bind() {
        if (!mBound) {
            Intent bindIntent = getBindIntent();
            // If no service resolves or bindService returns false, mBound stays false and the
            // guard stays closed, so a later bind tries again.
            mBound = bindIntent != null && mContext.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
            if (mBound) {
                mGuard.open("BlockingBindingConnection.unbind");
            }
        }
    }

    public synchronized void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
            // Cleared so getService blocks until the next connection instead of returning a stale
            // service.
            mService = null;
            mGuard.close();
        }
    }

    /** Waits until the service is connected. */
    public synchronized T getService() throws InterruptedException {
        while (mService == null) {
            // wait releases the monitor so onServiceConnected can enter; the loop re-checks
            // because a wakeup may be spurious or the service may have dropped again.
            wait();
        }
        return mService;
    }

    @Override
    public synchronized void onServiceConnected(final ComponentName name, final IBinder binder) {
        mService = mBinderAsInterface.asInterface(binder);
        // Wakes every thread blocked in getService, not just one.
        notifyAll();
    }

    @Override
    public synchronized void onServiceDisconnected(final ComponentName name) {
        // Nothing is notified here, so threads that are waiting keep waiting until a new
        // connection arrives.
        mService = null;
    }
}

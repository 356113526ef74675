/*
 * Stand-in for the device OS's shared storage extensions (not part of this app). The secured
 * storage is a folder of the app's own storage; sharing opens a path to every app on the device.
 */
package com.amazon.android.os;

import android.content.Context;
import android.os.Process;

import java.io.File;

public class SharedAssetStorage {

    public static File getSecuredStorageDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "rncache");
        dir.mkdirs();
        return dir;
    }

    /** There are no group ids here: true when the path exists. */
    public static boolean setGidForDirectory(String path, boolean setRecursively) {
        return new File(path).exists();
    }

    public static boolean shareFileOrDirectory(String path, boolean isRead, boolean isWrite, boolean setRecursively) {
        File file = new File(path);
        boolean shared = file.exists() && file.setReadable(isRead, false) && file.setWritable(isWrite, false);
        File[] children = setRecursively ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                shared &= shareFileOrDirectory(child.getPath(), isRead, isWrite, true);
            }
        }
        return shared;
    }

    /** Only this app's own process may reach the secured storage. */
    public static boolean hasPermission(int uid) {
        return uid == Process.myUid();
    }

    public static boolean shareWithAmznApps(Context context) {
        return shareFileOrDirectory(getSecuredStorageDirectory(context).getPath(), true, true, true);
    }
}

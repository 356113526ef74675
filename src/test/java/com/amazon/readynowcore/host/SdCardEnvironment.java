/*
 * Shadows how Environment builds an app's external cache folders. When SECONDARY_STORAGE names a
 * path reported as mounted, it returns the first default folder plus Android/data/<package>/cache
 * under that path, creating the folder if needed. Otherwise it returns Robolectric's default list.
 */
package com.amazon.readynowcore.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The host's part: a device with an SD card gives each app a cache folder on the card as the
 * second of its external cache folders. Robolectric gives one only, so while the card named by
 * SECONDARY_STORAGE is mounted this adds the app's folder on it.
 */
@Implements(Environment.class)
public class SdCardEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
        File[] dirs = ShadowEnvironment.buildExternalStorageAppCacheDirs(packageName);
        String card = System.getenv("SECONDARY_STORAGE");
        // Without the variable, or when the card is not mounted, the default array is returned
        // unchanged.
        if (card == null || !Environment.MEDIA_MOUNTED.equals(getExternalStorageState(new File(card)))) {
            return dirs;
        }
        File cache = new File(card, "Android/data/" + packageName + "/cache");
        cache.mkdirs();
        // Only dirs[0] of the default list is kept, so with a card the result has exactly two
        // entries.
        return new File[] {dirs[0], cache};
    }
}

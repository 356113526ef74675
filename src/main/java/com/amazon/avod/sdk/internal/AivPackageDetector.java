/*
 * Finds the installed app among two fixed package names by asking the PackageManager for each in
 * turn. The first name that resolves is returned, or null if none does. checkForAIVInstallation
 * turns that result into a boolean and logs an error when no package is found.
 */
package com.amazon.avod.sdk.internal;

import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Detects installation of the known naming variants of the AIV application.
 */
public class AivPackageDetector {
    private static final String[] PACKAGE_NAMING_VARIANTS = {
        "com.amazon.avod",
        "com.amazon.avod.thirdpartyclient"
    };

    private final PackageManager mPackageManager;

    public AivPackageDetector(final PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    public String getAIVPackageName() {
        String result = null;
        // Array order sets priority, so if both packages are installed the first one listed is
        // returned.
        for (String packageName : PACKAGE_NAMING_VARIANTS) {
            try {
                mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }

            result = packageName;
            break;
        }

        return result;
    }

    public boolean checkForAIVInstallation() {
        final String aivAppPackageName = getAIVPackageName();

        if (aivAppPackageName == null) {
            Log.e("AmazonInstantVideoSDK", "AIV App could not be found");
        }

        return null != aivAppPackageName;
    }
}

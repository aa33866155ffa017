/*
 * Returns true on Android 8.0 (O) and lower, and on Android 9 (P) only when the app targets O or
 * lower; it returns false in every other case.
 */
package net.caltano.util;

import android.content.Context;
import android.os.Build;

public class InstallCompat {

    public static boolean isLegacyInstallAllowed(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return true;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.O) {
            return true;
        }
        return false;
    }
}

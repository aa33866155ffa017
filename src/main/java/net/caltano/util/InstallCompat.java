package net.caltano.util;

import android.content.Context;
import android.os.Build;

public class InstallCompat {

    public static boolean isLegacyInstallAllowed(Context context) {
        if (Build.VERSION.SDK_INT <= 26) {
            return true;
        }

        if (Build.VERSION.SDK_INT <= 28 && context.getApplicationInfo().targetSdkVersion <= 26) {
            return true;
        }
        return false;
    }
}

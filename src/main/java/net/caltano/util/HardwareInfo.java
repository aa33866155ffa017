package net.caltano.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.util.DisplayMetrics;

import net.caltano.base.MainApplication;

/**
 * Screen, memory and storage sizes of the device.
 */
public class HardwareInfo {
    /**
     * In pixels, the longer side first, then the shorter one (the width in portrait).
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{Math.max(dm.widthPixels, dm.heightPixels),
                Math.min(dm.widthPixels, dm.heightPixels)};
    }

    /**
     * Total memory in bytes.
     */
    public static long getRam() {
        ActivityManager am = (ActivityManager) MainApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Size in bytes of the storage that holds the app's files.
     */
    public static long getTotalStorage(Context context) {
        StatFs statFs = new StatFs(context.getFilesDir().getPath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }
}

package net.caltano.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Reads downloaded apk files.
 */
public class ApkParser {
    /**
     * True for an existing file that opens as a zip holding AndroidManifest.xml; a partial
     * download fails this.
     */
    public static boolean isValid(File file) {
        if (file == null || !file.exists())
            return false;
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null when the file can't be parsed as an apk.
     */
    public static String getApkPackageName(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }
}

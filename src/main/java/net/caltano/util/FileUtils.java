/*
 * Small file helpers: a recursive delete and a channel-based copy that always closes both channels
 * through closeQuietly.
 */
package net.caltano.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * A null channel is ignored, and close failures are logged rather than thrown.
     */
    public static void closeQuietly(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static boolean deleteRecursively(File file) {
        // Children are deleted first because a directory can only be removed once it is empty. The
        // result reports only the delete of file itself, so a child that failed shows up as false
        // here.
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(new File(file, children[i]));
            }
        }
        return file.delete();
    }

    public static boolean copyFile(File from, File to) {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            // Creates only the immediate parent directory, and only when the target does not exist
            // yet.
            if (!to.exists()) to.getParentFile().mkdir();
            src = new FileInputStream(from).getChannel();
            dst = new FileOutputStream(to).getChannel();
            // Copies src.size() bytes starting at position 0 of the source.
            dst.transferFrom(src, 0, src.size());
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Any failure returns false, and both channels are still closed in finally.
            return false;
        } finally {
            closeQuietly(src);
            closeQuietly(dst);
        }
    }
}

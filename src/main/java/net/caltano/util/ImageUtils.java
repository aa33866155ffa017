/*
 * Decodes image files with optional downsampling, and delivers bitmaps for URLs. It tries AQuery's
 * memory cache first, then a file in the app's "share" folder, then downloads into that file.
 * Bitmaps decoded from a file are recycled as soon as the callback returns, so callbacks must use
 * or copy them synchronously.
 */
package net.caltano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;

import net.caltano.base.MainApplication;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Returns null for an empty path or a failed decode.
     */
    public static Bitmap decodeSampled(String path, int width) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A width of 0 or less decodes at full size.
                if (width > 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // The first pass reads only the bounds. The sample size is the integer ratio
                    // of image width to requested width, so a 1080-pixel image with width 300
                    // gives 3, which the decoder rounds down to a power of two, here 2.
                    options.inSampleSize = options.outWidth / width;
                    options.inJustDecodeBounds = false;
                }
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
        return bitmap;
    }

    public static void loadImage(final Context context, final String url, final int width, final BitmapCallback callback) {
        AQuery loader = new AQuery(context);
        Bitmap bmp = loader.getCachedImage(url, width);
        // A cached bitmap is passed on without recycling, since the cache still holds it.
        if (bmp != null && !TextUtils.isEmpty(url)) {
            callback.onBitmapLoaded(bmp);
        } else {
            // The file name is the part of the URL from the last slash onward, slash included:
            // ".../img/a.png" gives "/a.png".
            final File file = MainApplication.getFile("share", url.substring(url.lastIndexOf("/"), url.length()));
            // A file saved by an earlier download is decoded directly, with no network call.
            if (!file.exists()) {
                loader.download(url, file, new AjaxCallback() {
                    public void onFileLoaded(String fileUrl, File cacheFile, AjaxStatus ret) {
                        // If the download fails, the callback is never called.
                        if (cacheFile != null && cacheFile.exists()) {
                            Bitmap bitmap = decodeSampled(cacheFile.getAbsolutePath(), width);
                            callback.onBitmapLoaded(bitmap);
                            // Recycled right after the callback, as with the local-file path
                            // below.
                            if (bitmap != null) bitmap.recycle();
                            System.gc();
                        }
                    }

                    @Override
                    public void callback(String fileUrl, Object data, AjaxStatus ret) {
                        onFileLoaded(fileUrl, (File) data, ret);
                    }
                });
            } else {
                Bitmap bitmap = decodeSampled(file.getAbsolutePath(), width);
                callback.onBitmapLoaded(bitmap);
                if (bitmap != null) bitmap.recycle();
                System.gc();
            }
        }
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bmp);
    }
}

package net.caltano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import net.caltano.base.MainApplication;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    public static Bitmap decodeSampled(String path, int width) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (width > 0) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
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
        com.a.a_2 loader = new com.a.a_2(context);
        Bitmap bmp = loader.a(url, width);
        if (bmp != null && !TextUtils.isEmpty(url)) {
            callback.onBitmapLoaded(bmp);
        } else {
            final File file = MainApplication.getFile("share", url.substring(url.lastIndexOf("/"), url.length()));
            if (!file.exists()) {
                loader.a(url, file, new com.a.b.b() {
                    public void onFileLoaded(String fileUrl, File cacheFile, com.a.b.c ret) {
                        if (cacheFile != null && cacheFile.exists()) {
                            Bitmap bitmap = decodeSampled(cacheFile.getAbsolutePath(), width);
                            callback.onBitmapLoaded(bitmap);
                            bitmap.recycle();
                            System.gc();
                        }
                    }

                    @Override
                    public void callback(String fileUrl, Object data, com.a.b.c ret) {
                        onFileLoaded(fileUrl, (File) data, ret);
                    }
                });
            } else {
                Bitmap bitmap = decodeSampled(file.getAbsolutePath(), width);
                callback.onBitmapLoaded(bitmap);
                bitmap.recycle();
                System.gc();
            }
        }
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bmp);
    }
}

/*
 * Installs and updates APKs. An update goes through the first listed app store that can show this
 * app's market page. Otherwise it downloads the APK into the "update" folder, under a name hashed
 * from the URL, and opens the system installer. installDownloaded starts the installer only when a
 * package name can be read from the file, and deletes invalid files so they are fetched again.
 */
package net.caltano.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.caltano.stats.Analytics;
import net.caltano.base.MainApplication;

public class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * Matches one to four dot-separated numbers, such as "1.2.3" or "4".
     */
    private final static Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(\\.(\\d+))?(\\.(\\d+))?(\\.(\\d+))?");

    /**
     * Stores in order of preference; the first one that can handle the market intent is used.
     */
    private static final String[] APP_STORE_PACKAGES = new String[]{
            "com.oppo.market",
            "com.bbk.appstore",
            "com.huawei.appmarket",
            "com.qihoo.appstore",
            "com.tencent.android.qqdownloader",
            "com.baidu.appsearch"
    };

    /**
     * Weak keys let an entry drop once its key string is no longer referenced elsewhere.
     */
    private static WeakHashMap<String, Drawable> drawableCache = new WeakHashMap<>();

    public static File getApkFile(final String url) {
        // The same URL always maps to the same file name, so a finished download is found on the
        // next call.
        return MainApplication.getFile("update", HashUtils.hash(url) + ".apk");
    }

    public static void installApk(final Context context, File apkFile) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0 (N) the APK goes through the FileProvider authority
        // "<package>.fileprovider" with read permission; older versions pass the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apkFile);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            Log.d(TAG, "content" + contentUri.toString());
        } else {
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        IntentUtils.startIntent(context, install);
    }

    public static boolean updateApp(final Context context, String url) {
        boolean updated = false;
        // The store route is tried only when the URL contains "app_store".
        if (url.contains("app_store")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="+context.getPackageName()));
            // Lists the apps that can open this app's market page, so only stores that handle it
            // are chosen.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            List<String> packageList = new ArrayList<>();
            for (int i = 0; i< list.size(); i++) {
                packageList.add(list.get(i).activityInfo.packageName);
            }
            for (int i = 0; i < APP_STORE_PACKAGES.length; i++) {
                String pkg = APP_STORE_PACKAGES[i];
                if (packageList.contains(pkg)) {
                    intent.setPackage(pkg);
                    updated = IntentUtils.startIntent(context, intent);
                    Log.d(TAG, "Update from app store");
                    break;
                }
            }
        }
        // Falls back to a direct download when no listed store matched or the start failed.
        if (!updated) {
            updated = installFromUrl(context, url);
        }
        return updated;
    }

    /**
     * Unlike hasAnyPackage, a lookup error ends the whole check with false.
     */
    public static boolean isAnyPackageInstalled(final Context context, String ...packages) {
        boolean installed = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            for (int i = 0; i < packages.length; i++) {
                if (packageManager.getLaunchIntentForPackage(packages[i]) != null) {
                    installed = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return installed;
    }

    /**
     * Returns the package name when the installer was started, otherwise null. With clean set, a
     * file that fails validation is deleted.
     */
    private static String installDownloaded(final Context context, File apkFile, boolean clean) {
        String pkgName = null;
        if (ApkParser.isValid(apkFile)) {
            pkgName = ApkParser.getApkPackageName(context, apkFile.getAbsolutePath());
            if (pkgName != null) {
                installApk(context, apkFile);
                Analytics.logEvent("download", "install", apkFile.getName(), pkgName);
            }
        } else if (clean) {
            if (apkFile != null && apkFile.exists()) {
                apkFile.delete();
            }
        }
        return pkgName;
    }

    private static boolean installFromUrl(final Context context, String url) {
        // Drops any "#Intent;" suffix, so the file name hash and the download use only the plain
        // URL.
        if (url.contains("#Intent;")) {
            url = url.substring(0, url.indexOf("#Intent;"));
        }
        final File apkFile = getApkFile(url);
        // A valid earlier download is installed at once; an invalid one is deleted here, so the
        // check below starts a new download.
        installDownloaded(context, apkFile, true);
        if (!apkFile.exists()) {
            apkFile.getParentFile().mkdirs();
            AQuery loader = new AQuery(context);
            loader.download(url, apkFile, new AjaxCallback() {
                public void onFileLoaded(String url, File file, AjaxStatus ret) {
                    if (file != null) {
                        String pkg = installDownloaded(context, file, true);
                        Analytics.logEvent("download", "finish", file.getName(), pkg);
                    } else {
                        Analytics.logEvent("download", "error", apkFile.getName());
                    }
                }

                @Override
                public void callback(String url, Object data, AjaxStatus ret) {
                    onFileLoaded(url, (File) data, ret);
                }
            });
            // The start event is logged as soon as the download is queued, before it finishes.
            Analytics.logEvent("download", "start", apkFile.getName(), url);
            Log.d(TAG, "installFromUrl: "+url);
        }
        // Returns true in every case, so updateApp counts this path as done whether or not a
        // download or install follows.
        return true;
    }


}

/*
 * Helpers that build, check and start intents: parsing intent URIs, opening URLs, launching
 * packages, and choosing between an installed app, a cached APK and the market page. Most start
 * paths end in startIntent, which adds the flags needed to start from a non-activity context and
 * turns a failure into false. resolvePackageName works out the package behind a download URI from
 * known SDK paths or market links. For one path it copies the APK into the "ads" folder, where
 * installOrOpenMarket later looks for it.
 */
package net.caltano.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

import net.caltano.base.MainApplication;

public class IntentUtils {
    private static final String TAG = "IntentUtils";

    /**
     * Returns null for an empty or unparsable URI, logging the exception.
     */
    public static Intent parseIntent(String uri) {
        Intent intent = null;
        try {
            if (!TextUtils.isEmpty(uri)) {
                intent = Intent.parseUri(uri, 0);
                // string extras starting with "$E_" are turned into nested bundles
                if (uri.contains("=$E_")) {
                    Bundle bundle = intent.getExtras();
                    for (String name: bundle.keySet()) {
                        String value = bundle.getString(name);
                        if (value.startsWith("$E_")) {
                            Bundle bex = new Bundle();
                            // The nested bundle's key runs from two characters after the "$E_"
                            // prefix up to the first "=", and its value is what follows. For
                            // example, "$E_S.key=val" gives key "key" and value "val".
                            bex.putString(value.substring("$E_".length() + 2, value.indexOf("=")), value.substring(value.indexOf("=") + 1));
                            // The string extra is replaced by the bundle under the same name.
                            intent.removeExtra(name);
                            intent.putExtra(name, bex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return intent;
    }

    public static void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startIntent(context, intent);
    }

    public static boolean startIntent(final Context context, final Intent intent) {
        // Returns false for a null intent or when starting throws, for example when no activity
        // matches.
        boolean success = false;
        if (intent != null) {
            try {
                if ("application/vnd.android.package-archive".equals(intent.getType())) {
                    // APK install intents get read permission so the installer can open a content
                    // URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // NEW_TASK is needed because the start goes through the application context;
                // INCLUDE_STOPPED_PACKAGES lets the intent match packages in the stopped state.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.getApplicationContext().startActivity(intent);
                success = true;
                Log.d(TAG, "startActivity:" + intent.toString());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return success;
    }

    public static boolean openUri(Context context, Uri uri) {
        return openUriInPackage(context, uri, null);
    }

    /**
     * Builds a browsable VIEW intent; an empty package name leaves the choice of app to the
     * system.
     */
    public static boolean openUriInPackage(Context context, Uri uri, String pkgName) {
        boolean success = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(uri);
            if (!TextUtils.isEmpty(pkgName)) {
                intent.setPackage(pkgName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            success = startIntent(context, intent);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return success;
    }

    public static boolean startActivityOfClass(final Context context, Class<? extends Activity> clz) {
        boolean success = false;
        Intent intent = new Intent(context, clz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // An activity context starts the screen directly. Other contexts, or a failed start, fall
        // back to startIntent through the application context.
        if (context instanceof Activity) {
            try {
                context.startActivity(intent);
                success = true;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        if (!success) {
            success = startIntent(context, intent);
        }
        return success;
    }

    public static boolean openUrl(Context context, String url) {
        return openUrlInPackage(context, url, null);
    }

    public static boolean openUrlInPackage(Context context, String url, String pkgName) {
        return openUriInPackage(context, Uri.parse(url), pkgName);
    }

    /**
     * Stops at the first package that has a launch intent; a lookup error counts as not installed.
     */
    public static boolean hasAnyPackage(Context context, String... packages) {
        PackageManager pm = context.getPackageManager();
        boolean hasPackage = false;
        for (int i = 0; i < packages.length && !hasPackage; i++) {
            try {
                hasPackage = pm.getLaunchIntentForPackage(packages[i]) != null;
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return hasPackage;
    }

    /**
     * Tries three routes in order: the parsed intent when its package can be resolved, then an APK
     * cached in "ads" under pkgName, then the market page for pkgName.
     */
    public static void installOrOpenMarket(final Context context, final String pkgName, String intent) {
        Intent launchIntent = parseIntent(intent);
        // An ad never recorded has no intent, and goes to the apk or the market page.
        String oldPkg = launchIntent == null ? null : resolvePackageName(context, launchIntent);
        if (oldPkg != null) {
            startIntent(context, launchIntent);
        } else {
            File apkFile = MainApplication.getFile("ads", pkgName + ".apk");
            if (apkFile.exists()) {
                PackageUtils.installApk(context, apkFile);
            } else {
                openUrl(context, "market://details?id=" + pkgName);
            }
        }
    }

    /**
     * Only the first matching activity is checked. The result is true when that activity is
     * exported and not guarded by the OPPO component permission; a null intent or no match gives
     * false.
     */
    public static boolean isIntentSafe(Context context, Intent intent) {
        boolean safe = false;
        if (intent != null) {
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> activities = null;
            if (manager != null) {
                activities = manager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            }
            if (activities != null && !activities.isEmpty()) {
                ResolveInfo info = activities.get(0);
                safe = info.activityInfo.exported;
                if (safe) {
                    // activities guarded by the OPPO component permission cannot be started
                    String permission = info.activityInfo.permission;
                    if (!TextUtils.isEmpty(permission)) {
                        safe = !"oppo.permission.OPPO_COMPONENT_SAFE".equals(permission);
                    }
                }
            }
        }
        return safe;
    }

    public static boolean isUriSafe(Context context, String rawUri) {
        return isIntentSafe(context, parseIntent(rawUri));
    }

    /**
     * Returns null when the intent has no data or its URI matches none of the known forms.
     */
    public static String resolvePackageName(Context context, Intent baseIntent) {
        Uri data = baseIntent.getData();
        String pkg = null;
        if (data != null) {
            String fileName = data.getLastPathSegment();
            // For a path containing "gdt_sdk_download_path1", the package is the file name without
            // ".apk": "com.example.app.apk" gives "com.example.app".
            if (data.getPath().contains("gdt_sdk_download_path1")) {
                if (fileName != null && fileName.endsWith(".apk")) {
                    pkg = fileName.substring(0, fileName.length() - 4);
                }
            } else if (data.getPath().contains("gytree")) {
                // For "gytree" paths, the package is read from the APK of the same name in the
                // app's "update" folder.
                File file = MainApplication.getFile("update", data.getLastPathSegment());
                Log.d(TAG, "apkFile: " + file.getAbsolutePath());
                pkg = ApkParser.getApkPackageName(context, file.getAbsolutePath());
            } else if (data.getPath().contains("tt_external_files_download")) {
                File file = context.getExternalFilesDir("Download/" + fileName);
                Log.d(TAG, "apkFile: " + file.getAbsolutePath());
                pkg = ApkParser.getApkPackageName(context, file.getAbsolutePath());
                // The APK is copied to "ads/<pkg>.apk", where installOrOpenMarket looks for it by
                // package name.
                if (!TextUtils.isEmpty(pkg)) {
                    File cacheFile = MainApplication.getFile("ads", pkg + ".apk");
                    FileUtils.copyFile(file, cacheFile);
                    Log.d(TAG, "cacheFile: " + cacheFile.getAbsolutePath() + " exists:" + cacheFile.exists());
                }
            } else if ("market".equals(data.getScheme())) {
                // Market links carry the package in their "id" query parameter.
                pkg = data.getQueryParameter("id");
            }
            Log.d(TAG, "pkg: " + pkg);
        }
        return pkg;
    }

    /**
     * Another package's launch intent gets CLEAR_TASK, while this app's own gets BROUGHT_TO_FRONT.
     * An empty name or a missing launch intent passes null to startIntent, which returns false.
     */
    public static boolean launchPackage(Context context, String pkgName) {
        Intent intent = null;
        if (!TextUtils.isEmpty(pkgName)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                if (! pkgName.equals(context.getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                }
            }
        }
        return startIntent(context, intent);
    }
}

package net.caltano.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;

import net.caltano.base.MainApplication;
import net.caltano.conf.AppConfig;
import net.caltano.util.HashUtils;

/**
 * The device and app facts sent with requests. Getters without a context read the application's.
 */
public class DeviceInfo {
    /** Version of the parameters this client sends ("ver"). */
    public static final int VERSION = 1;
    /** The logged-in user's id, set by UserInfo.setUid; null when logged out. */
    public static String uid;
    public static String channel = getChannel();
    public static int appVersionCode = getAppVersion();
    /** Not readable by ordinary apps on current Android: left empty. */
    public static String imsi = "";
    public static String phone = "";

    private static Context app() {
        return MainApplication.getInstance();
    }

    public static String getUid() {
        return uid;
    }

    /**
     * The manifest's meta-data "channel", or "default" without one.
     */
    public static String getChannel() {
        try {
            Bundle meta = app().getPackageManager().getApplicationInfo(app().getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta == null ? "default" : meta.getString("channel", "default");
        } catch (PackageManager.NameNotFoundException e) {
            return "default";
        }
    }

    private static PackageInfo getPackageInfo() {
        try {
            return app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException(e);
        }
    }

    /**
     * The version code.
     */
    public static int getAppVersion() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static String getUserAgent() {
        return AppConfig.brand + "/" + getVersionName() + " (Linux; Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * uid (while logged in), channel and app version as an encoded query string.
     */
    public static String getQueryParams() {
        Uri.Builder builder = new Uri.Builder();
        if (uid != null)
            builder.appendQueryParameter("uid", uid);
        builder.appendQueryParameter("channel", channel);
        builder.appendQueryParameter("app_ver", "" + appVersionCode);
        return builder.build().getEncodedQuery();
    }

    /**
     * An id of the hardware: the MD5 of manufacturer, model and Android id.
     */
    public static String getHid() {
        return HashUtils.hash(Build.MANUFACTURER + Build.MODEL + getDeviceId());
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Android id.
     */
    public static String getDeviceId() {
        return getAndroidId(app());
    }

    /**
     * Not readable by ordinary apps on current Android: empty.
     */
    public static String getImei() {
        return "";
    }

    /**
     * The SIM operator's MCC+MNC, empty without a SIM.
     */
    public static String getSim() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The wlan0 hardware address as "aa:bb:…", empty when there is none.
     */
    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan != null && wlan.getHardwareAddress() != null) {
                StringBuilder mac = new StringBuilder();
                for (byte b : wlan.getHardwareAddress()) {
                    if (mac.length() > 0)
                        mac.append(':');
                    mac.append(String.format("%02x", b));
                }
                return mac.toString();
            }
        } catch (SocketException e) {
            // No access to the interface.
        }
        return "";
    }

    /**
     * In pixels, e.g. "1080x1920".
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * "landscape" or "portrait".
     */
    public static String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The active network's type in lower case, e.g. "wifi" or "mobile", or "none".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
    }
}

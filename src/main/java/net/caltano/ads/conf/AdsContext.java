/*
 * Singleton over a BaseHttpModel key-value store that holds the ad configuration: which brands
 * serve each ad group, the app and slot ids for each brand, and several flags. The constructor
 * seeds defaults from AppConfig, using different values on the vivo channel. Id lookups go through
 * getIdWithDefaultKey, which tries a slot-specific key, falls back to a generic one, and chooses
 * among "|"-separated alternatives by launch count. It also tracks packages installed from ad
 * intents during the current day and builds a map of device and build parameters. reset and clear
 * also empty AdSpot's cache and drop the singleton, so old configuration is not reused.
 */
package net.caltano.ads.conf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wsadx.sdk.IAdPoints;
import com.wsadx.sdk.IAdSdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.caltano.conf.AppConfig;
import net.caltano.conf.BaseHttpModel;
import net.caltano.stats.Analytics;
import net.caltano.stats.DeviceInfo;
import net.caltano.stats.GeoUtils;
import net.caltano.util.DateUtils;
import net.caltano.util.HardwareInfo;
import net.caltano.util.IntentUtils;

public class AdsContext extends BaseHttpModel {
    /**
     * Built from the first context passed in. Later getInstance calls ignore their context.
     */
    private static AdsContext instance;
    private Map<String, String> params;
    private Map<String, String> installAdPkgs;

    private String installPkg;

    /**
     * Start of the current install-tracking day: the time of construction, unless a saved time
     * replaces it.
     */
    private Date resetTime = new Date();
    private IAdPoints adPoints;

    private AdsContext(Context context) {
        super(context, "");
        // On the vivo channel the reward brands, the "ad_alert" value and the skip default all
        // change.
        if ("vivo".equals(DeviceInfo.channel)) {
            putIfAbsent("ad_reward", "toutiao_reward,toutiao_reward");
        } else {
            putIfAbsent("ad_reward", AppConfig.rewardChannels);
        }
        putIfAbsent("baidu_reward.sid", AppConfig.baiduRewardSid);
        putIfAbsent("baidu_reward.aid", AppConfig.baiduRewardAid);

        putIfAbsent("", AppConfig.baiduAppIdA);
        putIfAbsent("", AppConfig.baiduKeyA);
        putIfAbsent("toutiao_reward.sid", AppConfig.toutiaoRewardSid);
        putIfAbsent("toutiao_reward.aid", AppConfig.toutiaoRewardAid);
        putIfAbsent("ad_feed", AppConfig.feedChannels);
        putIfAbsent("baidu.sid", AppConfig.baiduFeedSid);
        putIfAbsent("baidu.aid", AppConfig.baiduFeedAid);

        putIfAbsent("", AppConfig.baiduSlotB);
        putIfAbsent("", AppConfig.baiduKeyB);
        putIfAbsent("", AppConfig.gdtAppIdB);
        putIfAbsent("", AppConfig.gdtSlotB);
        putIfAbsent("ad_splash", AppConfig.splashChannels);
        putIfAbsent("ad_splash_default", "toutiao");
        putIfAbsent("baidu_splash.sid", AppConfig.baiduSplashSid);
        putIfAbsent("baidu_splash.aid", AppConfig.baiduSplashAid);
        putIfAbsent("", AppConfig.interstitialAppId);
        putIfAbsent("", AppConfig.nativeSlotId);
        putIfAbsent("toutiao_splash.sid", AppConfig.toutiaoSplashSid);
        putIfAbsent("toutiao_splash.aid", AppConfig.toutiaoSplashAid);
        putIfAbsent("ad_alert", "vivo".equals(DeviceInfo.channel) ? "always" : "never");
        // A static flag on IAdSdk, read once when the singleton is built. A later change to
        // "skip_enabled" takes effect only after the singleton is rebuilt.
        IAdSdk.sSkipEnabled = getBoolean("skip_enabled", "vivo".equals(DeviceInfo.channel));

        // The default of -1 means no time was saved, so resetTime keeps the construction time.
        long resetTimestamp = getLong("inst_pkg_reset_time", -1);
        if (resetTimestamp > 0) {
            resetTime.setTime(resetTimestamp);
        }
    }

    /**
     * For example, ("baidu", "splash", ".sid") looks up "baidu_splash.sid" and then falls back to
     * "baidu.sid". The pair ("ad_feed", "main", "") tries "ad_feed_main" and then "ad_feed".
     */
    private String getIdWithDefaultKey(String prefix, String key, String suffix) {
        if (!TextUtils.isEmpty(key))
            key = "_" + key;
        if (!TextUtils.isEmpty(suffix) && !suffix.startsWith("."))
            suffix = "." + suffix;
        String idKey = prefix + key + suffix;
        String id = (String) get(idKey);
        Log.d("AdsContext", "getIdWithDefaultKey: " + idKey + "=" + id);
        if (id == null) {
            idKey = prefix + suffix;
            id = (String) get(idKey);
        }
        // Rotates alternatives by launch count: "x|y|z" with launch_count 4 gives 4 % 3 = 1, so
        // "y" is used.
        if (id != null && id.contains("|")) {
            String[] idArray = id.split("\\|");
            int idx = getLaunchCount() % idArray.length;
            id = idArray[idx];
        }
        Log.d("AdsContext", "getIdWithDefaultKey: " + idKey + "=" + id);
        return id;
    }

    public static AdsContext getInstance(Context context) {
        if (instance == null) {
            instance = new AdsContext(context);
        }
        return instance;
    }

    public int getLaunchCount() {
        return getInt("launch_count", 0);
    }

    /**
     * getHost("gdt") reads "ad_alert_gdt", or "ad_alert" if that key is missing.
     */
    public String getHost(String brand) {
        return getIdWithDefaultKey("ad_alert", brand, "");
    }

    public void addInstallAdPkg(Context context, Intent intent) {
        String intentStr = intent.toURI();
        // Skips an intent that is already recorded. This call also ensures installAdPkgs is
        // non-null before the put below.
        if (getInstallAdPkgs().containsValue(intentStr))
            return;

        String pkg = IntentUtils.resolvePackageName(context, intent);
        Log.d("AdsContext", "addInstallAdPkg");
        // If no package can be resolved from the intent, nothing is recorded or logged to
        // analytics.
        if (pkg != null) {
            addToStringSet("inst_pkg_set", pkg + "#" + intentStr);
            installPkg = pkg;
            installAdPkgs.put(pkg, intentStr);
            Log.d("AdsContext", "addInstallAdPkg=" + installPkg);
            Analytics.logEvent("pkg_inst", pkg);
        }
    }

    public void setAdPoints(IAdPoints adPoints) {
        this.adPoints = adPoints;
    }

    /**
     * The default "toutiao_reward,toutiao_reward" gives a two-entry array with the same brand
     * twice. If no id is found, s is null and split throws.
     */
    public String[] getIdArray(String adGroup, String adSlot) {
        String s = getIdWithDefaultKey("ad_" + adGroup, adSlot, "");
        return s.split(",");
    }

    public String getSid(String brand, String adSlot) {
        return getIdWithDefaultKey(brand, adSlot, ".sid");
    }


    /**
     * Read, increment and write. getIdWithDefaultKey uses the result for its "|" rotation.
     */
    public void incrementLaunchCount() {
        int n = getLaunchCount();
        put("launch_count", n + 1);
    }

    /**
     * Called once per app start: ids given as "a|b" rotate by the launch count, and nothing built
     * from the previous launch's ids is kept.
     */
    public void load() {
        incrementLaunchCount();
        reset();
    }

    public String getInstallPkg() {
        return installPkg;
    }

    public String getAid(String brand, String adSlot) {
        return getIdWithDefaultKey(brand, adSlot, ".aid");
    }

    /**
     * Once the tracked day is no longer today, everything is cleared. Otherwise the list is loaded
     * lazily from "inst_pkg_set", splitting each "pkg#uri" entry at the first '#'. An entry with
     * no '#', or one that starts with '#', is skipped.
     */
    public Map<String, String> getInstallAdPkgs() {
        if (!DateUtils.isToday(resetTime)) {
            resetInstallAdPkgs();
        } else if (installAdPkgs == null) {
            installAdPkgs = new HashMap<>();
            Set<String> pkgSet = (Set<String>) get("inst_pkg_set");

            if (pkgSet != null && !pkgSet.isEmpty()) {
                for (String s : pkgSet) {
                    int idx = s.indexOf('#');
                    Log.d("AdsContext", "intentStr=" + s);
                    if (idx > 0) {
                        String pkg = s.substring(0, idx);
                        String intentUri = s.substring(idx + 1);
                        installAdPkgs.put(pkg, intentUri);
                        Log.d("AdsContext", "pkg=" + pkg);
                        Log.d("AdsContext", "intent=" + intentUri);
                    }
                }
            }
        }
        return installAdPkgs;
    }

    public void resetInstallAdPkgs() {
        Log.d("AdsContext", "removeInstallAdPkg");
        installPkg = null;
        installAdPkgs = new HashMap<>();
        resetTime = new Date();
        remove("inst_pkg_set");
        // Saves the new day start so that the constructor restores it after a restart on the same
        // day.
        put("inst_pkg_reset_time", resetTime.getTime());
    }

    public boolean isAdEnabled() {
        return getBoolean("ad_enabled", false);
    }

    /**
     * The map is built once, but the region and network type are refreshed on every call.
     */
    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<String, String>();
            params.put("uid", DeviceInfo.getUid());
            params.put("", "" + DeviceInfo.appVersionCode);
            params.put("channel", DeviceInfo.channel);
        params.put("android_id", DeviceInfo.getAndroidId(appContext));
        params.put("did", DeviceInfo.getDeviceId());
            params.put("imei", DeviceInfo.getImei());

            params.put("imsi", DeviceInfo.imsi);
            params.put("sim", DeviceInfo.getSim());
            params.put("", "" + DeviceInfo.getDensity(appContext));
            params.put("phone", DeviceInfo.phone);
            params.put("language", DeviceInfo.getLanguage());
            // "_mac" keeps the first MAC address that was stored, while "mac" holds the current
            // reading, except on the very first call, when the two are the same.
            String mac = (String) get("mac");
            if (TextUtils.isEmpty(mac)) {
                mac = DeviceInfo.getMacAddress();
                put("mac", mac);
                params.put("mac", mac);
                params.put("_mac", mac);
            } else {
                params.put("_mac", mac);
                params.put("mac", DeviceInfo.getMacAddress());
            }
        params.put("screen", DeviceInfo.getScreenSize(appContext));
            params.put("", DeviceInfo.getOrientation(appContext));
            // Build info
            params.put("brand", Build.BRAND);
            params.put("model", Build.MODEL);
            params.put("board", Build.BOARD);
            params.put("", Build.HARDWARE);
            params.put("device", Build.DEVICE);
            params.put("display", Build.DISPLAY);
            params.put("", "" + Build.VERSION.SDK_INT);
            params.put("", Build.VERSION.RELEASE);
            params.put("", "" + HardwareInfo.getTotalStorage(appContext));
            params.put("ram", "" + HardwareInfo.getRam());
        }
        params.put("", GeoUtils.getRegion(appContext));
        params.put("net", DeviceInfo.getNetworkType(appContext));
        return params;
    }

    @Override
    public void reset() {
        super.reset();
        // Empties AdSpot's cache so that spots are rebuilt from the ids in the reset store.
        AdSpot.clearCache();
    }

    /**
     * Drops the singleton so the next getInstance rebuilds the defaults in the cleared store.
     */
    @Override
    public void clear() {
        super.clear();
        instance = null;
    }

    public IAdPoints getAdPoints() {
        return adPoints;
    }
}

/*
 * Collects server settings while the JSON is read. Each setter boxes its value into one of two
 * maps under its JSON key, except the ad points task, which is kept apart. execute then writes the
 * user map into UserManager and the ad map into AdsContext, and hands over the points task, so it
 * must run after every setter has been called. Only keys present in the JSON reach a store.
 */
package net.caltano.conf.update;

import android.content.Context;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

import net.caltano.ads.conf.AdsContext;
import net.caltano.ads.conf.PointsTask;
import net.caltano.conf.user.UserManager;
import net.caltano.json.JsonProperty;

/**
 * Settings from the server. Each setter takes one key; execute stores the keys received into the
 * store that reads them, UserManager or AdsContext, under the same name.
 */
@Keep
public class UpdateTask {
    /**
     * Maps each key to its boxed value (Boolean, Integer or String) for UserManager. It is a
     * HashMap, so the write order in execute is not fixed, and a key set twice keeps its last
     * value.
     */
    private Map<String, Object> userSettings = new HashMap<>();
    /**
     * Works the same way for AdsContext, and any entry here makes execute call reset.
     */
    private Map<String, Object> adSettings = new HashMap<>();
    /**
     * Stays null unless "ad_points" was in the JSON.
     */
    private PointsTask adPoints;

    @JsonProperty("video_enable")
    public void setVideoEnable(boolean enable) {
        userSettings.put("video_enable", enable);
    }

    @JsonProperty("money_enable")
    public void setMoneyEnable(boolean enable) {
        userSettings.put("money_enable", enable);
    }

    @JsonProperty("video_complete_reward")
    public void setVideoCompleteReward(boolean reward) {
        userSettings.put("video_complete_reward", reward);
    }

    /**
     * Daily cap of fast-buy rewards.
     */
    @JsonProperty("max_fast_buy_reard")
    public void setMaxFastBuyReward(int max) {
        // The value is stored under the JSON key exactly as spelled here, so any reader of this
        // setting must use the same name.
        userSettings.put("max_fast_buy_reard", max);
    }

    /**
     * Daily cap of offline rewards.
     */
    @JsonProperty("max_offline_reard")
    public void setMaxOfflineReward(int max) {
        // Same rule as above: the stored name is the JSON key as written.
        userSettings.put("max_offline_reard", max);
    }

    @JsonProperty("qq_group")
    public void setQqGroup(String key) {
        userSettings.put("qq_group", key);
    }

    @JsonProperty("ad_enabled")
    public void setAdEnabled(boolean enabled) {
        adSettings.put("ad_enabled", enabled);
    }

    /**
     * Read when AdsContext is created, so it applies from the next start.
     */
    @JsonProperty("skip_enabled")
    public void setSkipEnabled(boolean enabled) {
        adSettings.put("skip_enabled", enabled);
    }

    @JsonProperty("ad_alert")
    public void setAdAlert(String alert) {
        adSettings.put("ad_alert", alert);
    }

    // Ad brand lists, comma-separated.

    @JsonProperty("ad_reward")
    public void setAdReward(String brands) {
        adSettings.put("ad_reward", brands);
    }

    @JsonProperty("ad_feed")
    public void setAdFeed(String brands) {
        adSettings.put("ad_feed", brands);
    }

    @JsonProperty("ad_splash")
    public void setAdSplash(String brands) {
        adSettings.put("ad_splash", brands);
    }

    @JsonProperty("ad_splash_default")
    public void setAdSplashDefault(String brand) {
        adSettings.put("ad_splash_default", brand);
    }

    // Ad app (sid) and slot (aid) ids; "a|b" takes turns by launch.

    @JsonProperty("baidu_reward.sid")
    public void setBaiduRewardSid(String id) {
        adSettings.put("baidu_reward.sid", id);
    }

    @JsonProperty("baidu_reward.aid")
    public void setBaiduRewardAid(String id) {
        adSettings.put("baidu_reward.aid", id);
    }

    @JsonProperty("toutiao_reward.sid")
    public void setToutiaoRewardSid(String id) {
        adSettings.put("toutiao_reward.sid", id);
    }

    @JsonProperty("toutiao_reward.aid")
    public void setToutiaoRewardAid(String id) {
        adSettings.put("toutiao_reward.aid", id);
    }

    @JsonProperty("baidu.sid")
    public void setBaiduSid(String id) {
        // Unlike the reward and splash pairs, these two keys have no suffix after baidu, and each
        // is still stored under its own JSON name.
        adSettings.put("baidu.sid", id);
    }

    @JsonProperty("baidu.aid")
    public void setBaiduAid(String id) {
        adSettings.put("baidu.aid", id);
    }

    @JsonProperty("baidu_splash.sid")
    public void setBaiduSplashSid(String id) {
        adSettings.put("baidu_splash.sid", id);
    }

    @JsonProperty("baidu_splash.aid")
    public void setBaiduSplashAid(String id) {
        adSettings.put("baidu_splash.aid", id);
    }

    @JsonProperty("toutiao_splash.sid")
    public void setToutiaoSplashSid(String id) {
        adSettings.put("toutiao_splash.sid", id);
    }

    @JsonProperty("toutiao_splash.aid")
    public void setToutiaoSplashAid(String id) {
        adSettings.put("toutiao_splash.aid", id);
    }

    /**
     * The points task for clicks on feed ads, handed to AdsContext.
     */
    @JsonProperty("ad_points")
    public void setAdPoints(PointsTask adPoints) {
        this.adPoints = adPoints;
    }

    /**
     * After new ad settings, AdsContext.reset drops the ad spots built from the old ones.
     */
    public void execute(Context context) {
        UserManager userManager = UserManager.getInstance(context);
        // Runs even when the map is empty, in which case it simply writes nothing.
        for (Map.Entry<String, Object> entry : userSettings.entrySet()) {
            userManager.put(entry.getKey(), entry.getValue());
        }
        // When no ad keys were received, AdsContext is not touched here and its spots stay as
        // built.
        if (!adSettings.isEmpty()) {
            AdsContext adsContext = AdsContext.getInstance(context);
            for (Map.Entry<String, Object> entry : adSettings.entrySet()) {
                adsContext.put(entry.getKey(), entry.getValue());
            }
            // Called once after the loop, so every new ad value is stored before the spots are
            // dropped.
            adsContext.reset();
        }
        // Handled outside the ad map: a points task alone reaches AdsContext without a reset.
        if (adPoints != null) {
            AdsContext.getInstance(context).setAdPoints(adPoints);
        }
    }
}

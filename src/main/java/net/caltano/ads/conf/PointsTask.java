/*
 * A JSON-configured IAdPoints task: its JsonProperty setters fill in the type, id, point value,
 * timing and brands. A click adds the ad's key to a process-wide set of clicked ads that is capped
 * by maxClicked, and it makes this task the AdsContext's current points object.
 */
package net.caltano.ads.conf;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.wsadx.sdk.IAdPoints;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.caltano.json.JsonProperty;

/**
 * 积分任务
 */

public class PointsTask implements IAdPoints {

    /**
     * Static, so the set is shared by every PointsTask, not held per task.
     */
    private static Set<String> clickedAds = new HashSet<>();

    private String type;
    private String adId;
    private float points;
    private int interval = 60000;
    private int delay = 1000;

    private String pendingAdId;
    private boolean showing = false;
    private Set<String> brands = new HashSet<>();
    private int maxClicked = 3;

    @Keep
    public PointsTask() {

    }

    /**
     * The clear happens before the add: with 3 keys stored, a 4th click empties the set and leaves
     * 1 key. Clicking a key that is already stored does not grow the set.
     */
    public void recordClick(Context context, String adKey) {
        if (clickedAds.size() >= maxClicked) {
            clickedAds.clear();
            Log.d("PointsTask", "mCpcClickedAds.clear()");
        }
        clickedAds.add(adKey);
        AdsContext.getInstance(context).setAdPoints(this);
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public void onClick(Context context) {
        recordClick(context, pendingAdId);
    }

    /**
     * The value is split on commas, and the parts are added to the existing set, so repeated calls
     * add up instead of replacing earlier brands.
     */
    @JsonProperty("brand")
    public void setBrand(String brand) {
        String[] array = brand.split(",");
        Collections.addAll(this.brands, array);
    }

    @JsonProperty("delay")
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @JsonProperty("id")
    public void setId(String id) {
        adId = id;
    }

    @JsonProperty("interval")
    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public void setIsShowing(boolean b) {
        showing = b;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }
}

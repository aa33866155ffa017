/*
 * Holds one reward description parsed from JSON through the @JsonProperty setters. Its display
 * helpers choose between two currencies. A positive score means the reward is shown as a count
 * with AppConfig.luckName, and otherwise the points are shown in basis-point format with
 * AppConfig.coinName. getSpotOrType gives a single identifier, preferring spot over type.
 */
package net.caltano.conf.alert;

import android.support.annotation.Keep;

import net.caltano.conf.AppConfig;
import net.caltano.conf.UnitUtils;
import net.caltano.json.JsonProperty;

public class RewardInfo {
    private String button;
    /**
     * Defaults to 1 when the "reward" key is absent.
     */
    private int doubleReward = 1;
    private String img;
    private boolean mustShowVideo;
    private float points;
    /**
     * The animation is shown unless JSON sets "anim" to false.
     */
    private boolean showAnim = true;
    private double score;
    private String spot;
    private RewardTask task;
    private String title;
    private String type;
    private boolean needPlayVideo = false;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getButton() {
        return button;
    }

    public String getImg() {
        return img;
    }

    public double getScore() {
        return score;
    }

    public int getDoubleReward() {
        return doubleReward;
    }

    public RewardTask getTask() {
        return task;
    }

    public boolean isMustShowVideo() {
        return mustShowVideo;
    }

    public float getPoints() {
        return points;
    }

    public String getRewardText() {
        // Only a score above zero selects the count format. For example, score 0 with points 12.5
        // formats the points, and a negative score also falls through to points.
        return getScore() > 0 ? UnitUtils.formatCount(getScore()) : UnitUtils.formatBasisPoints(getPoints());
    }

    public String getRewardIcon() {
        // Uses the same score > 0 test as getRewardText, so the icon always matches the text.
        return getScore() > 0 ? AppConfig.luckName : AppConfig.coinName;
    }

    public boolean isShowAnim() {
        return showAnim;
    }

    public String getSpotOrType() {
        // Only null falls back to type; an empty spot string is returned as it is.
        return spot == null ? type : spot;
    }

    public boolean isNeedPlayVideo() {
        return needPlayVideo;
    }

    @JsonProperty("button")
    public void setButton(String button) {
        this.button = button;
    }

    @JsonProperty("reward")
    public void setDoubleReward(int doubleReward) {
        this.doubleReward = doubleReward;
    }

    @JsonProperty("img")
    public void setImg(String img) {
        this.img = img;
    }

    @JsonProperty("must_video")
    public void setMustShowVideo(boolean mustShowVideo) {
        this.mustShowVideo = mustShowVideo;
    }

    @JsonProperty("play")
    public void setNeedPlayVideo(boolean needPlayVideo) {
        this.needPlayVideo = needPlayVideo;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }

    @JsonProperty("score")
    public void setScore(double score) {
        this.score = score;
    }

    @JsonProperty("anim")
    public void setShowAnim(boolean showAnim) {
        this.showAnim = showAnim;
    }

    @JsonProperty("spot")
    public void setSpot(String spot) {
        this.spot = spot;
    }

    @Keep
    @JsonProperty("task")
    public void setTask(RewardTask task) {
        this.task = task;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Holds the key, type and points of the task a reward belongs to, each filled through the setter
 * marked with its JSON key.
 */
package net.caltano.conf.alert;

import net.caltano.json.JsonProperty;

/**
 * The task a reward belongs to, reported back with the reward.
 */
public class RewardTask {
    private String key;
    private String type;
    /**
     * Stays 0 when the JSON carries no points.
     */
    private float points;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public float getPoints() {
        return points;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }
}

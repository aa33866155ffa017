/*
 * Holds one timed work task, filled through JsonProperty setters, and inherits from RewardInfo the
 * reward text, icon, score, title and button members that WorkHolder uses. WorkContext indexes,
 * persists and compares tasks by key, and the key also names the row icon. The id is what
 * WorkHolder sends when claiming.
 */
package net.caltano.tree.timer;

import net.caltano.conf.alert.RewardInfo;
import net.caltano.json.JsonProperty;

public class WorkTask extends RewardInfo {
    public String getId() {
        return id;
    }

    private String id;

    public int getTime() {
        return time;
    }

    /**
     * WorkContext reads this as milliseconds against System.currentTimeMillis, and WorkHolder
     * formats it with DateUtils.formatMinutes.
     */
    private int time;

    public String getName() {
        return name;
    }

    private String name;

    public String getStatus() {
        return status;
    }

    private String status;

    public String getKey() {
        return key;
    }

    private String key;

    public boolean isEnable() {
        return enable;
    }

    private boolean enable = true;

    @JsonProperty("enable")
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("time")
    public void setTime(int time) {
        this.time = time;
    }
}

/*
 * Plain value object for one history entry: the annotated setters let the JSON layer fill time,
 * points and title from matching keys, and the getters feed sorting and row display.
 */
package net.caltano.tree.history;

import net.caltano.json.JsonProperty;

public class HistoryItem {
    private long time;
    private float points;
    private String title;

    public float getPoints() {
        return points;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }

    @JsonProperty("time")
    public void setTime(long time) {
        this.time = time;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }
}

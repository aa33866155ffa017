/*
 * Holds one task parsed from JSON and derives the states the task row needs. A task is complete
 * once its count reaches its target and finished once the server no longer enables it. It is
 * claimable when it is complete but not yet finished.
 */
package net.caltano.tree.task;

import net.caltano.json.JsonProperty;

public class TaskInfo {
    private int id;
    private double score;
    private float points;
    private String title;
    private String button;
    private int count;
    private int target;
    private boolean finished;
    /**
     * TaskFragment sets this to "daily" or "game" when it adds the task to a list.
     */
    private String type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getButton() {
        return button;
    }

    public double getScore() {
        return score;
    }

    public float getPoints() {
        return points;
    }

    public int getCount() {
        return count;
    }

    public int getTarget() {
        return target;
    }

    /**
     * Example: count 5, target 5 and enabled gives claimable. After setEnable(false) the task is
     * no longer claimable, although it stays complete.
     */
    public boolean isClaimable() {
        return !isFinished() && isComplete();
    }

    /**
     * A target of 0 counts as complete for any count of zero or more.
     */
    public boolean isComplete() {
        return getCount() >= getTarget();
    }


    public boolean isFinished() {
        return finished;
    }

    public String getType() {
        return type;
    }

    @JsonProperty("button")
    public void setButton(String button) {
        this.button = button;
    }

    @JsonProperty("count")
    public void setCount(int count) {
        this.count = count;
    }

    // The server sends "enable"; a task that is no longer enabled is finished
    @JsonProperty("enable")
    public void setEnable(boolean enable) {
        this.finished = !enable;
    }

    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    @JsonProperty("points")
    public void setPoints(float points) {
        this.points = points;
    }

    @JsonProperty("score")
    public void setScore(double score) {
        this.score = score;
    }

    @JsonProperty("target")
    public void setTarget(int target) {
        this.target = target;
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

/*
 * Holds one level's state (its number, house slot, and lock and completion flags). It derives the
 * level's score from a static table that grows by a factor of 2.05 per level, and formats that
 * score for display through UnitUtils.
 */
package net.caltano.conf.game;

import android.view.View;

import net.caltano.conf.UnitUtils;

public class LevelConfig {
    /**
     * Filled once when the class loads; getScore indexes it directly by level, so levels 1 to 130
     * have an entry.
     */
    private static double[] scoreTable = new double[131];

    static {
        // The table runs 8, 16.4, 33.62, …
        scoreTable[0] = 8.0;
        for (int i = 1; i < scoreTable.length; i++) {
            scoreTable[i] = scoreTable[i - 1] * 2.05;
        }
    }

    private int level = 1;
    private int houseIndex;
    private boolean locked;
    private boolean completed;


    public int getLevel() {
        return level;
    }

    public int getLevelIconId(View v) {
        return v.getResources().getIdentifier("level_" + getLevel(), "mipmap", v.getContext().getPackageName());
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public double getScore() {
        // Level 1 reads index 1 (16.4) and level 2 reads 33.62; a zero or negative level scores 0.
        return level > 0 ? scoreTable[level] : 0;
    }

    public void setHouseIndex(int houseIndex) {
        this.houseIndex = houseIndex;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getScoreText() {
        return UnitUtils.formatCount(getScore());
    }

    public int getHouseIndex() {
        return houseIndex;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCompleted() {
        return completed;
    }
}

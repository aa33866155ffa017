package net.caltano.conf.game;

import android.content.Context;
import android.util.Log;

import net.caltano.conf.UnitUtils;

/**
 * Per-level role stats. Sale value and base cost are fixed by level; the cost grows 7% per unit
 * owned.
 */
public class RoleConfig {
    private String name;
    private int level;
    private int iconId;
    private int count;
    private double cost, saleValue, baseCost;
    private float coinPrice;

    public int getLevel() {
        return level;
    }

    public void setCount(int count) {
        this.count = count;
        // compute cost
        cost = baseCost * Math.pow(1.07, count);
    }


    public void init(Context context, int level) {
        this.level = level;
        // Level 1 has fixed values. Level 2 gives base 7.0756, baseCost ≈ 2441.1 and saleValue ≈
        // 254.7.
        double base = Math.pow(2.66, level);
        baseCost = level == 1 ? 100 : 345.0 * base;
        saleValue = level == 1 ? 50 : 36 * base;
        // Level 1 gives 1.066 * 0.02 ≈ 0.0213.
        coinPrice = (float) Math.pow(1.066, level) * 0.02f;
        Log.d("RoleConf", "init" + level + ":" + base);
        // Resets count to 0, so cost starts equal to baseCost.
        setCount(0);
        iconId = context.getResources().getIdentifier("level_" + getLevel(), "mipmap", context.getPackageName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void upgrade() {
        setCount(count + 1);
    }

    public double getSaleValue() {
        return saleValue;
    }

    public String getSaleValueText() {
        return UnitUtils.formatCount(getSaleValue());
    }

    public double getCost() {
        return cost;
    }

    public String getCostText() {
        return UnitUtils.formatCount(getCost());
    }

    public int getIconId() {
        return iconId;
    }

    public float getCoinPrice() {
        return coinPrice;
    }
}

package net.caltano.conf.game;

import android.content.Context;
import android.util.Log;

import net.caltano.conf.UnitUtils;

/**
 * Per-level role stats. Price and base income are fixed by level; income grows 7% per unit owned.
 */
public class RoleConfig {
    private String name;
    private int level;
    private int iconId;
    private int count;
    private double income, price, baseIncome;
    private float multiplier;

    public int getLevel() {
        return level;
    }

    public void setCount(int count) {
        this.count = count;
        // compute income
        income = baseIncome * Math.pow(1.07, count);
    }


    public void init(Context context, int level) {
        this.level = level;
        // Level 1 has fixed values. Level 2 gives base 7.0756, baseIncome ≈ 2441.1 and price ≈
        // 254.7.
        double base = Math.pow(2.66, level);
        baseIncome = level == 1 ? 100 : 345.0 * base;
        price = level == 1 ? 50 : 36 * base;
        // Level 1 gives 1.066 * 0.02 ≈ 0.0213.
        multiplier = (float) Math.pow(1.066, level) * 0.02f;
        Log.d("RoleConf", "init" + level + ":" + base);
        // Resets count to 0, so income starts equal to baseIncome.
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

    public double getPrice() {
        return price;
    }

    public String getPriceText() {
        return UnitUtils.formatCount(getPrice());
    }

    public double getIncome() {
        return income;
    }

    public String getIncomeText() {
        return UnitUtils.formatCount(getIncome());
    }

    public int getIconId() {
        return iconId;
    }

    public float getMultiplier() {
        return multiplier;
    }
}

package net.caltano.conf;

import java.util.Locale;

/**
 * Text for scores, coins and percentages.
 */
public class UnitUtils {
    private static final String[] UNITS = {"万", "亿", "万亿"};

    /**
     * Below 10000 the whole number, then 万, 亿 and 万亿 with two decimals, and scientific
     * notation from 1e16 on. Example: 123456 gives "12.35万", 2e17 gives "2.00e+17".
     */
    public static String formatCount(double count) {
        if (count < 10000)
            return String.valueOf((long) count);
        double value = count;
        for (int i = 0; i < UNITS.length; i++) {
            value /= 10000;
            if (value < 10000)
                return String.format(Locale.US, "%.2f%s", value, UNITS[i]);
        }
        return String.format(Locale.US, "%.2e", count);
    }

    /**
     * Coins are kept in yuan and shown in units of 1/10000 yuan: 0.35 gives 3500.
     */
    public static int toBasisPoints(float points) {
        return Math.round(points * 10000);
    }

    public static String formatBasisPoints(float points) {
        return String.valueOf(toBasisPoints(points));
    }

    /**
     * Two decimals: 0.35 gives "0.35".
     */
    public static String formatFloat(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Whole percent: 0.25 gives "25%".
     */
    public static String formatPercent(double value) {
        return Math.round(value * 100) + "%";
    }
}

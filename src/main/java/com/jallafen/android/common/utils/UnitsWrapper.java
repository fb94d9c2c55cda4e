package com.jallafen.android.common.utils;

import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;

import java.text.DecimalFormat;

/**
 * Display strings for stored values: weights are stored in lbs, distances in feet and heights in
 * inches. They are shown in kg, km and cm when the user uses metric.
 */
public class UnitsWrapper {

    private static final double LBS_IN_KG = 2.20462262;
    private static final double CM_IN_INCH = 2.54;

    /**
     * Whole number with grouping, e.g. 1234 gives "1,234".
     */
    public static String getThousands(Long number) {
        return new DecimalFormat("#,##0").format(number);
    }

    /**
     * 12345 lbs gives "12,345 lbs", or "5,600 kg" for metric.
     */
    public static String getResolvedWeightString(double lbs) {
        double value = UserInfoCache.usesMetric() ? lbs / LBS_IN_KG : lbs;
        return new DecimalFormat("#,##0").format(value) + " " + getWeightUnitsString();
    }

    /**
     * Feet shown in miles or km with up to two decimals, e.g. 7920 ft gives "1.5 mi". The unit is
     * written out in full ("miles", "km") when longUnit is set.
     */
    public static String getResolvedDistanceString(double feet, boolean longUnit) {
        boolean metric = UserInfoCache.usesMetric();
        double value = feet * (metric ? MetricConversionStrategy.ConversionStrategy_KmInFt : MetricConversionStrategy.ConversionStrategy_MiInFt);
        String unit = metric ? "km" : longUnit ? "miles" : "mi";
        return new DecimalFormat("#,##0.##").format(value) + " " + unit;
    }

    /**
     * Grouped points, followed by " pts" when withLabel is set.
     */
    public static String getPointsString(long points, boolean withLabel) {
        return getThousands(points) + (withLabel ? " pts" : "");
    }

    public static String getWeightUnitsString() {
        return UserInfoCache.usesMetric() ? "kg" : "lbs";
    }

    /**
     * Height in inches shown as feet and inches, e.g. 71 gives 5'11", or 180 cm for metric.
     */
    public static String getUserHeight(Long inches) {
        if (UserInfoCache.usesMetric()) {
            return Math.round(inches * CM_IN_INCH) + " cm";
        }
        return (inches / 12) + "'" + (inches % 12) + "\"";
    }

    /**
     * Rounds to one decimal place, e.g. 180.46 gives 180.5.
     */
    public static double roundDecimal(double value) {
        return Math.round(value * 10) / 10.0;
    }
}

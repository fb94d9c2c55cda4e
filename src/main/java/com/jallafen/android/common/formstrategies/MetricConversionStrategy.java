package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.caches.UserInfoCache;

import java.text.DecimalFormat;

public class MetricConversionStrategy {
	private static final Double ConversionStrategy_PoundsInAKg = 2.20462262;
	
	/** Distance */
	public static final Double ConversionStrategy_MInFt = 0.3048;
	public static final Double ConversionStrategy_KmInFt = 0.0003048;
	public static final Double ConversionStrategy_YdInFt = 0.333333;
	public static final Double ConversionStrategy_MiInFt = 0.000189394;
	
	public static final Double ConversionStrategy_FtInM = 3.28084;
	public static final Double ConversionStrategy_FtInKm = 3280.84;
	public static final Double ConversionStrategy_FtInYd = 3.0;
	public static final Double ConversionStrategy_FtInMi = 5280.0;
	
	/**
	 * The weights are normally kept in the DB/object in lbs.
	 * If the user wants to see and input them in kgs, first
	 * convert them accordingly.
	 */
	public static String displayWeightValue(Double inValue) {
		// Weights are stored in lbs and converted only for metric display.
		return UserInfoCache.usesMetric() ? displayWeightValueMetric(inValue): displayWeightValueImperial(inValue);
	}
	
	public static String displayWeightValueMetric(Double inValue) {
		// At most two decimals, with trailing zeros dropped: 100 lb shows as "45.36".
		DecimalFormat decimalFormat = new DecimalFormat("##.##");
		return decimalFormat.format(inValue / ConversionStrategy_PoundsInAKg);
	}
	
	public static String displayWeightValueImperial(Double inValue) {
		DecimalFormat decimalFormat = new DecimalFormat("##.##");
		return decimalFormat.format(inValue);
	}
	
	public static String displayWeightUnit(Double value) {
		// Metric is always "kg"; imperial uses "lb" for values of 1 or less, including 0.
		String primer = UserInfoCache.usesMetric() ? "kg" : value > 1 ? "lbs" : "lb";
		return primer;
	}
	
	/**
	 * Gets the distance value for internal (feet) units
	 * and converts it to display
	 * @param type   This should be one of ["feet","yards","miles"]
	 */
	public static String displayDistanceValue(Double value, String type) {
		// The value is in feet. An unknown type converts to 0.0, and a null type throws.
		Double convertedVal = UserInfoCache.usesMetric() ? 
				displayDistanceValueMetric(value, type) : 
					displayDistanceValueImperial(value, type);
		// Grouped thousands, two decimals at most: 5280 ft as "miles" shows "1.61" km.
		DecimalFormat decimalFormat = new DecimalFormat("#,###,###.##");
		return decimalFormat.format(convertedVal);
	}
	
	/**
	 * @see #displayDistanceValue
	 */
	public static Double displayDistanceValueMetric(Double value, String type) {
		if (type.equals("miles")) {
			// Miles display as km; yards and feet both display as metres.
			return value * ConversionStrategy_KmInFt;
		} else if (type.equals("yards")) {
			return value * ConversionStrategy_MInFt;
		} else if (type.equals("feet")) {
			return value * ConversionStrategy_MInFt;
		} else {
			return 0.0;
		}
	}
	
	/**
	 * @see #displayDistanceValue
	 */
	public static Double displayDistanceValueImperial(Double value, String type) {
		if (type.equals("miles")) {
			return value * ConversionStrategy_MiInFt;
		} else if (type.equals("yards")) {
			return value * ConversionStrategy_YdInFt;
		} else if (type.equals("feet")) {
			return value;
		} else {
			return 0.0;
		}
	}
	
	public static String displayDistanceUnit(String internalUnit) {
		return UserInfoCache.usesMetric() ? displayDistanceUnitMetric(internalUnit) : displayDistanceUnitImperial(internalUnit);
	}
	
	public static String displayDistanceUnitMetric(String internalUnit) {
		if (internalUnit.equals("miles")) {
			return "km";
		} else if (internalUnit.equals("yards")) {
			return "m";
		} else if (internalUnit.equals("feet")) {
			return "m";
		} else {
			// Unknown units fall back to metres, matching the 0.0 value from the distance
			// conversion.
			return "m";
		}
	}
	
	public static String displayDistanceUnitImperial(String internalUnit) {
		if (internalUnit.equals("miles")) {
			return "mi";
		} else if (internalUnit.equals("yards")) {
			return "yd";
		} else if (internalUnit.equals("feet")) {
			return "ft";
		} else {
			// Unknown units fall back to feet.
			return "ft";
		}
	}
	
	public static Double getWeightIncrementValue() {
		// One kg step expressed in the stored lbs; imperial steps by 1 lb.
		return UserInfoCache.usesMetric() ? ConversionStrategy_PoundsInAKg : 1;
	}
	
	/**
	 * Assuming a number passed to this function was drawn from
	 * a widget that displays it according to user preferences,
	 * converts it back to lbs.
	 */
	public static Double convertDisplayWeightNumber(Double inDisplayNumber) {
		// Inverse of displayWeightValueMetric. Values that came from two-decimal display text lose
		// precision on the round trip.
		return UserInfoCache.usesMetric() ? inDisplayNumber * ConversionStrategy_PoundsInAKg : inDisplayNumber;
	}
}

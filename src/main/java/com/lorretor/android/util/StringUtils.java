package com.lorretor.android.util;

import java.util.Collection;

public class StringUtils {

	public static boolean stringNotNullOrEmpty(String string) {
		return string != null && string.length() > 0;
	}

	/** True if any of the strings is null or empty. */
	public static boolean stringNullOrEmpty(String... strings) {
		for (String string : strings) {
			if (!stringNotNullOrEmpty(string))
				return true;
		}
		return false;
	}

	/** Never null: null becomes "", anything else is returned as it is. */
	public static String stringSanitize(String string) {
		return string == null ? "" : string;
	}

	/** The items' strings with the separator between them: [3, 7, 12] and "," give "3,7,12". */
	public static String join(Collection<?> items, String separator) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first)
				builder.append(separator);
			builder.append(item);
			first = false;
		}
		return builder.toString();
	}

	/** "monday" and "MONDAY" both give "Monday". Null or empty is returned as it is. */
	public static String capitalizeFirstLetter(String string) {
		if (!stringNotNullOrEmpty(string))
			return string;
		return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
	}
}

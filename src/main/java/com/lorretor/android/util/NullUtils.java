package com.lorretor.android.util;

public class NullUtils {

	/** True if none of the objects is null. */
	public static boolean objectNotNull(Object... objects) {
		for (Object object : objects) {
			if (object == null)
				return false;
		}
		return true;
	}

	/** True if any of the objects is null. */
	public static boolean objectNull(Object... objects) {
		return !objectNotNull(objects);
	}
}

package com.lorretor.android.util;

public class ObjectUtils {

	/** Null-safe: true if object equals any of the candidates (null equals null). */
	public static boolean equals(Object object, Object... candidates) {
		for (Object candidate : candidates) {
			if (object == null ? candidate == null : object.equals(candidate))
				return true;
		}
		return false;
	}
}

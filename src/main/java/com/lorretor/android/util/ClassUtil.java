package com.lorretor.android.util;

public class ClassUtil {

	/** A new instance through the no-argument constructor, or null if none can be created. */
	public static Object getPackageClassInstance(Class<?> cls) {
		try {
			return cls.newInstance();
		} catch (Exception e) {
			FZLog.throwable("ClassUtil", e);
			return null;
		}
	}

	/** The name Class.forName takes back. */
	public static String getPackageClassName(Class<?> cls) {
		return cls.getName();
	}
}

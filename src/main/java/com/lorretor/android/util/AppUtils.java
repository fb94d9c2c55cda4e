/*
 * Reads the running app's version code from the package info of its own package.
 */
package com.lorretor.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/** The app's versionCode. */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup miss becomes an unchecked exception, so callers need no catch.
			throw new IllegalStateException(e);
		}
	}
}

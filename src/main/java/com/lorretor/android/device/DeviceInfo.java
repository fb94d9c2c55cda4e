package com.lorretor.android.device;

import android.content.Context;
import android.os.Build;

import com.lorretor.android.common.GlobalContext;

public class DeviceInfo {

	/** dp to px, rounded: 10 dp at density 2.0 give 20 px. */
	public static int dip(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** dip against the context given to GlobalContext. */
	public static int dp(int dp) {
		return dip(dp, GlobalContext.getContext());
	}

	/** px to dp: 30 px at density 3.0 give 10. */
	public static float px(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/** The system status bar height in px, 0 if the system declares none. */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static boolean isAboveOrEqualToApiLevel(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}

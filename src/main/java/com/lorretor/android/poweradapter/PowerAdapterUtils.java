package com.lorretor.android.poweradapter;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * View helpers for the Power adapters.
 */
public class PowerAdapterUtils {

	/**
	 * Reuses convertView when it is a viewClass instance, otherwise builds a new view through the
	 * class's public (Context) constructor. Returns null, after logging, if that fails.
	 */
	public static <V extends View> V getView(Class<V> viewClass, Context context, View convertView) {
		if (viewClass.isInstance(convertView)) {
			return viewClass.cast(convertView);
		}
		try {
			return viewClass.getConstructor(Context.class).newInstance(context);
		} catch (Throwable e) {
			Log.e("PowerAdapterUtils", "Cannot create a " + viewClass.getName(), e);
			return null;
		}
	}
}

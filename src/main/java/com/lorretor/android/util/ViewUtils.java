package com.lorretor.android.util;

import android.view.View;

public class ViewUtils {

	/** VISIBLE if the condition holds, else GONE. */
	public static void setViewVisibilityWithCondition(boolean condition, View... views) {
		for (View view : views)
			view.setVisibility(condition ? View.VISIBLE : View.GONE);
	}

	/** The same for the view with the given id under root. */
	public static void setViewVisibilityWithCondition(View root, boolean condition, int id) {
		setViewVisibilityWithCondition(condition, root.findViewById(id));
	}

	public static void setViewsGone(View... views) {
		for (View view : views)
			view.setVisibility(View.GONE);
	}

	public static void setViewsGone(View root, int id) {
		setViewsGone(root.findViewById(id));
	}

	public static void setViewsVisible(View... views) {
		for (View view : views)
			view.setVisibility(View.VISIBLE);
	}

	/**
	 * How many items of itemSize px fit side by side in the view's inner width, never more than
	 * count and never fewer than minimum. Call it once the view has been laid out.
	 */
	public static int getNumberThatFits(View view, int count, int itemSize, int minimum) {
		int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		int fits = itemSize > 0 ? width / itemSize : count;
		return Math.max(minimum, Math.min(count, fits));
	}
}

package com.lorretor.android.endlessviews;

/**
 * Position mapping shared by the endless adapters.
 */
public class EndlessAdapterUtils {

	/**
	 * The index in the adapter's held objects for a position of the component: the starting
	 * index plus the position's distance from the start, grown at the ends by handleNewPage.
	 */
	public static int getPosition(int position, IEndlessComponent component, EndlessAdapter adapter) {
		return adapter.handleNewPage(adapter.getStartingIndex() + component.getIndexFromStart(position));
	}
}

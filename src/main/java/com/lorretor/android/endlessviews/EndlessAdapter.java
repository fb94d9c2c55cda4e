package com.lorretor.android.endlessviews;

/**
 * An adapter that looks endless: getCount is huge, and positions are mapped around a start
 * index into the objects it really holds, which it grows at either end as paging reaches them.
 */
public interface EndlessAdapter {
	/** Index of the start object in the held objects. */
	int getStartingIndex();

	/** Number of objects really held. */
	int getRealCount();

	/** Grows the held objects when the index runs off either end, and returns the index to use. */
	int handleNewPage(int position);

	int getCount();
}

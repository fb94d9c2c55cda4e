package com.lorretor.android.endlessviews;

/**
 * Told when paging moves, so more data can be fetched in that direction. The index is relative to
 * the start page.
 */
public interface EndlessFetcher {
	void fetchNext(int count, int index);

	void fetchPrevious(int count, int index);
}

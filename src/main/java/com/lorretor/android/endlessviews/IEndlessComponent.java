package com.lorretor.android.endlessviews;

/**
 * A pager or list that shows an {@link EndlessAdapter} from a start position in its middle.
 */
public interface IEndlessComponent {
	void setStartPage(int position);

	/** The position relative to the start position: 0 at the start, negative before it. */
	int getIndexFromStart(int position);

	EndlessAdapter getEndlessAdapter();

	void setCurrentItem(int item, boolean smoothScroll);
}

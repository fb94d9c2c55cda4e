package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Sticky-header list that starts in the middle of an endless adapter, so it scrolls both ways.
 */
public class EndlessStickyListView extends StickyListHeadersListView implements IEndlessComponent {

	private int mStartPage = 0;

	public EndlessStickyListView(Context context) {
		super(context);
	}

	public EndlessStickyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EndlessStickyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The adapter must also be an EndlessAdapter. The start is half its count, set before the
	 * list asks for any row, and the list is moved there.
	 */
	@Override
	public void setAdapter(StickyListHeadersAdapter adapter) {
		if (!(adapter instanceof EndlessAdapter)) {
			throw new IllegalStateException("The adapter must be of type endless to work properly");
		}
		mStartPage = adapter.getCount() / 2;
		super.setAdapter(adapter);
		setSelection(mStartPage);
	}

	@Override
	public void setStartPage(int position) {
		mStartPage = position;
	}

	@Override
	public int getIndexFromStart(int position) {
		return position - mStartPage;
	}

	@Override
	public EndlessAdapter getEndlessAdapter() {
		return (EndlessAdapter) getAdapter();
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (smoothScroll) {
			smoothScrollToPosition(item);
		}
		else {
			setSelection(item);
		}
	}
}

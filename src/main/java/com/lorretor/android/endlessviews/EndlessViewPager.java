package com.lorretor.android.endlessviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Horizontal pager that reports positions relative to a start page in the middle of the adapter.
 * Listeners and the fetcher see 0 at that page, negative indices to one side and positive to the
 * other.
 */
public class EndlessViewPager extends ViewPager implements IEndlessComponent {

    private int mStartPage = 1;
    private IViewPageChangeListener mPageListener;

    /**
     * @see PagerAdapter
     * Standard constructor for ViewPager, this ViewPager is designed to page through views with endless scroll in eitherdirection.
     *
     * @param context
     */
    public EndlessViewPager(Context context) {
        super(context);
        mPageListener = new IViewPageChangeListener(this);
        // This calls the superclass setter because the overridden setter only stores the caller's
        // listener in the wrapper. Going through the override would leave the pager without the
        // wrapper.
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * @see PagerAdapter
     * Standard constructor for ViewPager, this ViewPager is designed to page through views with endless scroll in eitherdirection.
     *
     * @param context
     */
    public EndlessViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPageListener = new IViewPageChangeListener(this);
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * Sets the endless view pager adapter must be of type EndlessAdapter else we will throw some type of runtime exception
     *
     * @param adapter
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (!(adapter instanceof EndlessAdapter)){
            throw new IllegalStateException("The adapter must be of type endless to work properly");
        }
        super.setAdapter(adapter);
        // The middle of the adapter becomes the start page, so 1000 items give 500. It is computed
        // after super.setAdapter so setCurrentItem has data to jump to without animation.
        mStartPage = adapter.getCount()/2;
        setCurrentItem(mStartPage,false);
    }

    /**
     * Use this method to add a standard listener you can implement as your standard ViewPager listener.
     *
     * @param listener this is a standard listener for the ViewPager
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // The listener is not attached to the pager itself; the wrapper forwards calls to it with
        // start-relative positions.
        mPageListener.setOnPageChangeListener(listener);
    }

    /**
     * Use this to setup the fetch listener.  We will call the fetch when trying to fetch new data for the endless adapter.
     * @param fetcher
     */
    public void setFetchListener(EndlessFetcher fetcher){
        mPageListener.setEndlessFetcher(fetcher);
    }

    /**
     * This is our internal start page used for endless scroll
     *
     * @param position
     */
    @Override
    public void setStartPage(int position) {
        // Only the offset used for conversion changes; the current page stays where it is.
        mStartPage = position;
    }

    /**
     * Conversion index to real index back to our default adapter index.
     *
     * @param position
     * @return new page position
     */
    @Override
    public int getIndexFromStart(int position) {
        // Start page 500 maps position 500 to 0, 501 to 1 and 499 to -1.
        return position - mStartPage;
    }

    /**
     * The endless adapter already cast for you
     *
     * @return the endless adapter from the view pager
     */
    @Override
    public EndlessAdapter getEndlessAdapter() {
        return (EndlessAdapter) getAdapter();
    }
}

package com.lorretor.android.endlessviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Vertical pager that reports positions relative to a start page in the middle of the adapter.
 * Listeners see 0 at that page, negative indices before it and positive ones after it.
 */
public class EndlessVerticalViewPager extends VerticalViewPager implements IEndlessComponent {

    private int mStartPage = 1;
    private IViewPageChangeListener mPageListener;

    /**
     * @see PagerAdapter
     * Standard constructor for ViewPager, this ViewPager is designed to page through views with endless scroll in eitherdirection.
     *
     * @param context
     */
    public EndlessVerticalViewPager(Context context) {
        super(context);
        mPageListener = new IViewPageChangeListener(this);
        // This calls the superclass setter directly because the overridden setter below only
        // stores a listener inside the wrapper. Calling the override here would never attach the
        // wrapper to the pager.
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * @see PagerAdapter
     * Standard constructor for ViewPager, this ViewPager is designed to page through views with endless scroll in eitherdirection.
     *
     * @param context
     */
    public EndlessVerticalViewPager(Context context, AttributeSet attrs) {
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
    public void setAdapter(VerticalPagerAdapter adapter) {
        if (!(adapter instanceof EndlessAdapter)){
            throw new IllegalStateException("The adapter must be of type endless to work properly");
        }
        super.setAdapter(adapter);
        // The start page is half the adapter count, so 1000 items give 500 and there is room to
        // page both ways. This must run after super.setAdapter so setCurrentItem has pages to move
        // to.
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
        // The caller's listener is stored inside the wrapper and receives positions already
        // converted by getIndexFromStart.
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
        // This does not move the pager. It only changes how positions are converted for listeners
        // and the fetcher.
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
        // With start page 500, position 503 gives 3 and position 498 gives -2.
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

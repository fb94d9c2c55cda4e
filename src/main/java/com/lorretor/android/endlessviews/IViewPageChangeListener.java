package com.lorretor.android.endlessviews;

import android.support.v4.view.ViewPager;

/**
 * Wraps a caller's listener, converting positions to start-relative indices. On each selection it
 * asks the fetcher for data in the direction of travel.
 */
public class IViewPageChangeListener implements ViewPager.OnPageChangeListener {

    private EndlessFetcher mFetcher;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage = -1;
    private boolean direction = false;
    private int difference = 0;

    private IEndlessComponent mComponent;

    /**
     * Constructor
     * @param component
     */
    public IViewPageChangeListener(IEndlessComponent component) {
        mComponent = component;
    }

    /**
     * Set a standard page change listener
     * @param pageChangeListener
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener){
        mListener = pageChangeListener;
    }

    /**
     * Set the Endless Fetch Listener so we can support fetch data on our adapter
     * @param endlessFetcher
     */
    public void setEndlessFetcher(EndlessFetcher endlessFetcher) {
        mFetcher = endlessFetcher;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(mListener !=null){
            mListener.onPageScrolled(mComponent.getIndexFromStart(position),positionOffset,positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if(mListener !=null){
            mListener.onPageSelected(mComponent.getIndexFromStart(position));
        }

        // Handle first page change
        if (mCurrentPage == -1){
            // On the first selection the difference below is 0. Since 0 is not positive,
            // fetchPrevious is then called with a count of 0.
            mCurrentPage = position;
        }

        // Moving from 500 to 502 gives a difference of 2 and calls fetchNext(2, index).
        difference = position - mCurrentPage;
        mCurrentPage = position;
        direction = (difference > 0);

        // The index is taken after mCurrentPage is updated, so it refers to the newly selected
        // page.
        int index = mComponent.getIndexFromStart(mCurrentPage);
        if (direction){

            // Page moving right (to higher numbers from 0)
            if (mFetcher != null){
                mFetcher.fetchNext(Math.abs(difference), index);
            }
        }else if(!direction){

            // Page moving left (to zero)
            if (mFetcher != null){
                mFetcher.fetchPrevious(Math.abs(difference), index);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null){
            mListener.onPageScrollStateChanged(state);
        }
    }
}

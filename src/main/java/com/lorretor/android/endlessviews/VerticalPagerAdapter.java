package com.lorretor.android.endlessviews;

import android.support.v4.view.PagerAdapter;

public abstract class VerticalPagerAdapter extends PagerAdapter{

    /**
     * Each page takes up the full width of the pager.
     *
     * @param position The position of the page
     * @return The fraction of the pager width the page takes
     */
    @Override
    public float getPageWidth(int position) {
        return 1f;
    }
    /**
     * Vertical counterpart of getPageWidth; each page fills the pager's full height.
     */
    public float getPageHeight(int position){
        return 1f;
    }
}

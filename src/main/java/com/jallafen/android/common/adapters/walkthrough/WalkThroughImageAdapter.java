package com.jallafen.android.common.adapters.walkthrough;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallafen.android.common.R;

/**
 * The walkthrough pages of the splash screen: one image each.
 */
public class WalkThroughImageAdapter extends PagerAdapter {

    private static final int[] IMAGES = {
            R.drawable.walkthrough_1, R.drawable.walkthrough_2, R.drawable.walkthrough_3
    };

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(IMAGES[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Inflates the header layout in every constructor and binds its title text and caret image.
 * setGroupMode sets both at once from the expanded state. setImage always makes the image visible
 * again after hideImage, so a header that should have no caret must call hideImage after any
 * setImage.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

/**
 * Group header of the expandable lists: a title with a caret that points up while the group is
 * expanded.
 */
public class HeaderView extends LinearLayout {

    @PIView
    private TypefacedTextView groupName;

    @PIView
    private ImageView image;

    public HeaderView(Context context) {
        super(context);
        setupUI(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_header);
    }

    public void setGroupMode(boolean isExpanded, String title) {
        setTitle(title);
        setImage(isExpanded ? R.drawable.caret_up_mask : R.drawable.caret_down_mask);
    }

    /**
     * Returns the title view itself, for callers that style it directly.
     */
    public TextView getGroupName() {
        return groupName;
    }

    public void setTitle(String title) {
        groupName.setText(title);
    }

    public void setImage(int drawableRes) {
        image.setVisibility(View.VISIBLE);
        image.setImageResource(drawableRes);
    }

    /**
     * GONE, so the caret takes no space in the layout.
     */
    public void hideImage() {
        image.setVisibility(View.GONE);
    }
}

/*
 * Inflates its two-text layout in each constructor and binds both TextViews; setTexts fills both
 * in one call.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Two texts side by side, such as "Day 1: " and a workout name. The second wraps onto more lines.
 */
public class HorizontalTwoTextView extends LinearLayout {

    @PIView
    private TextView textOne;

    @PIView
    private TextView textTwo;

    public HorizontalTwoTextView(Context context) {
        super(context);
        setupUI(context);
    }

    public HorizontalTwoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public HorizontalTwoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_horizontal_two_text);
    }

    /**
     * Either text may be null, which a TextView shows as empty.
     */
    public void setTexts(String one, String two) {
        textOne.setText(one);
        textTwo.setText(two);
    }

    /**
     * Only the first text is exposed, so callers can style the label part; the second is reached
     * only through setTexts.
     */
    public TextView getTextOne() {
        return textOne;
    }
}

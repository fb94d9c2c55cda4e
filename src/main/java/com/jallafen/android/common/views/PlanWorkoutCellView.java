/*
 * A list row that inflates its layout from every constructor and then shows two strings, a prefix
 * and a name, through setText. The code relies on the inflate call in setupUI binding the two
 * annotated text fields, since setText uses them directly.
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
 * Row of a plan's workout list: the day in bold, then the workout name.
 */
public class PlanWorkoutCellView extends LinearLayout {

    @PIView
    private TextView dayTextView;

    @PIView
    private TextView nameTextView;

    public PlanWorkoutCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public PlanWorkoutCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanWorkoutCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * Runs once from each constructor; setText dereferences both fields, so it works only after
     * this inflate has set them.
     */
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_cell);
    }

    public void setText(String prefix, String name) {
        dayTextView.setText(prefix);
        nameTextView.setText(name);
    }
}

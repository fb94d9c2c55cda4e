/*
 * Inflates the header layout and fills its description with the weight units read from
 * UnitsWrapper at setup time. The units are read only once, so a units change shows only in a
 * newly built header. The plan passed to the third constructor is stored in mPlan; the XML
 * constructors leave it null.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Heading above the rep max inputs of the plan start screen.
 */
public class PlanStartRepsHeaderView extends LinearLayout {

    protected Plan mPlan;

    public PlanStartRepsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartRepsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public PlanStartRepsHeaderView(Context context, Plan plan) {
        super(context);
        // Set before setupUI, so setup code can read it.
        mPlan = plan;
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reps_header);
    }

    @SuppressWarnings("unused")
    @PIMethod
    private void setupDescriptionTextView(TextView textView) {
        // The plan's weights are worked out from these, so they are asked in the user's units.
        textView.setText("Enter the most you can lift, in " + UnitsWrapper.getWeightUnitsString()
                + ", for each number of reps below.");
    }
}

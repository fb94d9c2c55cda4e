/*
 * Shows a fixed two-line warning that other workouts are scheduled and asks which plans to keep.
 * Both lines are built from inline HTML with fixed colours and rendered through Html.fromHtml.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class PlanStartWarningView extends LinearLayout {

    private static final String TAG = PlanStartWarningView.class.getSimpleName();

    protected Plan mPlan;


    public PlanStartWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }


    public PlanStartWarningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }


    public PlanStartWarningView(Context context, Plan plan) {
        super(context);
        mPlan = plan;
        setupUI(context);
    }


    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_warning);
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupWarningTextView(TextView textView) {
        String html = "<font color='#EF3333'><strong>WARNING:</strong></font> <span color='#333333'>Other Workouts Scheduled</span>";
        // Html.fromHtml turns the tags into styled spans, and the SPANNABLE buffer type lets those
        // spans be changed later without resetting the text.
        textView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupSelectTextView(TextView textView) {
        // Rendered the same way as the warning line, with the word KEEP in bold.
        String html = "<font color='#333333'>Select the workout plan(s) you want to <strong>KEEP</strong> following:</span>";
        textView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
    }
}

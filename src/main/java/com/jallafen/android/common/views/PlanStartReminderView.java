/*
 * Inflates the reminder layout. setupCheckboxView, marked for PowerInflater, starts the checkbox
 * from selection and listens to it, so selection mirrors the box for getSelection to return. The
 * plan passed to the third constructor is stored in mPlan; the XML constructors leave it null.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;

/**
 * Checkbox asking whether to send workout reminders for the plan being started; on by default.
 */
public class PlanStartReminderView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Boxed, but it starts as true and is only set from a primitive, so it is never null.
     */
    protected Boolean selection = true;

    protected Plan mPlan;

    public PlanStartReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartReminderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public PlanStartReminderView(Context context, Plan plan) {
        super(context);
        // Stored before setupUI, so it is already set while setup runs.
        mPlan = plan;
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reminder);
    }

    @SuppressWarnings("unused")
    @PIMethod
    private void setupCheckboxView(TypefacedCheckBox checkboxView) {
        checkboxView.setChecked(selection);
        checkboxView.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        selection = isChecked;
    }

    /**
     * Never null.
     */
    public Boolean getSelection() {
        return selection;
    }
}

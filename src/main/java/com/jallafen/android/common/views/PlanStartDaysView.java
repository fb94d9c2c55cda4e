/*
 * Shows a plan's name, its recommended number of training days and one checkbox per weekday, and
 * collects the weekdays the user ticks. Each weekday hook labels its box, subscribes this view as
 * the listener, then pre-checks the box when the plan's day list holds that weekday's index, from
 * Sunday as 0 through Saturday as 6. Because the listener is attached before setChecked, the
 * pre-check itself runs onCheckedChanged, so mDays starts out holding the plan's days. mDays
 * stores weekday labels, not indices, and getDays returns that same live list.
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
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

public class PlanStartDaysView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = PlanStartDaysView.class.getSimpleName();

    /**
     * Labels of the currently checked boxes, in the order they were checked, with no label
     * appearing twice.
     */
    protected ArrayList<String> mDays = new ArrayList<String>();

    protected Plan mPlan;


    public PlanStartDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }


    public PlanStartDaysView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }


    public PlanStartDaysView(Context context, Plan plan) {
        super(context);
        mPlan = plan;
        setupUI(context);
    }


    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_days);
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupRecommendedDays(TypefacedTextView recommendedDays) {
        // The count is the size of the plan's day list, e.g. a plan with days 1, 3 and 5 shows
        // "Recommended: 3 days per week"; without a plan the layout's own text stays.
        if (mPlan != null)
            recommendedDays.setText(String.format("Recommended: %s days per week", mPlan.getDays().size()));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupPlanName(TypefacedTextView planName) {
        // Applies the font named by the string resource before any text is set.
        planName.setFontName(getContext().getResources().getString(R.string.font_roboto_regular), 1);

        if (mPlan != null)
            planName.setText(mPlan.getName());
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupSunday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Sunday");
        // In this scheme index 0 is Sunday; setChecked(false) on a box that starts unchecked fires
        // no change, so mDays gains only the days the plan contains.
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(0));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupMonday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Monday");
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(1));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupTuesday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Tuesday");
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(2));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupWednesday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Wednesday");
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(3));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupThursday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Thursday");
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(4));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupFriday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Friday");
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(5));
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupSaturday(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        textCheckboxView.setText("Saturday");
        textCheckboxView.setChecked(mPlan != null && mPlan.getDays().contains(6));
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The label itself is the key, and appending "" turns the CharSequence into a String, so
        // the texts set in the hooks are exactly what getDays returns.
        String text = buttonView.getText() + "";
        // The contains check stops a repeated checked event from adding the same day twice;
        // unchecking removes the label, and removing an absent label does nothing.
        if (isChecked && !mDays.contains(text))
            mDays.add(text);
        else if (!isChecked)
            mDays.remove(text);
    }


    /**
     * Returns the internal list itself, so later ticks show up in it and any change a caller makes
     * alters this view's state.
     */
    public List<String> getDays() {
        return mDays;
    }
}

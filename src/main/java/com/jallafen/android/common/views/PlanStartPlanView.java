/*
 * Presents one of the user's existing plans as a checkbox labelled with the plan name and its
 * abbreviated workout days, and reports each toggle to a selection delegate. The delegate is held
 * through a WeakReference, so once nothing else holds it, toggles still update selection but
 * notify no one. On a toggle the delegate receives "toggle", "plan" and the user plan's id as
 * text, whichever way the box moved.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserPlan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;
import com.google.common.base.Joiner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlanStartPlanView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = PlanStartPlanView.class.getSimpleName();

    /**
     * Mirrors the checkbox state after each change; it starts false.
     */
    protected Boolean selection = false;

    /**
     * Null for views built from a layout; getSelectionDelegate treats that the same as a cleared
     * reference.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;


    public PlanStartPlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }


    public PlanStartPlanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    private UserPlan userPlan;
    private Plan workoutPlan;


    public PlanStartPlanView(Context context, UserPlan userPlan, Plan workoutPlan, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context);

        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);

        this.userPlan = userPlan;
        this.workoutPlan = workoutPlan;
        setupUI(context);
    }


    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_plan);
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupCheckboxView(TypefacedCheckBox textCheckboxView) {
        textCheckboxView.setOnCheckedChangeListener(this);
        // Without its plans (a view from a layout, or a plan the server did not send) the box has
        // no label.
        if (userPlan != null && workoutPlan != null) {
            String days = workoutDaysForUserPlan(userPlan);
            // The label is the plan name, a spaced dash, then the day list, e.g. a plan named
            // Strength on monday and thursday reads "Strength - M, Th".
            textCheckboxView.setText(workoutPlan.getName() + " - " + days);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        selection = isChecked;

        if (getSelectionDelegate() != null) {
            getSelectionDelegate().selected("toggle", "plan", userPlan.getUserPlanId() + "");
        }
    }


    protected ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        // Returns null both when no delegate was given and when the weak reference has been
        // cleared.
        return selectionDelegateRef != null ? selectionDelegateRef.get() : null;
    }


    private String workoutDaysForUserPlan(UserPlan userPlan) {
        // build map
        HashMap<String, String> dayMap = new HashMap<String, String>() {

            {
                put("monday", "M");
                put("tuesday", "T");
                put("wednesday", "W");
                put("thursday", "Th");
                put("friday", "F");
                put("saturday", "Sa");
                put("sunday", "Su");
            }
        };

        // abbreviate the known workout days
        List<String> items = new ArrayList<String>();
        // Days keep the user plan's order; names not in the map, such as differently cased ones,
        // are dropped, and an empty result joins to an empty string.
        for (String day : userPlan.getWorkoutDays()) { // for each day
            if (dayMap.get(day) != null) { // if it is in the map
                items.add(dayMap.get(day));
            }
        }

        return Joiner.on(", ").join(items);
    }
}

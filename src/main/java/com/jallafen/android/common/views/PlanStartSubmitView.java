/*
 * Inflates the submit layout. onClickSubmitButton, marked for PowerInflater, reports presses to a
 * SelectionDelegate held through a weak reference. The XML constructors set no delegate, so
 * presses there do nothing, and presses are dropped too once the delegate has been collected.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;

/**
 * The start button of the plan start screen. A press is passed to the delegate as
 * ("pressed", "button", "submit").
 */
public class PlanStartSubmitView extends LinearLayout {

    protected Plan mPlan;

    /**
     * Held weakly so this view does not keep the delegate alive.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    public PlanStartSubmitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartSubmitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public PlanStartSubmitView(Context context, Plan plan, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context);
        mPlan = plan;
        // Only this constructor sets the reference, and it does so before setupUI runs.
        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_submit);
    }

    @SuppressWarnings("unused")
    @PIMethod
    private void onClickSubmitButton(Button submitButton) {
        // Both a missing reference and a collected delegate give null, which skips the call.
        ScreenDataSourceAdapter.SelectionDelegate delegate =
                selectionDelegateRef == null ? null : selectionDelegateRef.get();
        if (delegate != null) {
            delegate.selected("pressed", "button", "submit");
        }
    }
}

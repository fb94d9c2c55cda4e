/*
 * Shows one lift as a row with its name, a rep-max count and the weight unit, and writes what the
 * user types into the item's "value" entry. The item is a plain Map shared with the caller, so
 * edits land in the caller's map directly. updateMainUi is called from each label hook and from
 * setItem, and skips any label or item that is not there yet, so whichever arrives last fills the
 * row.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.Map;

public class PlanStartRepsItemView extends LinearLayout {

    private static final String TAG = PlanStartRepsItemView.class.getSimpleName();

    @PIView
    private TextView nameLabelView;

    @PIView
    private TextView countLabelView;

    @PIView
    private TextView unitLabelView;

    protected Map mItem;


    public PlanStartRepsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }


    public PlanStartRepsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }


    public PlanStartRepsItemView(Context context, Map item) {
        super(context);
        setupUI(context);
        // setItem runs after inflation, so the labels are filled in once the item is known.
        setItem(item);
    }


    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reps_item);
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupNameLabelView(TypefacedTextView view) {
        updateMainUi();
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupCountLabelView(TypefacedTextView view) {
        updateMainUi();
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupValueView(final EditText view) {
        view.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Stores the parsed Integer, so "12" gives 12; empty text, non-numeric text
                    // such as "12a", or a number beyond the int range stores 0 instead.
                    mItem.put("value", Integer.parseInt(view.getText().toString()));
                } catch (Exception e) {
                    mItem.put("value", 0);
                }
            }
        });
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupUnitLabelView(TypefacedTextView view) {
        updateMainUi();
    }


    public void setItem(Map item) {
        mItem = item;
        updateMainUi();
    }


    public void updateMainUi() {
        if (mItem != null) {
            if (nameLabelView != null) {
                String name = (String) mItem.get("name");
                nameLabelView.setText(name);
            }
            if (countLabelView != null) {
                // Appends RM to the raw count, e.g. a count of 5 shows "5RM".
                String count = mItem.get("count") + "RM";
                countLabelView.setText(count);
            }
            if (unitLabelView != null) {
                // The unit text comes from UnitsWrapper, not from the item, so every row shows the
                // same unit.
                String unit = UnitsWrapper.getWeightUnitsString();
                unitLabelView.setText(unit);
            }
        }
    }
}

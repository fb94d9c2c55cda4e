/*
 * A list cell whose only content is a checkbox with a text label; its owner sets and reads the
 * checked state and the label through the public setters and isChecked.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class PlansFilterCellView extends LinearLayout {

    @PIView
    private CheckBox checkboxView;

    public PlansFilterCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public PlansFilterCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlansFilterCellView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_filter_cell);
        // The checkbox takes neither focus nor clicks, so its checked state changes only through
        // setChecked.
        checkboxView.setFocusable(false);
        checkboxView.setClickable(false);
        // Pads 10dp on every side. Below API level 17 the left side gets 30dp instead, measured
        // against the application context rather than the checkbox's own.
        int pad =
                DeviceInfo.dip(10, checkboxView.getContext());
        int leftPad = pad;
        if (!DeviceInfo.isAboveOrEqualToApiLevel(17)) {
            leftPad =
                    DeviceInfo.dip(30, Application.getInstance());
        }
        checkboxView.setPadding(leftPad, pad, pad, pad);
    }

    public void setChecked(boolean selected) {
        checkboxView.setChecked(selected);
    }

    public void setText(String text) {
        checkboxView.setText(text);
    }

    public boolean isChecked() {
        return checkboxView.isChecked();
    }
}

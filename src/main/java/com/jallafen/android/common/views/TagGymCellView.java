/*
 * A list cell holding a styled checkbox with left-aligned, vertically centred black text in a font
 * named by a string resource. The checkbox ignores focus and clicks, so its state is set only
 * through setChecked. setCheckboxVisible switches the check mark between the theme's
 * multiple-choice indicator and a transparent drawable, hiding the mark while the text stays.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;

public class TagGymCellView extends LinearLayout {

    @PIView
    private TypefacedCheckBox checkboxView;

    public TagGymCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public TagGymCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TagGymCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_tag_gym_cell);
        checkboxView.setFocusable(false);
        checkboxView.setClickable(false);
        checkboxView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        checkboxView.setTextColor(Application.getColorForResource(R.color.black));
        checkboxView.setFontName(Application.getResourceString(R.string.font_roboto_light));
        // Padding is 10dp on every side, with the left raised to 30dp below API level 17, the same
        // rule as PlansFilterCellView.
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

    public void setCheckboxVisible(boolean isVisible) {
        if (isVisible) {
            // Resolves the theme's listChoiceIndicatorMultiple attribute and uses the resulting
            // resource as the button, so the mark follows the current theme's multiple-choice
            // style.
            TypedValue value = new TypedValue();
            checkboxView.getContext().getTheme()
                    .resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);
            checkboxView.setButtonDrawable(value.resourceId);
        } else {
            checkboxView.setButtonDrawable(R.drawable.transparent_drawable);
        }
    }
}

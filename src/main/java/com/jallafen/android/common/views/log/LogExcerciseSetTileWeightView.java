/*
 * Edits the set form's weight with a decimal field flanked by minus and plus buttons. A tap moves
 * the weight by one increment from MetricConversionStrategy and a long press by ten increments,
 * and minus never goes below 0. Typed text is committed when the field loses focus, after a 150 ms
 * debounce, and passes through convertDisplayWeightNumber first. Every path ends by notifying the
 * selection delegate with "updated" and by calling populateField, which redraws the text and unit
 * from setForm. Both buttons share one long-press handler, which tells them apart by comparing the
 * view with minusButtonView.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileWeightView extends LogExcerciseSetTileView
                                           implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {

    private static final String TAG = LogExcerciseSetTileWeightView.class.getSimpleName();

    @PIView
    private ImageButton minusButtonView;

    @PIView
    private DSEditText weightFieldView;

    @PIView
    private ImageButton plusButtonView;

    /**
     * Focus changes arriving within 150 ms of each other collapse into the last one.
     */
    private Handler debouncer = new Handler();

    public LogExcerciseSetTileWeightView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_weight);
    }

    // View Setup -------------------------------------------------------------------------------------------

    @PIMethod
    private void setupWeightFieldView(DSEditText fieldView) {
        fieldView.getInputEditText().setOnFocusChangeListener(this);
        fieldView.setAsDecimal();
    }

    @PIMethod
    private void setupMinusButtonView(ImageButton buttonView) {
        Drawable icon = buttonView.getDrawable();
        if (icon != null) {
            // Tints the icon grey only if the button has a drawable.
            icon.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }

        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Double incrementValue = MetricConversionStrategy.getWeightIncrementValue();
                // The result is clamped at zero. For example, weight 2 with increment 2.5 gives
                // max(-0.5, 0) = 0.
                Double newValue = Math.max(setForm.getWeight() - incrementValue, 0D);
                setForm.setWeight(newValue);
                populateField();

                // Notifies select delegate of field targeting
                notifySelectionDelegate("updated","field","");
            }
        });
    }

    @PIMethod
    private void setupPlusButtonView(ImageButton buttonView) {
        Drawable icon = buttonView.getDrawable();
        if (icon != null) {
            icon.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }

        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Double incrementValue = MetricConversionStrategy.getWeightIncrementValue();
                // No upper bound: each tap adds one increment to the stored weight as it is.
                Double newValue = setForm.getWeight() + incrementValue;
                setForm.setWeight(newValue);
                populateField();

                // Notifies select delegate of field targeting
                notifySelectionDelegate("updated","field","");
            }
        });
    }

    // Long Press -------------------------------------------------------------------------------------------

    @Override
    public void onButtonLongPress(View view) {
        Double incrementValue = MetricConversionStrategy.getWeightIncrementValue();
        if (view == minusButtonView) {
            // Ten increments at once, still clamped. For example, weight 20 with increment 2.5
            // gives max(20 - 25, 0) = 0.
            Double newValue = Math.max(setForm.getWeight() - (incrementValue * 10), 0D);
            setForm.setWeight(newValue);
        }
        else {
            // Any view other than the minus button is handled as plus.
            setForm.setWeight(setForm.getWeight() + incrementValue * 10);
        }
        populateField();

        // Notifies select delegate of field targeting
        notifySelectionDelegate("updated","field","");
    }

    // Focus Changes ----------------------------------------------------------------------------------------

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            }
        }, 150);
    }

    /**
     * Gaining focus does nothing; only losing it commits the text.
     */
    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Focus is lost!  Change the value.
            String text = StringUtils.stringSanitize(weightFieldView.getInputText());
            // Empty or non-numeric text parses as 0.
            Double newValue = NumberUtils.toDouble(text, 0d);
            // Zero, negative or unparseable input leaves the weight as it was, and populateField
            // below writes the old value back into the field. For example, "abc" gives 0, the
            // store is skipped and the previous weight reappears.
            if (newValue > 0) {
                newValue = MetricConversionStrategy.convertDisplayWeightNumber(newValue);
                setForm.setWeight(newValue);
            }

            // Notifies select delegate of field targeting
            notifySelectionDelegate("updated","field","");

            populateField();
        }
    }

    // Update UI --------------------------------------------------------------------------------------------

    @Override
    public void setData(Map data) {
        super.setData(data);

        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
        updateUi();
    }

    private void updateUi() {
        populateField();
    }

    private void populateField() {

        String s;
        // Weights of 0 or below show a plain "0" instead of a value from displayWeightValue.
        if (setForm.getWeight() > 0) {
             s = MetricConversionStrategy.displayWeightValue(setForm.getWeight());
        }
        else {
            s = "0";
        }
        // The unit label is worked out from the weight every time, including when the weight is 0.
        String unit = MetricConversionStrategy.displayWeightUnit(setForm.getWeight());

        // Text and label are set only when they differ, so repeated calls leave a field that
        // already matches alone.
        if (!weightFieldView.getInputText().equals("" + s)) {
            weightFieldView.setInputText("" + s);
        }

        if (!weightFieldView.getLabel().equals(unit)) {
            weightFieldView.setLabel(unit);
        }
    }
}

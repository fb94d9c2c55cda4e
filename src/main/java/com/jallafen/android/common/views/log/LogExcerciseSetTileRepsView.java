/*
 * A set tile for the rep count of one set. It has a text field plus minus and plus buttons: a tap
 * changes the count by one, a long press by ten. Every change writes setForm's rep number, redraws
 * the field and its rep/reps label, and tells the delegate "updated" / "field". Focus changes on
 * the field are debounced by 150 ms, and on losing focus the typed text is parsed as an int.
 * setData takes setForm from the "setForm" entry, and a null rep number is treated as 0
 * throughout. The minus and plus steps never go below zero; typed text only replaces the count
 * when it is positive.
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
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileRepsView extends LogExcerciseSetTileView implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseSetTileRepsView";

    /**
     * Shared by all focus events, so a newer focus change cancels an update still waiting to run.
     */
    private Handler debouncer = new Handler();
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private DSEditText repsFieldView;
    @PIView private ImageButton plusButtonView;
    @PIView private ImageButton minusButtonView;

    @PIMethod
    private void setupRepsFieldView(DSEditText fieldView) {
        fieldView.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupMinusButtonView(ImageButton buttonView) {
        Drawable icon = buttonView.getDrawable();

        if (icon != null) {
            // Tints the icon grey; SRC_ATOP keeps the icon's own transparency. A button with no
            // drawable is left untinted.
            icon.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }

        // The long-press recognizer reports back through onButtonLongPress, while the click
        // listener below handles the single step.
        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count drops by one and never goes below zero: 5 becomes 4, and 0 or null
                // stays 0.
                Integer newValue = Math.max((setForm.getRepNumber() == null ? 0 : setForm.getRepNumber()) - 1, 0);
                setForm.setRepNumber(newValue);
                populateField();
                notifySelectionDelegate("updated", "field", "");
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
                // There is no upper bound here: null becomes 1 and 5 becomes 6.
                Integer newValue = (setForm.getRepNumber() == null ? 0 : setForm.getRepNumber()) + 1;
                setForm.setRepNumber(newValue);
                populateField();
                notifySelectionDelegate("updated", "field", "");
            }
        });
    }

    @Override
    public void onButtonLongPress(View view) {
        int current = setForm.getRepNumber() == null ? 0 : setForm.getRepNumber();
        // The minus button is matched by reference, and any other view counts as plus. With a
        // count of 7, minus gives max(-3, 0) = 0 and plus gives 17.
        if (view == minusButtonView) {
            Integer newValue = Math.max(current - 10, 0);
            setForm.setRepNumber(newValue);
        } else {
            setForm.setRepNumber(current + 10);
        }

        populateField();
        notifySelectionDelegate("updated", "field", "");
    }
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseSetTileRepsView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_reps);
    }
    //</editor-fold>

    //<editor-fold desc="UI Events">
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

    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        if (!hasFocus) {
            String text = StringUtils.stringSanitize(repsFieldView.getInputText());
            // NumberUtils.toInt returns 0 for empty or unparseable text, and only values above 0
            // are stored. So "12" sets 12, while "", "0" or "abc" keep the old count, which
            // populateField writes back.
            Integer newValue = NumberUtils.toInt(text, 0);

            if (newValue > 0) {
                setForm.setRepNumber(newValue);
            }

            notifySelectionDelegate("updated", "field", "");
            populateField();
        }
    }
    //</editor-fold>

    //<editor-fold desc="UI Update">
    @Override
    public void setData(Map data) {
        super.setData(data);

        // A missing entry leaves setForm null, and populateField then throws. An entry that is not
        // this form type fails the cast.
        this.setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }

    private void updateUi() {
        populateField();
    }

    private void populateField() {
        Integer value = setForm.getRepNumber() == null ? 0 : setForm.getRepNumber();
        // Only exactly 1 gets the singular, so 0 and null both show "reps".
        String s = value == 1 ? "rep" : "reps";

        // The text and label are compared as strings and rewritten only when they differ from the
        // stored count.
        if (!repsFieldView.getInputText().equals(value + ""))
            repsFieldView.setInputText(value + "");
        if (!repsFieldView.getLabel().equals(s))
            repsFieldView.setLabel(s);
    }
    //</editor-fold>
}

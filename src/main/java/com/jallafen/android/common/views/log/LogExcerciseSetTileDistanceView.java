/*
 * A set tile for typing a distance and switching its unit. Focus changes on the field are
 * debounced by 150 ms. When focus is lost, non-empty text is parsed into setForm's distance, the
 * delegate is told "updated" / "field", and the field is redrawn from the form. A unit press first
 * commits pending text the same way, then switches the unit and redraws, so the saved value shows
 * in the new unit. setForm is never assigned in this class and has to be usable once super.setData
 * has run.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.utils.ViewUtils;
import com.jallafen.android.common.views.DSEditTextDistance;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

public class LogExcerciseSetTileDistanceView extends LogExcerciseSetTileView implements View.OnFocusChangeListener, DSEditTextDistance.EditTextDistanceDelegate {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseSetTileDistanceView";

    /**
     * One handler is shared by every focus event, so only the most recent pending update survives.
     * It posts on the looper of the thread that built the view.
     */
    private Handler debouncer = new Handler();
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private DSEditTextDistance distanceFieldView;
    @PIView private Button editButtonView;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseSetTileDistanceView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_distance);
    }
    //</editor-fold>

    //<editor-fold desc="UI Events">
    @PIMethod
    private void setupDistanceFieldView(DSEditTextDistance fieldView) {
        // The listener goes on the inner edit text, because that widget, not the wrapper, is what
        // gains and loses focus.
        fieldView.getInputEditText().setOnFocusChangeListener(this);
        fieldView.setEditTextDistanceDelegate(this);
        fieldView.setAsDecimal();
    }

    @PIMethod
    private void setupEditButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is cleared after it takes focus. If focus then leaves while it is
                // still empty, the old distance stays, because empty text skips the setter.
                ViewUtils.showKeyboard(view.getContext());
                distanceFieldView.getInputEditText().requestFocus();
                distanceFieldView.getInputEditText().setText("");
            }
        });
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Dropping the pending callback means that when focus goes out and back within 150 ms,
        // only the last state is handled.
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
            String text = StringUtils.stringSanitize(distanceFieldView.getInputText());

            // Empty or all-blank text leaves the stored distance alone, and populateField then
            // puts the stored value back on screen.
            if (text.length() > 0) {
                Double newValue = setForm.extractFromDisplayDistance(text);
                setForm.setDistance(newValue);
            }

            notifySelectionDelegate("updated", "field", "");
            populateField();
        }
    }

    @Override
    public void onDistanceUnitPress(View v) {
        // This direct, undebounced call saves the typed text in the current unit before the
        // switch; without it, the text would be read as the new unit. It also sends one "updated"
        // notification.
        onFocusChangeDebounced(null, false);
        setForm.switchCurrentDistanceUnitType();
        populateField();
    }
    //</editor-fold>

    //<editor-fold desc="UI Update">
    @Override
    public void setData(Map data) {
        super.setData(data);

        updateUi();
    }

    private void updateUi() {
        populateField();
    }

    private void populateField() {
        String value = setForm.displayDistanceValue();
        String unit = setForm.displayDistanceUnit();

        // Each value is written only when it differs, so a field that already matches is not
        // rewritten.
        if (!distanceFieldView.getInputText().equals(value))
            distanceFieldView.setInputText(value);
        if (!distanceFieldView.getLabel().equals(unit))
            distanceFieldView.setLabel(unit);
    }
    //</editor-fold>
}

/*
 * A list cell that offers an alternate exercise: a difficulty label, the name, and a description
 * split at its first colon into a short and a long part. setData stores the "altExercise" entry
 * and redraws. The use button reads a "tap" map from that same data and passes its action, type
 * and itemId to the selection delegate, so both entries have to be in the map given to setData.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.Map;

public class LogExcerciseAltExerciseCellView extends ItemView {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseAltExerciseCellView";
    private AltExercise altExercise;
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private TypefacedTextView nameLabelView;
    @PIView private TypefacedTextView shortDescriptionLabelView;
    @PIView private TypefacedTextView longDescriptionLabelView;
    @PIView private TextView difficultyLabelView;

    @PIMethod
    private void setupUseButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // data is the map from the last setData call. If the "tap" entry is absent, tap is
                // null and the next line throws; if it is not a String map, the cast fails.
                Map<String,String> tap = (Map<String,String>) data.get("tap");
                String action = tap.get("action");
                String type = tap.get("type");
                String itemId = tap.get("itemId");

                // The three values go to the delegate exactly as read, including nulls for any
                // missing keys.
                getSelectionDelegate().selected(action, type, itemId);
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseAltExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_exercise_cell);
    }
    //</editor-fold>

    //<editor-fold desc="UI Update">
    @Override
    public void setData(Map data) {
        super.setData(data);

        altExercise = (AltExercise) data.get("altExercise");

        updateUi();
    }

    private void updateUi() {
        String difficulty = altExercise.getLabel();
        String name = altExercise.getName();
        String description = altExercise.exerciseSummary();

        // The description must contain at least one colon, or index 1 below throws. With limit -1,
        // trailing empty parts are kept, so "Easy:" gives the long part "". For "Easy: slower
        // pace", the short part is "Easy: " and the long part is " slower pace", leading space
        // kept. With "A:B:C", anything after the second colon is dropped from the long part.
        String shortDescription = description.split(":", -1)[0] + ": ";
        String longDescription = description.split(":", -1)[1];

        difficultyLabelView.setText(difficulty);
        nameLabelView.setText(name);
        shortDescriptionLabelView.setText(shortDescription);
        longDescriptionLabelView.setText(longDescription);
    }
    //</editor-fold>
}

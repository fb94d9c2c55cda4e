/*
 * Draws the summary row for one exercise in a block of a logged user workout. setData reads the
 * block and the block exercise from the row map and then fills in the exercise summary, points,
 * calories and notes. The background is tinted by block type. The points label is hidden in
 * setupUI and never shown here, although its text is set.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutDetailsBlockExerciseSummaryCellView extends ItemView {
    private static final String TAG = UserWorkoutDetailsBlockExerciseSummaryCellView.class.getSimpleName();

    //
    // Variables
    //

    private UserWorkoutBlockExercise userWorkoutBlockExercise;
    private UserWorkoutBlock userWorkoutBlock;

    //
    // UI
    //

    @PIView
    private TextView summaryLabelView;

    @PIView
    private TextView notesLabelView;

    @PIView
    private TextView pointsLabelView;

    @PIView
    private TextView caloriesLabelView;

    //
    // Setup
    //

    public UserWorkoutDetailsBlockExerciseSummaryCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_summary_cell);

        // Hide points label
        pointsLabelView.setVisibility(INVISIBLE);
    }

    //
    // Setters
    //

    @Override
    public void setData(Map data) {
        super.setData(data);

        userWorkoutBlock = (UserWorkoutBlock) data.get("userWorkoutBlock");
        userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");

        updateMainUi();
    }

    //
    // Update
    //

    private void updateMainUi() {
        summaryLabelView.setText(userWorkoutBlockExercise.exerciseSummary());
        // The points summary is wrapped as "(+N)", so "12" becomes "(+12)".
        pointsLabelView.setText("(+" + userWorkoutBlockExercise.pointsSummary() + ")");
        caloriesLabelView.setText(userWorkoutBlockExercise.caloriesSummary());

        // Both null and empty notes fall back to the literal text "No Notes", so the label never
        // appears blank.
        if (userWorkoutBlockExercise.getNotes() != null && userWorkoutBlockExercise.getNotes().length() > 0) {
            notesLabelView.setText(userWorkoutBlockExercise.getNotes());
        } else {
            notesLabelView.setText("No Notes");
        }

        updateBlockTypeUi();
    }

    /**
     * Superset and circuit blocks get their own tints, and every other type is white. A null block
     * type throws on the equals call.
     */
    private void updateBlockTypeUi() {
        // Default
        String hexColor = "#FFFFFF";

        if (userWorkoutBlock.getBlockType().equals("superset")) {
            hexColor = "#E9FAFD";
        } else if (userWorkoutBlock.getBlockType().equals("circuit")) {
            hexColor = "#F8FDE9";
        }

        setBackgroundColor(Color.parseColor(hexColor));
    }
}

/*
 * Draws one logged set row under a block exercise. setData reads the block, the set and the
 * separator flag from the row map. updateMainUi then applies separator visibility, the set
 * summary, the points text, the record star and the block background color. The points label is
 * hidden in setupUI and is never made visible here, although its text is still filled in.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutDetailsBlockExerciseSetCellView extends ItemView {
    private static final String TAG = UserWorkoutDetailsBlockExerciseSetCellView.class.getSimpleName();

    //
    // Variables
    //

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExerciseSet userWorkoutBlockExerciseSet;

    /**
     * This flag is unboxed in updateMainUi, so the "shouldShowSeparator" key must hold a non-null
     * Boolean.
     */
    private Boolean shouldShowSeparator;

    //
    // UI
    //

    @PIView
    private View separatorView;

    @PIView
    private TextView summaryLabelView;

    @PIView
    private ImageView recordImageView;

    @PIView
    private TextView pointsLabelView;

    //
    // Setup
    //

    public UserWorkoutDetailsBlockExerciseSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_set_cell);

        // Hide points label
        pointsLabelView.setVisibility(INVISIBLE);

        // Hide Star views
        recordImageView.setVisibility(INVISIBLE);
    }

    //
    // Setters
    //

    @Override
    public void setData(Map data) {
        super.setData(data);

        userWorkoutBlock = (UserWorkoutBlock) data.get("userWorkoutBlock");
        userWorkoutBlockExerciseSet = (UserWorkoutBlockExerciseSet) data.get("userWorkoutBlockExerciseSet");
        shouldShowSeparator = (Boolean) data.get("shouldShowSeparator");

        updateMainUi();
    }

    //
    // Update
    //

    private void updateMainUi() {
        // INVISIBLE rather than GONE keeps the separator's space, so rows stay the same height
        // whether or not the line shows.
        separatorView.setVisibility(shouldShowSeparator ? VISIBLE : INVISIBLE);

        summaryLabelView.setText(userWorkoutBlockExerciseSet.setSummary());
        // The points summary is wrapped as "(+N)", so "5" becomes "(+5)".
        pointsLabelView.setText("(+" + userWorkoutBlockExerciseSet.pointsSummary() + ")");

        updateRecordUi();
        updateBlockTypeUi();
    }

    private void updateRecordUi() {
        // The star is hidden first, so a row whose set holds no record does not keep a star from
        // earlier data.
        recordImageView.setVisibility(INVISIBLE);

        // A site record takes precedence over a personal record: when both flags are true, only
        // the site color is applied. Both getters are evaluated as booleans.
        if (userWorkoutBlockExerciseSet.getSr()) {
            recordImageView.setColorFilter(getResources().getColor(R.color.star_record_site_color));
            recordImageView.setVisibility(VISIBLE);
        } else if (userWorkoutBlockExerciseSet.getPr()) {
            recordImageView.setColorFilter(getResources().getColor(R.color.star_record_personal_color));
            recordImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses the same block-type palette as the exercise header background, so rows of one block
     * share a color. Any type other than superset or circuit gets white.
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

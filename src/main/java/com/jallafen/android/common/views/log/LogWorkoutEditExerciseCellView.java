package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.utils.ColorUtils;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.EnumSet;
import java.util.Map;

/*
 * LogWorkoutEditExerciseCellView
 * - Represents a specific exercise within a block in "edit workout state"
 */

public class LogWorkoutEditExerciseCellView extends ItemView {

    private static final String TAG = "LogWorkoutEditExerciseCellView";

    @PIView private ImageView dragButtonView;
    @PIView private RadioButton radioButtonView;
    @PIView private View fatTopSeparatorView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private TextView blockTitleLabelView;
    @PIView private RatingBar ratingBarView;

    private Integer blockIndex;
    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;


    public LogWorkoutEditExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }


    /* Setup UI using PowerInflater */
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_edit_exercise_cell);
    }


    /* Setup view */
    @Override
    @SuppressWarnings("unchecked")
    public void setData(Map data) {
        super.setData(data);

        // Extract model
        blockIndex = (Integer)data.get("blockIndex");
        blockForm = (UserWorkoutBlockForm)data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm)data.get("exerciseForm");
        exercise = (Exercise)data.get("exercise");

        // Update UI
        updateMainUi();
    }


    /* Setup custom star color */
    @PIMethod
    private void setupRatingBarView(RatingBar view) {
        // Stars are tinted only when the progress drawable is a LayerDrawable with both background
        // and progress layers. In any other case the default look is kept. SRC_ATOP keeps the star
        // shape.
        if(view.getProgressDrawable() != null && view.getProgressDrawable() instanceof LayerDrawable) {
            // Set colors for star rating
            LayerDrawable layerDrawable = (LayerDrawable) view.getProgressDrawable();
            Drawable starGreyBackground = layerDrawable.findDrawableByLayerId(android.R.id.background);
            Drawable starBlueProgress = layerDrawable.findDrawableByLayerId(android.R.id.progress);

            // Color the rating
            if(starGreyBackground != null && starBlueProgress != null) {
                int starColorOn = getResources().getColor(R.color.star_rating_on_color);
                int starColorOff = getResources().getColor(R.color.star_rating_off_color);
                starGreyBackground.setColorFilter(starColorOff, PorterDuff.Mode.SRC_ATOP);
                starBlueProgress.setColorFilter(starColorOn, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }


    /* (click handler) Trigger a click on the radio button view */
    @PIMethod
    private void onClickRadioButtonTriggerView() {
        // Get new selected state
        Boolean newSelected = !radioButtonView.isChecked();

        // Update selected state
        data.put("selected", newSelected);

        // Update UI
        updateMainUi();

        // Get stored toggle object
        Map<String, String> toggleObject = (Map<String, String>)data.get("toggle");

        // Extract variables
        String action = toggleObject.get("action");
        // The map is updated and the UI redrawn before the delegate is notified, so the delegate
        // sees the cell already in its new state.
        String type = toggleObject.get("type");
        // The new state is appended to the value. A value of "7" becomes "7:true" or "7:false". A
        // missing value becomes "null:true" through string concatenation.
        String value = toggleObject.get("value") + ":" + (newSelected ? "true" : "false");

        // Notify delegate
        notifySelectionDelegate(action, type, value);
    }


    /* (click handler) Item click view */
    @PIMethod
    private void onClickItemButtonView() {
        // Get stored self actions
        Map<String, String> tapObject = (Map<String, String>)data.get("tap");

        // Extract variables
        String action = tapObject.get("action");
        String type = tapObject.get("type");
        String value = tapObject.get("value");

        // Notify delegate
        notifySelectionDelegate(action, type, value);
    }


    /* Setup view state */
    private void updateMainUi() {
        // Update radio button selected state
        Boolean selected = (Boolean)data.get("selected");
        // A missing "selected" entry counts as unchecked.
        if(selected == null) {
            selected = false;
        }
        radioButtonView.setChecked(selected);

        // Update name label
        nameTextView.setText(exercise.getName());

        // Update contents label
        String summary = exercise.exerciseSummary();
        descriptionTextView.setText(summary);

        // Update star rating
        ratingBarView.setNumStars(exercise.getRating());

        // Update based on block states
        updateBlockStateUi();
        // All three helpers run on every bind, so a recycled cell picks up the current selection
        // and block position.
        updateBlockTypeUi();
        updateBlockLabelUi();
    }


    /* Setup view state - block state */
    private void updateBlockStateUi() {
        // Force hide fat separator
        fatTopSeparatorView.setVisibility(GONE);

        // Get block cell states
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = blockForm.blockStates(exerciseForm);
        // This value is unboxed in the condition, so the key must always be present with a
        // non-null Boolean.
        Boolean workoutHasSpecialBlocks = (Boolean)data.get("workoutHasSpecialBlocks");

        // If the workout doesn't have any special blocks, then don't show fat separator
        if(workoutHasSpecialBlocks && blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST)) {
            fatTopSeparatorView.setVisibility(VISIBLE);
        }
    }


    /* Setup view state - block color */
    private void updateBlockTypeUi() {
        // Set base colors (non-special block types)
        int baseColor = Color.parseColor("#FFFFFF");
        // These defaults apply to every block type other than "superset" and "circuit". The match
        // is exact and case-sensitive.
        int fatTopSeparatorColor = Color.parseColor("#BBBBBB");

        // Block type check
        if(blockForm.getBlockType().equals("superset")) {
            baseColor = Color.parseColor("#E9FAFD");
            fatTopSeparatorColor = Color.parseColor("#6ED0E4");
        } else if(blockForm.getBlockType().equals("circuit")) {
            baseColor = Color.parseColor("#F8FDE9");
            fatTopSeparatorColor = Color.parseColor("#95B537");
        }

        // Get overrides
        Boolean isBlockSelected = blockIndex.equals(data.get("selectedBlockIndex"));
        // Only a stored Boolean true counts as selected. A null, a missing entry or a value of
        // another type counts as false.
        Boolean isExerciseSelected = new Boolean(true).equals(data.get("selected"));

        // Check overrides
        if(isBlockSelected) {
            // Block selection wins over exercise selection and darkens the background much more,
            // 63 against 12. The separator and label color is never darkened.
            baseColor = ColorUtils.darkerColorWithDelta(baseColor, 63.0f);
        } else if(isExerciseSelected) {
            baseColor = ColorUtils.darkerColorWithDelta(baseColor, 12.0f);
        }

        // Style colors using hex codes
        setBackgroundColor(baseColor);
        fatTopSeparatorView.setBackgroundColor(fatTopSeparatorColor);
        blockTitleLabelView.setBackgroundColor(fatTopSeparatorColor);
    }


    /* Setup view state - block label */
    private void updateBlockLabelUi() {
        // Get block summary
        String blockSummary = blockForm.blockSummary();
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = blockForm.blockStates(exerciseForm);
        // Unlike the non-edit cell, the hidden label is INVISIBLE rather than GONE, so it still
        // reserves its space in the layout.
        Boolean isFirstInBlock = blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);

        // Check to show block label
        Boolean shouldShowBlockLabel = isFirstInBlock && blockSummary.length() > 0;

        // Show label only for blocks that require it
        blockTitleLabelView.setVisibility(shouldShowBlockLabel ? VISIBLE : INVISIBLE);
        blockTitleLabelView.setText(blockSummary);

        // Setup programmatic margins
        Integer nameTextViewTopMargin = shouldShowBlockLabel ? DeviceInfo.dp(15) : DeviceInfo.dp(10);
        // The cast requires nameTextView's parent in the layout to be a LinearLayout. The margins
        // are left 4dp, top 15dp or 10dp, right 10dp and bottom 0, giving 5dp more top space when
        // the label shows.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)nameTextView.getLayoutParams();
        layoutParams.setMargins(DeviceInfo.dp(4), nameTextViewTopMargin, DeviceInfo.dp(10), 0);
        nameTextView.setLayoutParams(layoutParams);
    }

}

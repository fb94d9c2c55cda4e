/*
 * Shows one exercise of a logged workout block as a list cell. setData caches the block form, the
 * exercise form and the exercise from the data map, then updateMainUi fills in the name, summary,
 * thumbnail and status icon, and runs three block helpers for the top separator, the block colours
 * and the block title label. Taps on the item button and on the delete button read the "tap" and
 * "swipe" maps from the inherited data map and pass their action, type and value to the selection
 * delegate. setData must run before any update or click, because these paths use the cached models
 * and map entries directly.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.EnumSet;
import java.util.Map;

/*
 * LogWorkoutBlockExerciseCellView
 * - Represents a specific exercise within a block
 */

public class LogWorkoutBlockExerciseCellView extends ItemView {

    private static final String TAG = "LogWorkoutBlockExerciseCellView";

    /**
     * Bound from the layout inflated in setupUI; they are null until that inflate has run.
     */
    @PIView private SwipeLayout swipeLayoutView;
    @PIView private View fatTopSeparatorView;
    @PIView private View statusWrapperView;
    @PIView private ImageView statusImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private TextView blockTitleLabelView;
    @PIView private StateImageView mainImageView;
    @PIView private ImageView caretView;

    /**
     * Cached by setData and read by updateMainUi and the block helpers on every refresh.
     */
    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;


    public LogWorkoutBlockExerciseCellView(final Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }


    /* Setup UI using PowerInflater */
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_exercise_cell);
    }


    /* Setup caret */
    @PIMethod
    private void setupCaretView(ImageView view) {
        view.setColorFilter(getResources().getColor(R.color.accessory_color));
    }


    /* Setup button */
    @PIMethod
    private void setupItemButtonView(final Button view) {
        // The listener reads the "tap" map at click time, not at setup, so it always uses the map
        // most recently stored in data; if there is no "tap" entry, get on the null map throws
        // NullPointerException.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get stored self actions
                Map<String, String> tapObject = (Map<String, String>)data.get("tap");

                // Extract variables
                String action = tapObject.get("action");
                String type = tapObject.get("type");
                String value = tapObject.get("value");

                // Notify delegate
                notifySelectionDelegate(action, type, value);
            }
        });
    }


    /* (click handler) Delete button view */
    @PIMethod
    private void onClickDeleteButtonView() {
        // Get stored self actions
        Map<String, String> swipe = (Map<String, String>)data.get("swipe");

        // Extract variables
        String action = swipe.get("action");
        // Sends the same action/type/value triple as the tap handler, but from the "swipe" entry,
        // so the delegate receives delete and select through one call and tells them apart by
        // their values.
        String type = swipe.get("type");
        String value = swipe.get("value");

        // Notify delegate
        notifySelectionDelegate(action, type, value);
    }


    /* Setup view */
    @SuppressWarnings("unchecked")
    public void setData(Map data) {
        super.setData(data);

        // Extract model
        blockForm = (UserWorkoutBlockForm)data.get("blockForm");
        // Each cast throws ClassCastException if the map holds another type under the key; a
        // missing key leaves the field null.
        exerciseForm = (UserWorkoutBlockExerciseForm)data.get("exerciseForm");
        exercise = (Exercise)data.get("exercise");

        // Update UI
        updateMainUi();
    }


    /* Setup view state */
    private void updateMainUi() {
        // Update name label
        nameTextView.setText(exerciseForm.getName());

        // Update contents label
        String summary;
        // Chooses which summary to show: once the user has started the exercise, or when there is
        // no planned exercise, the logged values are shown; otherwise the plan's summary is shown.
        // For example, an untouched exercise with a plan shows the planned sets, and the first
        // logged entry switches the cell to the logged summary.
        if(exerciseForm.didStartExercise() || exerciseForm.getPlanWorkoutExercise() == null) {
            summary = exerciseForm.exerciseSummary();
        } else {
            summary = exerciseForm.getPlanWorkoutExercise().exerciseSummary();
        }

        descriptionTextView.setText(summary);

        // Update thumbnail image
        if(StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            // A non-empty thumbnail is loaded; a null or empty one falls back to the bundled small
            // default image.
            mainImageView.setImage(exercise.getThumbnail()).load();
        } else {
            mainImageView.setImage(R.drawable.default_image_sm).load();
        }

        // Update completion icon depending on status
        if(exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED) {
            // NOT_STARTED shows the exclamation and COMPLETED the checkmark; any other status
            // hides the wrapper with GONE, so it takes no space.
            statusWrapperView.setVisibility(VISIBLE);
            statusImageView.setImageDrawable(getExclamationDrawable());
        } else if(exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
            statusWrapperView.setVisibility(VISIBLE);
            statusImageView.setImageDrawable(getCheckmarkDrawable());
        } else {
            statusWrapperView.setVisibility(GONE);
        }

        // Update based on block states
        updateBlockStateUi();
        // Each helper sets every property it touches, both when showing and when hiding, so a
        // reused cell keeps none of its previous block's look.
        updateBlockTypeUi();
        updateBlockLabelUi();
    }


    /* Setup view state - block state */
    private void updateBlockStateUi() {
        // Force hide fat separator
        fatTopSeparatorView.setVisibility(GONE);

        // Get block cell states
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = blockForm.blockStates(exerciseForm);
        // Unboxed in the condition below, so the map must carry this key; a missing entry throws
        // NullPointerException.
        Boolean workoutHasSpecialBlocks = (Boolean)data.get("workoutHasSpecialBlocks");

        // If the workout doesn't have any special blocks, then don't show fat separator
        if(workoutHasSpecialBlocks && blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST)) {
            // The separator appears only on the first exercise of a block, and only in workouts
            // with special blocks. For example, in a superset of three exercises only the top cell
            // shows it.
            fatTopSeparatorView.setVisibility(VISIBLE);
        }
    }


    /* Setup view state - block color */
    private void updateBlockTypeUi() {
        // Set base colors (non-special block types)
        String baseColor = "#FFFFFF";
        // Defaults for plain blocks. Only the exact strings "superset" and "circuit" replace them,
        // and any other type keeps them. getBlockType() must not return null, because equals is
        // called on it.
        String fatTopSeparatorColor = "#BBBBBB";

        // Block type check
        if(blockForm.getBlockType().equals("superset")) {
            baseColor = "#E9FAFD";
            fatTopSeparatorColor = "#6ED0E4";
        } else if(blockForm.getBlockType().equals("circuit")) {
            baseColor = "#F8FDE9";
            fatTopSeparatorColor = "#95B537";
        }

        // Style colors using hex codes
        setBackgroundColor(Color.parseColor(baseColor));
        // The separator and the title label share one colour, so the label matches the bar above
        // the block.
        fatTopSeparatorView.setBackgroundColor(Color.parseColor(fatTopSeparatorColor));
        blockTitleLabelView.setBackgroundColor(Color.parseColor(fatTopSeparatorColor));
    }


    /* Setup view state - block label */
    private void updateBlockLabelUi() {
        // Get block summary
        String blockSummary = blockForm.blockSummary();
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = blockForm.blockStates(exerciseForm);
        Boolean isFirstInBlock = blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);

        // Show label only for blocks that require it
        blockTitleLabelView.setVisibility(isFirstInBlock && blockSummary.length() > 0 ? VISIBLE : GONE);
        // The text is set even when the label is hidden. The label is GONE unless this is the
        // first exercise and the summary is non-empty. For example, the second exercise of a
        // block, or a block with an empty summary, shows no label.
        blockTitleLabelView.setText(blockSummary);
    }


    /* Exclamation icon drawable for NOT_STARTED */
    private Drawable getExclamationDrawable() {
        Drawable base = getResources().getDrawable(R.drawable.completion_exclamation_mask);
        // SRC_ATOP keeps the mask's shape and alpha and fills it with the exclamation colour.
        base.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        return base;
    }


    /* Checkmark icon drawable for COMPLETED */
    private Drawable getCheckmarkDrawable() {
        Drawable base = getResources().getDrawable(R.drawable.completion_checkmark_mask);
        // Same masking as the exclamation icon, tinted with the checkmark colour.
        base.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return base;
    }

}

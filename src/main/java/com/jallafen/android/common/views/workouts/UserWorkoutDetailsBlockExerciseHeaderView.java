/*
 * Draws the header row for one exercise inside a block of a logged user workout. setData reads the
 * block, the block exercise and the exercise from the row map. updateMainUi then sets the name, a
 * summary whose text before the colon is bold, and the thumbnail or a default image. It ends by
 * running the separator, block color, block label and caret updates in that order. Other keys
 * ("workoutHasSpecialBlocks", "expanded", "tap") are read from the inherited data map at the
 * moment they are needed rather than stored. A tap forwards whatever action, type and value the
 * "tap" entry holds.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.EnumSet;
import java.util.Map;

public class UserWorkoutDetailsBlockExerciseHeaderView extends ItemView {
    private static final String TAG = UserWorkoutDetailsBlockExerciseHeaderView.class.getSimpleName();

    //
    // Variables
    //

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExercise userWorkoutBlockExercise;
    private Exercise exercise;

    //
    // UI
    //

    @PIView
    private StateImageView mainImageView;

    @PIView
    private View fatTopSeparatorView;

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView descriptionTextView;

    @PIView
    private ImageView caretView;

    @PIView
    private TextView blockTitleLabelView;

    //
    // Setup
    //

    public UserWorkoutDetailsBlockExerciseHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_header);
    }

    @PIMethod
    private void setupCaretView(ImageView caretView) {
        caretView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "tap" entry is looked up at click time, so the map from the most recent
                // setData is used. It must be a map holding "action", "type" and "value" entries.
                Map<String, String> tap = (Map<String, String>) data.get("tap");

                String action = tap.get("action");
                String type = tap.get("type");
                String value = tap.get("value");

                notifySelectionDelegate(action, type, value);
            }
        });
    }

    //
    // Setters
    //

    @Override
    public void setData(Map data) {
        super.setData(data);

        userWorkoutBlock = (UserWorkoutBlock) data.get("userWorkoutBlock");
        userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        exercise = (Exercise) data.get("exercise");

        updateMainUi();
    }

    //
    // Update
    //

    private void updateMainUi() {
        nameTextView.setText(userWorkoutBlockExercise.getName());

        String labelText = userWorkoutBlockExercise.exerciseSummary();
        SpannableString spannableString = new SpannableString(labelText);
        // The text up to the first colon is bolded, so "Squat: 3 x 10" bolds "Squat". The summary
        // needs a colon: indexOf returns -1 without one, and setSpan rejects an end before the
        // start.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, labelText.indexOf(":"), 0);
        descriptionTextView.setText(spannableString);

        // A null or empty thumbnail falls back to the bundled default image.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            mainImageView.setImage((exercise.getThumbnail())).load();
        } else {
            mainImageView.setImage(R.drawable.default_image_sm).load();
        }

        updateBlockStateUi();
        updateBlockTypeUi();
        updateBlockLabelUi();
        updateCaretUi();
    }

    private void updateBlockStateUi() {
        // Resetting to GONE first ensures that a later setData with different data cannot leave
        // the separator visible from an earlier row.
        fatTopSeparatorView.setVisibility(View.GONE);

        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = userWorkoutBlock.blockStates(userWorkoutBlockExercise);
        Boolean workoutHasSpecialBlocks = (Boolean) data.get("workoutHasSpecialBlocks");

        // The Boolean is unboxed, so the "workoutHasSpecialBlocks" key must be present. The thick
        // separator appears only on the first exercise of a block, and only when the workout has
        // special blocks.
        if (workoutHasSpecialBlocks && blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST)) {
            fatTopSeparatorView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBlockTypeUi() {
        // Default
        String hexColor = "#FFFFFF";
        String hexColorBlockTitleFatTopSeparator = "#BBBBBB";

        // Supersets and circuits each get their own background and accent colors, and any other
        // block type keeps white with a grey accent. A null block type throws here. The accent
        // color is shared by the thick separator and the block title label.
        if (userWorkoutBlock.getBlockType().equals("superset")) {
            hexColor = "#E9FAFD";
            hexColorBlockTitleFatTopSeparator = "#6ED0E4";
        } else if (userWorkoutBlock.getBlockType().equals("circuit")) {
            hexColor = "#F8FDE9";
            hexColorBlockTitleFatTopSeparator = "#95B537";
        }

        setBackgroundColor(Color.parseColor(hexColor));
        fatTopSeparatorView.setBackgroundColor(Color.parseColor(hexColorBlockTitleFatTopSeparator));
        blockTitleLabelView.setBackgroundColor(Color.parseColor(hexColorBlockTitleFatTopSeparator));
    }

    private void updateBlockLabelUi() {
        String blockLabelText = userWorkoutBlock.blockSummary();

        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = userWorkoutBlock.blockStates(userWorkoutBlockExercise);
        Boolean blockStateFirst = blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);

        // The block label shows only on the block's first exercise and only when the block summary
        // is non-empty. The text is set either way.
        blockTitleLabelView.setVisibility((blockStateFirst && blockLabelText.length() > 0) ? View.VISIBLE : View.GONE);
        blockTitleLabelView.setText(blockLabelText);
    }

    /**
     * This method is public and reads "expanded" from the current data map on each call. The key
     * must hold a non-null Boolean, because the value is unboxed. True shows the up caret and
     * false shows the down caret.
     */
    public void updateCaretUi() {
        Boolean expanded = (Boolean) data.get("expanded");
        if (expanded) {
            caretView.setImageResource(R.drawable.caret_up_mask);
        } else {
            caretView.setImageResource(R.drawable.caret_down_mask);
        }
    }
}

/*
 * A list cell that shows an exercise's name and thumbnail beside a coloured label summing up the
 * workout block the exercise belongs to. setData takes the "blockForm" and "exercise" entries from
 * the data map, then updateMainUi fills the name and image and hands off to updateBlockTypeUi for
 * the label and the name's margins. The cell's button reports a "view" / "exercise" selection,
 * with the exercise id, to the selection delegate. Both map entries must be present: a missing one
 * is read as null and the update throws.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class LogExcerciseAboutCellView extends ItemView {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseAboutCellView";
    private Exercise exercise;
    private UserWorkoutBlockForm blockForm;
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private StateImageView mainImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView blockTitleLabelView;

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Concatenating with "" turns the id into a String. The exercise comes from the
                // last setData call, so a tap before any data is set fails on null.
                notifySelectionDelegate("view", "exercise", "" + exercise.getExerciseId());
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseAboutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_about_cell);
    }
    //</editor-fold>

    //<editor-fold desc="UI Update">
    @Override
    public void setData(Map data) {
        super.setData(data);

        blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        exercise = (Exercise) data.get("exercise");

        updateMainUi();
    }

    private void updateMainUi() {
        nameTextView.setText(exercise.getName());

        // When the thumbnail is null or empty, the image falls back to the bundled default
        // drawable.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail()))
            mainImageView.setImage(exercise.getThumbnail()).load();
        else
            mainImageView.setImage(R.drawable.default_image_sm).load();

        updateBlockTypeUi();
    }

    private void updateBlockTypeUi() {
        // Grey is the colour for any block type other than "superset" or "circuit". A null block
        // type would throw in equals.
        String labelColor = "#BBBBBB";

        if (blockForm.getBlockType().equals("superset")) {
            labelColor = "#6ED0E4";
        } else if (blockForm.getBlockType().equals("circuit")) {
            labelColor = "#95B537";
        }

        blockTitleLabelView.setBackgroundColor(Color.parseColor(labelColor));

        // With a summary, the label is shown and the name sits at top margin 0. Without one, the
        // label is GONE and the name moves down to top margin 12 to take its place; for example, a
        // summary of "" gives margins (4, 12, 10, 0). These margins are raw pixels.
        if (blockForm.blockSummary().length() > 0) {
            blockTitleLabelView.setText(blockForm.blockSummary());
            blockTitleLabelView.setVisibility(View.VISIBLE);

            // The cast assumes the name view's parent is a RelativeLayout. Setting the params back
            // afterwards makes the new margins take effect.
            RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
            nameLayoutParams.setMargins(4, 0, 10, 0);
            nameTextView.setLayoutParams(nameLayoutParams);
        } else {
            blockTitleLabelView.setText("");
            blockTitleLabelView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
            nameLayoutParams.setMargins(4, 12, 10, 0);
            nameTextView.setLayoutParams(nameLayoutParams);
        }
    }
    //</editor-fold>
}

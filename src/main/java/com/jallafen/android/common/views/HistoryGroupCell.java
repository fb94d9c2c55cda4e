/*
 * Variant of GroupCell for history rows. It uses the history layout with details hidden, loads
 * exercise thumbnails in setDetailExerciseObject, and writes a points value into the details view.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Exercise;
import com.lorretor.android.powerinflater.view.PIMethod;

public class HistoryGroupCell extends GroupCell {

    // Constructor
    public HistoryGroupCell(Context context) {
        super(context);
    }

    public HistoryGroupCell(Context context, int layout) {
        super(context, layout);
    }

    public HistoryGroupCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryGroupCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from the GroupCell constructors, so the details view is hidden right after inflation.
     * setPoints sets its text but does not show it.
     */
    @Override
    protected void setUI(Context context) {
        setupUI(context, R.layout.view_history_group_cell);
        cellDetails.setVisibility(GONE);
    }

    /**
     * Unlike the base version, it loads the exercise thumbnail at the item image size and sets no
     * details or rating.
     */
    @Override
    public void setDetailExerciseObject(Exercise object) {

        if(object == null) {
            throw new NullPointerException("Exercise was null");
        }

        cellName.setText(object.getName().trim());
        cellImage.resize(
                (int) Application.getDimension(R.dimen.ex_item_image_width),
                (int) Application.getDimension(R.dimen.ex_item_image_height)
        ).setImage(object.getThumbnail()).load();
    }

    @PIMethod(id = R.id.objDetailsComplex)
    private void setupDetails(TextView cellDetails) {
    }

    /**
     * Writes the points as plain text, so 120 becomes "120".
     */
    public void setPoints(int points) {
        cellDetails.setText(String.valueOf(points));
    }

}

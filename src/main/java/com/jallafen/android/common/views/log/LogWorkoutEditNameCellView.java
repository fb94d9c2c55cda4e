package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/*
 * LogWorkoutEditNameCellView
 * - Represents the header in "edit workout state"
 */

public class LogWorkoutEditNameCellView extends ItemView {

    private static final String TAG = "LogWorkoutEditNameCellView";

    @PIView private EditText textEditView;


    public LogWorkoutEditNameCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }


    /* Setup UI using PowerInflater */
    @Override
    protected void setupUI(Context context) {
        // Use PowerInflater to load view
        PowerInflater.inflate(this, context, R.layout.view_log_workout_edit_name_cell);
    }


    /* Set name data */
    public void setName(String name) {
        textEditView.setText(name);
    }


    /* Get name data */
    public String getName() {
        // The concatenation copies the current text into a new String, so the returned value does
        // not follow later edits in the field.
        return "" + textEditView.getText();
    }

}

/*
 * A list cell that shows a fixed prompt asking the user to replace the current exercise with an
 * alternate. setData passes the map to ItemView and then sets the text; nothing in the map is read
 * here.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogExcerciseAltPromptCellView extends ItemView {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseAltPromptCellView";
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private TextView promptTextView;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseAltPromptCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_prompt_cell);
    }
    //</editor-fold>

    //<editor-fold desc="UI Update">
    @Override
    public void setData(Map data) {
        super.setData(data);

        updateUi();
    }

    private void updateUi() {
        // The text is a constant, not taken from data, and is set again on every setData call.
        promptTextView.setText("Replace current exercise with an alternate below.");
    }
    //</editor-fold>
}

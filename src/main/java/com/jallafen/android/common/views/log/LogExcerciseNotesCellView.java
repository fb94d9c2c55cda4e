/*
 * A list cell that shows the workout notes found under the "notes" entry of the map passed to
 * setData.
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

public class LogExcerciseNotesCellView extends ItemView {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseNotesCellView";
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private TextView notesTextView;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_notes_cell);
    }
    //</editor-fold>

    //<editor-fold desc="UI Update">
    @Override
    public void setData(Map data) {
        super.setData(data);

        updateUi();
    }

    private void updateUi() {
        // The entry is cast to String, so any other type throws a ClassCastException. A missing
        // entry gives null, which a TextView shows as empty text.
        notesTextView.setText((String) data.get("notes"));
    }
    //</editor-fold>
}

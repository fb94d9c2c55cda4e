/*
 * A list cell holding a single add button, with no data of its own. Inflation runs the @PIMethod
 * hook, which wires the button to report a "pressed" / "button" / "add" selection to the delegate
 * passed into the constructor.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class LogExcerciseAddSetCellView extends ItemView {
    //<editor-fold desc="Private members">
    private static final String TAG = "LogExcerciseAddSetCellView";
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIMethod
    private void setupAddButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cell only sends these three strings; whatever adding means is up to the
                // selection delegate.
                notifySelectionDelegate("pressed", "button", "add");
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public LogExcerciseAddSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_add_set_cell);
    }
    //</editor-fold>
}

/*
 * A row that shows leading and trailing text from the data map and a log button enabled by
 * "enabled". Tapping the button passes the "tap" map's action, type and itemId to the selection
 * delegate. refreshSuggestionStatusUi reads only "enabled" again, so the button state can be
 * refreshed without setting the labels again.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogExcerciseSuggestionCellView extends ItemView {

    private static final String TAG = LogExcerciseSuggestionCellView.class.getSimpleName();

    @PIView
    private TextView leadingLabelView;

    @PIView
    private TextView trailingLabelView;

    @PIView
    private Button logButtonView;

    public LogExcerciseSuggestionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_suggestion_cell);
    }

    // View Setup -------------------------------------------------------------------------------------------

    @PIMethod
    private void setupLogButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The data map must hold a "tap" map with these keys. itemId is sent as the value
                // argument of selected.
                Map<String,String> tap = (Map<String,String>) data.get("tap");
                String action = tap.get("action");
                String type = tap.get("type");
                String itemId = tap.get("itemId");

                getSelectionDelegate().selected(action, type, itemId);
            }
        });
    }

    // Update UI --------------------------------------------------------------------------------------------

    @Override
    public void setData(Map data) {
        super.setData(data);

        updateUi();
    }

    private void updateUi() {
        // The values must be Strings or null, because any other type fails the cast.
        leadingLabelView.setText((String) data.get("leadingText"));
        trailingLabelView.setText((String) data.get("trailingText"));

        // "enabled" must be present, because a null fails when it is unboxed to a boolean.
        logButtonView.setEnabled((Boolean) data.get("enabled"));
    }

    /**
     * Reads "enabled" from the current data again, leaving the texts unchanged, and applies it to
     * the button.
     */
    public void refreshSuggestionStatusUi() {
        logButtonView.setEnabled((Boolean) data.get("enabled"));
    }
}

/*
 * A collapsible header row that shows leading and trailing text and a caret pointing up when
 * "expanded" is true and down when it is not. The whole row is the tap target: a click passes the
 * "tap" map's action, type and itemId to the selection delegate, which is expected to change the
 * data and call setData again. The caret is tinted once at setup, and the image resource changes
 * on each update.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogExcerciseToggleHeaderView extends ItemView {

    private static final String TAG = LogExcerciseToggleHeaderView.class.getSimpleName();

    @PIView
    private TextView leadingLabelView;

    @PIView
    private TextView trailingLabelView;

    @PIView
    private ImageView caretView;

    public LogExcerciseToggleHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_toggle_header);
    }

    // View Setup -------------------------------------------------------------------------------------------

    @PIMethod
    private void setupCaretView(ImageView imageView) {
        // The accessory colour is applied once at setup. Later image changes keep the same filter
        // on the ImageView.
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    // Update UI --------------------------------------------------------------------------------------------

    @Override
    public void setData(Map data) {
        super.setData(data);

        // A new listener replaces the old one on each setData. It reads "tap" from data when
        // clicked, not when set.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,String> tap = (Map<String,String>) data.get("tap");
                String action = tap.get("action");
                String type = tap.get("type");
                String itemId = tap.get("itemId");

                getSelectionDelegate().selected(action, type, itemId);
            }
        });

        updateUi();
    }

    private void updateUi() {
        leadingLabelView.setText((String) data.get("leadingText"));
        trailingLabelView.setText((String) data.get("trailingText"));

        // "expanded" must be present, because a null fails when it is unboxed in the if.
        Boolean expanded = (Boolean) data.get("expanded");
        if (expanded) {
            caretView.setImageResource(R.drawable.caret_up_mask);
        }
        else {
            caretView.setImageResource(R.drawable.caret_down_mask);
        }
    }
}

/*
 * Section header row for a screen data source list; it shows the "text" value of its data map in a
 * single label.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class SectionHeaderView extends ItemView {
    @SuppressWarnings("unused")
    private static final String TAG = "SectionHeaderView";

    @PIView
    private TextView textLabelView;

    public SectionHeaderView(
            Context context,
            ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_section_header);
    }

    @PIMethod
    private void setupTextLabelView(TextView textLabelView) {
        // Default is fine.
    }

    @Override
    public void setData(Map data) {
        // The label is refreshed only after super.setData has run, so each new map updates the
        // text right away.
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        // Reads the inherited data map; if the "text" key is missing, the label becomes empty.
        textLabelView.setText((String) data.get("text"));
    }
}

/*
 * A list row with one checkbox that shows an option from its data map and notifies the selection
 * delegate whenever the checkbox changes state through the user.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.CompoundButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;

import java.util.Map;

public class SelectOptionView extends ItemView {
    @SuppressWarnings("unused")
    private static final String TAG = "SelectOptionView";

    @PIView
    private TypefacedCheckBox checkboxView;

    public SelectOptionView(Context context,
            ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_select_option);
    }

    @Override
    public void setData(Map data) {
        // The map is expected to carry "label", "value" and "selected"; value is captured as final
        // so the listener below can send it.
        super.setData(data);
        
        String label = (String) data.get("label");
        final String value = (String) data.get("value");
        Boolean selected = (Boolean) data.get("selected");
        
        checkboxView.setText(label);
        // The listener is removed before setChecked, so applying the state from new data does not
        // send a selection; it is attached again afterwards.
        checkboxView.setOnCheckedChangeListener(null);
        checkboxView.setChecked(selected);
        checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Fires on every change, whether checked or unchecked, always with the same
                // "selected" and "option" arguments plus this row's value.
                notifySelectionDelegate("selected", "option", value);
            }
        });
    }

}

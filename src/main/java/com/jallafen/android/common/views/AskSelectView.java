package com.jallafen.android.common.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

/**
 * Row showing the chosen recipient, or the hint (else the prompt) while none is chosen. A tap
 * asks the delegate to open the recipient list.
 */
public class AskSelectView extends ItemView {

    @PIView
    private TextView labelView;

    public AskSelectView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_ask_select);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySelectionDelegate("pressed", "button", "recipient");
            }
        });
    }

    /**
     * Reads "label", "value", "hint" and "prompt".
     */
    @Override
    public void setData(Map data) {
        super.setData(data);
        String label = getLabel();
        if (StringUtils.stringNotNullOrEmpty(label)) {
            labelView.setText(label);
            labelView.setEnabled(true);
        } else {
            String hint = (String) data.get("hint");
            labelView.setText(StringUtils.stringNotNullOrEmpty(hint) ? hint : (String) data.get("prompt"));
            // Disabled text is drawn in the hint colour.
            labelView.setEnabled(false);
        }
    }

    public String getLabel() {
        return data == null ? null : (String) data.get("label");
    }

    public String getValue() {
        return data == null ? null : (String) data.get("value");
    }
}

package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Multi-line text row of the ask screen. Every change the user types is passed to the delegate
 * as ("changed", "text", text); text set through setData is not.
 */
public class AskTextView extends ItemView {

    @PIView
    private EditText inputView;

    private boolean settingData;

    public AskTextView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_ask_text);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingData) {
                    notifySelectionDelegate("changed", "text", s.toString());
                }
            }
        });
    }

    /**
     * Reads "value", "hint" and the Integer line counts "lines", "minLines" and "maxLines". The
     * maximum is never set below the minimum.
     */
    @Override
    public void setData(Map data) {
        super.setData(data);
        settingData = true;
        inputView.setText((String) data.get("value"));
        settingData = false;
        inputView.setHint((String) data.get("hint"));
        Integer lines = (Integer) data.get("lines");
        Integer minLines = (Integer) data.get("minLines");
        Integer maxLines = (Integer) data.get("maxLines");
        if (lines != null) {
            inputView.setLines(lines);
        }
        if (minLines != null) {
            inputView.setMinLines(minLines);
        }
        if (maxLines != null) {
            inputView.setMaxLines(Math.max(maxLines, minLines != null ? minLines : lines != null ? lines : 1));
        }
    }

    /**
     * The text as typed; "" when empty.
     */
    public String getValue() {
        return inputView.getText().toString();
    }
}

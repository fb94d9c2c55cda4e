/*
 * Wraps an EditText and a label TextView that are bound when setupUI inflates the layout, and
 * offers setters for text, label, hint and number type. setupUI runs from each constructor, so a
 * subclass override runs before that subclass's own field initialisers. Numeric input is set only
 * outside the layout editor preview.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Number field with a label beside it. Subclasses inflate their own layout in setupUI; it must
 * hold the same input and label views.
 */
public class DSEditText extends LinearLayout {

    @PIView
    protected EditText input;

    @PIView
    protected TextView label;

    private SimpleTextWatcher simpleTextWatcher;

    public DSEditText(Context context) {
        super(context);
        setupUI(context);
    }

    public DSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_edit_text);
        if (isInEditMode()) {
            return;
        }
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public EditText getInputEditText() {
        return input;
    }

    /**
     * Never null: an empty field gives "".
     */
    public String getInputText() {
        return input.getText().toString();
    }

    public void setInputText(String text) {
        input.setText(text);
    }

    public TextView getLabel() {
        return label;
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    /**
     * Replaces the whole input type with the number class plus the decimal flag, so a decimal
     * point can be typed.
     */
    public void setAsDecimal() {
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * Replaces the watcher set by an earlier call, so only one is told of changes.
     */
    public void setSimpleTextWatcher(SimpleTextWatcher watcher) {
        // The previous watcher is kept so it can be removed here; passing null just removes it.
        if (simpleTextWatcher != null) {
            input.removeTextChangedListener(simpleTextWatcher);
        }
        simpleTextWatcher = watcher;
        if (watcher != null) {
            input.addTextChangedListener(watcher);
        }
    }

    /**
     * Unlike setSimpleTextWatcher, watchers added here accumulate, and this class never removes
     * them.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        input.addTextChangedListener(watcher);
    }
}

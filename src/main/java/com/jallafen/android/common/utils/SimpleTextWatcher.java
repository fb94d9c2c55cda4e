package com.jallafen.android.common.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that hands only the new text, as a String, to onTextChanged(String).
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void onTextChanged(String string);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

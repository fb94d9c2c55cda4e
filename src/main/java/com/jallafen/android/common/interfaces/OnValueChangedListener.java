package com.jallafen.android.common.interfaces;

public interface OnValueChangedListener {
    /**
     * object names the value, e.g. "time" or "time_set".
     */
    void onValueChanged(double value, String object);
}

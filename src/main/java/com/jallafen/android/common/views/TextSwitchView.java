package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.jallafen.android.common.R;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.fonts.FontManager;

/**
 * A settings row: the label on the left, the on/off switch on the right. Being a Switch, it calls
 * its OnCheckedChangeListener only when the state really flips.
 */
public class TextSwitchView extends Switch {

    public TextSwitchView(Context context) {
        super(context);
        setupUI(context);
    }

    public TextSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TextSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        int pad = DeviceInfo.dip(15, context);
        setPadding(pad, pad, pad, pad);
        setTextSize(16);
        if (!isInEditMode()) {
            setTypeface(FontManager.getSharedInstance().getTypeface(context, context.getString(R.string.font_roboto_regular)));
        }
    }
}

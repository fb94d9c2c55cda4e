package com.jallafen.android.common.calendar;

import com.jallafen.android.common.interfaces.ISelectAdapter;

/**
 * A calendar page (month or week) that can select a day; getSelectValue identifies the page.
 */
public interface ISelectView extends ISelectAdapter {
    int getSelectValue();
}

package com.jallafen.android.common.interfaces;

import org.joda.time.DateTime;

/**
 * Something that can mark a day as selected; true when it took the day.
 */
public interface ISelectAdapter {
    boolean setSelectDay(DateTime day);
}

package com.jallafen.android.common.utils;

import org.joda.time.base.BaseDateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

/**
 * The current time in the device zone, with a lenient Gregorian chronology (as
 * DateUtils.getLenientDay).
 */
public class ResolvedDateTime extends BaseDateTime {

    public ResolvedDateTime() {
        super(LenientChronology.getInstance(GregorianChronology.getInstance()));
    }
}

/*
 * Lets the user pick a workout date (as a day of the year) plus a 12-hour time and AM/PM, using
 * three NumberPickers and a Switch bound from an inflated layout. All input goes into one
 * Calendar, mCurrentDate. A picker change is applied to a scratch copy, mTempDate, so that a wrap
 * such as 59→0 carries into the next unit. The result is then copied back and the pickers and
 * switch are synced to it. Both picker and switch changes end in notifyDateTimeChanged, which
 * fires an accessibility event and the optional listener registered through init.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WorkoutTimePicker extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	@PIView
	private NumberPicker dateMonthPicker;
	@PIView
	private NumberPicker hourPicker;
	@PIView
	private NumberPicker minutePicker;
	@PIView
	private Switch amPmSwitch;
	
	public static interface OnDateTimeChangedListener {
        void onDateTimeChanged(WorkoutTimePicker view, int dayOfMonth, int hour,
                int min);
    }

    private OnDateTimeChangedListener mOnDateTimeChangedListener;
	
	/**
	 * A single static instance pads values to two digits for every picker in every instance of
	 * this view.
	 */
	private static TwoDigitFormatter sTwoDigitFormatter = new TwoDigitFormatter();
	
	/**
	 * The selected date and time, and the only source read by the getters and the listener
	 * callback.
	 */
	private Calendar mCurrentDate;
	/**
	 * Scratch calendar used to apply a picker delta, so the calendar can carry overflow between
	 * fields before the result is copied back.
	 */
	private Calendar mTempDate;
	private Locale mCurrentLocale;
	private int mNumberOfMonths;
	private String[] mShortMonths;
	/**
	 * One label per day of the year, built lazily in getDayInYearMax and shown by dateMonthPicker
	 * in place of the raw day number.
	 */
	private String[] mShortDayMonths;
	
	/**
	 * The switch maps checked to PM and unchecked to AM, then sets AM_PM directly on mCurrentDate;
	 * the hour and minute fields are left as they are.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			mCurrentDate.set(Calendar.AM_PM, Calendar.PM);
			
		} else {
			mCurrentDate.set(Calendar.AM_PM, Calendar.AM);
			
		}
		notifyDateTimeChanged();
	}
	
	public WorkoutTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context, attrs);
	}

	public WorkoutTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context, attrs);
	}

	/**
	 * Inflation must come first because it binds the annotated fields. setCurrentLocale must run
	 * before getDayInYearMax, because that method reads mCurrentDate and mShortMonths.
	 */
	protected void setupUI(Context context, AttributeSet attrs) {
		PowerInflater.inflate(this, context, R.layout.view_workout_time_picker);

		setCurrentLocale(Locale.getDefault());
		
		NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Start from the current selection so that only the changed field moves; mTempDate
                // keeps no state between calls.
                mTempDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
                // take care of wrapping of days, hours and minutes
                if (picker == dateMonthPicker) {
                    int maxDayOfMonth = mTempDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                    // When the picker wraps, for example 365→1 in a non-leap year, one day is
                    // added rather than subtracting 364. The selection therefore moves to the next
                    // day instead of jumping back to the start of the same year.
                    if (oldVal == maxDayOfMonth && newVal == 1) {
                        mTempDate.add(Calendar.DAY_OF_YEAR, 1);
                    } else if (oldVal == 1 && newVal == maxDayOfMonth) {
                        mTempDate.add(Calendar.DAY_OF_YEAR, -1);
                    } else {
                        mTempDate.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
                    }
                } else if (picker == hourPicker) {
                    if (oldVal == 12 && newVal == 1) {
                        mTempDate.add(Calendar.HOUR, 1);
                    } else if (oldVal == 1 && newVal == 12) {
                        mTempDate.add(Calendar.HOUR, -1);
                    } else {
                        mTempDate.add(Calendar.HOUR, newVal - oldVal);
                    }
                } else if (picker == minutePicker) {
                    // For example, 10:59 with the minute picker wrapping to 0 adds one minute, so
                    // the calendar rolls to 11:00 and the hour carries over.
                    if(oldVal == 59 && newVal == 0) {
                    	mTempDate.add(Calendar.MINUTE, 1);
                    } else if (oldVal == 0 && newVal == 59) {
                    	mTempDate.add(Calendar.MINUTE, -1);
                    } else {
                    	mTempDate.add(Calendar.MINUTE, newVal - oldVal);
                    }
                }
                // The four fields are copied back individually through setDate rather than as a
                // single millisecond value.
                setDate(mTempDate.get(Calendar.DAY_OF_YEAR), mTempDate.get(Calendar.HOUR), mTempDate.get(Calendar.MINUTE), mTempDate.get(Calendar.AM_PM));
                // Only the day and hour pickers are refreshed here, since a minute carry can
                // change them; the minute picker already shows newVal.
                dateMonthPicker.setValue(mCurrentDate.get(Calendar.DAY_OF_YEAR));
                hourPicker.setValue(mCurrentDate.get(Calendar.HOUR));
                // The listener is detached while syncing the switch, so a carry across noon or
                // midnight does not fire onCheckedChanged and notify twice.
                amPmSwitch.setOnCheckedChangeListener(null);
                amPmSwitch.setChecked(mCurrentDate.get(Calendar.AM_PM) == Calendar.PM);
                amPmSwitch.setOnCheckedChangeListener(WorkoutTimePicker.this);
                notifyDateTimeChanged();
            }

        };
        
        dateMonthPicker.setMinValue(1);
        // The upper bound is 365 or 366 and matches the length of mShortDayMonths, which
        // setDisplayedValues requires.
        dateMonthPicker.setMaxValue(getDayInYearMax());
        dateMonthPicker.setDisplayedValues(mShortDayMonths);
        setupPicker(dateMonthPicker, onChangeListener);
        
        hourPicker.setMinValue(1);
        hourPicker.setMaxValue(12);
        setupPicker(hourPicker, onChangeListener);
        
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        setupPicker(minutePicker, onChangeListener);
        
        // initialize to current date
        mCurrentDate.setTimeInMillis(System.currentTimeMillis());
        // No listener is registered at this point, so nothing is notified during setup.
        init(mCurrentDate.get(Calendar.DAY_OF_YEAR), mCurrentDate.get(Calendar.HOUR), mCurrentDate.get(Calendar.MINUTE), mCurrentDate.get(Calendar.AM_PM), null);
        if(mCurrentDate.get(Calendar.AM_PM) == Calendar.PM) {
        	amPmSwitch.setChecked(true);
        } else {
        	amPmSwitch.setChecked(false);
        }
        // The listener is attached only after the initial setChecked, so setting the starting
        // state does not trigger onCheckedChanged.
        amPmSwitch.setOnCheckedChangeListener(this);
        
        // re initialise
        setCurrentDate();
	}
	
	/**
	 * Returns 366 when the current calendar year is a leap year, otherwise 365. On the first call
	 * it also builds the labels from mShortMonths. For example, index 31 is day 32, which is
	 * February 1, so with English short names its label is "Feb 1".
	 */
	private int getDayInYearMax() {
		int maxDays = 365;
		if(((GregorianCalendar)GregorianCalendar.getInstance()).isLeapYear(mCurrentDate.get(Calendar.YEAR))) {
			maxDays = 366;
		}

        // build the "month day" labels once
        if (mShortDayMonths == null) {
            mShortDayMonths = new String[maxDays];
            Calendar tempDate = Calendar.getInstance();
            for (int i = 0; i < maxDays; i++) {
            	tempDate.set(Calendar.DAY_OF_YEAR, i+1);
            	String month = mShortMonths[tempDate.get(Calendar.MONTH)];
                mShortDayMonths[i] = month + ' ' + tempDate.get(Calendar.DAY_OF_MONTH);
            }
        }

		return maxDays;
	}

	/**
	 * The accessibility event is always sent; the callback is called only if a listener was
	 * registered through init.
	 */
	private void notifyDateTimeChanged() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (mOnDateTimeChangedListener!= null) {
        	mOnDateTimeChangedListener.onDateTimeChanged(this, getDayInYear(), getHour(), getMinute());
        }
	}

	private void setupPicker(NumberPicker picker, NumberPicker.OnValueChangeListener onChangeListener) {
        picker.setFormatter(sTwoDigitFormatter);
        picker.setOnValueChangedListener(onChangeListener);
        // Holding a picker steps its value every 100 ms.
        picker.setOnLongPressUpdateInterval(100);
    }

	/**
	 * Sets the date first and then stores the listener, which may be null. Setting the date does
	 * not notify.
	 */
	public void init(int dayOfMonth, int hour, int minute, int aMPM, OnDateTimeChangedListener onDateTimeChangedListener) {
		setDate(dayOfMonth, hour, minute, aMPM);
		this.mOnDateTimeChangedListener = onDateTimeChangedListener;
	}

	/**
	 * The first argument is applied as DAY_OF_YEAR and the hour as the 12-hour HOUR field. This
	 * method updates only the calendar: no pickers are changed and no one is notified.
	 */
	public void setDate(int dayOfMonth, int hour, int minute, int amOrInt) {
		mCurrentDate.set(Calendar.DAY_OF_YEAR, dayOfMonth);
		mCurrentDate.set(Calendar.HOUR, hour);
		mCurrentDate.set(Calendar.MINUTE, minute);
		mCurrentDate.set(Calendar.AM_PM, amOrInt);
	}
	
	/**
	 * Replaces mCurrentDate with a new calendar for the current time and pushes its values into
	 * all four controls. If the switch's checked state changes, onCheckedChanged runs, because its
	 * listener is already attached.
	 */
	public void setCurrentDate() {
		mCurrentDate = Calendar.getInstance();
		dateMonthPicker.setValue(mCurrentDate.get(Calendar.DAY_OF_YEAR));
		hourPicker.setValue(mCurrentDate.get(Calendar.HOUR));
		minutePicker.setValue(mCurrentDate.get(Calendar.MINUTE));
		amPmSwitch.setChecked(mCurrentDate.get(Calendar.AM_PM) == Calendar.AM? false: true);
	}
	
	/**
	 * Converts to a calendar for the given locale while keeping the same instant; a null input
	 * just yields a new calendar for the current time.
	 */
	private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
		if (oldCalendar == null) {
            return Calendar.getInstance(locale);
        } else {
            final long currentTimeMillis = oldCalendar.getTimeInMillis();
            Calendar newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
            return newCalendar;
        }
	}
	
	/**
	 * The first call always proceeds because mCurrentLocale starts as null. Later calls with an
	 * equal locale return without rebuilding anything.
	 */
	private void setCurrentLocale(Locale locale) {
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
        mTempDate = getCalendarForLocale(mTempDate, locale);
        mCurrentDate = getCalendarForLocale(mCurrentDate, locale);

        // MONTH is zero-based, so a maximum of 11 gives 12 months.
        mNumberOfMonths = mTempDate.getActualMaximum(Calendar.MONTH) + 1;
        mShortMonths = new DateFormatSymbols().getShortMonths();

        if (usingNumericMonths()) {
            // the locale's month names are numeric, so label months 1..n
            mShortMonths = new String[mNumberOfMonths];
            for (int i = 0; i < mNumberOfMonths; ++i) {
                mShortMonths[i] = String.format("%d", i + 1);
            }
        }
    }
	
	/**
	 * Checks only the first character of the January short name; if it is a digit, the month names
	 * are replaced with "1".."n".
	 */
	private boolean usingNumericMonths() {
        return Character.isDigit(mShortMonths[Calendar.JANUARY].charAt(0));
    }
	
	// Getters
	
	public int getDayInYear() {
		return mCurrentDate.get(Calendar.DAY_OF_YEAR);
	}
	
	public int getHour() {
		// Calendar.HOUR is the 12-hour field, in the range 0–11.
		return mCurrentDate.get(Calendar.HOUR);
	}
	
	public int getAMPM() {
		return mCurrentDate.get(Calendar.AM_PM);
	}
	
	public int getMinute() {
		return mCurrentDate.get(Calendar.MINUTE);
	}
	
	public static TwoDigitFormatter getTwoDigitFormatter() {
		return sTwoDigitFormatter;
	}
	
	/**
     * Use a custom NumberPicker formatting callback to use two-digit
     * strings like "01" instead of "1".
     */
    static class TwoDigitFormatter implements NumberPicker.Formatter {
        /**
         * The same builder backs mFmt, so each call writes its output into this buffer.
         */
        final StringBuilder mBuilder = new StringBuilder();
        
        char mZeroDigit;
        java.util.Formatter mFmt;
        final Object[] mArgs = new Object[1];

        TwoDigitFormatter() {
            final Locale locale = Locale.getDefault();
            init(locale);
        }

        private void init(Locale locale) {
            mFmt = createFormatter(locale);
            mZeroDigit = getZeroDigit(locale);
        }
        
        @Override
        public String format(int value) {
            final Locale currentLocale = Locale.getDefault();
            if (mZeroDigit != getZeroDigit(currentLocale)) {
                init(currentLocale);
            }
            mArgs[0] = value;
            // Clearing the shared buffer first means mFmt.toString() returns only this value, not
            // earlier output.
            mBuilder.delete(0, mBuilder.length());
            // Pads to two digits, so 7 becomes "07" and 42 stays "42".
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }
        
        private java.util.Formatter createFormatter(Locale locale) {
            return new java.util.Formatter(mBuilder, locale);
        }
        
        private static char getZeroDigit(Locale locale) {
        	return "0".charAt(0);
        }
    }
    
}

package com.jallafen.android.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;

import org.joda.time.Period;

/**
 * A simple dialog containing an {@link com.jallafen.android.common.views.dialogviews.HourMinuteSecondView}.
 */
public class HourMinuteSecondPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * The callback interface used to indicate the user is done filling in
	 * the time (they clicked on the 'Done' button).
	 */
	public interface OnTimeSetListener {

		/**
		 * @param view   The view associated with this listener.
		 */
		void onTimeSet(HourMinuteSecondView view);
	}

	private static final String HOUR = "hour";
	private static final String MINUTE = "minute";
	private static final String SECOND = "second";

	private final HourMinuteSecondView mTimePicker;
	private final OnTimeSetListener mCallback;

	/**
	 * @param context Parent.
	 * @param callBack How parent is notified.
	 */
	public HourMinuteSecondPickerDialog(Context context, OnTimeSetListener callBack) {
		// Theme 0 selects the default alert dialog theme of the context.
		super(context, 0);
		Context mContext = getContext();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so no parent layout params are applied; the dialog owns the
		// view through setView.
		View view = inflater.inflate(R.layout.dialog_hour_minute_second_picker, null);
		setView(view);
		mCallback = callBack;

		setButton(BUTTON_POSITIVE, mContext.getText(R.string.date_time_done), this);
		setButton(BUTTON_NEGATIVE, mContext.getText(R.string.date_time_cancel), this);
		setIcon(0);

		// The layout must contain a HourMinuteSecondView with id timePicker, or later calls on
		// mTimePicker fail.
		mTimePicker = (HourMinuteSecondView) view.findViewById(R.id.timePicker);
	}
	
	/**
	 * Sets the time to the dialog display.
	 * @param totalMilli Total number of milliseconds
	 */
	public void setTotalTimeMillis(long totalMilli) {
		// Joda's duration constructor fills only hours, minutes, seconds and millis, so hours can
		// exceed 23 and millis are dropped: 90,000,000 ms gives 25 h 0 m 0 s.
		Period p = new Period(totalMilli);
		mTimePicker.setTime(p.getHours(), p.getMinutes(), p.getSeconds());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the Done button notifies; Cancel just dismisses.
		if (mCallback != null && which == BUTTON_POSITIVE) {
			tryNotifyTimeSet();
		}
	}

	private void tryNotifyTimeSet() {
		if (mCallback != null) {
			// Focus is cleared before the callback reads values from the view.
			mTimePicker.clearFocus();
			mCallback.onTimeSet(mTimePicker);
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// The picked time is saved under these keys and read back in onRestoreInstanceState; both
		// must use the same keys.
		state.putInt(HOUR, mTimePicker.getCurrentHour());
		state.putInt(MINUTE, mTimePicker.getCurrentMinute());
		state.putInt(SECOND, mTimePicker.getCurrentSecond());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key reads as 0.
		mTimePicker
				.setTime(savedInstanceState.getInt(HOUR), savedInstanceState.getInt(MINUTE), savedInstanceState.getInt(SECOND));
	}
}

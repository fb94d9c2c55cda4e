/*
 * Inflates a week-header layout into itself, then fills its weekHolder row with seven equally
 * weighted, centered day-name labels. setupWeek uses weekHolder from that inflate call, so it must
 * run after it.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class WeekDayHeader extends LinearLayout {

	@PIView
	private LinearLayout weekHolder;

	public WeekDayHeader(Context context) {
		super(context);
		setupUI(context);
	}

	public WeekDayHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public WeekDayHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}

	public void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_week_header);
		setupWeek();
	}

	public void setupWeek() {
		// Each label has width 0 and weight 1, so the seven share the row evenly.
		// DateUtils.getDayString receives 1 through 7, so i = 0 asks for index 1. The text size of
		// 10 is set in dip, so the user's font scaling does not change it.
		for (int i = 0; i < 7; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 1);
			params.gravity = Gravity.CENTER;
			TextView dayOfWeek = new TextView(weekHolder.getContext());
			dayOfWeek.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			dayOfWeek.setText(DateUtils.getDayString(i + 1));
			dayOfWeek.setGravity(Gravity.CENTER);
			weekHolder.addView(dayOfWeek, params);
		}
	}

}

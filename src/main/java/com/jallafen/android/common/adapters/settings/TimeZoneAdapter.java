/*
 * Shows time zone strings as check box rows and tracks one selected zone, matched by suffix so
 * that a short name can select a full row. Taps reach onItemClick, which stores the tapped row's
 * text. filter builds a new adapter from the matching rows and keeps the current selection.
 * getSelected turns the stored value into a full row text.
 */
package com.jallafen.android.common.adapters.settings;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneAdapter extends PowerArrayObjectViewAdapter<String, FrameLayout> implements AdapterView.OnItemClickListener {

	/**
	 * Pixel sizes are computed once, when the class loads, from the application's display density.
	 */
	static private int sCellPadding = DeviceInfo.dip(10, Application.getInstance());
	static private int sNotJellyBeanPadding = DeviceInfo.dip(30, Application.getInstance());

	private String mSelectedZone = "";

	public TimeZoneAdapter(String[] timeZones, String selectedTimeZone) {
		super(FrameLayout.class, String.class, timeZones);
		mSelectedZone = selectedTimeZone;
	}

	public TimeZoneAdapter(String selectedTimeZone) {
		this(Application.getInstance().getResources().getStringArray(R.array.time_zones), selectedTimeZone);
	}

	@Override public void setViewData(FrameLayout cell, int position) {

		cell.setBackgroundResource(android.R.color.white);

		CheckBox checkBox;
		// A cell with no child is new and gets its check box built here; a recycled cell already
		// holds one at index 0.
		if (cell.getChildCount() == 0) {
			checkBox = new CheckBox(cell.getContext());
			checkBox.setMinimumHeight(DeviceInfo.dip(50, checkBox.getContext()));
			checkBox.setTextSize(18); // sp

			// The check box takes no clicks and no focus, so taps go to the list row and reach
			// onItemClick.
			checkBox.setClickable(false);
			checkBox.setFocusable(false);

			checkBox.setTextColor(Application.getColorForResource(R.color.black));

			int startPadding = sCellPadding;
			if (!DeviceInfo.isAboveOrEqualToApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				startPadding = sNotJellyBeanPadding;
			}

			checkBox.setPadding(startPadding, sCellPadding / 2, sCellPadding, sCellPadding / 2);

			int leftPadding = DeviceInfo.dip(10, cell.getContext());
			cell.setPadding(leftPadding, 0, 0, 0);

			cell.addView(checkBox);
		} else { // recycled one
			checkBox = (CheckBox) cell.getChildAt(0);
		}

		String timeZoneText = getItem(position);
		checkBox.setText(timeZoneText);
		if (StringUtils.stringNotNullOrEmpty(mSelectedZone)) {
			// A row is checked when its text ends with the stored zone, e.g. a stored "Zone"
			// checks the row "(offset) Zone".
			checkBox.setChecked(timeZoneText.endsWith(mSelectedZone));
		} else {
			checkBox.setChecked(false);
		}
	}

	public TimeZoneAdapter filter(String query) {
		List<String> results = new ArrayList<String>();

		// An empty query matches every row, since every string contains the empty string.
		if (this.getCount() > 0) {
			for (int i = 0; i < this.getCount(); i += 1) {
				String timeZone = getItem(i);

				// Need to change both to lowercase to ensure we get a filter result
				if (timeZone.toLowerCase().contains(query.toLowerCase())) {
					results.add(timeZone);
				}
			}
		}

		String[] resultArray = new String[results.size()];
		resultArray = results.toArray(resultArray);

		return new TimeZoneAdapter(resultArray, mSelectedZone);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectedZone = getItem(position);
		this.notifyDataSetChanged();
	}

	public String getSelected() {
		// Verify that we have a valid item
		if (!StringUtils.stringNotNullOrEmpty(mSelectedZone)) {
			return null;
		}
		// A value starting with "(" is taken as a full row text and returned as is. Any other
		// value is matched as the ending of a row, so "Zone" returns "(offset) Zone", or null when
		// no row ends with it.
		if (!mSelectedZone.startsWith("(")) {
			for (int i = 0; i < this.getCount(); i += 1) {
				String item = getItem(i);
				if (item.endsWith(mSelectedZone)) {
					return item;
				}
			}

			return null;
		} else {
			return mSelectedZone;
		}
	}

	public void setSelected(String zone) {
		mSelectedZone = zone;
	}
}

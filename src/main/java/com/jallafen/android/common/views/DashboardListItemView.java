/*
 * A list row showing a title and an optional month/year line. It is styled either as an action-bar
 * header, with white text and left padding, or as a drop-down item, with a selectable background,
 * black text, even padding and the month/year line hidden.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class DashboardListItemView extends LinearLayout {

    @PIView
    private TextView title;

    @PIView
    private TextView monthYear;

    /**
     * Computed once when the class loads, as 10 dip converted with the application context, and
     * shared by all instances.
     */
    private static int padding = DeviceInfo.dip(10,
            Application.getInstance());

    public DashboardListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public DashboardListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DashboardListItemView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_dashboard_item_view);
        setOrientation(LinearLayout.VERTICAL);
        // Uses AbsListView layout params so the row can be returned directly as an adapter item
        // view.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Makes the line visible again, since setAsDropDown may have hidden it.
     */
    public void setMonthYear(String monthYear) {
        this.monthYear.setVisibility(VISIBLE);
        this.monthYear.setText(monthYear);
    }

    public void setAsActionBar() {
        title.setTextColor(Application.getColorForResource(android.R.color.white));
        monthYear.setVisibility(VISIBLE);
        setPadding(padding, 0, 0, 0);
    }

    /**
     * Padding on all four sides, versus left-only in setAsActionBar. Calling one style after the
     * other fully overrides the padding, colour and month visibility, but not the background.
     */
    public void setAsDropDown() {
        setBackgroundResource(R.drawable.selectable_background);
        title.setTextColor(Application.getColorForResource(R.color.black));
        monthYear.setVisibility(GONE);
        setPadding(padding, padding, padding, padding);
    }
}

/*
 * Lets the user pick a plan start date from a spinner listing the next seven days, beginning with
 * today. The inner adapter builds one map per day, holding the formatted date under both "id" and
 * "text". The spinner setup hook installs the adapter and preselects the first entry, and
 * onItemSelected replaces selectedDate with whichever map the user picks. getSelectedDate hands
 * back only that entry's text, so callers get the display string rather than a Date.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanStartDateView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private static final String TAG = PlanStartDateView.class.getSimpleName();

    protected Map selectedDate;

    @PIView
    private Spinner spinnerView;

    protected Plan mPlan;


    public PlanStartDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }


    public PlanStartDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }


    /**
     * mPlan is stored before setupUI runs, so anything inflation triggers already sees it; the
     * layout constructors leave it null.
     */
    public PlanStartDateView(Context context, Plan plan) {
        super(context);
        mPlan = plan;
        setupUI(context);
    }


    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_date);
    }


    @SuppressWarnings("unused")
    @PIMethod
    private void setupSpinnerView(Spinner spinnerView) {
        PlanStartWorkoutsAdapter adapter = new PlanStartWorkoutsAdapter(mPlan, getContext());
        spinnerView.setAdapter(adapter);
        spinnerView.setOnItemSelectedListener(this);
        // Starts with today's entry, so getSelectedDate returns today before any selection event
        // arrives.
        selectedDate = (Map) adapter.getItem(0);
    }


    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        PlanStartWorkoutsAdapter adapter = (PlanStartWorkoutsAdapter) spinnerView.getAdapter();
        // Each selection overwrites the previous one; onNothingSelected leaves the last choice in
        // place.
        selectedDate = (Map) adapter.getItem(position);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
        // do nothing
    }


    /**
     * Returns the chosen day's display text, or null while the spinner hook has not yet stored a
     * first entry.
     */
    public String getSelectedDate() {
        if (selectedDate == null)
            return null;
        else
            return (String) selectedDate.get("text");
    }


    private class PlanStartWorkoutsAdapter extends BaseAdapter {

        protected List dates;


        public PlanStartWorkoutsAdapter(Plan plan, Context context) {
            // the next seven days, starting today
            SimpleDateFormat format = new SimpleDateFormat("EEEE, LLLL dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            dates = new ArrayList<Map>();
            // Seven passes: today is index 0 and each pass adds one day, with Calendar carrying
            // over month and year ends, so the last entry is six days ahead.
            for (int i = 0; i < 7; i++) {
                String text = format.format(calendar.getTime());
                HashMap<String, String> item = new HashMap<String, String>();
                // The same string is stored as id and text; getItemId below returns 0 for every
                // row rather than reading it.
                item.put("id", text);
                item.put("text", text);
                dates.add(item);

                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

        }


        @Override
        public int getCount() {
            return dates.size();
        }


        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // inflate a view to use
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            String text = (String) ((Map) getItem(position)).get("text");
            ((TextView) convertView).setText(text);

            return convertView;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate a view for the spinner
            TextView textView = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);

            Map user = (Map) getItem(position);

            String text = (String) user.get("text");

            textView.setText(text);

            return textView;
        }
    }
}

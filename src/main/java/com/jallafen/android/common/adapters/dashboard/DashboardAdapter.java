/*
 * Shows dashboard titles taken from a string-array resource, each drawn with one shared month and
 * year. The selected item is drawn in action-bar form and the open list in drop-down form. The
 * month and year setters change that shared state and call notifyDataSetChanged so visible rows
 * redraw with the new values. refresh asks for the user plan index and attaches promise callbacks.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DashboardListItemView;
import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.Arrays;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class DashboardAdapter extends PowerObjectViewAdapter<List<String>, String, DashboardListItemView>
{
    private int mMonth;
    private int mYear;

    public DashboardAdapter(int month, int year)
    {
        // The items are exactly the strings of the dashboard_titles array, read through the
        // Application singleton, so the resources must be available when the adapter is built.
        super(DashboardListItemView.class, Arrays.asList(Application.getInstance().getResources().getStringArray(com.jallafen.android.common.R.array.dashboard_titles)));

        mMonth = month;
        mYear = year;
    }

    @Override
    public void setViewData(DashboardListItemView view, int position)
    {
        view.setTitle(mObjects.get(position));
        view.setMonthYear(DateUtils.getMonthYearString(mMonth, mYear));
        view.setAsActionBar();
    }

    /**
     * Drop-down rows reuse convertView through PowerAdapterUtils and get the same title and
     * month-year text as setViewData, but are styled with setAsDropDown instead of setAsActionBar.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        DashboardListItemView listItemView = PowerAdapterUtils.getView(DashboardListItemView.class, parent.getContext(), convertView);
        listItemView.setMonthYear(DateUtils.getMonthYearString(mMonth, mYear));
        listItemView.setTitle(mObjects.get(position));
        listItemView.setAsDropDown();

        return listItemView;
    }

    public void setMonth(int month)
    {
        mMonth = month;
        // Unlike setMonthYear, this stores the month as given with no wrapping.
        notifyDataSetChanged();
    }

    public void setYear(int year)
    {
        mYear = year;
        notifyDataSetChanged();
    }

    public void setMonthYear(int month, int year)
    {
        // A negative month is wrapped once by adding 12 while the year stays as passed, so -1
        // becomes 11; a value of -13 would still be negative after this.
        mMonth = ((month < 0) ? (month + 12) : (month));
        mYear = year;

        notifyDataSetChanged();
    }

    public int getMonth()
    {
        return mMonth;
    }

    public int getYear()
    {
        return mYear;
    }

    public void refresh()
    {
        requestUserPlans();
    }

    private void requestUserPlans()
    {
        // Requests the user plan index with the PriorityCache policy and chains done, fail and
        // always callbacks on the returned promise.
        UserPlan.index(null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback()
        {
            @Override
            public void onDone(Object result)
            {
            }
        })
        .fail(new FailCallback()
        {
            @Override
            public void onFail(Object rejection)
            {
            }
        })
        .always(new AlwaysCallback()
        {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected)
            {
            }
        });
    }
}

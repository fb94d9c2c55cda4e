/*
 * Lists the workouts of one day. refreshData reads the day's CalendarDay from CalendarCache, joins
 * the scheduled workouts followed by the additional ones into the item list, and notifies the
 * stats listener, adapter observers and any pending observer. Headers split rows into a scheduled
 * section (id 0) and an additional section (id 1) by comparing the position with the scheduled
 * count. Rows are GroupCell views of three types, chosen by matching the workout name against
 * resource strings. Each row's view id is its position, which onClick passes on to the item click
 * listener.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WorkoutDayAdapter extends PowerObjectViewAdapter<List<UserWorkoutObject>, UserWorkoutObject, GroupCell>
        implements StickyListHeadersAdapter,View.OnClickListener
{
    private DateTime                   mDay;
    private UserWorkoutStatsView.UserStatsChangedListener mListener;

    protected List<UserWorkoutObject> mScheduledObjects;
    protected List<UserWorkoutObject> mAdditionalObjects;

    private AdapterView.OnItemClickListener   mOnItemClickListener;
    /**
     * Observer saved by setDataSetObserver when it saw at most one item; refreshData calls it
     * after each reload.
     */
    private DataSetObserver            mObserver;

    public WorkoutDayAdapter(DateTime day, UserWorkoutStatsView.UserStatsChangedListener listener)
    {
        // The superclass starts with no list; init fills it through refreshData.
        super(GroupCell.class);

        mDay = day;
        mListener = listener;
        init();
    }

    private void init()
    {
        refreshData();
    }

    /** Refresh data for this day */
    public void refreshData()
    {
        CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDay);

        mScheduledObjects  = calendarDay.getScheduledWorkouts();
        mAdditionalObjects = calendarDay.getAdditionalWorkouts();

        List<UserWorkoutObject> items = new ArrayList<UserWorkoutObject>();
        // Scheduled items go first so that getHeaderId's index cutoff matches: with 2 scheduled
        // and 3 additional, positions 0–1 get header 0 and positions 2–4 get header 1.
        items.addAll(mScheduledObjects);
        items.addAll(mAdditionalObjects);

        setObjects(items);
        notifyStatsChanged();
        notifyDataSetChanged();

        // The saved observer is not cleared here, so it fires on every later refresh until
        // setDataSetObserver replaces or clears it.
        if(mObserver != null)
            mObserver.onChanged();
    }

    private void notifyStatsChanged(){
        if (mListener!=null) {
            // The listener receives the whole combined list, scheduled and additional together.
            mListener.userStatsChanged(mObjects);
        }
    }

    public void setDataSetObserver(DataSetObserver setObserver)
    {
        //Notify right away when there is more than one item, otherwise keep the observer for the next refresh
        if(getCount() > 1)
        {
            // With more than one item the caller is notified at once and any earlier saved
            // observer is dropped.
            mObserver = null;
            setObserver.onChanged();
        }
        else
        {
            mObserver = setObserver;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup)
    {
        // A new header view is built on every call; the passed view is never reused.
        TypefacedTextView textView = new TypefacedTextView(viewGroup.getContext());

        //First header: scheduled workouts
        if(getHeaderId(position) == 0)
        {
            textView.setText(viewGroup.getContext().getString(R.string.scheduled_workout));
        }
        //Any other header: additional workouts
        else
        {
            textView.setText(viewGroup.getContext().getString(R.string.additional_workouts));
        }

        textView.setTextSize(14);

        textView.setFontName(viewGroup.getResources().getString(R.string.font_roboto_light));
        textView.setTextColor(viewGroup.getResources().getColor(R.color.workout_day_header_color));

        int pad = DeviceInfo.dip(5, viewGroup.getContext());

        textView.setPadding(pad * 2, pad, pad, pad);
        textView.setBackgroundColor(viewGroup.getResources().getColor(R.color.section_header_light_color));

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.LEFT);

        return textView;
    }

    @Override
    public long getHeaderId(int position)
    {
        long headerId = 0;

        if(mScheduledObjects == null)
        {
            // With no scheduled list, only position 0 falls in the scheduled section.
            headerId = (position == 0) ? 0 : 1;
        }
        else
        {
            headerId = (position < mScheduledObjects.size()) ? 0 : 1;
        }

        return headerId;
    }

    @Override
    public GroupCell getView(int position, View convertView, ViewGroup parent)
    {
        GroupCell groupCell;

        // Type 0 rows use the standard GroupCell through PowerAdapterUtils; types 1 and 2 use the
        // view_start_new_workout_plan layout, and only type 1 gets the no-scheduled-workout text.
        if(getItemViewType(position) < 1)
        {
            groupCell = PowerAdapterUtils.getView(GroupCell.class, parent.getContext(), convertView);
        }
        else
        {
            if(convertView == null)
            {
                groupCell = new GroupCell(parent.getContext(), R.layout.view_start_new_workout_plan);
            }
            else
            {
                groupCell = (GroupCell)convertView;
            }

            if(getItemViewType(position) == 1)
            {
                groupCell.setText(Application.getResourceString(R.string.no_scheduled_workout));
            }
        }

        setViewData(groupCell, position);

        return groupCell;
    }

    @Override
    public void setViewData(GroupCell view, int position)
    {
        UserWorkoutObject userWorkoutObject = mObjects.get(position);
        // The flag passed to setUserWorkout is true when getWorkout_date() is below 1, for example
        // 0.
        boolean isToday = userWorkoutObject.getWorkout_date() < 1;

        view.setDate(mDay);
        view.setUserWorkout(userWorkoutObject, position, isToday);
        // The view id carries the row position so that onClick can read it back.
        view.setId(position);
        view.setOnClickListener(this);
    }

    @Override
    public int getViewTypeCount()
    {
        return 3; //Regular workout, no scheduled workout, and start a new plan
    }

    @Override
    public int getItemViewType(int position)
    {
        String name = getItem(position).getName();

        // A name equal to the start-new-plan string gives type 2 and the no-scheduled-workout
        // string gives 1; anything else, null included, gives 0.
        return (name != null && name.equals(Application.getResourceString(R.string.start_new_workout_plan))) ? 2 : ((name != null && name.equals(Application.getResourceString(R.string.no_scheduled_workout))) ? 1 : 0);
    }

    @Override
    public void onClick(View v)
    {
        if(mOnItemClickListener != null)
        {
            int position = v.getId();

            // The parent AdapterView is passed as null, and both position and id are the row
            // position.
            mOnItemClickListener.onItemClick(null, v, position, position);
        }
    }

    public DateTime getDay()
    {
        return mDay;
    }
}

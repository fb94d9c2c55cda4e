/*
 * Keeps a fixed set of page views for an endless pager, plus the calendar state they share: the
 * start day that anchors page positions, the selected day and the last clicked cell. getItem turns
 * a page position into a date, and getView reuses the same few views by folding any index onto
 * VIEW_COUNT slots. initialize binds each view once through the supplied Initializer, and
 * setEndlessComponent must be called before setCurrentDay. A cell click updates the selection in
 * every view and clears the previously clicked cell.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.utils.MathUtils;
import com.lorretor.android.endlessviews.IEndlessComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class CalendarState<VIEW extends ISelectView> implements ISelectAdapter, CalendarAdapter.OnCellClickListener, ViewPager.OnPageChangeListener {
    /**
     * Number of views created up front; getView folds every page index onto this many slots.
     */
    public static int VIEW_COUNT = 5;

    private CalendarAdapter.OnCellClickListener mCellClick;

    private IEndlessComponent mEndlessComponent;

    private Initializer<VIEW> mInitializer;
    private ArrayList<VIEW> mCurrentViews = new ArrayList<>();

    private int mPreviousPosition = MathUtils.getMiddleOfNumber(VIEW_COUNT);
    private DateTime mStart;
    private DateTime mSelected;
    private Mode mMode;

    private WeakReference<CalendarCellView> mSelectedCell;
    private DataSetObserver mObservable;

    public CalendarState(Context context, Mode mode, Class<VIEW> selectClass, DateTime startTime) {
        this.mStart = startTime;
        this.mMode = mode;

        for (int i = 0; i < VIEW_COUNT; i++) {
            try {
                // Each view needs a public constructor taking only a Context; if construction
                // throws, the stack trace is printed and that slot is not added.
                VIEW view = selectClass.getConstructor(Context.class).newInstance(context);
                mCurrentViews.add(view);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setCurrentDay(DateTime mStart) {
        this.mStart = mStart;
        // Jumps without animation to the middle of the endless adapter, which the adapter maps
        // back to the start, e.g. 1073741823 for a count of Integer.MAX_VALUE.
        mEndlessComponent.setCurrentItem(mEndlessComponent.getEndlessAdapter().getCount() / 2, false);
        setSelectDay(mStart);
    }

    public void setEndlessComponent(IEndlessComponent endlessComponent) {
        this.mEndlessComponent = endlessComponent;
    }

    public void setObservable(DataSetObserver mObservable) {
        this.mObservable = mObservable;
    }

    public void initialize(Initializer<VIEW> initializer) {
        this.mInitializer = initializer;
        initializeInternal();
    }

    private void initializeInternal() {
        // Passes i minus the middle of VIEW_COUNT as the offset, so the views are bound with
        // offsets centred on the middle slot.
        for (int i = 1; i < VIEW_COUNT + 1; i++) {
            mInitializer.initializeComponent(i - MathUtils.getMiddleOfNumber(VIEW_COUNT), getView(i));
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        // True when at least one view accepts the day; null slots are skipped, and mSelected is
        // stored even if no view accepts it.
        boolean result = false;
        this.mSelected = day;
        for (int i = 0; i < mCurrentViews.size(); i++) {
            VIEW view = mCurrentViews.get(i);
            if (view != null && view.setSelectDay(day)) {
                result = true;
            }
        }
        return result;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener cellClickListener) {
        mCellClick = cellClickListener;
    }

    /**
     * In week mode this is the week of the week-year of the start day,
     * otherwise the month of the year of the start day.
     */
    public int getStartingIndex() {
        return getComponentValue(mStart);
    }

    private int getComponentValue(DateTime day) {
        return mMode.equals(Mode.WEEK) ? day.getWeekOfWeekyear() : day.getMonthOfYear();
    }

    public DateTime getItem(int position) {
        DateTime component;
        if (mMode.equals(Mode.WEEK)) {
            // The week-of-weekyear terms cancel, so the result is the start plus position weeks; a
            // start on a Sunday (Joda day 7) adds one more week, e.g. position 2 gives three weeks
            // later.
            int day = position + mStart.getWeekOfWeekyear();
            if (mStart.getDayOfWeek() == 7) {
                day = day + 1;
            }

            component = mStart.plusWeeks(day - mStart.getWeekOfWeekyear());
        } else {
            // In MONTH mode the position is used as a month of the start's year, e.g. 3 gives
            // March; Joda shortens the day where that month is shorter.
            component = mStart.withMonthOfYear(position);
        }
        return component;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCellClick(CalendarCellView calendarCellView, int position) {
        // The outside listener hears the click before the selection changes here.
        if (mCellClick != null) {
            mCellClick.onCellClick(calendarCellView, position);
        }
        mSelected = calendarCellView.getDay();
        setSelectDay(mSelected);
        if (mSelectedCell != null) {
            CalendarCellView calendarCell = mSelectedCell.get();
            // Only a different cell is cleared, so clicking the selected cell again keeps its
            // highlight; a cell already freed from the weak reference is skipped.
            if (calendarCell != null && !calendarCell.equals(calendarCellView)) {
                calendarCell.setIsDeselected();
            }
        }
        mSelectedCell = new WeakReference<>(calendarCellView);
    }

    public DateTime getSelectDay() {
        return mSelected;
    }

    public VIEW getView(int index) {
        return mCurrentViews.get(MathUtils.getMod(index, VIEW_COUNT));
    }

    public IEndlessComponent getEndlessComponent() {
        return mEndlessComponent;
    }

    public DateTime getStart() {
        return mStart;
    }

    public void notifyDataSetChanged() {
        // Does nothing until setObservable has supplied an observer.
        if (mObservable != null) {
            mObservable.onChanged();
        }
    }

    public enum Mode {
        WEEK,
        MONTH
    }

    public interface Initializer<VIEW extends ISelectView> {
        void initializeComponent(int indexFromStart, VIEW view);
    }
}

/*
 * Draws one month as a one-column grid: a title row, then six week rows of seven cells that a
 * CalendarAdapter creates and rebinds. setMonth points the adapter at a month, reads the month
 * back from the adapter's start day, sets the title and applies the selection. Cells of that month
 * get the selected day, and the others are marked as another month. Clicks go to the outside
 * listener, and a tap on a neighbouring-month cell also reports that cell's month. Divider lines
 * are drawn on top of the children.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Grid showing a single month: a title row followed by six rows of day cells.
 */
public class CalendarView extends GridLayout implements CalendarAdapter.OnCellClickListener, ISelectView {
    /**
     * Screen width over seven, so cells are square when the grid spans the screen; these static
     * values need the Application instance when the class loads.
     */
    public static int sCellHeight;
    private static int sMonthPadding;
    private static Paint sDividerPaint;

    static {
        sDividerPaint = new Paint();
        sDividerPaint.setColor(Application.getColorForResource(R.color.calendar_divider_color));
        sDividerPaint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
        sMonthPadding = DeviceInfo.dip(10, Application.getInstance());
        sCellHeight = Application.getInstance().getResources().getDisplayMetrics().widthPixels / 7;
    }

    private CalendarAdapter.OnCellClickListener mCellClick;
    private DateTime mMonth;
    private TextView mMonthText;
    private CalendarAdapter mAdapter;
    private ArrayList<CalendarCellView> mCells = new ArrayList<>();
    private OnDifferentMonthChangeListener mDifferentMonthChangeListener;

    public CalendarView(Context context) {
        super(context);
        setupUI();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI();
    }

    protected void setupUI() {
        mAdapter = new CalendarAdapter(null, DateUtils.getLenientDay());
        // One column makes every child a full-width row: index 0 is the title and 1 to 6 are the
        // weeks, which dispatchDraw relies on.
        setColumnCount(1);

        mMonthText = new TextView(getContext());
        LayoutParams monthTextLayoutParams = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mMonthText.setLayoutParams(monthTextLayoutParams);
        mMonthText.setPadding(sMonthPadding, sMonthPadding, sMonthPadding, sMonthPadding);
        mMonthText.setBackgroundColor(Application.getColorForResource(R.color.month_color));
        mMonthText.setGravity(Gravity.CENTER);
        mMonthText.setTextColor(Application.getColorForResource(R.color.black));
        mMonthText.setTextSize(20);
        addView(mMonthText);
        for (int i = 0; i < 42; i += 7) // Six rows of seven day cells
        {
            LinearLayout week = new LinearLayout(getContext());
            LayoutParams weekLayoutParams = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            week.setLayoutParams(weekLayoutParams);

            // Runs j over the seven positions of the row that starts at i, e.g. i = 14 gives 14 to
            // 20, so cell positions run 0 to 41 in reading order.
            for (int j = i; j < 7 * (i / 7 + 1); j++) {
                CalendarCellView calendarCell = mAdapter.getView(j, null, week);
                // A null cell from the adapter is left out of its row.
                if (calendarCell != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, sCellHeight);
                    params.weight = 1;
                    params.gravity = Gravity.CENTER;
                    week.addView(calendarCell, params);
                    mCells.add(calendarCell);
                }
            }
            addView(week);
        }

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                for (int i = 0; i < mCells.size(); i++) {
                    CalendarCellView curCell = mCells.get(i);
                    // On a data change, each cell is handed back to the adapter as the view to
                    // reuse, with its own row as parent, and the returned view replaces the list
                    // entry.
                    mCells.set(i, mAdapter.getView(i, curCell, (ViewGroup) curCell.getParent()));
                }
            }
        });
    }

    public void setCellClickListener(CalendarAdapter.OnCellClickListener onCellClick) {
        mCellClick = onCellClick;
    }

    public void setOnDifferentMonthChangeListener(OnDifferentMonthChangeListener differentMonthChangeListener) {
        mDifferentMonthChangeListener = differentMonthChangeListener;
    }

    public void setMonth(DateTime month, DateTime currentDay) {
        mAdapter.setCurrentDay(month);
        // The month comes from the adapter's start day, not from the argument, so the title and
        // month checks follow what the adapter made of it.
        mMonth = mAdapter.getStartDay();
        mMonthText.setText(DateUtils.getMonthYearString(mMonth.getMonthOfYear(), mMonth.getYear()));
        // Clicks reach onCellClick only after this point, when mMonth is already set.
        mAdapter.setOnCellClickListener(this);

        // Must follow the mMonth assignment, since setSelectDay does nothing while mMonth is null.
        setSelectDay(currentDay);
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        boolean result = false;
        if (mMonth != null) {
            for (CalendarCellView cell : mCells) {
                if (cell != null) {
                    boolean isSameMonth = false;
                    if (cell.getDay() != null && mMonth != null) {
                        // Only the month of year is compared, not the year; cells outside the
                        // month never count toward the result.
                        isSameMonth = cell.getDay().getMonthOfYear() == mMonth.getMonthOfYear();
                    }
                    if (isSameMonth && cell.initialize(day)) {
                        result = true;
                    } else if (!isSameMonth) {
                        cell.setIsDifferentMonth();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onCellClick(CalendarCellView calendarCellView, int position) {
        if (mCellClick != null) {
            mCellClick.onCellClick(calendarCellView, position);
        }

        // Reports the tapped cell's month, 1 to 12, e.g. a next-month cell in a May grid reports
        // 6.
        if (calendarCellView.getDay().getMonthOfYear() != mMonth.getMonthOfYear() && mDifferentMonthChangeListener != null) {
            mDifferentMonthChangeListener.onDifferentMonth(calendarCellView.getDay().getMonthOfYear());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dividers lie on top of them.
        super.dispatchDraw(canvas);
        FZLog.d("CalendarView", "Dispatch called");
        canvas.save();
        canvas.drawLine(0, 0, canvas.getWidth(), 0, sDividerPaint);
        // Column positions come from the first week row: each cell's right edge gets a vertical
        // line, and the first cell's left edge gets one as well.
        LinearLayout firstRow = (LinearLayout) getChildAt(1); // First child is the month title
        for (int i = 0; i < firstRow.getChildCount(); i++) {
            View child = firstRow.getChildAt(i);
            if (i == 0) {
                int start = child.getLeft();
                canvas.drawLine(start, firstRow.getTop(), start, getBottom(), sDividerPaint);
            }

            int end = child.getRight();
            canvas.drawLine(end, firstRow.getTop(), end, canvas.getHeight(), sDividerPaint);
        }

        // Starts at 1 to skip the title and draws a line under each week row.
        for (int i = 1; i < getChildCount(); i++) {
            LinearLayout child = (LinearLayout) getChildAt(i);
            int y = child.getBottom();
            canvas.drawLine(0, y, canvas.getWidth(), y, sDividerPaint);
        }

        canvas.restore();
    }

    public DateTime getMonth() {
        return mMonth;
    }

    @Override
    public int getSelectValue() {
        // Month of year, 1 to 12; needs setMonth to have run first.
        return mMonth.getMonthOfYear();
    }

    public interface OnDifferentMonthChangeListener {
        void onDifferentMonth(int month);
    }
}

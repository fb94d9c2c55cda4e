/*
 * Draws one calendar day cell: the day number as text, a top bar when selected or a bottom divider
 * otherwise, and, when enabled, a dot coloured by the day's workout state. setDay binds a date
 * and, for a logged-in user, looks up the shared CalendarDay from CalendarCache. It registers a
 * listener that re-reads that day's state on the UI thread whenever the day reports an update.
 * Rebinding and onDetachedFromWindow drop the listener again. The paints and dot bitmaps are
 * static, so every cell shares them.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.widgets.TypefacedTextView;

import org.joda.time.DateTime;

/**
 * View object to hold a single day cell of the calendar.
 *
 */
public class CalendarCellView extends TypefacedTextView {
    private static Paint paint = new Paint();
    private static Paint sDividerPaint = new Paint();
    /**
     * Rebuilt by setupUI each time a cell is constructed, so the most recently created cell's
     * resources define the dots that every cell draws through State.getDrawableState.
     */
    private static Bitmap mTodoDot;
    private static Bitmap mDoneDot;
    private static Bitmap mInProgressDot;
    private static Bitmap mNoneDot;
    private DateTime mDay;
    private CalendarDay mCalendarDay;
    private State mState;
    /**
     * True only after setIsSelected; onDraw uses it to choose between the top bar and the bottom
     * divider.
     */
    private boolean showBar = false;
    private boolean showIndicator = false;
    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener;

    public enum State {
        NOT_STARTED, IN_PROGRESS, COMPLETE, NONE;

        public static Bitmap getDrawableState(State mState) {
            Bitmap res = CalendarCellView.mTodoDot;
            switch (mState) {
                case NOT_STARTED:
                    res = CalendarCellView.mTodoDot;
                    break;
                case IN_PROGRESS:
                    res = CalendarCellView.mInProgressDot;
                    break;
                case COMPLETE:
                    res = CalendarCellView.mDoneDot;
                    break;
                case NONE:
                    res = CalendarCellView.mNoneDot;
                    break;

            }
            return res;
        }
    }

    static {
        paint.setColor(Application.getColorForResource(R.color.main_chrome_color));
        paint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));

        sDividerPaint.setColor(Application.getColorForResource(R.color.separator_color));
        sDividerPaint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
    }

    public CalendarCellView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        this.setGravity(Gravity.CENTER);

        // The same dimension is used as the layout height and the minimum height, so the cell
        // keeps that height even if a parent replaces these layout params.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.calendar_cell_height));
        setMinimumHeight((int) context.getResources().getDimension(R.dimen.calendar_cell_height));
        setLayoutParams(params);

        Drawable d = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        // SRC_ATOP paints the colour only where the mask is opaque, so each dot keeps the mask's
        // shape; only the in-progress dot uses the hollow mask.
        d.setColorFilter(getResources().getColor(R.color.schedule_dot_todo_color), PorterDuff.Mode.SRC_ATOP);
        mTodoDot = drawableToBitmap(d);

        Drawable dd = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        dd.setColorFilter(getResources().getColor(R.color.schedule_dot_done_color), PorterDuff.Mode.SRC_ATOP);
        mDoneDot = drawableToBitmap(dd);

        Drawable ip = getResources().getDrawable(R.drawable.calendar_dot_hollow_mask);
        ip.setColorFilter(getResources().getColor(R.color.schedule_dot_inprogress_color), PorterDuff.Mode.SRC_ATOP);
        mInProgressDot = drawableToBitmap(ip);

        Drawable n = getResources().getDrawable(R.drawable.calendar_dot_solid_mask);
        n.setColorFilter(getResources().getColor(R.color.separator_color), PorterDuff.Mode.SRC_ATOP);
        mNoneDot = drawableToBitmap(n);
    }

    public void setDay(DateTime calendar) {
        // Detaches from the previously bound day before rebinding, so that day's later updates
        // cannot overwrite this cell's state.
        if(mCalendarDay != null && mDayUpdatedListener != null) {
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
        }
        mDay = calendar;
        setText("" + mDay.getDayOfMonth());

        // set to no state if user is not logged in
        if (!UserInfoCache.isLoggedIn()) {
            mState = State.NONE;
        } else {
            CalendarDay cDay = CalendarCache.getCalendarDayForDay(calendar);
            mCalendarDay = cDay;
            // CalendarDay holds listeners only through WeakReference, so this field is what keeps
            // the listener reachable; a new listener is made on each bind.
            mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
                @Override
                public void onDayUpdated(final CalendarDay calendarDay) {
                    // post runs the state change on the view's UI thread, whichever thread fired
                    // the update.
                    CalendarCellView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            mState = calendarDay.getCellState();
                            setCircleIndicatorEnabled(!mState.equals(State.NONE));
                        }
                    });

                }
            };
            cDay.registerDayListener(mDayUpdatedListener);

            // A new CalendarDay's constructor already loads logged workouts and sets the loaded
            // flag, so this refetch runs only when the day is still empty and the flag has been
            // cleared through setHasLoaded.
            if (cDay.getLoggedWorkoutsCount() == 0 && !cDay.hasLoaded()) {
                cDay.refreshLoggedWorkouts();
            }

            // Recomputes scheduled workouts from the cached plans on every bind, which also posts
            // a listener update.
            cDay.refreshScheduledWorkout();
            mState = cDay.getCellState();
        }

        // Posted so the indicator is switched on the UI thread after setDay returns, using
        // whatever mState holds at that moment.
        post(new Runnable() {
            @Override
            public void run() {
                setCircleIndicatorEnabled(!mState.equals(State.NONE));
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mCalendarDay != null)
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);

        // Dropping the only strong reference lets CalendarDay's weak entry for this listener be
        // cleared.
        mDayUpdatedListener = null;
    }

    public void setCircleIndicatorEnabled(boolean isEnabled) {
        showIndicator = isEnabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first, so the bar, divider and dot paint over it.
        super.onDraw(canvas);
        canvas.save();
        // tab selected indicator
        if (showBar) {
            // The bar's centre is placed half a stroke down, so the whole stroke lies inside the
            // top edge; the divider below is centred on the bottom edge instead.
            canvas.drawLine(0, paint.getStrokeWidth() / 2, canvas.getWidth(), paint.getStrokeWidth() / 2, paint);
        } else {
            canvas.drawLine(0, this.getHeight(), canvas.getWidth(), this.getHeight(), sDividerPaint);
        }
        // draw circle
        if (showIndicator) {
            Bitmap drawS = State.getDrawableState(mState);

            // Centers the dot horizontally and sets its top 12dp above the view's bottom edge.
            int dx = (getMeasuredWidth() - drawS.getWidth()) / 2;
            int dy = getHeight() - DeviceInfo.dip(12, getContext());
            // For example, a 100px-wide cell with a 12px-wide dot draws it at x = 44.
            canvas.drawBitmap(drawS, dx, dy, null);
        }
        canvas.restore();
    }

    /**
     * Returns true and applies the selected look only when mDay falls on the same day as
     * selectedDay; any other day is deselected and returns false.
     */
    public boolean initialize(DateTime selectedDay) {

        if (DateUtils.isSameDay(mDay, selectedDay)) {
            setIsSelected();
            return true;
        } else {
            setIsDeselected();
        }
        return false;
    }

    public void setAsCurrentDay() {
        setBackgroundResource(R.drawable.calendar_cell_background_current);
    }

    public void setIsSelected() {
        showBar = true;
        setBackgroundResource(R.drawable.calendar_cell_background_selected);
        setTextColor(getResources().getColor(R.color.main_chrome_color));

    }

    /**
     * Today's cell then takes the current-day background over the normal one while keeping the
     * deselected text colour.
     */
    public void setIsDeselected() {
        showBar = false;
        setBackgroundResource(R.drawable.calendar_cell_background_normal);
        setTextColor(getResources().getColor(R.color.calendar_deselected_text));
        if (DateUtils.isCurrentDay(mDay)) {
            setAsCurrentDay();
        }
    }

    /**
     * Unlike setIsDeselected, this never applies the current-day background.
     */
    public void setIsDifferentMonth() {
        showBar = false;
        setBackgroundResource(R.drawable.calendar_cell_background_normal);
        setTextColor(getResources().getColor(R.color.calendar_different_month_text));
    }

    public DateTime getDay() {
        return mDay;
    }

    /**
     * The adapter reads this to unregister a recycled cell from its old day before rebinding it.
     */
    public CalendarDay.OnDayUpdatedListener getDayUpdatedListener() {
        return mDayUpdatedListener;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a plain ColorDrawable reporting −1, get a
        // 1×1 bitmap; otherwise the bitmap matches the intrinsic size and the drawable is
        // stretched to fill it.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}

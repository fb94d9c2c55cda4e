/*
 * In this stub, startRefresh adds an indeterminate horizontal ProgressBar as a child of the
 * layout, pinned to its top, and hides it again on setRefreshComplete; the library instead shows
 * its refresh header over the activity's action bar, not inside the layout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (library not served here): when its
 * content, scrolled to the top, is pulled down far enough, it calls its listener once and shows a
 * bar at the top until setRefreshComplete.
 */
public class PullToRefreshLayout extends FrameLayout {

	private OnRefreshListener listener;
	private ProgressBar progressBar;
	private boolean refreshing;
	private boolean pulling;
	private float downX, downY;
	private final int touchSlop;
	private final float pullDistance;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = 64 * getResources().getDisplayMetrics().density;
	}

	void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshComplete() {
		refreshing = false;
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void startRefresh() {
		refreshing = true;
		if (progressBar == null) {
			progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(true);
			addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		progressBar.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onRefreshStarted(this);
		}
	}

	private boolean contentCanScrollUp() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != progressBar && child.canScrollVertically(-1)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - downY;
				if (dy > touchSlop && dy > Math.abs(ev.getX() - downX) && !contentCanScrollUp()) {
					pulling = true;
				}
				break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!refreshing && ev.getY() - downY >= pullDistance) {
					startRefresh();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				return true;
		}
		return super.onTouchEvent(ev);
	}
}

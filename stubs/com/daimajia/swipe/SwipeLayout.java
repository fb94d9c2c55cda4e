package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for daimajia's SwipeLayout (not served here): a row whose top (last) child slides left
 * on a swipe to show the hidden actions of its first child, which sits at the right edge.
 */
public class SwipeLayout extends FrameLayout {

	public enum Status { Middle, Open, Close }

	private boolean swipeEnabled = true;
	private final int touchSlop;
	private float downX, downY, startOffset;
	private boolean dragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View getSurfaceView() {
		return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
	}

	/** How far the surface can slide: the width of the hidden actions. */
	private int getRevealWidth() {
		return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() > 1) {
			View actions = getChildAt(0);
			int width = actions.getMeasuredWidth();
			// Only a right-edge reveal exists in this stub: the first child is pinned to the right
			// and the top child slides left over it. The library's SwipeLayout also offers other
			// drag edges and show modes.
			actions.layout(right - left - width, actions.getTop(), right - left, actions.getBottom());
		}
	}

	public Status getOpenStatus() {
		View surface = getSurfaceView();
		float offset = surface == null ? 0 : -surface.getTranslationX();
		if (offset <= 0) {
			return Status.Close;
		}
		return offset >= getRevealWidth() ? Status.Open : Status.Middle;
	}

	public void open(boolean smooth) {
		slideTo(-getRevealWidth(), smooth);
	}

	public void close(boolean smooth) {
		slideTo(0, smooth);
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	private void slideTo(float x, boolean smooth) {
		View surface = getSurfaceView();
		if (surface == null) {
			return;
		}
		surface.animate().cancel();
		if (smooth) {
			surface.animate().translationX(x).setDuration(200).start();
		} else {
			surface.setTranslationX(x);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!swipeEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				View surface = getSurfaceView();
				startOffset = surface == null ? 0 : surface.getTranslationX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swipeEnabled || getSurfaceView() == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				startOffset = getSurfaceView().getTranslationX();
				return true;
			case MotionEvent.ACTION_MOVE:
				float x = Math.max(-getRevealWidth(), Math.min(0, startOffset + ev.getX() - downX));
				getSurfaceView().setTranslationX(x);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				// Settles open when more than half of the actions show.
				if (-getSurfaceView().getTranslationX() > getRevealWidth() / 2f) {
					open(true);
				} else {
					close(true);
				}
				return true;
		}
		return super.onTouchEvent(ev);
	}
}

/*
 * Keeps two flags, press state disabled and highlighted, and repaints on each flag or press
 * change. After the children are drawn it passes both flags to PressState, where pressing outranks
 * highlighting.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that darkens while pressed, unless its press state is disabled, and while
 * highlighted.
 */
public class PressStateFrameLayout extends FrameLayout {

	private boolean mPressStateDisabled;
	private boolean mHighlighted;

	public PressStateFrameLayout(Context context) {
		super(context);
	}

	public PressStateFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PressStateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPressStateDisabled(boolean disabled) {
		mPressStateDisabled = disabled;
		invalidate();
	}

	public void setHighlighted(boolean highlighted) {
		mHighlighted = highlighted;
		invalidate();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the tint covers them too. A press with the press state
		// disabled but highlight on still shows the highlight tint.
		PressState.drawOverlay(this, canvas, mPressStateDisabled, mHighlighted);
	}
}

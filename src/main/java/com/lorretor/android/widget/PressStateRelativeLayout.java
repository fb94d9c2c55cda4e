/*
 * Works like the other press-state layouts: its setters set two flags, invalidate follows each
 * flag change and each press, and PressState draws the overlay once the children are painted.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that darkens while pressed, unless its press state is disabled, and while
 * highlighted.
 */
public class PressStateRelativeLayout extends RelativeLayout {

	private boolean mPressStateDisabled;
	private boolean mHighlighted;

	public PressStateRelativeLayout(Context context) {
		super(context);
	}

	public PressStateRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PressStateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
		// With both flags on, a press draws only the lighter highlight tint, since PressState
		// picks the pressed tint just while pressing is enabled.
		PressState.drawOverlay(this, canvas, mPressStateDisabled, mHighlighted);
	}
}

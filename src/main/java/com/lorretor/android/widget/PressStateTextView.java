/*
 * Tints itself with the shared pressed overlay on top of its drawn text, with disable and
 * highlight fixed off.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that darkens while pressed.
 */
public class PressStateTextView extends TextView {

	public PressStateTextView(Context context) {
		super(context);
	}

	public PressStateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PressStateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Repaints at once, since the tint is chosen from the pressed state at draw time.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Called last so the tint covers the text.
		PressState.drawOverlay(this, canvas, false, false);
	}
}

package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, while blur is enabled, draws its children blurred beyond reading: they are
 * drawn at a tenth of the size and scaled back up with filtering.
 */
public class BlurView extends FrameLayout {

	private static final int SCALE = 10;

	private boolean mBlurEnabled;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public BlurView(Context context) {
		super(context);
	}

	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBlurEnabled(boolean enabled) {
		mBlurEnabled = enabled;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!mBlurEnabled || getWidth() == 0 || getHeight() == 0) {
			super.dispatchDraw(canvas);
			return;
		}
		Bitmap small = Bitmap.createBitmap(getWidth() / SCALE + 1, getHeight() / SCALE + 1, Bitmap.Config.ARGB_8888);
		Canvas smallCanvas = new Canvas(small);
		smallCanvas.scale(1f / SCALE, 1f / SCALE);
		super.dispatchDraw(smallCanvas);
		canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
		small.recycle();
	}
}

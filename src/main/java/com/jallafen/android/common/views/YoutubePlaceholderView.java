/*
 * Draws a play-button bitmap centered over the loaded image and hides it once a load fails. The
 * view registers itself as its own URL image listener, so the load callbacks set showPlayerButton
 * and redraw.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jallafen.android.common.R;
import com.lorretor.android.widget.StateImageView;

public class YoutubePlaceholderView extends StateImageView implements StateImageView.URLImageListener {

	/**
	 * Decoded once in setupUI and reused on every draw.
	 */
	private Bitmap mPlayerButton;
	private boolean showPlayerButton;

	public YoutubePlaceholderView(Context context) {
		super(context);
		setupUI(context);
	}

	public YoutubePlaceholderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public YoutubePlaceholderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}

	private void setupUI(Context context) {
	    // Starts true, so the button shows before any load result arrives.
	    showPlayerButton = true;
		mPlayerButton = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_play_button);
		setURLImageListener(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if(showPlayerButton)
		{
		    canvas.save();
	        // The button is centered with integer division. On a 300x200 canvas a 100x100 button
	        // is drawn at (100, 50), and odd differences round down.
	        canvas.drawBitmap(mPlayerButton, (canvas.getWidth() - mPlayerButton.getWidth()) / 2, (canvas.getHeight() - mPlayerButton.getHeight()) / 2, new Paint());
	        canvas.restore();
		}
	}

    @Override
    public void onImageLoaded(StateImageView imageView) {
        showPlayerButton = true;
        invalidate();
    }

    @Override
    public void onImageFailed(StateImageView imageView) {
        showPlayerButton = false;
        invalidate();
    }
}

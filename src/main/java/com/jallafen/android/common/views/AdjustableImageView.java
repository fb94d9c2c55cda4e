/*
 * Keeps one Matrix as the image's transform. resetMatrix rebuilds it from the drawable and the
 * view width whenever a bitmap is set or the size changes, and touch events then change it in
 * place. Two-finger gestures go through the ScaleGestureDetector, which post-scales around the
 * focus point. One-finger moves post-translate by how far the tracked pointer moved. The scale
 * field holds the zoom relative to the fitting scale, so the clamp can work on relative factors
 * and never needs to read the matrix back.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image the user pans with one finger and zooms with two. At scale 1 the image just covers a
 * square as wide as the view, centred; the scale stays between the min scale and the max zoom.
 */
public class AdjustableImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    private float minScale = 1f;
    /** Scale relative to the fitting scale. */
    private float scale = 1f;
    /**
     * Last position of the panning pointer; each move translates by the difference from it.
     */
    private float lastX, lastY;
    /**
     * An id, not an index, because pointer indexes shift as fingers go down and up.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public AdjustableImageView(Context context) {
        this(context, null);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the image matrix set through
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new relative scale, then turns it into a factor on the current
                // matrix. Example: scale 2.5, max zoom 3 and a gesture factor of 1.5 give target 3
                // and factor 1.2.
                float target = Math.max(minScale, Math.min(maxZoom, scale * detector.getScaleFactor()));
                float factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /** Back to scale 1, the image centred in the view. */
    private void resetMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        if (drawable == null || width == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The larger of the two ratios makes the image cover a width-by-width square. Example: a
        // view 600 wide and an image 1200x800 give max(0.5, 0.75) = 0.75, so the image draws at
        // 900x600.
        float fit = Math.max(width / imageWidth, width / imageHeight);
        // Starts at 1 unless minScale is higher.
        scale = Math.max(1f, minScale);
        matrix.reset();
        matrix.postScale(fit * scale, fit * scale);
        // Centres vertically against the view's real height, which need not equal the square's
        // side.
        matrix.postTranslate((width - imageWidth * fit * scale) / 2f, (getHeight() - imageHeight * fit * scale) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current gesture.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                // Panning pauses during a pinch, but the last position is still updated so panning
                // resumes without a jump.
                if (index >= 0 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY);
                    setImageMatrix(matrix);
                }
                if (index >= 0) {
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that lifted was the panning one: pan with another from here.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // ACTION_POINTER_UP carries at least two pointers, so the other of index 0 and
                    // 1 is a finger still down.
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Consumes every event, so the moves that follow a down keep arriving here.
        return true;
    }
}

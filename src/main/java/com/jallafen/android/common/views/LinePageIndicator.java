/*
 * Sizes itself from the pager adapter's page count, the line width, gap and stroke width, and
 * draws the lines left to right from the left padding, or centred between the paddings.
 * setViewPager registers it on the pager and reads the current item; onPageSelected then moves the
 * highlight and redraws. Without a pager or adapter the count is 0, so it measures to its padding
 * only and draws nothing.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.jallafen.android.common.R;

/**
 * One short line per page of a ViewPager, the current page's line in the selected colour. It
 * listens to the pager itself and passes every callback on to the listener set on it.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private boolean centered;
    private float lineWidth;
    private float gapWidth;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lengths are given in dp and turned into pixels: on a density-2 screen lines are 24 px
        // with 8 px gaps and a 2 px stroke.
        float density = getResources().getDisplayMetrics().density;
        lineWidth = 12 * density;
        gapWidth = 4 * density;
        setStrokeWidth(density);
        // The layout editor preview uses dark grey in place of the app's colour resource.
        selectedPaint.setColor(isInEditMode() ? Color.DKGRAY : getResources().getColor(R.color.main_chrome_color));
        unselectedPaint.setColor(Color.LTGRAY);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        selectedPaint.setStrokeWidth(strokeWidth);
        unselectedPaint.setStrokeWidth(strokeWidth);
        // Stroke width sets the measured height, so a new layout is requested.
        requestLayout();
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        requestLayout();
    }

    /**
     * May be called again with the same pager; the indicator is then still one listener.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Unhooks from the previous pager first, so it no longer drives currentPage.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example: 3 pages, 24 px lines, 8 px gaps and no padding give 3*24 + 2*8 = 88 px. The max
        // keeps the gap term at zero when there are no pages.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * lineWidth + Math.max(0, count - 1) * gapWidth);
        // The lines are horizontal, so the height is just the stroke plus the vertical padding.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + selectedPaint.getStrokeWidth());
        // resolveSize lets an exact or smaller parent spec override these sizes.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float left = getPaddingLeft();
        if (centered) {
            float total = count * lineWidth + (count - 1) * gapWidth;
            // Shifts by half the free space: the 88 px row in a 200 px view without padding starts
            // at 56.
            left += (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        }
        // Lines sit on the vertical middle of the padded area.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float x = left + i * (lineWidth + gapWidth);
            canvas.drawLine(x, y, x + lineWidth, y, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}

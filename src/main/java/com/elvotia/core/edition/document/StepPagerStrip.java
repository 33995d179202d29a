/*
 * Draws a row of equal segments, one per page, and turns taps into page indexes. The setters store
 * the page count, the current page and the validity array, then call invalidate so onDraw repaints
 * from that state. Both onDraw and onTouchEvent do nothing until the page count is positive.
 */
package com.elvotia.core.edition.document;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvotia.core.R;

/**
 * A thin strip under the toolbar with one segment per page: the current page is white, pages
 * before it light grey, pages after it dark blue, and pages known to be invalid light red.
 * Tapping a segment reports its page index to the listener.
 */
public class StepPagerStrip extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;
    /**
     * The caller's array reference is kept, so later changes to it appear on the next redraw.
     */
    private boolean[] validityStates;
    private OnPageSelectedListener onPageSelectedListener;

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public void setValidityStates(boolean[] validityStates) {
        this.validityStates = validityStates;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed 8dp bar: at density 2 it is 16px plus vertical padding, which resolveSize caps to
        // the parent's spec.
        int height = (int) (8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning here also keeps the segment-width division below from dividing by zero.
        if (pageCount <= 0) {
            return;
        }
        float gap = 2 * getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        // Gaps are taken out before splitting: 400px wide, density 2 and 5 pages gives (400 - 4 *
        // 4) / 5 = 76.8px per segment.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (pageCount - 1)) / pageCount;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < pageCount; i++) {
            int colorId;
            // Checked first, so an invalid page before the current one is red instead of grey; the
            // current page and later pages never show red, and indexes past the array's end count
            // as valid.
            if (validityStates != null && i < validityStates.length && !validityStates[i] && i < currentPage) {
                colorId = R.color.light_red;
            } else if (i == currentPage) {
                colorId = R.color.white;
            } else if (i < currentPage) {
                colorId = R.color.light_grey;
            } else {
                colorId = R.color.da_secondary_dark_blue;
            }
            paint.setColor(ContextCompat.getColor(getContext(), colorId));
            canvas.drawRect(left, top, left + width, bottom, paint);
            left += width + gap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onPageSelectedListener != null && pageCount > 0 && event.getAction() == MotionEvent.ACTION_UP) {
            // Gaps are ignored here: 400px and 5 pages give 80px slices, so a tap at x = 250
            // selects page 3.
            float width = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / pageCount;
            int position = (int) ((event.getX() - getPaddingLeft()) / width);
            // Clamped so a tap at the right edge or in the right padding still gives the last
            // page.
            onPageSelectedListener.onPageStripSelected(Math.min(position, pageCount - 1));
            return true;
        }
        // Claiming every event while a listener is set makes the view receive the ACTION_UP that
        // follows ACTION_DOWN.
        return onPageSelectedListener != null || super.onTouchEvent(event);
    }
}

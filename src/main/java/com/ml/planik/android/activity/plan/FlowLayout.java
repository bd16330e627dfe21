/*
 * Arranges visible children left to right in rows, starting a new row when the next child would
 * pass the available width. onMeasure runs this wrapping to size the layout and onLayout runs it
 * again to place each child at its measured size. Row spacing uses a running maximum of child
 * height plus vertical margin that is never reset, so each row step equals the tallest child seen
 * so far, not the tallest in that row.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out children in rows.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(1, 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // Wrapping here compares against the full width r - l, padding included.
        int myWidth = r - l;

        int x = 0 + getPaddingLeft();
        int y = 0 + getPaddingTop();
        int rh = 0;

        for (int c = 0; c < childCount; c++) {
            View v = getChildAt(c);
            if (v.getVisibility() == View.GONE) {
                continue;
            }
            int width = v.getMeasuredWidth();
            int height = v.getMeasuredHeight();
            final FlowLayoutParams p = (FlowLayoutParams) v.getLayoutParams();
            // Updated before the wrap test, so the child that starts a new row already counts
            // toward the step.
            rh = Math.max(rh, height + p.verticalMargin);

            // Example with no padding, width 320 and children 100 wide with margin 10: children
            // start at x = 0, 110 and 220, and a fourth at 330 wraps, since 330 + 100 > 320.
            if (x + width > myWidth) {
                x = 0 + getPaddingLeft();
                y += rh;
            }

            v.layout(x, y, x + width, y + height);
            x += width + p.horizontalMargin;
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight(); // Maximum
        // width
        int h = MeasureSpec.getSize(hSpec) - getPaddingTop() - getPaddingBottom(); // Maximum
        // height

        int count = getChildCount();

        int x = 0 + getPaddingLeft();
        int y = 0 + getPaddingTop();

        // Children are bounded by the parent's height only under AT_MOST; for EXACTLY and
        // UNSPECIFIED their height is left unbounded.
        int hLimit = MeasureSpec.getMode(hSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(h,
                MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int rh = 0;

        for (int c = 0; c < count; c++) {
            View v = getChildAt(c);
            if (v.getVisibility() == View.GONE) {
                continue;
            }
            FlowLayoutParams params = (FlowLayoutParams) v.getLayoutParams();
            // Each child may take up to the full inner width.
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), hLimit);
            int childW = v.getMeasuredWidth();
            int childH = v.getMeasuredHeight() + params.verticalMargin;
            rh = Math.max(rh, childH);
            if (x + childW > w) {
                x = 0 + getPaddingLeft();
                y += rh;
            }
            x += childW + params.horizontalMargin;
        }
        // UNSPECIFIED height takes the content height, AT_MOST the smaller of content and limit,
        // and EXACTLY keeps the given size.
        h += getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED) {
            h = y + rh + getPaddingBottom();
        } else if (MeasureSpec.getMode(hSpec) == MeasureSpec.AT_MOST) {
            if (y + rh + getPaddingBottom() < h) {
                h = y + rh + getPaddingBottom();
            }
        }
        // The width always equals the size given in the spec, whatever its mode.
        setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h);
    }

    /**
     * Per-child gaps: horizontalMargin follows each child in its row and verticalMargin is added
     * to its height in the row step. The base width and height are 0 and measuring does not use
     * them.
     */
    public static class FlowLayoutParams extends LayoutParams {

        public final int horizontalMargin;
        public final int verticalMargin;

        /**
         * @param horizontal horizontal margin
         * @param vertical vertical margin
         */
        public FlowLayoutParams(int horizontal, int vertical) {
            super(0, 0);
            this.horizontalMargin = horizontal;
            this.verticalMargin = vertical;
        }
    }

}

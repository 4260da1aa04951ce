/*
 * Draws one dot per page of the ViewFlow handed over through setViewFlow, which the flow calls
 * from setFlowIndicator. Measuring sizes the view to fit the dots for the flow's current page
 * count. The flow invalidates this view whenever its current page or pages change, so the filled
 * dot follows it. With no flow attached, or no pages, the view measures to its padding and draws
 * nothing.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page dots under a ViewFlow: one dot per page, centred, the current page's dot filled and
 * the others faint. Page count and current page are read from the ViewFlow on every draw.
 */
public class CircleFlowIndicator extends View {

    private static final int ACTIVE_COLOR = 0xFFFFFFFF;
    private static final int INACTIVE_COLOR = 0x66FFFFFF;

    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private ViewFlow mViewFlow;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius is 4 dp and dot centres sit four radii apart, so the gap between dots is one
        // diameter: at density 2 the radius is 8 px and the spacing 32 px.
        mRadius = 4 * density;
        mSpacing = 4 * mRadius;
        mActivePaint.setStyle(Paint.Style.FILL);
        mActivePaint.setColor(ACTIVE_COLOR);
        mInactivePaint.setStyle(Paint.Style.FILL);
        mInactivePaint.setColor(INACTIVE_COLOR);
    }

    void setViewFlow(ViewFlow viewFlow) {
        mViewFlow = viewFlow;
        // Layout is requested as well as a redraw because the measured width depends on the new
        // flow's page count.
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return mViewFlow == null ? 0 : mViewFlow.getPageCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        // Spans from the left edge of the first dot to the right edge of the last: 3 pages at
        // density 2 give 2 * 32 + 2 * 8 = 80 px before padding.
        int dotsWidth = count == 0 ? 0 : (int) Math.ceil((count - 1) * mSpacing + 2 * mRadius);
        int width = dotsWidth + getPaddingLeft() + getPaddingRight();
        // Twice a dot's diameter, leaving a radius of room above and below the row.
        int height = (int) Math.ceil(4 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        int current = mViewFlow.getCurrentPage();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dotsWidth = (count - 1) * mSpacing;
        // x is the centre of the first dot, chosen so the centres are centred in the content: 3
        // pages, spacing 32 and content width 200 give padding + (200 - 64) / 2 = padding + 68.
        float x = getPaddingLeft() + (contentWidth - dotsWidth) / 2f;
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * mSpacing, y, mRadius, i == current ? mActivePaint : mInactivePaint);
        }
    }
}

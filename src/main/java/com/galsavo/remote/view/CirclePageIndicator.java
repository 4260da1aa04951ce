/*
 * Draws a row of mCount small dots, marking mCurrentPage in dark gray and the rest in white; both
 * setters store the value and call invalidate so onDraw repaints.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View {
    private int mCount;
    private int mCurrentPage;
    private int mRadius = 3;

    public CirclePageIndicator(Context context) {
        super(context);
        init(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        // Color is reset to white after each dot so only the current page's dot is gray; a current
        // page outside 0..mCount-1 leaves every dot white.
        for (int i = 0; i < mCount; i++) {
            if (mCurrentPage == i) {
                paint.setColor(0xff444444);
                // With radius 3, dot i sits at x = 30 + 12i and y = 6: dot 0 at 30, dot 1 at 42.
                canvas.drawCircle(10 * mRadius + i * mRadius * 4, mRadius * 2, mRadius, paint);
            } else {
                canvas.drawCircle(10 * mRadius + i * mRadius * 4, mRadius * 2, mRadius, paint);
            }
            paint.setColor(Color.parseColor("#FFFFFFFF"));
        }
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
        invalidate();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int mCurrentPage) {
        this.mCurrentPage = mCurrentPage;
        invalidate();
    }
}

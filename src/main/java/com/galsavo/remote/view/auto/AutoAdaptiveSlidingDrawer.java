/*
 * A SlidingDrawer that scales its margins, fixed width and height, and padding through
 * AutoAdaptiveSizeHelper, which is created on the first requestLayout. Both constructors need an
 * AttributeSet.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class AutoAdaptiveSlidingDrawer extends SlidingDrawer {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;


    public AutoAdaptiveSlidingDrawer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoAdaptiveSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public void requestLayout() {
        if (mAutoAdaptiveSizeHelper == null) {
            mAutoAdaptiveSizeHelper = new AutoAdaptiveSizeHelper(this);
        }
        mAutoAdaptiveSizeHelper.adaptiveRequestLayout();
        super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This uses the helper made in requestLayout and measures with the specs it returns, which
        // are the ones passed in.
        int[] measureSize = mAutoAdaptiveSizeHelper.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measureSize[0], measureSize[1]);
    }
}

/*
 * A RelativeLayout whose margins, fixed size and padding are scaled by AutoAdaptiveSizeHelper.
 * requestLayout creates the helper on first use and rescales the layout params before the normal
 * request. onMeasure rescales padding and measures with the specs the helper returns.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AutoAdaptiveRelativeLayout extends RelativeLayout {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;

    public AutoAdaptiveRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoAdaptiveRelativeLayout(Context context) {
        super(context);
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
        // This relies on requestLayout having created the helper first.
        int[] measureSize = mAutoAdaptiveSizeHelper.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measureSize[0], measureSize[1]);
    }
}

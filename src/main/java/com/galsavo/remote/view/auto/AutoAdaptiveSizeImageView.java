/*
 * An ImageView that scales its margins, fixed width and height, and padding through
 * AutoAdaptiveSizeHelper; unlike the text views, it has no text size to scale.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AutoAdaptiveSizeImageView extends ImageView {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;


    public AutoAdaptiveSizeImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public AutoAdaptiveSizeImageView(Context context) {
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
        // The helper is created in requestLayout, so that must run before the first measure; the
        // specs pass through unchanged.
        int[] measureSize = mAutoAdaptiveSizeHelper.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measureSize[0], measureSize[1]);
    }
}

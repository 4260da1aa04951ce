/*
 * A TextView whose text size, margins, fixed width and height, and padding are multiplied by the
 * scale from AutoAdaptiveSizeUtils. init scales the size inflated from attributes, and
 * setTextSize(float) scales each later size. An AutoAdaptiveSizeHelper made on the first
 * requestLayout adjusts the layout params there and the padding in onMeasure.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoAdaptiveSizeTextView extends TextView {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;

    private float sizeScale;

    public AutoAdaptiveSizeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public AutoAdaptiveSizeTextView(Context context) {
        super(context);
        init(context);
    }


    private void init(Context context) {

        sizeScale = AutoAdaptiveSizeUtils.getSizeScale(context);
        float value;
        value = super.getTextSize();
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, value * sizeScale);
    }


    /**
     * The value is taken as pixels and multiplied, so setTextSize(12) with scale 2 sets 24 px;
     * setTextSize(unit, size) is not scaled.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sizeScale);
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
        int[] measureSize = mAutoAdaptiveSizeHelper.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(measureSize[0], measureSize[1]);

    }
}

/*
 * A ToggleButton whose text size, margins, fixed width and height, and padding are multiplied by
 * the scale from AutoAdaptiveSizeUtils. Both constructors scale the text size that the attributes
 * set. The one-argument setTextSize scales each later size. A lazily made AutoAdaptiveSizeHelper
 * rescales the layout params in requestLayout and the padding in onMeasure.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ToggleButton;

public class AutoAdaptiveSizeToggleButton extends ToggleButton {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;

    private float sizeScale;

    public AutoAdaptiveSizeToggleButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public AutoAdaptiveSizeToggleButton(Context context) {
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
     * The argument is applied as pixels after scaling, so a scale of 1.25 turns setTextSize(20)
     * into 25 px; the two-argument overload is unscaled.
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

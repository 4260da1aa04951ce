/*
 * A Button whose text size, margins, fixed width and height, and padding are multiplied by the
 * scale from AutoAdaptiveSizeUtils. The constructor scales the text size already set from
 * attributes, and setTextSize(float) scales each later size. requestLayout and onMeasure hand the
 * layout params and padding to an AutoAdaptiveSizeHelper that is made on first use.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class AutoAdaptiveSizeButton extends Button {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;

    private float sizeScale;

    public AutoAdaptiveSizeButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public AutoAdaptiveSizeButton(Context context) {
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
     * Only this one-argument form is scaled, and its argument is applied as pixels: with a scale
     * of 1.5, setTextSize(20) gives 30 px.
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

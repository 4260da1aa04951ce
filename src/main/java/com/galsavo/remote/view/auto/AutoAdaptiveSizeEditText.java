/*
 * An EditText whose text size, margins, fixed width and height, and padding are multiplied by the
 * scale from AutoAdaptiveSizeUtils. Each of the three constructors calls init, which scales the
 * text size read from attributes. Later one-argument setTextSize calls are scaled too. Layout
 * params and padding go through an AutoAdaptiveSizeHelper that requestLayout creates lazily.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoAdaptiveSizeEditText extends EditText {
    private AutoAdaptiveSizeHelper mAutoAdaptiveSizeHelper;

    private float sizeScale;

    public AutoAdaptiveSizeEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoAdaptiveSizeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AutoAdaptiveSizeEditText(Context context) {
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
     * With a scale of 1.5, setTextSize(16) sets 24 px; the argument is treated as pixels, and the
     * two-argument form is left unscaled.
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
        // This uses the helper created in requestLayout, so that call must have run first.
        int[] measureSize = mAutoAdaptiveSizeHelper.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measureSize[0], measureSize[1]);
    }
}

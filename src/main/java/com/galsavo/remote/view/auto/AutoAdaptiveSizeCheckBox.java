/*
 * A CheckBox whose text size is multiplied by the factor from AutoAdaptiveSizeUtils, and whose
 * layout requests and measure specs pass through AutoAdaptiveSizeHelper in the same way as
 * AutoAdaptiveLinearLayout.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;


public class AutoAdaptiveSizeCheckBox extends CheckBox {
    private AutoAdaptiveSizeHelper sizeAdapter;

    private float scale;

    public AutoAdaptiveSizeCheckBox(Context context) {
        super(context);
        initScale(context);
    }

    public AutoAdaptiveSizeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScale(context);
    }

    private void initScale(Context context) {
        scale = AutoAdaptiveSizeUtils.getSizeScale(context);
        // Uses the two-argument setTextSize, which is not overridden, so the scale is applied
        // once: 20 px with a scale of 1.5 becomes 30 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * scale);
    }

    @Override
    public void setTextSize(float size) {
        // The single-argument size is taken as pixels before scaling, not as scaled pixels:
        // setTextSize(14) with a scale of 1.5 sets 21 px.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
    }

    @Override
    public void requestLayout() {
        if (sizeAdapter == null) {
            sizeAdapter = new AutoAdaptiveSizeHelper(this);
        }
        sizeAdapter.adaptiveRequestLayout();
        super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in AutoAdaptiveLinearLayout, this assumes an earlier requestLayout has already
        // created sizeAdapter.
        int[] sizes = sizeAdapter.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(sizes[0], sizes[1]);
    }
}

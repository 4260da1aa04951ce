/*
 * A LinearLayout whose layout requests and measure specs pass through AutoAdaptiveSizeHelper. Each
 * requestLayout lets the helper adapt the view first, and onMeasure measures with the two specs
 * the helper returns.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;


public class AutoAdaptiveLinearLayout extends LinearLayout {
    private AutoAdaptiveSizeHelper sizeAdapter;

    public AutoAdaptiveLinearLayout(Context context) {
        super(context);
    }

    public AutoAdaptiveLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        // sizeAdapter is dereferenced without a null check, so this relies on requestLayout having
        // run at least once before the first measure.
        int[] sizes = sizeAdapter.adaptiveOnMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(sizes[0], sizes[1]);
    }
}

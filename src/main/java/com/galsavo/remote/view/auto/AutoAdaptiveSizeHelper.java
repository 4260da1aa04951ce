/*
 * Scales a view's margins, positive width and height, and padding by the factor from
 * AutoAdaptiveSizeUtils. It remembers each value it writes, so a value it has already scaled is
 * not scaled again. The adaptive views call adaptiveRequestLayout from requestLayout to adjust the
 * layout params, and adaptiveOnMeasure from onMeasure to adjust the padding; each view owns one
 * helper.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AutoAdaptiveSizeHelper {
    /**
     * These hold the padding values this helper last set and are compared with the view's current
     * padding to spot new, unscaled values.
     */
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    /**
     * viewW and viewH hold the width and height this helper last wrote.
     */
    int viewW, viewH, sizeW, sizeH;

    private View view;

    private int marginLeft, marginTop, marginRight, marginBottom;

    private Context context;

    int[] size = new int[2];

    private float sizeScale;

    public AutoAdaptiveSizeHelper(View view) {
        context = view.getContext();
        this.view = view;
        sizeScale = AutoAdaptiveSizeUtils.getSizeScale(context);
    }

    public void adaptiveRequestLayout() {

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
                if (mp != null) {
                    // A margin is scaled only when it differs from the value last stored, and
                    // margins start at 0, so a margin of 0 is left alone. With scale 1.5, a bottom
                    // margin of 20 becomes 30; the next call sees 30 equal to marginBottom and
                    // skips it.
                    if (mp.bottomMargin != marginBottom) {
                        marginBottom = mp.bottomMargin = (int) (mp.bottomMargin * sizeScale);
                    }
                    if (mp.topMargin != marginTop) {
                        marginTop = mp.topMargin = (int) (mp.topMargin * sizeScale);
                    }
                    if (mp.leftMargin != marginLeft) {
                        marginLeft = mp.leftMargin = (int) (mp.leftMargin * sizeScale);
                    }
                    if (mp.rightMargin != marginRight) {
                        marginRight = mp.rightMargin = (int) (mp.rightMargin * sizeScale);
                    }
                }
            }


            // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are
            // negative, pass through untouched.
            if (layoutParams.width > 0) {
                if (layoutParams.width != viewW) {
                    layoutParams.width = (int) (layoutParams.width * sizeScale);
                    viewW = layoutParams.width;
                }
            }
            if (layoutParams.height > 0) {
                if (layoutParams.height != viewH) {
                    layoutParams.height = (int) (layoutParams.height * sizeScale);
                    viewH = layoutParams.height;
                }
            }
        }
    }


    public int[] adaptiveOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // If any side differs from the stored value, the sides that differ are rescaled from their
        // current values; the others keep their already scaled value.
        if (paddingLeft != view.getPaddingLeft() || paddingTop != view.getPaddingTop()
                || paddingRight != view.getPaddingRight() || paddingBottom != view.getPaddingBottom()) {
            if (paddingLeft != view.getPaddingLeft()) paddingLeft = (int) (view.getPaddingLeft() * sizeScale);
            if (paddingTop != view.getPaddingTop()) paddingTop = (int) (view.getPaddingTop() * sizeScale);
            if (paddingRight != view.getPaddingRight()) paddingRight = (int) (view.getPaddingRight() * sizeScale);
            if (paddingBottom != view.getPaddingBottom()) paddingBottom = (int) (view.getPaddingBottom() * sizeScale);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        // The specs are returned unchanged in one array that is reused on every call, so callers
        // must read it before the next measure.
        size[0] = widthMeasureSpec;
        size[1] = heightMeasureSpec;
        return size;
    }

}

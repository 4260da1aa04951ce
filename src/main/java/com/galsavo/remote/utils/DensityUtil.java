package com.galsavo.remote.utils;

import android.content.Context;

/**
 * Conversion between pixels and density-independent pixels, rounded to the nearest whole value.
 */
public class DensityUtil {

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}

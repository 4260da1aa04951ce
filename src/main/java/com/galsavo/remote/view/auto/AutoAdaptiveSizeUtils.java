/*
 * Computes the factor that the adaptive views multiply sizes by. It is the display width divided
 * by the autoadaptivesize_targetwidth value in the app's manifest meta-data, passed through
 * getTargetScale. The result is cached in static fields, so it is worked out once and then shared
 * by every caller.
 */
package com.galsavo.remote.view.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class AutoAdaptiveSizeUtils {

    private static int TYPE_PX = 1;
    private static int TYPE_DP = 2;

    private static int type = TYPE_DP;

    private static boolean isScaleKnown;

    private static float sizeScale;

    public static float getSizeScale(Context context) {
        // If the package lookup fails, isScaleKnown stays false and the stored scale is returned,
        // which is 0 until a lookup succeeds; the next call tries again.
        if (isScaleKnown) return sizeScale;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int screenWidth = display.getWidth();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            int targetWidth = info.metaData.getInt("autoadaptivesize_targetwidth");

            sizeScale = getTargetScale((screenWidth * 1.0f) / targetWidth);
            isScaleKnown = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("AutoAdaptiveSize", "请配置 autoAdaptivesize_targetwidth，autoAdaptivesize_targetheight");
        }


        return sizeScale;
    }

    // Damps the growth of the scale: each further unit adds less than the one before
    private static float getTargetScale(float num) {
        // A ratio below 1, or of 10 and above, is returned as is. For 2.5, the code takes
        // getTargetScale(1.5) = 1 + 0.5 × 0.9 = 1.45 and adds 0.5 × 0.8 = 0.4, giving 1.85.
        if (num < 1) return num;
        else if (num < 2) {
            return 1 + (num - 1) * 0.9f;
        } else if (num < 3) {
            return getTargetScale(num - 1) + (num - 2) * 0.8f;
        } else if (num < 4) {
            return getTargetScale(num - 1) + (num - 3) * 0.7f;
        } else if (num < 5) {
            return getTargetScale(num - 1) + (num - 4) * 0.6f;
        } else if (num < 6) {
            return getTargetScale(num - 1) + (num - 5) * 0.5f;
        } else if (num < 7) {
            return getTargetScale(num - 1) + (num - 6) * 0.4f;
        } else if (num < 8) {
            return getTargetScale(num - 1) + (num - 7) * 0.3f;
        } else if (num < 9) {
            return getTargetScale(num - 1) + (num - 8) * 0.2f;
        } else if (num < 10) {
            return getTargetScale(num - 1) + (num - 9) * 0.1f;
        } else {
            return num;
        }
    }


}

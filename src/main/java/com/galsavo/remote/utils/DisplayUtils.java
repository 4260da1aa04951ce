package com.galsavo.remote.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Window size and density in pixels.
 */
public class DisplayUtils {

    public static int getWindowWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getWindowHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    /**
     * Density of the activity's display; with no activity (callers pass null) the system
     * density.
     */
    public static float getWindowDensity(Activity activity) {
        if (activity == null) {
            return Resources.getSystem().getDisplayMetrics().density;
        }
        return getMetrics(activity).density;
    }

    private static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}

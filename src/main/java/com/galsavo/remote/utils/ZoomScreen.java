/*
 * Turns display size into scale factors: the device screen width and height are each divided by
 * the server receive size held in GlobalParams. zoomParam returns the reciprocal of the scale
 * stored in SettingInfo.
 */
package com.galsavo.remote.utils;

import android.content.Context;
import android.view.WindowManager;

import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.model.SettingInfo;

public class ZoomScreen {

    public static float zoomWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getWidth()
                / GlobalParams.serverReceiveW;
    }

    public static float zoomHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return manager.getDefaultDisplay().getHeight()
                / GlobalParams.serverReceiveH;
    }

    public static float zoomParam(Context context) {

        // A stored scale of 2 gives 0.5, and a scale of 0 gives float infinity instead of
        // throwing.
        return 1f / SettingInfo.getInstance().getScale();
    }
}

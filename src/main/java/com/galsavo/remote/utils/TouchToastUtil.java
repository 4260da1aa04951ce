/*
 * Shows a touch marker as a timed toast near a given screen point.
 */
package com.galsavo.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.view.TimeToast4;

public class TouchToastUtil {
    public static void showTouchEffect(Context context,int x,int y,int duration){
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_touch_effect, null);

        // The toast is moved 15dp left and up from x and y, and further up by 5/72 of the window
        // height, e.g. 100 px for a 1440 px window. The cast requires the context to be an
        // Activity.
        TimeToast4 toast = new TimeToast4(context,layout,x - DensityUtil.dip2px(context,15),
                                                        y - DensityUtil.dip2px(context,15) - DisplayUtils.getWindowHeight((Activity) context) * 5/72);
        toast.showTimeToast(duration);
    }
}

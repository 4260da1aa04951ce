/*
 * ViewFlipper subclass inflatable from XML through its Context and AttributeSet constructor;
 * setAppArray keeps the caller's list by reference, with no copy and no change to the displayed
 * views.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.galsavo.remote.model.ServerApp;

import java.util.ArrayList;

public class AppListFlipperView extends ViewFlipper {

    private ArrayList<ServerApp> mAppArray;
    private int totalView;
    private int totalAppPerView;
    private ArrayList<ChooserLayout> mFlipperArray;

    public AppListFlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setAppArray(ArrayList<ServerApp> appArray) {
        mAppArray = appArray;

    }


}

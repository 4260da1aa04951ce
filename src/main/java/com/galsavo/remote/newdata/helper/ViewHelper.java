/*
 * Turns raw touch events on one view into separate single-click and double-click callbacks. An
 * ACTION_UP starts a window the length of the double-tap timeout and posts a delayed single-click
 * Runnable. A second ACTION_UP inside that window cancels the Runnable and fires onDoubleClick
 * instead. The touch listener consumes every event, so the view's own click handling no longer
 * runs while it is set.
 */
package com.galsavo.remote.newdata.helper;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 使用这个处理单点。双点问题
 */
public class ViewHelper {

    private boolean isClickStart ;
    private long firstUpTime ;
    /**
     * Taken once from the platform's double-tap timeout; it is both the window for a second tap
     * and the single-click delay.
     */
    private int doubleDelayTime  = ViewConfiguration.getDoubleTapTimeout();

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private View mTargetView ;

    private OnClickListener mOnClickListener ;

    public ViewHelper(View mTarget) {
        this.mTargetView = mTarget;
    }

    /**
     * Clears the touch listener and any pending single click, so no callback fires after removal.
     */
    public void removeListener(){
        mTargetView.setOnTouchListener(null);
        mHandler.removeCallbacks(mClickRun);
    }

    public void setOnClickListener(OnClickListener mClickListener){
        this.mOnClickListener = mClickListener ;

        mTargetView.setOnTouchListener((v, event) -> {
            switch (event.getAction()){
                case MotionEvent.ACTION_UP:{
                    if (isClickStart ){ //如果发现点击开始了
                        // Example with a 300 ms timeout: ups at 0 and 200 ms give 200 < 300, so
                        // the double fires and the posted single is removed. Ups at 0 and 400 ms
                        // let the single run at 300, and the second up starts a fresh window.
                        if (System.currentTimeMillis() -firstUpTime < doubleDelayTime ){
                            isClickStart = false ;
                            mHandler.removeCallbacks(mClickRun);
                            if (mClickListener != null){
                                mClickListener.onDoubleClick(ViewHelper.this,mTargetView);
                            }
                            return true;
                        }
                    }

                    // Reached for a first tap or a tap after the window ran out; a tap right after
                    // a double also starts a new window, because the double reset isClickStart.
                    isClickStart = true ;
                    firstUpTime = System.currentTimeMillis() ;
                    mHandler.postDelayed(mClickRun,doubleDelayTime);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:{
                    // A cancelled gesture drops any pending single click and resets the window.
                    isClickStart = false ;
                    mHandler.removeCallbacks(mClickRun);
                    break;
                }
            }
            // Returning true for every action, DOWN included, keeps the view from receiving this
            // touch stream.
            return true ;
        });
    }

    private Runnable mClickRun = ()->{
        if (mOnClickListener != null){
            mOnClickListener.onSingleClick(ViewHelper.this, mTargetView);
        }
    };

    public interface OnClickListener {

        void onSingleClick(ViewHelper mViewHelper,View mView);

        void onDoubleClick(ViewHelper mViewHelper ,View mView);

    }

}

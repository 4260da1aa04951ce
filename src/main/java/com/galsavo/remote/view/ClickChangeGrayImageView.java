/*
 * Gives press feedback by multiplying the image, or the background when there is no image, with a
 * light gray, and delays the click until that feedback has shown. ACTION_DOWN picks the drawable
 * and posts pressRunnable to gray it after the tap timeout. ACTION_UP grays it at once if that has
 * not happened yet and posts releaseRunnable, which after half the tap timeout restores the colors
 * and calls the stored click listener. ACTION_CANCEL drops the pending gray and restores the
 * colors. pressedDrawable, lastAction and pressTime are shared between these steps and the
 * runnables, which all run on the main looper.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galsavo.remote.view.auto.AutoAdaptiveSizeImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClickChangeGrayImageView extends AutoAdaptiveSizeImageView {
    /**
     * 1 means pressedDrawable came from the background, 2 from the image drawable.
     */
    int targetType = 1;

    int grayColor;

    private Drawable pressedDrawable;

    Bitmap grayBitmap;

    private Handler handler = new Handler(Looper.getMainLooper());
    private int lastAction;

    private boolean grayEnabled = false;
    private OnClickListener clickListener;
    private int tapTimeout;
    long pressTime;


    public ClickChangeGrayImageView(Context context) {
        super(context);
    }

    public ClickChangeGrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setFocusable(true);

        // With MULTIPLY each color channel is scaled by 0xcc/0xff, which is 0.8, so a channel of
        // 200 becomes 160.
        grayColor = Color.parseColor("#cccccc");
        tapTimeout = ViewConfiguration.getTapTimeout();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept here for finishClick, which calls it after a touch up on a
        // drawable. It is also passed to super for keyboard, accessibility and drawable-less taps.
        this.clickListener = l;
        super.setOnClickListener(l);
    }

    private static HashMap<Integer, GrayRecord> drawableStates = new HashMap<>();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Kept for finishClick, which fires the click only if no newer action has arrived since
        // the release.
        lastAction = event.getAction();

        switch (lastAction) {
            case MotionEvent.ACTION_DOWN:
                pressedDrawable = getDrawable();
                targetType = 2;
                if (pressedDrawable == null) {
                    pressedDrawable = getBackground();
                    targetType = 1;
                }

                if (pressedDrawable == null) {
                    // With no drawable there is nothing to gray, so the view behaves as a plain
                    // image view and clicks come through super.
                    return super.onTouchEvent(event);
                } else {
                    if (grayEnabled && pressedDrawable instanceof BitmapDrawable) {
                        int pressedDrawableId = pressedDrawable.hashCode();
                        GrayRecord grayRecord = drawableStates.get(pressedDrawableId);
                        if (grayRecord == null || grayRecord.viewHash == hashCode()) {
                            drawableStates.put(pressedDrawableId, new GrayRecord(hashCode(), pressedDrawable.hashCode()));
                        } else {
                            pressedDrawable.setBounds(0, 0, pressedDrawable.getMinimumWidth(), pressedDrawable.getMinimumHeight());
                            grayBitmap = Bitmap.createBitmap(pressedDrawable.getMinimumWidth(),
                                    pressedDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(grayBitmap);
                            pressedDrawable.draw(canvas);

                            pressedDrawable = new BitmapDrawable(getResources(), grayBitmap);
                            if (targetType == 2) {
                                setImageDrawable(pressedDrawable);
                            } else {
                                setBackgroundDrawable(pressedDrawable);
                            }

                            drawableStates.put(pressedDrawableId, new GrayRecord(hashCode(), pressedDrawable.hashCode()));
                        }
                    }

                    pressTime = System.currentTimeMillis();
                    handler.postDelayed(pressRunnable, tapTimeout);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedDrawable == null) {
                    return super.onTouchEvent(event);
                }

                long duration = System.currentTimeMillis() - pressTime;
                // Example: with a tap timeout of 100 ms, a release after 40 ms gives 60 > 0, so
                // the pending gray is dropped and applied now. After 100 ms or more, pressRunnable
                // has already run.
                if (tapTimeout - duration > 0) {
                    handler.removeCallbacks(pressRunnable);
                    applyGray();
                }
                // tapTimeout / 2 is integer division, so 100 becomes 50; that is how long the gray
                // stays after release before the restore and the click.
                handler.postDelayed(releaseRunnable, tapTimeout / 2);

                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedDrawable == null) {
                    return super.onTouchEvent(event);
                }

                handler.removeCallbacks(pressRunnable);
                // A cancelled gesture, for example one taken by a scrolling parent, restores the
                // colors without reaching finishClick. With lastAction now ACTION_CANCEL, a
                // release still pending from an earlier tap does not click either.
                restoreColor();

                break;
        }

        return true;
    }

    Context context;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pending runnables are removed so that neither a color change nor a delayed click runs
        // after the view leaves the window.
        handler.removeCallbacks(pressRunnable);
        handler.removeCallbacks(releaseRunnable);

        if (grayEnabled) {
            if (grayBitmap != null) {
                grayBitmap.recycle();
            }

            // 回收内存
            Iterator<Map.Entry<Integer, GrayRecord>> iterator = drawableStates.entrySet().iterator();
            List<Integer> deletedKeys = new ArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<Integer, GrayRecord> entry = iterator.next();
                GrayRecord grayRecord = entry.getValue();
                int key = entry.getKey();
                if (grayRecord.viewHash == hashCode()) {
                    deletedKeys.add(key);
                }
            }
            for (int key : deletedKeys) {
                drawableStates.remove(key);
            }
        }
    }

    final class GrayRecord {
        public int viewHash;
        public int drawableHash;

        public GrayRecord(int viewHash, int drawableHash) {
            this.viewHash = viewHash;
            this.drawableHash = drawableHash;
        }
    }

    private Runnable releaseRunnable = () -> finishClick();

    private void finishClick() {
        restoreColor();
        // Example: tap, then press again within the release delay; lastAction is then ACTION_DOWN,
        // so the first click is dropped.
        if (lastAction == MotionEvent.ACTION_UP && clickListener != null) {
            clickListener.onClick(ClickChangeGrayImageView.this);
        }
    }

    private void applyGray() {
        pressedDrawable.setColorFilter(grayColor, PorterDuff.Mode.MULTIPLY);
        postInvalidate();
    }

    private void restoreColor() {
        // Removes every color filter on the drawable, not only the one applyGray set.
        pressedDrawable.clearColorFilter();
        postInvalidate();
    }

    private void applyGrayDelayed() {
        applyGray();
    }

    private Runnable pressRunnable = () -> applyGrayDelayed();
}

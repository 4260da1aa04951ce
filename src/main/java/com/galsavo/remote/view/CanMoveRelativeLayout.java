/*
 * Lets the user drag this layout by changing its translation, while its children still receive
 * taps. On ACTION_DOWN, onInterceptTouchEvent marks a possible drag unless the press falls in the
 * right or top exclusion strip, and records the raw start point and the starting translation. Once
 * the finger moves past the touch slop it intercepts, and onTouchEvent then moves the view
 * relative to that start. With moving disabled, a posted runnable ends the possible drag after the
 * tap timeout, so only a move that crosses the slop faster than that still drags.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galsavo.remote.view.auto.AutoAdaptiveRelativeLayout;

import com.dornemex.cloudapp.R;
import com.galsavo.remote.view.auto.AutoAdaptiveSizeUtils;

public class CanMoveRelativeLayout extends AutoAdaptiveRelativeLayout {
    /**
     * Raw screen coordinates are used because translating the view shifts its local coordinates
     * under the finger.
     */
    private float downRawX;

    private float downRawY;

    private float startTranslationX;
    private float startTranslationY;
    private float touchSlop;
    private boolean dragging;

    /**
     * Widths of the right and top strips in which a press never starts a drag.
     */
    private float resUnMovePaddingRight, unMovePaddingRight;
    private float unMovePaddingTop;

    public CanMoveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CanMoveRelativeLayoutUnMovePadding);
        float scale = AutoAdaptiveSizeUtils.getSizeScale(context);
        // Attribute values are multiplied by the AutoAdaptiveSizeUtils scale. The scaled right
        // value is also kept in resUnMovePaddingRight, so it can still be read after
        // setUnMovePaddingRight changes the live value.
        resUnMovePaddingRight = unMovePaddingRight = typedArray.getFloat(R.styleable.CanMoveRelativeLayoutUnMovePadding_unMovePaddingRight, 0) * scale;
        unMovePaddingTop = typedArray.getFloat(R.styleable.CanMoveRelativeLayoutUnMovePadding_unMovePaddingTop, 0) * scale;
        typedArray.recycle();
    }

    public float getResUnMovePaddingRight() {
        return resUnMovePaddingRight;
    }

    public void setUnMovePaddingRight(float unMovePaddingRight) {
        this.unMovePaddingRight = unMovePaddingRight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) { //拖动未开始
            return super.onTouchEvent(ev);
        }

        int action = ev.getAction();
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();

        if (action == MotionEvent.ACTION_MOVE) {
            float dx = rawX - downRawX;
            float dy = rawY - downRawY;

            // Clamped so the view never goes left of or below its laid-out position: a start of
            // (10, -20) with dx -30 and dy 40 gives (-20, 20), which is set as (0, 0).
            float x = startTranslationX + dx;
            float y = startTranslationY + dy;
            x = x < 0 ? 0 : x;
            y = y > 0 ? 0 : y;

            setTranslationX(x);
            setTranslationY(y);
        }

        // Every event while dragging is consumed, including ACTION_UP. dragging is reset only by
        // the next ACTION_DOWN, by setMoveEnable(false) or by the cancel runnable.
        return true;
    }

    private void endDrag() {
        dragging = false;
    }

    private int tapTimeout;
    private Handler handler = new Handler();

    public void setMoveEnable(boolean moveEnabled) {
        this.moveEnabled = moveEnabled;

        if (!moveEnabled) {
            handler.removeCallbacks(cancelDragRunnable);
            dragging = false;
        }
    }

    private boolean moveEnabled = true;

    private Runnable cancelDragRunnable = () -> endDrag();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();

        if (action == MotionEvent.ACTION_DOWN) {
            dragging = true;

            // Example: a width of 300 and an unMovePaddingRight of 48 exclude presses with x above
            // 252.
            if (ev.getX() > getWidth() - unMovePaddingRight || ev.getY() < unMovePaddingTop) {
                dragging = false;
                return super.onInterceptTouchEvent(ev);
            }

            if (!moveEnabled) {
                handler.postDelayed(cancelDragRunnable, tapTimeout);
            }

            downRawX = rawX;
            downRawY = rawY;
            startTranslationX = getTranslationX();
            startTranslationY = getTranslationY();
        } else if (dragging && action == MotionEvent.ACTION_MOVE) {
            float dx = rawX - downRawX;
            float dy = rawY - downRawY;

            // The distance is |dx| + |dy|, so moves of 5 and 4 pixels give 9, which crosses a slop
            // of 8.
            if (Math.abs(dx) + Math.abs(dy) > touchSlop) {
                handler.removeCallbacks(cancelDragRunnable);
                return true;
            }
        }

        // ACTION_DOWN is never intercepted, so children still receive the press and handle it as a
        // tap if the finger stays within the slop.
        return false;
    }
}

/*
 * Shows a remote desktop as a zoomable, pannable bitmap and turns touch, gesture and soft-keyboard
 * input into mouse and keyboard events sent through RDPConnection's static methods. Screen updates
 * arrive through drawImage, which paints pixel blocks into an off-screen bitmap wrapped by a
 * BitmapDrawable; onDraw then clamps the pan offsets, translates, scales and draws that drawable.
 * Each touch event goes first to a scale detector and a gesture detector, whose listeners send
 * clicks, long-press state and wheel or key events, and then to onTouchEvent, which handles
 * panning, cursor-mode moves, long-press drags and the release. Coordinates pass between view and
 * remote space through xLtoR/yLtoR and xRtoL/yRtoL, which read the shared scale, translate and
 * scroll fields. The hosting Context must be a MainActivity, and update receives orientation
 * changes from the SettingInfo observable to set the landscape zoom.
 */
package com.galsavo.remote.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.galsavo.remote.App;
import com.galsavo.remote.MainActivity;
import com.galsavo.remote.RDPConnection;
import com.galsavo.remote.RDPConnection.MOUSE_FLAG_ACTION;
import com.galsavo.remote.RDPConnection.RDP_INPUT_DEVICE;
import com.galsavo.remote.model.ServerApp;
import com.galsavo.remote.model.SettingInfo;
import com.galsavo.remote.utils.KeyBoardUtil;
import com.galsavo.remote.utils.LogUtil;
import com.galsavo.remote.utils.ZoomScreen;

import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.taptwo.android.widget.MyPointer;

/**
 * View that owns the local copy of the remote screen and the input translation for it; it
 * implements Observer so a SettingInfo observable can push orientation changes into update.
 */
@SuppressLint("NewApi")
public class RemoteView extends View implements Observer {

    /**
     * Static, so the cursor mode is shared by every RemoteView instance and survives when the
     * activity builds a new one; true makes touches move an on-screen mouse instead of acting at
     * the finger position.
     */
    private static boolean m_showCursor = false;
    private boolean isPortrait = true;

    /**
     * Cast to MainActivity wherever the activity's mouse view, connection state or
     * sendCharToServer is needed.
     */
    private Context m_context = null;
    /**
     * Off-screen copy of the remote desktop at remote resolution; either reused from App or
     * created by resume, and recycled by pause.
     */
    public Bitmap m_bitmap = null;
    /**
     * Canvas over m_bitmap used by drawImage; null while paused, so incoming updates are dropped.
     */
    private Canvas m_Canvas = null;
    /**
     * Remote desktop size in remote pixels, taken from SettingInfo or from the bitmap cached in
     * App.
     */
    private int m_nWidth = 0;
    private int m_nHeight = 0;
    /**
     * Device screen size; the width comes from getRealMetrics when that call succeeds, the height
     * from getHeight. Cursor-mode moves are clamped to this range.
     */
    private int m_screenWidth = 0;
    private int m_screenHeight = 0;

    /**
     * Static so the cursor position carries over to later instances; (-1, -1) marks it unset and
     * makes init centre it.
     */
    private static Point m_cursorPos = new Point(-1, -1);
    /**
     * Hotspot of the current remote cursor image, subtracted from m_cursorPos to find the image's
     * top-left corner.
     */
    private Point m_hotSpot = new Point();
    private Bitmap m_cursor = null;
    Paint paint = new Paint();
    private boolean isMove = false;
    private boolean isActionUP = false;
    private boolean isScroll = true;
    private Point msewheel_pt = new Point();
    /**
     * Number of wheel or key events onScroll sends for the current step; 0 means none.
     */
    private int msewheel_cnt = 0;
    /**
     * Running same-direction sums of small onScroll steps; once one reaches 50 a single event is
     * sent and the sum restarts.
     */
    private float distanceXttl = 0;
    private float distanceYttl = 0;

    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;

    long currentTime_down;
    long currentTime_up;
    private View popView;
    private RemoteView remoteView;
    /**
     * Static flags shared with the gesture listener: onLongPress sets longPressed, ACTION_MOVE
     * sets dragWindow once a drag starts, and ACTION_UP clears both.
     */
    private static boolean longPressed = false;
    private static boolean dragWindow = false;
    private Vibrator vibrator;
    private GestureDetector mClickDetector;
    /**
     * Reset to 0 on ACTION_DOWN and set to 1 by a large onScroll step; ACTION_UP checks it for the
     * values 2 to 5.
     */
    private int msewheel_flg;
    /**
     * Time of the last large scroll step or of the touch-down, used by onScroll to pick how many
     * events a fast swipe sends.
     */
    private long msewheel_prv;
    private boolean isOnFling = false;
    private boolean flag = true;
    private final int FLING_MIN_DIRECTION = 60;
    /**
     * FLING_MIN_VELOCITY * 5 / 3 in integer arithmetic is 150 / 3 = 50, the distance onScroll
     * treats as one wheel or key step.
     */
    private final int FLING_MIN_VELOCITY = 30;

    /**
     * Minimum zoom in landscape, set by update from ZoomScreen.zoomParam; it stays 0 until the
     * first landscape update, so in portrait the pan clamp uses the full scale, e.g. scale 1 and
     * height 1080 allow y in [-1080, 0].
     */
    private float landscapeScaleFactor;
    public BitmapDrawable surface;
    /**
     * Copies of the clamped pan offsets written by setDrawBitmapAction; xLtoR/yLtoR read them when
     * zoomed past the landscape factor.
     */
    private int xScrollPos;
    private int yScrollPos;

    /**
     * Current zoom applied in onDraw; changed by pinch, raised to fit the width while panning, and
     * snapped back on release or on a landscape update.
     */
    public float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Holds the scale of the last onDraw, so addInvalidRegion maps rectangles with the zoom that
     * was last drawn.
     */
    private Matrix scaleMatrix;
    private RectF invalidRegionF;
    /**
     * Rectangles queued by addInvalidRegion; invalidateRegion only checks whether any exist and
     * then empties the stack.
     */
    private Stack<Rect> invalidRegions;
    private static final String TAG = "RemoteView";
    /**
     * Pan offset in screen pixels applied before scaling in onDraw; moved by one-finger drags and
     * clamped by setDrawBitmapAction.
     */
    private int xTranslatePos = 0;
    private int yTranslatePos = 0;
    /**
     * Raw screen position of the touch-down, used for the tap test on ACTION_UP and as the point
     * where a long-press drag presses the left button.
     */
    private float downX;
    private float downY;
    /**
     * Previous raw touch position; each ACTION_MOVE measures its delta from it and then replaces
     * it.
     */
    private float xLastTouch;
    private float yLastTouch;
    /**
     * Built-in keyboard map used by commitText to turn characters into key events.
     */
    private KeyCharacterMap m_KeyCharacterMap = null;
    /**
     * Tap indicator supplied through setMyPoint; ACTION_UP uses it without a null check, so it
     * must be set before a short tap ends, otherwise the exception is caught and the rest of that
     * ACTION_UP is skipped.
     */
    private MyPointer mPointer = null;
    boolean mScrolled = false;
    int mScrollFlag = 0;
    /**
     * Set by destroy; onDraw draws nothing afterwards even if a surface exists.
     */
    private boolean destroyed;

    /**
     * All three constructors defer to init, which requires the context to be a MainActivity.
     */
    public RemoteView(Context context) {

        super(context);
        init(context);
    }

    public RemoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RemoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Maps rect through the last drawn scale, rounds it outward into the same Rect object, so the
     * caller's rectangle is changed, and pushes it.
     */
    public  void addInvalidRegion(Rect rect) {

        // Example: scale 2 turns (10, 10, 20, 20) into (20, 20, 40, 40).
        this.invalidRegionF.set(rect);
        this.scaleMatrix.mapRect(this.invalidRegionF);
        this.invalidRegionF.roundOut(rect);
        this.invalidRegions.add(rect);
    }

    /**
     * Posts one full-view invalidate if at least one region was queued, then empties the queue;
     * with nothing queued it does nothing.
     */
    public void invalidateRegion() {

        if (this.invalidRegions.size() == 0)
            return;

        this.invalidRegions.clear();
        postInvalidate();
    }

    /**
     * Sets up detectors, focus and screen metrics, then either reuses App's cached bitmap or
     * allocates a fresh one, and finally places the cursor.
     */
    private void init(Context context) {
        m_context = context;
        DisplayMetrics dm = new DisplayMetrics();
        // The cast throws ClassCastException if the view is inflated in any other Context.
        MainActivity mainActivity = (MainActivity) m_context;
        this.invalidRegions = new Stack<Rect>();
        this.scaleMatrix = new Matrix();
        this.invalidRegionF = new RectF();
        // Focus in touch mode is needed for the view to receive the soft keyboard and the
        // InputConnection created by onCreateInputConnection.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Characters committed by the input method are converted through this map into key events.
        m_KeyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mClickDetector = new GestureDetector(context, new ClickListener());
        vibrator = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        // screen info
        WindowManager w = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
        // These values are the fallback; the reflective call below replaces the width with the
        // full physical width when getRealMetrics exists.
        m_screenWidth = w.getDefaultDisplay().getWidth();
        m_screenHeight = w.getDefaultDisplay().getHeight();

        try {
            // Calling getRealMetrics by reflection lets the code run where that method is absent;
            // on failure the stack trace is printed and the getWidth value stays.
            Class sClass = Class.forName("android.view.Display");
            sClass.getMethod("getRealMetrics", DisplayMetrics.class).invoke(w.getDefaultDisplay(), dm);
            m_screenWidth = dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cached bitmap is reused only when it exists and its size matches the current
        // SettingInfo resolution, so a resolution change forces a new bitmap.
        if (App.getInstance().getBitmap() != null && App.getInstance().getBitmapWidth() == SettingInfo.getInstance().getWidth() && App.getInstance().getBitmapHeight() == SettingInfo.getInstance().getHeight()) {
            m_bitmap = App.getInstance().getBitmap();
            m_nWidth = App.getInstance().getBitmapWidth();
            m_nHeight = App.getInstance().getBitmapHeight();
            this.surface = new BitmapDrawable(this.m_bitmap);
            this.surface.setBounds(0, 0, m_nWidth, m_nHeight);
        } else if (App.getInstance().getBitmapWidth() != SettingInfo.getInstance().getWidth() || App.getInstance().getBitmapHeight() != SettingInfo.getInstance().getHeight() || App.getInstance().getBitmap() == null) {
            m_nWidth = SettingInfo.getInstance().getWidth();
            m_nHeight = SettingInfo.getInstance().getHeight();
            setLayoutParams(new RelativeLayout.LayoutParams(m_nWidth, m_nHeight));
            if (m_bitmap != null) {
                m_bitmap.recycle();
            }
            resume();
        }
        // Only an unset position is centred, e.g. a 1920x1080 remote screen puts the cursor at
        // (960, 540); a position left by an earlier instance is kept.
        if (-1 == m_cursorPos.x && -1 == m_cursorPos.y) {
            m_cursorPos.x = m_nWidth / 2;
            m_cursorPos.y = m_nHeight / 2;
        }
    }

    /**
     * Marks the view destroyed before freeing the bitmap, so a draw pass that runs later returns
     * early.
     */
    public void destroy() {

        LogUtil.e("des", "remoteView destroy");
        destroyed = true;
        pause();
    }

    /**
     * Frees the bitmap and clears surface and canvas, so onDraw and drawImage draw nothing until
     * resume(). Exceptions are ignored.
     */
    public void pause() {
        try {
            if (m_bitmap != null && !m_bitmap.isRecycled()) {
                m_bitmap.recycle();
            }
            this.surface = null;
            m_bitmap = null;
            m_Canvas = null;
        } catch (Exception e) {
        }
    }

    /**
     * Allocates the screen bitmap if there is none; it returns early when a live bitmap already
     * exists or when either dimension is 0, so calling it twice does no harm.
     */
    public void resume() {
        if (m_bitmap != null && !m_bitmap.isRecycled()) {
            return;
        }
        // Bitmap.createBitmap throws for a zero width or height, which this check avoids.
        if (m_nWidth == 0 || m_nHeight == 0) {
            return;
        }

        // RGB_565 uses two bytes per pixel; a 1920x1080 screen therefore takes about 4 MB.
        m_bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
        m_Canvas = new Canvas(m_bitmap);
        // Fills the new surface with a solid colour until the first drawImage paints remote
        // content over it.
        m_Canvas.drawColor(Color.parseColor("#3A6EA5"));
        this.surface = new BitmapDrawable(this.m_bitmap);
        this.surface.setBounds(0, 0, m_nWidth, m_nHeight);

    }

    /**
     * Draws the remote surface with the current pan and zoom; it draws nothing when paused or
     * destroyed.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // pause and destroy null the surface, so this check covers the time before resume.
        if(this.surface == null){
            return;
        }

        LogUtil.e("des", "onDraw destroyed " + destroyed);
        if (destroyed) {
            return;
        }
        super.onDraw(canvas);
        canvas.save();

        // The pan offsets are clamped on every draw, so values pushed out of range by a drag or
        // pinch are pulled back before use.
        this.setDrawBitmapAction(this.landscapeScaleFactor, -SettingInfo.getInstance().getWidth());
        // Translating before concatenating the scale keeps the offsets in screen pixels, the same
        // units the drag handler adds to them.
        canvas.translate(this.xTranslatePos, this.yTranslatePos);
        // The matrix is kept in a field so addInvalidRegion maps rectangles with the scale just
        // drawn.
        this.scaleMatrix.setScale(this.mScaleFactor, this.mScaleFactor);
        canvas.concat(this.scaleMatrix);

        if (this.surface != null)
            this.surface.draw(canvas);
        canvas.restore();

    }

    /**
     * Clamps the pan offsets used by onDraw. When the zoom is at or above landscapeScaleFactor,
     * each offset stays within [-(size * (mScaleFactor - landscapeScaleFactor)), 0]. Example:
     * height 1080, scale 2.0, landscape factor 1.5 gives a y range of [-540, 0]. Below the
     * landscape factor, panning is reset to the origin. The result is copied into
     * xScrollPos/yScrollPos, which xLtoR reads.
     */
    private void setDrawBitmapAction(float landscapeScaleFactor, int negativeWidth) {
        if (this.mScaleFactor >= landscapeScaleFactor) {
            // A positive x offset is reset to 0 and the lower x bound is not checked in this
            // branch, since 0 already lies in range.
            if ((this.xTranslatePos > 0)) {
                this.xTranslatePos = 0;
                if ((this.yTranslatePos > 0)) {
                    this.yTranslatePos = 0;
                } else {
                    // Lower y bound: height times the zoom beyond the landscape factor, negated.
                    int scaledTranslatePosY = (int) (-(SettingInfo.getInstance().getHeight()) * (mScaleFactor - landscapeScaleFactor));
                    if (this.yTranslatePos < scaledTranslatePosY) {
                        this.yTranslatePos = scaledTranslatePosY;
                    }
                }
            } else {
                if ((this.yTranslatePos > 0)) {
                    this.yTranslatePos = 0;
                } else {
                    int scaledTranslatePosY = (int) (-(SettingInfo.getInstance().getHeight()) * (mScaleFactor - landscapeScaleFactor));
                    if (this.yTranslatePos < scaledTranslatePosY) {
                        this.yTranslatePos = scaledTranslatePosY;
                        LogUtil.i("Scale", "scaledTranslatePosY = " + scaledTranslatePosY);
                    }
                }
                // negativeWidth is the negated remote width, e.g. width 1920, scale 2.0 and
                // landscape factor 1.5 give a lower x bound of -960.
                int scaledTranslatePosX = (int) (negativeWidth * (mScaleFactor - landscapeScaleFactor));
                if (xTranslatePos < scaledTranslatePosX) {
                    LogUtil.i("Scale1", "scaledTranslatePosX = " + scaledTranslatePosX);
                    this.xTranslatePos = scaledTranslatePosX;
                }
            }
        } else {
            this.xTranslatePos = 0;
            this.yTranslatePos = 0;
        }
        this.xScrollPos = this.xTranslatePos;
        this.yScrollPos = this.yTranslatePos;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Shows or hides the activity's mouse view at the stored cursor position; the -10 and -3
     * offsets are applied the same way in ACTION_MOVE.
     */
    public void showCursor(boolean show) {
        m_showCursor = show;
        MainActivity mainActivity = (MainActivity) m_context;
        if (m_showCursor) {
            mainActivity.mouse.setVisibility(View.VISIBLE);
            mainActivity.mouse.setX(m_cursorPos.x - 10);
            mainActivity.mouse.setY(m_cursorPos.y - 3);
        } else {
            mainActivity.mouse.setVisibility(View.GONE);
        }
    }

    public boolean isShowCursor() {
        return m_showCursor;
    }

    /**
     * Paints a width x height block of row-major ARGB ints, row stride width, at remote (x, y),
     * then invalidates that area converted to view coordinates.
     */
    public void drawImage(int x, int y, int width, int height, int[] pixels) {
        if (m_Canvas != null) {
            // With no canvas (paused, or bitmap taken from App in init) the update is skipped.
            m_Canvas.drawBitmap(pixels, 0, width, x, y, width, height, false, null);
            redrawRect(x, y, x + width, y + height);
        }
    }

    /**
     * Stores the hotspot and builds an ARGB_8888 image for the remote cursor, invalidating the
     * area it covers around m_cursorPos.
     */
    public void setCursor(int hotspotx, int hotspoty, int width, int height, int[] pixels) {
        m_hotSpot.x = hotspotx;
        m_hotSpot.y = hotspoty;
        // The image's top-left corner is the cursor position minus the hotspot, e.g. position
        // (100, 50) with hotspot (4, 2) gives (96, 48).
        int x = m_cursorPos.x - m_hotSpot.x;
        int y = m_cursorPos.y - m_hotSpot.y;
        m_cursor = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        redrawRect(x, y, x + width, y + height);
    }

    /**
     * Drops the cursor image and invalidates the area it covered; without an image it does
     * nothing.
     */
    public void setNullCursor() {
        if (m_cursor != null) {
            int x = m_cursorPos.x - m_hotSpot.x;
            int y = m_cursorPos.y - m_hotSpot.y;
            int width = m_cursor.getWidth();
            int height = m_cursor.getHeight();
            m_cursor = null;
            redrawRect(x, y, x + width, y + height);
        }
    }

    /**
     * Only stores the position; it neither redraws nor sends input.
     */
    public void movePointer(int x, int y) {
        m_cursorPos.x = x;
        m_cursorPos.y = y;
    }

    /**
     * Set to 1 when a cursor-mode drag moves the cursor, so ACTION_UP sends one final move to the
     * server before the button event.
     */
    private int mIsMouseMove = 0;

    /**
     * Consumes every touch event and returns true, including when disconnected or when a handler
     * throws, since the catch only prints the stack trace.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Both detectors see each event before the switch, so onLongPress sets longPressed before
        // the ACTION_MOVE events that follow, and taps and double taps are dispatched by the
        // gesture listener.
        try {
            // 处理 缩放
            mScaleDetector.onTouchEvent(event);
            // 处理 点击、长按事件
            mClickDetector.onTouchEvent(event);

            // Without a connection no mouse input is sent from this method, although the detectors
            // above have already handled the event.
            final MainActivity mainActivity = (MainActivity) m_context;
            if (!mainActivity.isConnected()) {
                return true;
            }

            // The unmasked action is compared with the ACTION_ constants below.
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    Log.v("ACTION_DOWN", "ACTION_DOWN");
                    // Raw screen coordinates are used here and for the drag deltas, so pan deltas
                    // stay correct even though the view moves under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    final float x = event.getRawX();
                    final float y = event.getRawY();

                    // Remember where we started (for dragging)
                    xLastTouch = x;
                    yLastTouch = y;
                    // Save the ID of this pointer
                    mActivePointerId = event.getPointerId(0);

                    // mouse input: move
                    RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_MOVE, getCursorPosX((int) event.getX()), getCursorPosY((int) event.getY()));
                    // Starting a new gesture clears the wheel state, and msewheel_prv starts the
                    // timing of the first scroll step at touch-down.
                    msewheel_pt.x = 0;
                    msewheel_pt.y = 0;
                    msewheel_flg = 0;
                    msewheel_prv = System.currentTimeMillis();
                    break;
                }


                case MotionEvent.ACTION_MOVE: {
                    // Cursor mode: the finger moves the cursor by a relative amount instead of
                    // pointing directly.
                    if (m_showCursor) {

                        // The raw delta is divided by the zoom, e.g. a 100 px finger move at scale
                        // 2 moves the cursor 50 px.
                        int dx = (int) ((int) (event.getRawX() - xLastTouch) / mScaleFactor);
                        int dy = (int) ((int) (event.getRawY() - yLastTouch) / mScaleFactor);
                        int movX = m_cursorPos.x + dx;
                        int movY = m_cursorPos.y + dy;
                        // The new position is clamped to the device screen size, not the remote
                        // size.
                        if (0 > movX) {
                            movX = 0;
                        } else if (movX > m_screenWidth) {
                            movX = m_screenWidth;
                        }
                        if (0 > movY) {
                            movY = 0;
                        } else if (movY > m_screenHeight) {
                            movY = m_screenHeight;
                        }
                        // Moves the local mouse view immediately; the server only gets the final
                        // position on ACTION_UP.
                        mainActivity.mouse.setX(movX - 10);
                        mainActivity.mouse.setY(movY - 3);
                        if (mIsMouseMove == 0) {
                            mIsMouseMove = 1;
                        }
                        movePointer(movX, movY);
                    } else {
                        /**
                         * long press:
                         * 			Touch the screen for a period of time
                         * to move the selected content.
                         */
                        if (longPressed) {
                            // Long-press drag: no move is sent until the distance exceeds 20.
                            // The first such move sends the left-down at the long-press point.
                            // Setting dragWindow makes ACTION_UP skip the right-click.
                            final int x = xLtoR((int) event.getRawX());
                            // The target is converted from raw screen to remote coordinates
                            // through xLtoR/yLtoR.
                            final int y = yLtoR((int) event.getRawY());
                            // Measured from the previous move event, not from the touch-down,
                            // because xLastTouch is updated at the end of every ACTION_MOVE.
                            final int maxDistance = (int) Math.max(Math.abs(event.getRawX() - xLastTouch), Math.abs(event.getRawY() - yLastTouch));
                            if (maxDistance > 20) {
                                // The first move past the threshold presses the left button at the
                                // long-press point, so the remote side sees press, then moves.
                                if (dragWindow == false) {
                                    performLeftMouseDown(xLtoR((int) downX), yLtoR((int) downY));
                                }
                                // mouse input: move
                                RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_MOVE, x, y);
                                // dragWindow stays true until ACTION_UP, so only the first
                                // qualifying move sends the press.
                                dragWindow = true;
                            }
                        } else {
                            // Pan mode: the raw finger delta since the previous event is added
                            // straight to the translate offsets, which onDraw clamps.
                            int moveX = (int) (event.getRawX() - xLastTouch);
                            int moveY = (int) (event.getRawY() - yLastTouch);
                            xTranslatePos += moveX;
                            yTranslatePos += moveY;

                            // screen info
                            WindowManager w = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
                            // Uses the current display size, so after rotation the fit-to-width
                            // zoom follows the new width.
                            int width = w.getDefaultDisplay().getWidth();
                            int height = w.getDefaultDisplay().getHeight();
                            // Zoom at which the remote width fills the screen, e.g. 1080 / 1920 =
                            // 0.5625; a smaller zoom is raised to it.
                            float minScale = (float) ((double) width / m_nWidth);
                            if (mScaleFactor < minScale) {
                                mScaleFactor = minScale;
                            }
                            // Lower scroll bounds, e.g. width 1080, scale 1 and remote width 1920
                            // give xMinPos = -840; the y bound uses height / 4 with integer
                            // division, so height 2340 and remote height 1080 give 585 - 1080 =
                            // -495.
                            int xMinPos = Double.valueOf(width / mScaleFactor - m_nWidth).intValue();
                            int yMinPos = Double.valueOf(height / 4 / mScaleFactor - m_nHeight).intValue();

                            // These scroll values hold only until the next onDraw, where
                            // setDrawBitmapAction copies the clamped translate offsets into
                            // xScrollPos and yScrollPos.
                            int newScrollX = xScrollPos + moveX;
                            int newScrollY = yScrollPos + moveY;

                            if (newScrollX > 0) {
                                xScrollPos = 0;
                            } else {
                                if (newScrollX < xMinPos) {
                                    xScrollPos = xMinPos;
                                } else {
                                    xScrollPos = newScrollX;
                                }
                            }

                            if (newScrollY > 0) {
                                yScrollPos = 0;
                            } else {
                                if (newScrollY < yMinPos) {
                                    yScrollPos = yMinPos;
                                } else {

                                    yScrollPos = newScrollY;
                                }
                            }
                            // postInvalidate lets onDraw apply the new offsets; it can be called
                            // from any thread.
                            postInvalidate();
                        }
                    }

                    // Every move branch updates the last position, so the next delta is per event.
                    xLastTouch = event.getRawX();
                    yLastTouch = event.getRawY();
                    break;

                }
                case MotionEvent.ACTION_UP: {
                    // Outside cursor mode, a release less than 20 raw pixels (x plus y) from the
                    // touch-down shows the tap indicator for 200 at the finger.
                    if (false == m_showCursor) {
                        // The loop breaks after one pass, so it acts as a single check; e.g. a
                        // down at (100, 100) and up at (110, 105) gives 15 and shows the
                        // indicator.
                        while (Math.abs(event.getRawX() - downX) + Math.abs(event.getRawY() - downY) < 20) {
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();

                            mPointer.showAt(x, y, 200);

                            break;
                        }
                    }

                    // Sends the cursor position collected during a cursor-mode drag once, then
                    // clears the marker.
                    if (mIsMouseMove == 1) {
                        mIsMouseMove = 0;
                        // mouse input: move
                        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_MOVE, m_cursorPos.x, m_cursorPos.y);
                    }
                    // mouse input: left button up
                    RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_BUTTON1, getCursorPosX((int) event.getRawX()), getCursorPosY((int) event.getRawY()));

                    // Any touch release hides the soft keyboard if it is showing.
                    if (KeyBoardUtil.isKeyBoardShown(mainActivity)) {
                        KeyBoardUtil.hideKeyBoard(mainActivity, this);
                    }

                    // A long press that never turned into a drag becomes a right click at the
                    // release point; a drag gets no right click.
                    if (longPressed) {
                        if (dragWindow == false) {
                            performRightClick(getCursorPosX((int) event.getRawX()), getCursorPosY((int) event.getRawY()));

                        }
                        longPressed = false;
                    }
                    // Cleared on every release so the next long press starts a fresh drag.
                    dragWindow = false;

                    // Release the Pointer
                    mActivePointerId = INVALID_POINTER_ID;

                    // 缩放低于下限时还原
                    if (mScaleFactor < 1 && isPortrait) {
                        // Zoom below the mode's minimum snaps back to 1 in portrait or to the
                        // landscape factor in landscape, and the pan resets to the origin.
                        mScaleFactor = 1;
                        xTranslatePos = 0;
                        yTranslatePos = 0;
                    } else {
                        if (mScaleFactor < landscapeScaleFactor && !isPortrait) {
                            mScaleFactor = landscapeScaleFactor;
                            xTranslatePos = 0;
                            yTranslatePos = 0;
                        }
                    }

                    // Values 2 to 5 send one more wheel event or key click at release; onScroll
                    // and ACTION_DOWN set only 0 or 1.
                    if (2 == msewheel_flg) {
                        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, 632, 0, 0); // wheel up
                    } else if (3 == msewheel_flg) {
                        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, 904, 0, 0); // wheel down
                    } else if (4 == msewheel_flg) {
                        RDPConnection.rdpKeyClick(0x4f, 0); // 左：79
                    } else if (5 == msewheel_flg) {
                        RDPConnection.rdpKeyClick(71, 0); // 右：71
                    }
                    break;
                }

                // Two-finger release: if the lifted finger was the active one, the other becomes
                // active and the zoom limits are enforced as on ACTION_UP.
                case MotionEvent.ACTION_POINTER_UP: {
                    Log.v("ACTION_POINTER_UP", "ACTION_POINTER_UP");
                    if (event.getPointerCount() == 2) {
                        // Extracts the index of the lifted pointer from the action bits.
                        final int pointerIndex = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                        final int pointerId = event.getPointerId(pointerIndex);
                        if (pointerId == mActivePointerId) {
                            // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                            // Remember where we started (for dragging)
                            xLastTouch = event.getX(newPointerIndex);
                            // getX/getY here are view-relative, unlike the raw coordinates stored
                            // by ACTION_DOWN and ACTION_MOVE.
                            yLastTouch = event.getY(newPointerIndex);

                            // 缩放低于下限时还原
                            if (mScaleFactor < 1 && isPortrait) {
                                // Same zoom snap-back as on ACTION_UP, so ending a pinch with one
                                // finger still down restores a valid zoom.
                                mScaleFactor = 1;
                                xTranslatePos = 0;
                                yTranslatePos = 0;
                            } else {
                                if (mScaleFactor < landscapeScaleFactor && !isPortrait) {
                                    mScaleFactor = landscapeScaleFactor;
                                    xTranslatePos = 0;
                                    yTranslatePos = 0;
                                }
                            }


                            // Save the ID of this pointer
                            mActivePointerId = event.getPointerId(newPointerIndex);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture only releases the active pointer; no button-up is sent.
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Tells the input method how to behave for the remote session and hands it a MyInputConnection
     * bound to this view.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        // The same condition as in commitText: with local input disabled or Ctrl or Alt held, the
        // field is declared a visible-password text field, and in that case text is sent as key
        // events.
        if ((ServerApp.getEnable_local_im() == 0) || RDPConnection.getCtrlKey() || RDPConnection.getAltKey())
            outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
        else
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;

        // This second assignment replaces the earlier imeOptions value, so only
        // IME_FLAG_NO_EXTRACT_UI is in effect.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // fullEditor false makes BaseInputConnection treat the view as a plain key sink without an
        // editable text buffer.
        return new MyInputConnection(this, false);
    }

    /**
     * Toggles the soft keyboard: shows it if hidden and hides it if shown.
     */
    public void showInputMethod() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * SHOW_FORCED keeps the keyboard up until hidden explicitly, e.g. by ACTION_UP via
     * KeyBoardUtil.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideStatusIcon(this.getWindowToken());
    }

    /**
     * Dropping and regaining focus makes the input method restart on this view, so
     * onCreateInputConnection runs again with the current local-input and Ctrl/Alt state.
     */
    public void changeInputType(boolean enable_local_im) {
        clearFocus();
        requestFocus();
    }

    /**
     * Routes input-method text and key events to the remote session, either as characters through
     * MainActivity or as key down/up events.
     */
    class MyInputConnection extends BaseInputConnection {

        public MyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        /**
         * Sends committed text to the server; it returns true in every path, so the input method
         * treats the text as consumed.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            MainActivity mainActivity = (MainActivity) m_context;
            if (!mainActivity.isConnected()) {
                return true;
            }

            // With local input enabled and no Ctrl or Alt held, each char goes out as a character,
            // e.g. "ab" sends 'a' then 'b'.
            if (ServerApp.getEnable_local_im() != 0 && !RDPConnection.getCtrlKey() && !RDPConnection.getAltKey()) {
                for (int i = 0; i < text.length(); i++)
                    mainActivity.sendCharToServer(text.charAt(i));
                return true;
            }

            // Otherwise each char is turned into the key events the built-in keyboard would
            // produce, e.g. 'A' gives Shift down, A down, A up, Shift up, each routed through
            // sendKeyEvent.
            char[] ch = new char[1];
            for (int i = 0; i < text.length(); i++) {
                ch[0] = text.charAt(i);
                KeyEvent[] events = m_KeyCharacterMap.getEvents(ch);
                // Characters the map cannot produce return null and are dropped.
                if (events != null) {
                    for (int j = 0; j < events.length; j++) {
                        sendKeyEvent(events[j]);
                    }
                }
            }

            return true;
        }

        /**
         * Converts key events to remote key down/up calls through getScanCode; keys missing from
         * that table go out as 0.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            MainActivity mainActivity = (MainActivity) m_context;
            // When disconnected, the base class handles the event locally.
            if (!mainActivity.isConnected()) {
                return super.sendKeyEvent(event);
            }
            int keyCode = event.getKeyCode();
            // Under local input, a digit key-down is sent as a character; the matching key-up
            // fails this test and goes out as a key-up below.
            if (ServerApp.getEnable_local_im() != 0 && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && !RDPConnection.getCtrlKey() && !RDPConnection.getAltKey()
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 minus KEYCODE_0 is 7 and
                // '0' + 7 gives '7'.
                mainActivity.sendCharToServer((char) ((keyCode - KeyEvent.KEYCODE_0) + '0'));
                return true;
            }
            // Every action other than ACTION_DOWN, including ACTION_MULTIPLE, is sent as a key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                RDPConnection.rdpKeyDown(getScanCode(event.getKeyCode()), 0);
            else
                RDPConnection.rdpKeyUp(getScanCode(event.getKeyCode()), 0);
            return true;

        }
    }

    /**
     * Maps an Android key code to the number passed to rdpKeyDown and rdpKeyUp; codes not listed
     * return 0.
     */
    private int getScanCode(int keyCode) {
        int scanCode = 0;
        // Some keys share a value, e.g. ENTER and NUMPAD_ENTER both give 28, and EQUALS and PLUS
        // both give 13.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                scanCode = 11;
                break;
            case KeyEvent.KEYCODE_1:
                scanCode = 2;
                break;
            case KeyEvent.KEYCODE_2:
                scanCode = 3;
                break;
            case KeyEvent.KEYCODE_3:
                scanCode = 4;
                break;
            case KeyEvent.KEYCODE_4:
                scanCode = 5;
                break;
            case KeyEvent.KEYCODE_5:
                scanCode = 6;
                break;
            case KeyEvent.KEYCODE_6:
                scanCode = 7;
                break;
            case KeyEvent.KEYCODE_7:
                scanCode = 8;
                break;
            case KeyEvent.KEYCODE_8:
                scanCode = 9;
                break;
            case KeyEvent.KEYCODE_9:
                scanCode = 10;
                break;
            case KeyEvent.KEYCODE_STAR:
                scanCode = 72;
                break;
            case KeyEvent.KEYCODE_POUND:
                scanCode = 81;
                break;

            case KeyEvent.KEYCODE_A:
                scanCode = 30;
                break;
            case KeyEvent.KEYCODE_B:
                scanCode = 48;
                break;
            case KeyEvent.KEYCODE_C:
                scanCode = 46;
                break;
            case KeyEvent.KEYCODE_D:
                scanCode = 32;
                break;
            case KeyEvent.KEYCODE_E:
                scanCode = 18;
                break;
            case KeyEvent.KEYCODE_F:
                scanCode = 33;
                break;
            case KeyEvent.KEYCODE_G:
                scanCode = 34;
                break;
            case KeyEvent.KEYCODE_H:
                scanCode = 35;
                break;
            case KeyEvent.KEYCODE_I:
                scanCode = 23;
                break;
            case KeyEvent.KEYCODE_J:
                scanCode = 36;
                break;
            case KeyEvent.KEYCODE_K:
                scanCode = 37;
                break;
            case KeyEvent.KEYCODE_L:
                scanCode = 38;
                break;
            case KeyEvent.KEYCODE_M:
                scanCode = 50;
                break;
            case KeyEvent.KEYCODE_N:
                scanCode = 49;
                break;
            case KeyEvent.KEYCODE_O:
                scanCode = 24;
                break;
            case KeyEvent.KEYCODE_P:
                scanCode = 25;
                break;
            case KeyEvent.KEYCODE_Q:
                scanCode = 16;
                break;
            case KeyEvent.KEYCODE_R:
                scanCode = 19;
                break;
            case KeyEvent.KEYCODE_S:
                scanCode = 31;
                break;
            case KeyEvent.KEYCODE_T:
                scanCode = 20;
                break;
            case KeyEvent.KEYCODE_U:
                scanCode = 22;
                break;
            case KeyEvent.KEYCODE_V:
                scanCode = 47;
                break;
            case KeyEvent.KEYCODE_W:
                scanCode = 17;
                break;
            case KeyEvent.KEYCODE_X:
                scanCode = 45;
                break;
            case KeyEvent.KEYCODE_Y:
                scanCode = 21;
                break;
            case KeyEvent.KEYCODE_Z:
                scanCode = 44;
                break;
            case KeyEvent.KEYCODE_COMMA:
                scanCode = 51;
                break;
            case KeyEvent.KEYCODE_PERIOD:
                scanCode = 52;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                scanCode = 56;
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                scanCode = 42;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                scanCode = 54;
                break;
            case KeyEvent.KEYCODE_TAB:
                scanCode = 15;
                break;
            case KeyEvent.KEYCODE_SPACE:
                scanCode = 57;
                break;

            case KeyEvent.KEYCODE_ENTER:
                scanCode = 28;
                break;
            case KeyEvent.KEYCODE_DEL:
                scanCode = 14;
                break;
            case KeyEvent.KEYCODE_GRAVE:
                scanCode = 41;
                break;
            case KeyEvent.KEYCODE_MINUS:
                scanCode = 12;
                break;
            case KeyEvent.KEYCODE_EQUALS:
                scanCode = 13;
                break;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                scanCode = 26;
                break;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                scanCode = 27;
                break;
            case KeyEvent.KEYCODE_BACKSLASH:
                scanCode = 43;
                break;
            case KeyEvent.KEYCODE_SEMICOLON:
                scanCode = 39;
                break;
            case KeyEvent.KEYCODE_APOSTROPHE:
                scanCode = 40;
                break;
            case KeyEvent.KEYCODE_SLASH:
                scanCode = 53;
                break;
            case KeyEvent.KEYCODE_AT:
                scanCode = 80;
                break;
            case KeyEvent.KEYCODE_PLUS:
                scanCode = 13;
                break;

            case KeyEvent.KEYCODE_PAGE_UP:
                scanCode = 73;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                scanCode = 81;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                scanCode = 1;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                scanCode = 29;
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                scanCode = 58;
                break;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                scanCode = 70;
                break;
            case KeyEvent.KEYCODE_BREAK:
                scanCode = 69;
                break;
            case KeyEvent.KEYCODE_INSERT:
                scanCode = 82;
                break;

            case KeyEvent.KEYCODE_F1:
                scanCode = 59;
                break;
            case KeyEvent.KEYCODE_F2:
                scanCode = 60;
                break;
            case KeyEvent.KEYCODE_F3:
                scanCode = 61;
                break;
            case KeyEvent.KEYCODE_F4:
                scanCode = 62;
                break;
            case KeyEvent.KEYCODE_F5:
                scanCode = 63;
                break;
            case KeyEvent.KEYCODE_F6:
                scanCode = 64;
                break;
            case KeyEvent.KEYCODE_F7:
                scanCode = 65;
                break;
            case KeyEvent.KEYCODE_F8:
                scanCode = 66;
                break;
            case KeyEvent.KEYCODE_F9:
                scanCode = 67;
                break;
            case KeyEvent.KEYCODE_F10:
                scanCode = 68;
                break;
            case KeyEvent.KEYCODE_F11:
                scanCode = 87;
                break;
            case KeyEvent.KEYCODE_F12:
                scanCode = 88;
                break;

            case KeyEvent.KEYCODE_NUM_LOCK:
                scanCode = 69;
                break;
            case KeyEvent.KEYCODE_NUMPAD_0:
                scanCode = 82;
                break;
            case KeyEvent.KEYCODE_NUMPAD_1:
                scanCode = 79;
                break;
            case KeyEvent.KEYCODE_NUMPAD_2:
                scanCode = 80;
                break;
            case KeyEvent.KEYCODE_NUMPAD_3:
                scanCode = 81;
                break;
            case KeyEvent.KEYCODE_NUMPAD_4:
                scanCode = 75;
                break;
            case KeyEvent.KEYCODE_NUMPAD_5:
                scanCode = 76;
                break;
            case KeyEvent.KEYCODE_NUMPAD_6:
                scanCode = 77;
                break;
            case KeyEvent.KEYCODE_NUMPAD_7:
                scanCode = 71;
                break;
            case KeyEvent.KEYCODE_NUMPAD_8:
                scanCode = 72;
                break;
            case KeyEvent.KEYCODE_NUMPAD_9:
                scanCode = 73;
                break;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                scanCode = 53;
                break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                scanCode = 55;
                break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                scanCode = 74;
                break;
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                scanCode = 78;
                break;
            case KeyEvent.KEYCODE_NUMPAD_DOT:
                scanCode = 83;
                break;
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                scanCode = 28;
                break;
            case KeyEvent.KEYCODE_WINDOW:
                scanCode = 91;
                break;
        }
        // 0 signals an unmapped key; the callers send it without checking.
        return scanCode;
    }

    /**
     * Sends only a press; the matching release comes from the button-1 event in ACTION_UP.
     */
    private void performLeftMouseDown(int cursorX, int cursorY) {
        // mouse input: left button down
        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_DOWN | MOUSE_FLAG_ACTION.MOUSE_FLAG_BUTTON1, cursorX, cursorY);
    }

    /**
     * Press, then the same button flag without MOUSE_FLAG_DOWN as the release, at one position.
     */
    private void performRightClick(int cursorX, int cursorY) {
        // mouse input: right button down, then up
        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_DOWN | MOUSE_FLAG_ACTION.MOUSE_FLAG_BUTTON2, cursorX, cursorY);
        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_BUTTON2, cursorX, cursorY);
    }

    /**
     * Last point passed to performLeftClickAtPoint, kept public for readers elsewhere.
     */
    public int cursorClickX, cursorClickY;

    /**
     * Records the point, then sends a left press followed by a release at that point.
     */
    public void performLeftClickAtPoint(int cursorX, int cursorY) {
        cursorClickX = cursorX;
        cursorClickY = cursorY;

        // mouse input: left button down, then up
        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_DOWN | MOUSE_FLAG_ACTION.MOUSE_FLAG_BUTTON1, cursorX, cursorY);
        RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_BUTTON1, cursorX, cursorY);
    }

    /**
     * Two full clicks sent back to back; the remote side decides whether they form a double click.
     */
    private void performDoubleClickAtPoint(int cursorX, int cursorY) {
        performLeftClickAtPoint(cursorX, cursorY);
        performLeftClickAtPoint(cursorX, cursorY);
    }

    /**
     * Remote to view x: scale, then add the pan, e.g. x = 100, scale 2, xTranslatePos = -50 gives
     * 150; the int cast truncates.
     */
    private int xRtoL(int x) {
        return (int) (x * mScaleFactor + xTranslatePos);
    }

    /**
     * Remote to view y, the same formula as xRtoL with the y pan.
     */
    private int yRtoL(int y) {
        return (int) (y * mScaleFactor + yTranslatePos);
    }

    /**
     * View-to-remote x, the inverse of xRtoL; the result is truncated by the int cast. Above the
     * landscape factor the clamped scroll offset is divided by the scale. Example: x = 300, scale
     * 2, xScrollPos = -100 gives 150 + 50 = 200. At or below that factor, xTranslatePos is
     * subtracted without dividing.
     */
    private int xLtoR(int x) {
        // Strictly greater: at exactly the landscape factor the second formula runs.
        if (mScaleFactor > landscapeScaleFactor) {
            return (int) (x / mScaleFactor - xScrollPos / mScaleFactor);
        }
        return (int) (x / mScaleFactor - xTranslatePos);
    }

    /**
     * View-to-remote y, the counterpart of xLtoR using yScrollPos or yTranslatePos.
     */
    private int yLtoR(int y) {
        if (mScaleFactor > landscapeScaleFactor) {
            return (int) (y / mScaleFactor - yScrollPos / mScaleFactor);
        }
        return (int) (y / mScaleFactor - yTranslatePos);
    }

    /**
     * In cursor mode the touch coordinate is ignored and the stored cursor position is converted
     * instead, so clicks land under the on-screen mouse.
     */
    private int getCursorPosX(int x) {
        if (m_showCursor) {
            return xLtoR(m_cursorPos.x);
        }
        return xLtoR(x);
    }

    /**
     * The y counterpart of getCursorPosX.
     */
    private int getCursorPosY(int y) {
        if (m_showCursor) {
            return yLtoR(m_cursorPos.y);
        }
        return yLtoR(y);
    }

    /**
     * Converts a remote rectangle to view coordinates and invalidates only that area;
     * postInvalidate allows calls from non-UI threads.
     */
    public void redrawRect(int left, int top, int right, int bottom) {
        postInvalidate(xRtoL(left), yRtoL(top), xRtoL(right), yRtoL(bottom));
    }

    /**
     * Reacts only when the observable's simple class name is "SettingInfo"; data must be an
     * Integer orientation, otherwise the cast throws.
     */
    @Override
    public void update(Observable observable, Object data) {
        int orientation = (Integer) data;
        LogUtil.i("Screen1", "ObserVableName: " + observable.getClass().getSimpleName());
        // Landscape: sets the minimum zoom from ZoomScreen, applies it at once and resets the pan
        // to the origin.
        if ("SettingInfo".equals(observable.getClass().getSimpleName()) && orientation == ORIENTATION_LANDSCAPE) {
            isPortrait = false;

            LogUtil.i("Screen1", "SettingInfo.getInstance().getWidth() = " + SettingInfo.getInstance().getWidth()
                    + ",SettingInfo.getInstance().getHeight()" + SettingInfo.getInstance().getHeight());

            // The factor depends on the context's screen, so it is recomputed on each landscape
            // update.
            landscapeScaleFactor = ZoomScreen.zoomParam(m_context);
            mScaleFactor = landscapeScaleFactor;
            xTranslatePos = 0;
            yTranslatePos = 0;
            LogUtil.i("Screen1", "RemoteView mScaleFactor:" + mScaleFactor);

        }
        // Portrait only sets the flag; the zoom and pan stay until the next release snaps the zoom
        // up to 1 if needed.
        if ("SettingInfo".equals(observable.getClass().getSimpleName()) && orientation == ORIENTATION_PORTRAIT) {
            this.isPortrait = true;
        }
    }

    /**
     * Values passed as data to update; they are public static but not final, so any code can
     * change them.
     */
    public static int ORIENTATION_PORTRAIT = 1;
    public static int ORIENTATION_LANDSCAPE = 0;

    /**
     * Gesture callbacks for taps, long presses and scrolls; they send RDP input and share the
     * long-press and wheel fields with onTouchEvent.
     */
    private class ClickListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown makes the detector keep tracking the gesture, which the other
         * callbacks need.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A double tap sends two left clicks at the cursor or touch point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            performDoubleClickAtPoint(getCursorPosX((int) e.getX()), getCursorPosY((int) e.getY()));
            return true;
        }

        /**
         * Runs only after the double-tap timeout passes without a second tap, so a double tap does
         * not also produce a single click.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            performLeftClickAtPoint(getCursorPosX((int) e.getX()), getCursorPosY((int) e.getY()));
            return true;
        }

        /**
         * Vibrates, moves the remote pointer to the press point and sets longPressed, which turns
         * later moves into a drag and a release without drag into a right click.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            /**
             * long press:
             * 			Touch the screen for a period of time
             * to move the selected content.
             */
            vibrator.vibrate(50);
            // mouse input: move
            RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, MOUSE_FLAG_ACTION.MOUSE_FLAG_MOVE, getCursorPosX((int) e.getX()), getCursorPosY((int) e.getY()));
            // Static flag, read by ACTION_MOVE and cleared by ACTION_UP.
            longPressed = true;
        }

        /**
         * Turns one-finger swipes outside cursor mode into wheel events (vertical) or key clicks
         * (horizontal); a swipe with equal x and y distances sends nothing.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
            // In cursor mode swipes move the cursor through onTouchEvent instead.
            if (!m_showCursor) {
                if (isScroll) {
                    // The detector gives the distance since its previous callback; only the
                    // dominant axis is handled each call.
                    final float ax = Math.abs(distanceX);// 滑动距离X轴向
                    final float ay = Math.abs(distanceY);// 滑动距离Y轴向
                    // 纵向滑动
                    if (ax < ay) {
                        // 以防横向抖动 归零
                        if (0 != distanceXttl) {
                            distanceXttl = 0;
                        }
                        // 超过系数 设置滚轮滑动距离值 数值越大滚动越快
                        if ((FLING_MIN_VELOCITY * 5 / 3) <= ay) {
                            // 以防抖动 滚轮（纵）距离归零
                            if (0 != distanceYttl) {
                                distanceYttl = 0;
                            }
                            // A large step picks a count from the time since the previous step,
                            // e.g. 20 ms gives 20 wheel events and 60 ms gives 1.
                            long moment = System.currentTimeMillis();
                            long time = moment - msewheel_prv;
                            // 修正滑动速度
                            if (time <= 15) {
                                msewheel_cnt = 30;
                            } else if (time <= 25) {
                                msewheel_cnt = 20;
                            } else if (time <= 35) {
                                msewheel_cnt = 10;
                            } else if (time <= 45) {
                                msewheel_cnt = 5;
                            } else {
                                msewheel_cnt = 1;
                            }
                            // Stores this step's time so the next large step measures its interval
                            // from here.
                            msewheel_prv = moment;
                            if (1 != msewheel_flg) {
                                msewheel_flg = 1;
                            }
                        } else {
                            // Small steps add up while their sign stays the same, and a sign
                            // change restarts the sum, e.g. steps 20, 20, 15 give sums 20, 40, 55.
                            if (0 == distanceYttl) {
                                distanceYttl = distanceY;
                            } else if (0 < distanceYttl && 0 < distanceY) {
                                distanceYttl += distanceY;
                            } else if (0 > distanceYttl && 0 > distanceY) {
                                distanceYttl += distanceY;
                            } else {
                                distanceYttl = 0;
                            }

                            // Small steps send nothing unless the sum below reaches the threshold.
                            if (0 != msewheel_cnt) {
                                msewheel_cnt = 0;
                            }
                            // 累加达到系数 按一下滚轮
                            if ((Math.abs(distanceYttl)) >= (FLING_MIN_VELOCITY * 5 / 3)) {
                                // When the sum reaches 50 it restarts and exactly one wheel event
                                // goes out, e.g. the third step in 20, 20, 15.
                                distanceYttl = 0;
                                msewheel_cnt = 1;

                            }
                        }
                        // 执行操作
                        if (0 > distanceY) {
                            // 上滑
                            for (int i = 0; i < msewheel_cnt; i++) {
                                // The event value follows the sign of distanceY; msewheel_cnt
                                // copies are sent in a row.
                                RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, 632, 0, 0); // wheel up
                            }
                        } else if (0 < distanceY) {
                            for (int i = 0; i < msewheel_cnt; i++) {
                                RDPConnection.sendInput(RDP_INPUT_DEVICE.RDP_INPUT_MOUSE, 904, 0, 0); // wheel down
                            }
                        }
                    }
                    // 横向滑动  注意：xy轴不能同时触发
                    else if (ax > ay) {
                        // 以防纵向抖动 归零
                        if (0 != distanceYttl) {
                            // A horizontal step discards any vertical sum, the mirror of the reset
                            // in the vertical branch.
                            distanceYttl = 0;
                        }
                        // 超过系数 设置滚轮滑动距离值 数值越大滚动越快
                        if ((FLING_MIN_VELOCITY * 5 / 3) <= ax) {
                            // 以防抖动 滚轮（横）距离归零
                            if (0 != distanceXttl) {
                                distanceXttl = 0;
                            }
                            // 修正滑动速度
                            long moment = System.currentTimeMillis();
                            // Horizontal counts are smaller than vertical ones at the same
                            // interval: 20, 15, 10, 5 or 1.
                            long time = moment - msewheel_prv;
                            if (time <= 15) {
                                msewheel_cnt = 20;
                            } else if (time <= 25) {
                                msewheel_cnt = 15;
                            } else if (time <= 35) {
                                msewheel_cnt = 10;
                            } else if (time <= 45) {
                                msewheel_cnt = 5;
                            } else {
                                msewheel_cnt = 1;
                            }
                            // Shared with the vertical branch, so alternating axes measure
                            // intervals from either.
                            msewheel_prv = moment;
                            if (1 != msewheel_flg) {
                                msewheel_flg = 1;
                            }
                        } else {
                            // 计算横向距离
                            if (0 == distanceXttl) {
                                // Same-sign accumulation as in the vertical branch, using
                                // distanceXttl.
                                distanceXttl = distanceX;
                            } else if (0 < distanceXttl && 0 < distanceX) {
                                distanceXttl += distanceX;
                            } else if (0 > distanceXttl && 0 > distanceX) {
                                distanceXttl += distanceX;
                            } else {
                                distanceXttl = 0;
                            }

                            // As in the vertical branch, small steps send nothing until the sum
                            // reaches 50.
                            if (0 != msewheel_cnt) {
                                msewheel_cnt = 0;
                            }
                            // 累加达到系数 发送一组按键
                            if ((Math.abs(distanceXttl)) >= (FLING_MIN_VELOCITY * 5 / 3)) {
                                // Reaching the threshold sends one key click and restarts the sum.
                                distanceXttl = 0;
                                msewheel_cnt = 1;
                            }
                        }
                        // 执行操作
                        if (0 > distanceX) {
                            // The sign of distanceX picks which of the two key codes is clicked,
                            // msewheel_cnt times.
                            for (int i = 0; i < msewheel_cnt; i++) {
                                RDPConnection.rdpKeyClick(0x4f, 0); // 左：0x4f
                            }
                        } else if (0 < distanceX) {
                            for (int i = 0; i < msewheel_cnt; i++) {
                                RDPConnection.rdpKeyClick(71, 0);
                            }
                        }
                    }
                }
            }
            // Returning true marks the scroll as handled; no pan happens here, since panning is
            // done in ACTION_MOVE.
            return true;
        }


        /**
         * Flings are consumed without sending anything.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            return true;
        }
    }

    /**
     * Applies pinch zoom to mScaleFactor; lower limits per orientation are enforced when a finger
     * lifts.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector gives the span ratio since its last callback, so multiplying
            // accumulates the zoom, e.g. 1.0 times 1.2 gives 1.2.
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 3.0f));

            // onDraw applies the new zoom and clamps the pan to it.
            postInvalidate();
            return true;
        }

    }

    /**
     * Supplies the tap indicator used by ACTION_UP for short taps.
     */
    public void setMyPoint(MyPointer myPointer) {
        this.mPointer = myPointer;
    }
}

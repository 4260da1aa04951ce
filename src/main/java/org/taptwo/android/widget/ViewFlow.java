/*
 * Lays the adapter's pages side by side and moves between them by scrolling this view
 * horizontally. onMeasure gives each page the full width and onLayout places page i at i widths,
 * so scrollX = page * width shows a page. A gesture goes through onInterceptTouchEvent, which
 * takes a horizontal drag from the children, then onTouchEvent, which follows the finger and on
 * release picks a page by fling speed or position. snapToPage starts the Scroller and
 * computeScroll advances it each frame. The attached indicator reads mCurrentPage and is
 * invalidated whenever it changes.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * A horizontal pager: every adapter item is one page as wide as this view, the pages sit side by
 * side and a swipe (or fling) moves to the next or previous page. The page dots of a
 * CircleFlowIndicator follow the current page.
 */
public class ViewFlow extends ViewGroup {

    /** Fling speed, in dp per second, that turns the page without a half-page drag. */
    private static final int FLING_VELOCITY_DP = 400;
    /**
     * Cap in milliseconds on a snap; shorter moves take one millisecond per pixel, so 300 px takes
     * 300 ms and 900 px takes 500 ms.
     */
    private static final int MAX_SNAP_DURATION = 500;

    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * In pixels per second: 400 dp at density 2 gives 800 px/s.
     */
    private final int mFlingVelocity;
    private final int mMaxVelocity;
    /**
     * Exists only during a gesture: obtained on its first event and recycled in endTouch.
     */
    private VelocityTracker mVelocityTracker;

    private Adapter mAdapter;
    private CircleFlowIndicator mIndicator;
    /**
     * Index of the page shown or being snapped to, kept in 0..childCount-1 by clampPage, and 0
     * when there are no pages.
     */
    private int mCurrentPage;

    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    /**
     * Set once a horizontal drag owns the gesture; while it is set onLayout leaves the scroll
     * position alone.
     */
    private boolean mDragging;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reloadPages();
        }

        @Override
        public void onInvalidated() {
            reloadPages();
        }
    };

    /**
     * Implemented by a page adapter (AppDataAdapter_new) that wants to hear of a change with the
     * current page. The flow registers no listener itself.
     */
    public interface ChangeListener {
        void change(int position);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMaxVelocity = config.getScaledMaximumFlingVelocity();
        mFlingVelocity = (int) (FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the observer from the old adapter to the new one, so only the adapter shown can
     * trigger rebuilds; the flow starts again at the first page.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mCurrentPage = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        reloadPages();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        mIndicator = indicator;
        if (mIndicator != null) {
            mIndicator.setViewFlow(this);
        }
    }

    /**
     * Shows the given page at once.
     */
    public void setSelection(int position) {
        mScroller.forceFinished(true);
        mCurrentPage = clampPage(position);
        // Before the first layout getWidth is 0 and this scrolls to 0; onLayout then scrolls to
        // the stored page once the width is known.
        scrollTo(mCurrentPage * getWidth(), 0);
        if (mIndicator != null) {
            mIndicator.invalidate();
        }
    }

    int getPageCount() {
        return getChildCount();
    }

    int getCurrentPage() {
        return mCurrentPage;
    }

    /** One child per adapter item, rebuilt when the adapter's data changes. */
    private void reloadPages() {
        // Stops a snap in flight, since its target page may no longer exist.
        mScroller.forceFinished(true);
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Pages are built anew with no view to reuse; an item whose view is null adds no page,
            // so the page count can be lower than the adapter's count.
            View page = mAdapter.getView(i, null, this);
            if (page != null) {
                addView(page);
            }
        }
        // If the data shrank past the current page, the last page becomes current: on page 4 of 5
        // with 3 left, clampPage gives 2.
        mCurrentPage = clampPage(mCurrentPage);
        scrollTo(mCurrentPage * getWidth(), 0);
        requestLayout();
        if (mIndicator != null) {
            mIndicator.requestLayout();
            mIndicator.invalidate();
        }
    }

    private int clampPage(int page) {
        // With no children the min gives -1 and the max lifts it to 0.
        return Math.max(0, Math.min(page, getChildCount() - 1));
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Every page gets the whole width and the height this view may have.
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        // The height keeps this view's own mode and size, so under AT_MOST a page may be shorter
        // than the view.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Only an unspecified width lets the widest page set this view's width; under EXACTLY or
        // AT_MOST the given size is taken whole.
        int width = widthMode == MeasureSpec.UNSPECIFIED ? maxWidth : widthSize;
        int height = resolveSize(Math.max(maxHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = i * width;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        // Re-aligns to the current page after layout, for example when the width changes, but not
        // while a snap or a drag owns the position.
        if (mScroller.isFinished() && !mDragging) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events seen before interception are tracked too, so the release velocity covers the
        // whole gesture.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                mDownY = ev.getY();
                // A touch during a page animation takes hold of the pages at once.
                mDragging = !mScroller.isFinished();
                if (mDragging) {
                    mScroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    float dx = Math.abs(ev.getX() - mDownX);
                    float dy = Math.abs(ev.getY() - mDownY);
                    // A drag starts only past the touch slop and when the move is more sideways
                    // than vertical, so vertical gestures stay with the children.
                    if (dx > mTouchSlop && dx > dy) {
                        startDrag(ev.getX());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // A drag released here is settled on a whole page rather than left between two
                    // pages.
                    snapToNearestPage();
                }
                endTouch();
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent instead of the child under
        // the finger.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child takes the touch; stopping the snap lets the finger hold
                // the pages where they are.
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                mDownX = mLastMotionX = x;
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Unlike the intercept path only horizontal distance counts here, since no child
                // claims the gesture.
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                if (mDragging) {
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // The content follows the finger: moving it 20 px left raises scrollX by 20,
                    // held between the first page and the last.
                    int target = getScrollX() + (int) (mLastMotionX - x);
                    scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
                    mLastMotionX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Pixels per second, capped at the system maximum; a positive value means the
                    // finger moved right, which turns back a page.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    if (velocity > mFlingVelocity && mCurrentPage > 0) {
                        snapToPage(mCurrentPage - 1);
                    } else if (velocity < -mFlingVelocity && mCurrentPage < getChildCount() - 1) {
                        snapToPage(mCurrentPage + 1);
                    } else {
                        // A slow release goes to whichever page holds the view's centre.
                        snapToNearestPage();
                    }
                } else {
                    // A touch that never became a drag still re-aligns; when already on a page dx
                    // is 0 and nothing moves.
                    snapToNearestPage();
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                snapToNearestPage();
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastMotionX = x;
        if (getParent() != null) {
            // Keeps ancestors from intercepting the rest of this gesture once the flow is
            // dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            // Cleared so the next gesture obtains a fresh tracker in trackVelocity.
            mVelocityTracker = null;
        }
    }

    private void snapToNearestPage() {
        int width = getWidth();
        if (width > 0) {
            // Rounds the scroll to the nearest page: with width 400, scrollX 650 gives (650 + 200)
            // / 400 = 2 and scrollX 590 gives 1.
            snapToPage((getScrollX() + width / 2) / width);
        }
    }

    /** Scrolls to the page; the current page (and the dots) change at once. */
    private void snapToPage(int page) {
        page = clampPage(page);
        int dx = page * getWidth() - getScrollX();
        if (dx != 0) {
            // A move of -250 px runs for 250 ms; one of 1200 px is capped at 500 ms.
            int duration = Math.min(MAX_SNAP_DURATION, Math.abs(dx));
            mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
            invalidate();
        }
        // The page is updated even when dx is 0, so a fling that only crosses into a page already
        // in place still counts.
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mIndicator != null) {
                mIndicator.invalidate();
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each frame scrolls to the Scroller's position and asks for another draw until the
            // animation ends.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}

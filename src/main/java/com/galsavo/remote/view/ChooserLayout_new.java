/*
 * Places visible children in one or two rows of fixed-size cells like ChooserLayout, but the
 * two-argument constructor also scales the cell size by screen density. The width gap divides
 * leftover space by the column count instead of one more, and each child's transparent region is
 * requested after it is placed. Setters for rows, columns and the max space value store the value
 * and request a new layout and redraw.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galsavo.cloudapp.R;
import com.galsavo.remote.model.ServerApp;

import java.util.ArrayList;

public class ChooserLayout_new extends ViewGroup {
    private static final String TAG = "ChooserLayout";
    private float mdensity;
    private int m_disDpi;
    private int mMaxRows;
    private int mMaxCols;
    private int mMaxChildWidth;
    private int mMaxChildHeight;
    private int mMaxSpace;
    private int m_spaceW = 50;
    private int m_spaceH = 50;

    public void setMaxSpace(int mMaxSpace) {
        this.mMaxSpace = mMaxSpace;
        requestLayout();
        invalidate();
    }

    public int getMaxSpace() {
        return mMaxSpace;
    }

    private ArrayList<ServerApp> appArray;

    public ChooserLayout_new(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads attributes and the default display's density; the others leave
     * cell size and grid bounds at 0.
     */
    public ChooserLayout_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChooserLayout);
        Display display = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        mdensity = dm.density;
        m_disDpi = dm.densityDpi;
        mMaxRows = a.getInteger(3, 2);
        mMaxCols = a.getInteger(2, 5);
        mMaxChildWidth = a.getInteger(1, 200);
        mMaxChildHeight = a.getInteger(0, 200);
        // Scale the child size relative to a density of 2
        if (mdensity != 2) {
            // Cells grow by half above density 2 and halve between 0 and 2, with integer division:
            // 200 becomes 300 at density 3 and 100 at density 1.5, while 201 becomes 301 or 100.
            // Density exactly 2, or not above 0, keeps the attribute value.
            if (mdensity > 2) {
                mMaxChildWidth += mMaxChildWidth / 2;
                mMaxChildHeight += mMaxChildHeight / 2;
            } else if (mdensity < 2 && mdensity > 0) {
                mMaxChildWidth /= 2;
                mMaxChildHeight /= 2;
            }
        }
        a.recycle();
    }

    public ChooserLayout_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setMaxRows(int mMaxRows) {
        this.mMaxRows = mMaxRows;
        requestLayout();
        invalidate();
    }

    public void setMaxCols(int mMaxCols) {
        this.mMaxCols = mMaxCols;
        requestLayout();
        invalidate();
    }

    public int getMaxRows() {
        return mMaxRows;
    }

    public int getMaxCols() {
        return mMaxCols;
    }


    public ArrayList<ServerApp> getAppArray() {
        return appArray;
    }

    public void setAppArray(ArrayList<ServerApp> appArray) {
        this.appArray = appArray;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.EXACTLY;
        int widthSpec = MeasureSpec.makeMeasureSpec(widthSpecSize,
                widthSpecMode);

        int heightSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.EXACTLY;
        int heightSpec = MeasureSpec.makeMeasureSpec(heightSpecSize,
                heightSpecMode);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                child.measure(widthSpec, heightSpec);

            }
        }

        // Second pass sets every visible child's measured size to exactly one scaled cell, since a
        // child keeps the size from its latest measure call.
        widthSpecSize = MeasureSpec.makeMeasureSpec(mMaxChildWidth,
                MeasureSpec.EXACTLY);
        heightSpecSize = MeasureSpec.makeMeasureSpec(mMaxChildHeight,
                MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(widthSpecSize, heightSpecSize);
            }
        }

        // Reports the parent's size under an exact spec and one cell's size when the parent leaves
        // it unspecified, e.g. 300 at density 3.
        final int maxWidth = resolveSize(mMaxChildWidth, widthMeasureSpec);
        final int maxHeight = resolveSize(mMaxChildHeight, heightMeasureSpec);

        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int cellWidth = mMaxChildWidth;
        int cellHeight = mMaxChildHeight;

        final int childCount = getChildCount();
        int count = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                count++;
            }
        }

        if (count == 0)
            return;

        // Width 1200 with 5 columns of 200 gives (1200 - 1000) / 5 = 40, so column 1 starts at 200
        // + 40 + 20 = 260. Height still divides by mMaxRows + 1.
        int spaceWidth = (width - mMaxChildWidth * mMaxCols) / mMaxCols;
        int spaceHeight = (height - mMaxChildHeight * mMaxRows) / (mMaxRows + 1);

        // remain equals the visible count; up to mMaxCols children share one row with that many
        // columns, while more switch to 2 rows of mMaxCols.
        int cols = mMaxCols;
        int rows = 1;
        int remain = count / rows;
        if (remain <= mMaxCols) {
            cols = remain;
        } else {
            rows = 2;
        }
        // At density 3, five 300-pixel cells overfill 1200: (1200 - 1500) / 5 = -60, clamped to 0,
        // so cells abut and the last column reaches the right edge.
        spaceWidth = Math.max(0, spaceWidth);
        spaceHeight = Math.max(0, spaceHeight);

        int nextFreePos = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int row = nextFreePos / cols;
                int col = nextFreePos % cols;
                int left = cellWidth * col + spaceWidth * col
                        + spaceWidth / 2;
                int top = cellHeight * row + spaceHeight * row
                        + spaceHeight / 2;
                // Without spacing, the last column/row stretches to this layout's own edge
                int right = spaceWidth == 0 && col == cols - 1 ? width : left + cellWidth;
                int bottom = spaceHeight == 0 && row == rows - 1 ? height : top + cellHeight;
                child.layout(left, top, right, bottom);
                // Asks the hierarchy to gather transparent regions again, once for each child just
                // placed.
                requestTransparentRegion(child);
                nextFreePos++;
            }
        }
    }

}

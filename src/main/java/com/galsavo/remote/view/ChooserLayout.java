/*
 * Arranges visible children in a grid of fixed-size cells, one or two rows of up to mMaxCols
 * columns, with even gaps. Cell size and grid bounds come from XML attributes, and setMaxRows or
 * setMaxCols trigger a fresh measure and layout. onMeasure forces each visible child to exactly
 * one cell; onLayout counts visible children, picks rows and columns, and turns leftover space
 * into gaps. appArray is only stored and returned.
 */
package com.galsavo.remote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galsavo.cloudapp.R;
import com.galsavo.remote.model.ServerApp;

import java.util.ArrayList;

public class ChooserLayout extends ViewGroup {
    private static final String TAG = "ChooserLayout";
    private int mMaxRows;
    private int mMaxCols;
    private int mMaxChildWidth;
    private int mMaxChildHeight;

    private ArrayList<ServerApp> appArray;

    public ChooserLayout(Context context) {
        super(context);
    }

    public ChooserLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor reads attributes; the other two leave rows, columns and cell size at
     * 0, and cell size has no setter.
     */
    public ChooserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChooserLayout);
        // Read by index into the ChooserLayout styleable, with defaults of 2 rows, 5 columns and a
        // 200 by 200 pixel cell.
        mMaxRows = a.getInteger(3, 2);
        mMaxCols = a.getInteger(2, 5);
        mMaxChildWidth = a.getInteger(1, 200);
        mMaxChildHeight = a.getInteger(0, 200);
        a.recycle();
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

        // Second pass: every visible child is measured at exactly one cell, and since a child
        // keeps the size from its latest measure call, this pass sets what onLayout places.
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

        // resolveSize yields the parent's size under an exact spec, e.g. 1200, and one cell's
        // size, e.g. 200, when the parent leaves the size unspecified.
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

        // Gaps use mMaxCols and mMaxRows rather than the final counts, so a short row keeps
        // full-grid spacing and sits at the left. E.g. width 1200, 5 columns of 200: (1200 - 1000)
        // / 6 = 33.
        int spaceWidth = (width - mMaxChildWidth * mMaxCols) / (mMaxCols + 1);
        int spaceHeight = (height - mMaxChildHeight * mMaxRows) / (mMaxRows + 1);


        // Since rows starts at 1, remain equals the visible count: 3 children give one row of 3
        // columns, while 7 exceed 5 columns and give 2 rows of 5.
        int cols = mMaxCols;
        int rows = 1;
        int remain = count / rows;
        if (remain <= mMaxCols) {
            cols = remain;
        } else {
            rows = 2;
        }
        spaceWidth = Math.max(0, spaceWidth);
        spaceHeight = Math.max(0, spaceHeight);

        int nextFreePos = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Position 6 with 5 columns lands in row 1, column 1: left = 200 + 33 + 16 = 249,
                // with a half gap leading the first column.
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
                nextFreePos++;
            }
        }
    }

}

/*
 * Stand-in for the dashboard layout widget of the iosched sample app, which is not served as a
 * library. It lays its visible children out in an even grid (two columns in portrait, three in
 * landscape), each child centred in a cell of equal size.
 */
package com.google.android.apps.iosched.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {

    public DashboardLayout(Context context) {
        super(context);
    }

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int visibleCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    private int columns(int width, int height) {
        return width > height && height > 0 ? 3 : 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            int cols = columns(width, height);
            height = ((visibleCount() + cols - 1) / cols) * maxHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int visible = visibleCount();
        if (visible == 0) {
            return;
        }
        int cols = columns(width, height);
        int rows = (visible + cols - 1) / cols;
        int cellWidth = width / cols;
        int cellHeight = height / rows;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int col = index % cols;
            int row = index / cols;
            int w = Math.min(child.getMeasuredWidth(), cellWidth);
            int h = Math.min(child.getMeasuredHeight(), cellHeight);
            int left = col * cellWidth + (cellWidth - w) / 2;
            int top = row * cellHeight + (cellHeight - h) / 2;
            child.layout(left, top, left + w, top + h);
            index++;
        }
    }
}

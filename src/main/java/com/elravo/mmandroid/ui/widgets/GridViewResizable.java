/*
 * Grid view whose height is clamped between styleable minimum and maximum pixel sizes each time
 * its layout changes. On screens shorter than 700 px, the maximum is fixed at 200 instead.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;

public class GridViewResizable extends GridView {

    private final static int HEIGHT_CONTENT = 700;
    /**
     * Static, read once when the class loads, so a current activity must exist before the first
     * grid is created.
     */
    private final static int SCREEN_HEIGHT = LiquidStorage.getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight();
    private final static boolean SMALL_SCREEN = HEIGHT_CONTENT > SCREEN_HEIGHT;

    private int maxHeight;
    private int minHeight;

    public GridViewResizable(Context context, AttributeSet attrs) {
        super(context, attrs);

        // styleable attribute 0 holds the maximum height, attribute 1 the minimum height
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GridViewResizable);
        if(SMALL_SCREEN) {
            maxHeight = 200;
        } else {
            maxHeight = attributes.getDimensionPixelSize(0, 0);
        }
        minHeight = attributes.getDimensionPixelSize(1, 0);
        attributes.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            int height = b - t;
            ViewGroup.LayoutParams params = getLayoutParams();
            // For example, with min 100 and max 400, a laid-out height of 550 becomes 400 and 50
            // becomes 100. If min exceeds max, min wins.
            params.height = height < maxHeight ? height : maxHeight;
            params.height = params.height < minHeight ? minHeight : params.height;
            Log.d("grid|onLayout", "newHeight = " + params.height);
            // New layout params request another layout pass with the clamped height.
            setLayoutParams(params);
        }

        super.onLayout(changed, l, t, r, b);
    }
}

/*
 * A ScrollView that accepts touches only inside a configurable screen rectangle. For each
 * intercepted event, onInterceptTouchEvent builds that rectangle from the view's screen position,
 * the size and offset attributes and the optional sizes of referenced views, then stores the hit
 * result in canTouch. onTouchEvent only reads canTouch, so it relies on an intercept call for the
 * same gesture having run first.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.Rectangle;

public class UntouchableScrollView extends ScrollView
{
    /**
     * Written on every intercepted event and read by onTouchEvent; it starts false, so a touch
     * reaching onTouchEvent before any intercept is refused.
     */
    private boolean canTouch = false;

    /**
     * Region sizes in pixels from attributes; a zero width or height is replaced by the view's own
     * size on the first intercept.
     */
    private int _touchWidth = 0;
    private int _touchHeight = 0;
    private int _touchOffsetLeft = 0;
    private int _touchOffsetTop = 0;
    /**
     * Resource ids of views whose height or width replaces the region size; zero disables each.
     */
    private int _touchHeightOf = 0;
    private int _touchWidthOf = 0;

    public UntouchableScrollView(Context context)
    {
        super(context);
    }

    public UntouchableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getAttrs(context, attrs);
    }

    public UntouchableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        getAttrs(context, attrs);
    }

    private void getAttrs(Context context, AttributeSet attrs)
    {
        // Attributes are read by position in the styleable; on Full HD the width is forced to 160
        // and the top offset is lowered by 100, so a top offset of 150 becomes 50.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.UntouchableScrollView);
        _touchWidth = LiquidStorage.isFullHD() ? 160 : arr.getInt(0, 0);
        _touchHeight = arr.getInt(1, 0);
        _touchOffsetLeft = arr.getInt(2, 0);
        _touchOffsetTop = arr.getInt(3, 0) - (LiquidStorage.isFullHD() ? 100 : 0);
        _touchHeightOf = arr.getResourceId(4, 0);
        _touchWidthOf = arr.getResourceId(5, 0);

        arr.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if(isInEditMode())
            return super.onTouchEvent(ev);
        return !canTouch ? false : super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (isInEditMode())
            return super.onInterceptTouchEvent(ev);
        int[] location = new int[2];
        getLocationOnScreen(location);

        // The fallback is written back into the field, so it stays at the size seen on the first
        // intercept even if the layout later changes.
        if (_touchWidth == 0)
            _touchWidth = getWidth();
        if (_touchHeight == 0)
            _touchHeight = getHeight();

        Rectangle workRect = new Rectangle(location[0], location[1], _touchWidth, _touchHeight);

        if (_touchHeightOf != 0)
        {
            workRect.height = findViewById(_touchHeightOf).getHeight() + (LiquidStorage.isFullHD() ? 20000 : 0);
        }
        if (_touchWidthOf != 0)
        {
            workRect.width = findViewById(_touchWidthOf).getWidth();
        }


        // Offsets move the left and top edges inward while keeping the right and bottom edges
        // fixed: x=0, width=500, offset 40 gives x=40, width=460.
        workRect.x += _touchOffsetLeft;
        workRect.width -= _touchOffsetLeft;
        workRect.y += _touchOffsetTop;
        workRect.height -= _touchOffsetTop;
        // Subtracting the scroll moves the region with the content, so scrolling down 300 px lifts
        // it by 300 px.
        workRect.translate(-getScrollX(), -getScrollY());

        // Raw coordinates are screen-based, matching getLocationOnScreen.
        Point touch = new Point((int) ev.getRawX(), (int) ev.getRawY());
        canTouch = workRect.hasPoint(touch);
        Log.d("Untouchable", String.format("check touch (%d,%d) in (%d,%d,%d,%d) = %s",
         touch.x, touch.y, workRect.x, workRect.y, workRect.x + workRect.width, workRect.y + workRect.height, String.valueOf(canTouch)));
        // Returning true sends an outside touch to onTouchEvent, which rejects it, so children
        // never see it.
        if (canTouch)
            return super.onInterceptTouchEvent(ev);
        return true;
    }
}

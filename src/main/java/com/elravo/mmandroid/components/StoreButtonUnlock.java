/*
 * Wraps a plain View and a text label into an unlock button, reading its background from the same
 * StoreButton styleable. setOnClickListener relays clicks on the inner view to the caller with
 * this StoreButtonUnlock as the clicked view.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;

public class StoreButtonUnlock extends FrameLayout {

	private View mButton;
	private TextView mText;

    public StoreButtonUnlock(Context context) {
        this(context, null);
    }

    public StoreButtonUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);

        // Shares the StoreButton attributes; index 0 gives the background, and an absent attribute
        // yields 0, leaving no background.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.StoreButton);
        mButton.setBackgroundResource(arr.getResourceId(0, 0));

        arr.recycle();
    }

    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.store_unlock_button, this);

        mButton = findViewById(R.id.bttn);
        mText = (TextView) findViewById(R.id.unlock_text);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    /**
     * The caller's listener receives this StoreButtonUnlock rather than the inner view; the
     * label's touch listener returns false, leaving the touch unconsumed.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {

        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(StoreButtonUnlock.this);
            }
        });
        mText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public TextView getTextView() {
        return mText;
    }

}

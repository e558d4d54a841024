/*
 * Wraps a Button and a text label into one store button whose background comes from the
 * StoreButton styleable attribute. setOnClickListener relays clicks on the inner button to the
 * caller, passing this StoreButton as the clicked view.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;

public class StoreButton extends FrameLayout {

	private Button mButton;
	private TextView mTextView;

    public StoreButton(Context context) {
        this(context, null);
    }

    public StoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);

        // Index 0 of the StoreButton styleable; when the attribute is absent the id is 0, which
        // leaves the button without a background.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.StoreButton);
        mButton.setBackgroundResource(arr.getResourceId(0, 0));
        mButton.invalidate();
        arr.recycle();
    }

    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.store_button, this);

        mButton = (Button) findViewById(R.id.bttn);
        mTextView = (TextView) findViewById(R.id.txtBuy);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Callers receive the StoreButton, not the inner Button. The label's touch listener returns
     * false, so the touch is never consumed there.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {

        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(StoreButton.this);
            }
        });
        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public TextView getTextView(){
        return mTextView;
    }

}

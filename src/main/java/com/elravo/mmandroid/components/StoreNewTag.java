/*
 * Small rotated "new" badge: it inflates its layout into itself when built, keeps the text view,
 * and lets callers replace the label.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;

public class StoreNewTag extends RotatedLayout {

	private TextView mTextNew;

	public StoreNewTag(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StoreNewTag(Context context) {
		this(context, null);
	}	
	
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.store_tag, this);
    	mTextNew = (TextView) findViewById(R.id.text_new);
    	// Under the French locale the label shrinks to 12 scaled pixels, the unit of
    	// single-argument setTextSize; other locales keep the size from the layout.
    	if (Lang.getLocale().equals("fr")) {
    		mTextNew.setTextSize(12);
    	}
    }
    
    public void setText(String text) {
    	mTextNew.setText(text);
    }

}

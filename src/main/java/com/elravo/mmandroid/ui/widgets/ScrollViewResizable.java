/*
 * ScrollView that caps its own height at a maximum read from its styleable attributes, applying
 * the cap through its layout params whenever a layout pass changes its bounds.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elravo.mmandroid.R;

public class ScrollViewResizable extends ScrollView{

    private int maxHeight;
	
    public ScrollViewResizable(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs,R.styleable.ScrollViewResizable);
        // Index 0 of the styleable; an absent attribute gives 0.
        maxHeight = arr.getDimensionPixelSize(0, 0);
        arr.recycle();
        Log.d("scroll", "maxHeight = "+maxHeight);
    }
	
	
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
    		Log.d("scroll", "onLayout");
    		Log.d("scroll", "left = "+l+ " top = "+t+" right = "+r+ " bottom = "+b+"changed = "+changed);
    		if(changed){
    	 
        	// Clamped to maxHeight, so 450 laid out with a maximum of 300 becomes 300; with
        	// maxHeight 0, every height becomes 0.
        	int height =   b-t;  
        	Log.d("scroll", "maxHeight = "+maxHeight);
        	Log.d("scroll", "height = "+height);
        	if(height>=maxHeight){
        		height = maxHeight;
        	}
        	
        	ViewGroup.LayoutParams params = this.getLayoutParams();
        	params.height = height;
        	// New params request another layout with the capped height, while this pass still lays
        	// out children within the current bounds.
        	this.setLayoutParams(params);
        }
        super.onLayout(changed, l, t, r, b);
    }
	
	
	
	
	
	

}

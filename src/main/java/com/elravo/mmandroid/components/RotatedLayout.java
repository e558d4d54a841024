/*
 * A FrameLayout that draws all its children rotated about its centre, with the angle in degrees
 * taken from the RotatedLayout XML attribute.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elravo.mmandroid.R;

public class RotatedLayout extends FrameLayout {

	private float _degrees = 0;

	public RotatedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RotatedLayout);
		// Reads the first styleable attribute and defaults to 0 degrees when it is not set.
		_degrees = arr.getFloat(0, 0);
		arr.recycle();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// save and restore keep the rotation from leaking into anything drawn on this canvas
		// afterwards.
		canvas.save();
		canvas.rotate(_degrees, getWidth() / 2, getHeight() / 2);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
	
	public float getDegrees(){
		return this._degrees;
	}
	
	public void setDegrees(float value){
		// Nothing here triggers a redraw, so a new angle shows only on the next draw.
		this._degrees = value;
	}
	
}

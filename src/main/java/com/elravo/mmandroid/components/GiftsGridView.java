/*
 * A grid of gifts that paints a shelf bitmap under each row before the cells are drawn over it.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import com.elravo.mmandroid.R;

public class GiftsGridView extends GridView {
	private Bitmap shelf;

	public GiftsGridView(Context context) {
		super(context);
		shelf = BitmapFactory.decodeResource(getResources(), R.drawable.gifts_shelf);
	}
	
	public GiftsGridView(Context context, AttributeSet attributes) {
		super(context,attributes);
		shelf = BitmapFactory.decodeResource(getResources(), R.drawable.gifts_shelf);
	}

	/**
	 * Shelves start 141 px below the first visible child's top, so they scroll with the rows, and
	 * repeat every 168 px until past the view's height; with no children none are drawn. Example:
	 * a child top of -20 puts shelves at 121, 289 and so on.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int child_count = getChildCount();
		if (child_count > 0) {
			int top = (child_count > 0)?getChildAt(0).getTop():0;
			int h = getHeight();
			top += 141;
			while (top < h) {
				canvas.drawBitmap(shelf, 0, top, null);
				top += 168;
			}
		}
		
		super.dispatchDraw(canvas);
	}
}

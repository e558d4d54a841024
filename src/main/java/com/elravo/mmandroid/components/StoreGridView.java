/*
 * Grid that draws a shelf bitmap across each row before drawing its children, so the items sit on
 * top of shelves.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import com.elravo.mmandroid.R;

public class StoreGridView extends GridView {

	private Bitmap shelf = BitmapFactory.decodeResource(getResources(), R.drawable.polka2);

	public StoreGridView(Context context) {
        super(context);        
    }

    public StoreGridView(Context context, AttributeSet attrs){
        super(context, attrs);        
    }    

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int elements = getChildCount();
        int top = elements > 0 ? getChildAt(0).getTop() : 0;
        int height = getHeight();
        // Shelves follow the first child's top, so they scroll with the rows: a top of -50 and a
        // height of 600 give shelves at y 94, 271 and 448.
        for (int y = top + 144; y < height; y += (177)) {
            canvas.drawBitmap(shelf, 0, y, null);
        }
        super.dispatchDraw(canvas);
    }

}

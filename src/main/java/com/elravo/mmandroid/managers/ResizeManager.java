/*
 * Resizes a room window's middle image to a fixed minimum height plus 15 px for each roughly 47
 * characters of text, and anchors it under the window's top image.
 */
package com.elravo.mmandroid.managers;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseRoomWindow;

public class ResizeManager {
	public static final int DIALOG_IN = 210;
	public static final int DIALOG_LOCK_LEVEL = 180;
	public static final int DIALOG_LOCK = 250;
	public static final int DIALOG_FENOMEN = 330;
	public static final int DIALOG_SECRET = 315;
	
	public static void updateSize(BaseRoomWindow dialog,int min_height,int length_text){
		
		// E.g. 200 characters gives round(200/47.0 - 1) = 3, so 45 extra; 47 characters gives 0;
		// an empty text gives round(-1) * 15 = -15, below min_height.
		int new_height = (int) Math.round(length_text/47.0-1)*15;
		ImageView pImageView = (ImageView) dialog.findViewById(R.id.window_med);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	    		new ViewGroup.LayoutParams(
	    				ViewGroup.LayoutParams.WRAP_CONTENT, min_height+new_height));
	        // A 32 px right margin; setMargins takes pixels.
	        lp.setMargins(0, 0, 32, 0); 
	        
	        
	        // The image sits below window_top with its right edge aligned to it, so these rules
	        // need a RelativeLayout parent.
	        lp.addRule(RelativeLayout.BELOW, R.id.window_top);
	        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.window_top);

        pImageView.setLayoutParams(lp);
        

	}
	
}

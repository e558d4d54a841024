/*
 * Compound view that inflates the avatar layout into itself and shows the image given in XML.
 * Selecting it toggles a selection marker between visible and invisible.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;

public class AvatarItem extends RelativeLayout {
	public AvatarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.avatar_item, this);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AvatarItem);
		// Index 0 is the first attribute of the AvatarItem styleable. The 0 default means no image
		// resource was set.
		int imgId = attributes.getResourceId(0, 0);
		attributes.recycle();
        ((ImageView)findViewById(R.id.avatar_image)).setImageResource(imgId);
	}
	
	@Override
	public void setSelected(boolean selected) {
		// INVISIBLE rather than GONE keeps the marker's layout space, so the avatar does not shift
		// when selection changes.
		if(selected)
			findViewById(R.id.avatar_selected).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.avatar_selected).setVisibility(View.INVISIBLE);
	}
	
	public void setImageResource(int res) {
		((ImageView)findViewById(R.id.avatar_image)).setImageResource(res);
	}
}

/*
 * A compound view for one item a collection needs: an icon loaded through the image loader, a
 * "have/needed" count, and a background that turns red or green depending on whether the need is
 * met. Both constructors run init, which inflates the layout and caches the child views, so
 * setCount and setIcon can be called at any point after construction.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CollectionsNeedItem extends FrameLayout
{
	private ImageView mIcon;
	private TextView mCount;
	private ImageView mBackground;
	
	public CollectionsNeedItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public CollectionsNeedItem(Context context) 
	{
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Inflating with this frame as the root attaches the layout's children to it, which is
		// what lets the findViewById calls below resolve them.
		layoutInflater.inflate(R.layout.col_need_icon, this);
		
		mIcon = (ImageView)findViewById(R.id.icon);
		
		mCount = (TextView)findViewById(R.id.count);
		mCount.setTypeface(MapActivity.fgMediumCond);
		
		mBackground = (ImageView)findViewById(R.id.background);		
	}
	
	public void setCount(int user, int needed)
	{		
		// For example, user 2 and needed 5 produce the text "2/5".
		mCount.setText(String.format("%d/%d", user, needed));		
		
		// The cell is red only while short of the goal; 2/5 is red, while 5/5 and 6/5 are green.
		if (user < needed) mBackground.setImageResource(R.drawable.cellred);
		else mBackground.setImageResource(R.drawable.cellgreen);		
	}	
	
	public void setIcon(String path)
	{
		// The options cache decoded images in memory and show the stub drawable while the image is
		// still loading.
		DisplayImageOptions options = new DisplayImageOptions.Builder()				
								.cacheInMemory(true)				
								.showImageOnLoading(R.drawable.stub)				
								.build();
		ImageLoader.getInstance().displayImage(path, mIcon, options);
	}	
}

/*
 * Shows a dialog built on BaseWindow with the amulet layout and the information-window sounds,
 * scaled to the screen and closable by touching outside it. After construction, callers fill it in
 * through the setters. They can inflate a layout into the content pane, show an image in a normal
 * or zoomed slot, and pick one of two mutually exclusive title styles. They can also show or hide
 * the close button together with the top patch art that matches it.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

public class AmuletWindow extends BaseWindow
{

	// Handles
	protected TextView		mTitle;
	protected ImageView 	mImage;
    protected ImageView 	mImageZoomed;
	protected Button 		mRedButton;
	protected Button 		mBlueButton;
	protected FrameLayout 	mContentPane;
	protected FrameLayout 	mAvatarFrame;
	protected ImageView 	mGreenTitleBkg;
	protected TextView 		mGreenTitle;
    protected Button        mCloseButton;
    private ImageView       mPatch;


	public AmuletWindow(Context context)
	{
		// Passing false makes BaseWindow use "Music_Information_window" as both the open and close
		// sound.
		super(context, R.layout.dialog_amulet, false);
		MiscFuncs.scaleAll(view);

		// This goes through BaseWindow's override, which also records the flag so that a tap on
		// close_area cancels only while it is true.
		this.setCanceledOnTouchOutside(true);

		mAvatarFrame =  (FrameLayout) findViewById(R.id.avatar_frame);
		mRedButton = (Button) findViewById(R.id.bttn_red);
		mBlueButton = (Button) findViewById(R.id.bttn_blue);
        mCloseButton = (Button) findViewById(R.id.bttn_close);
		mImage = (ImageView) findViewById(R.id.image);
        mImageZoomed = (ImageView) findViewById(R.id.image_zoomed);
		mTitle = (TextView) findViewById(R.id.title);
		mContentPane = (FrameLayout) findViewById(R.id.content_pane);
		mGreenTitleBkg = (ImageView) findViewById(R.id.green_title_bkg);
		mGreenTitle = (TextView) findViewById(R.id.green_title);
        mPatch = (ImageView) findViewById(R.id.window_patch);
	
		mRedButton.setTypeface(MapActivity.fgMediumCond);
		mBlueButton.setTypeface(MapActivity.fgMediumCond);
		mTitle.setTypeface(MapActivity.fgDemiCond);
		mGreenTitle.setTypeface(MapActivity.fgDemiCond);
	}


	// Set functions
	public View setContent(int layout)
	{
		LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with a null root means the XML layout_ attributes of the inflated root are not
		// applied, so the pane adds the view with default layout params.
		View v = inflator.inflate(layout, null);
		mContentPane.addView(v);
		
		// On full HD screens the window_middle image is pulled up by setting its top margin to -5.
		// The view is looked up in the whole dialog, so that id must exist in the layout on those
		// devices.
		if (LiquidStorage.isFullHD())
		{
			ImageView image = (ImageView) findViewById(R.id.window_middle);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
			params.topMargin = -5;
		}
		
		return v;
	}
	
	/**
	 * Unlike setContent, this adds an already built view with the caller's params and does not
	 * apply the full HD margin change.
	 */
	public void addView(View v, ViewGroup.LayoutParams params)
	{
		mContentPane.addView(v, params);
	}

    /**
     * Only one of the two image views is visible at a time, and INVISIBLE keeps the hidden one's
     * space in the layout. For example, setImage(p, true) hides mImage, shows mImageZoomed and
     * loads p into mImageZoomed.
     */
    public void setImage(String path, boolean big) {
        mImage.setVisibility(big ? View.INVISIBLE : View.VISIBLE);
        mImageZoomed.setVisibility(big ? View.VISIBLE : View.INVISIBLE);
        LoaderImageView.LoaderImageViewToExist(big ? mImageZoomed : mImage, path);
    }

	public void setImage(String path) {
        setImage(path, false);
	}
	
	/**
	 * A resource image always goes into the zoomed slot, whatever size a previous path image used.
	 */
	public void setImage(int resource) {
        mImageZoomed.setImageResource(resource);
        mImage.setVisibility(View.INVISIBLE);
        mImageZoomed.setVisibility(View.VISIBLE);
	}

    /**
     * The patch drawable is swapped along with the button so the top frame art matches whether the
     * X is present or not.
     */
    public void setXButtonVisible(boolean visible) {
        if (visible) {
            mCloseButton.setVisibility(View.VISIBLE);
            mPatch.setImageResource(R.drawable.msgwnd_top_patch_x);
        } else {
            mCloseButton.setVisibility(View.INVISIBLE);
            mPatch.setImageResource(R.drawable.msgwnd_top_patch);
        }
    }
	
	public void setTitle(String title)
	{
		mTitle.setText(title);
		
		mTitle.setVisibility(View.VISIBLE);
		mGreenTitle.setVisibility(View.INVISIBLE);
		mGreenTitleBkg.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * This and setTitle hide each other's views, so whichever of the two is called last decides
	 * the title style shown.
	 */
	public void setGreenTitle(String green)
	{
		mGreenTitle.setText(green);
		
		mTitle.setVisibility(View.INVISIBLE);
		mGreenTitle.setVisibility(View.VISIBLE);
		mGreenTitleBkg.setVisibility(View.VISIBLE);
	}

}

package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;

/**
 * Row of an unlocked or rewarded item: an icon with a description under it. Subclasses give the
 * layout, which holds the views icon and description.
 */
public abstract class ItemAvailable extends FrameLayout {

	private ImageView mIcon;
	private TextView mDescription;

	public ItemAvailable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ItemAvailable(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Runs from the constructor, so getLayoutId must not read subclass fields.
	 */
	private void init(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(getLayoutId(), this);

		mIcon = (ImageView) findViewById(R.id.icon);
		mDescription = (TextView) findViewById(R.id.description);
		mDescription.setTypeface(MapActivity.fgMediumCond);
	}

	protected abstract int getLayoutId();

	/**
	 * imagePath is a path in the game's image packs, such as an artifact's full file name.
	 */
	public void setIcon(String imagePath) {
		LoaderImageView.LoaderImageViewToExist(mIcon, imagePath);
	}

	public void setDescription(String description) {
		mDescription.setText(description);
	}
}

/*
 * A clickable tile that shows an item image and a count over a background chosen by that count.
 * The constructor inflates item_out, finds the count text and the background container, and adds a
 * LoaderImageView for the image URL into that container. The count text is set only through
 * setCount. Clicks do something only after setArtikulData has been called and only outside the
 * tutorial. A click then opens the item-info dialog through DialogManager.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class ItemOut extends RelativeLayout implements View.OnClickListener{
	private LoaderImageView item;
	private Resources res;
	private TextView count;
	private LinearLayout _bkg;
	private String pack = "com.elravo.mmandroid";
	private ArtikulData artikul = null;
	
	public ItemOut(Context context, String imageUrl, int count){
		super(context);
		res = context.getResources();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_out, null);
		this.addView(view);
		this.count = (TextView) findViewById(R.id.item_count);
		_bkg = (LinearLayout) findViewById(R.id.item_bkg);
		item = new LoaderImageView(imageUrl);
		// The constructor's count only picks the background colour; the count text keeps its
		// inflated value until setCount is called.
		setBackground(count);
		_bkg.addView(item);
	}
	
	/**
	 * Sets background
	 * @param count - zero value gives yellow background
	 */
	public void setBackground(int count){
		// Both drawables are looked up by name in the app package on every call. Zero picks
		// yellow; any other value, negative ones included, picks red.
		int bkg_yellow = res.getIdentifier("room_window_item_bkg_yellow", "drawable", pack);
		int bkg_red = res.getIdentifier("room_window_item_bkg_red", "drawable", pack);
		if(count==0)
		_bkg.setBackgroundResource(bkg_yellow);
		else
			_bkg.setBackgroundResource(bkg_red); 
		
	}
	
	public void setCount(int count, int textColorId){
		setCount(count, textColorId, true);
	}
	
	/*
	 * sets ItemOut count
	 * @param count
	 * @param textColorId - could be 0, means black
	 * @param setCountBg - if false, count text is hidden when count == 1
	 */
	public void setCount(int count, int textColorId, boolean setCountBg){
		// textColorId is a color resource id. Passing 0 falls back to R.color.black instead of
		// resolving resource 0.
		this.count.setTextColor(textColorId==0?res.getColor(R.color.black):res.getColor(textColorId));
		this.count.setText(Integer.toString(count));
		// For example, setCount(1, 0, false) hides the text but keeps its space (INVISIBLE). The
		// two-argument overload passes true, so the text always stays visible.
		if(setCountBg==false && count==1)
			this.count.setVisibility(INVISIBLE);
		else	this.count.setVisibility(VISIBLE);
	}
	
	
	public void removeCountBkg(){
		count.setBackgroundResource(0);
	}
	
	public void setArtikulData(ArtikulData artikul) {
		this.artikul = artikul;
		// The click listener is registered only here, so a tile that never gets artikul data does
		// not react to clicks at all.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (artikul == null)
			return;

		// During the tutorial a click does nothing, so the tutorial flow is not interrupted by an
		// info dialog.
		if (!TutorialManager.getInstance().inTutorial()) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("artikul", artikul);
			param.put("listener", null);

			// A layer named after UnlockRoomConfirmWindow is pushed before the item-info dialog is
			// shown with the artikul and a null listener.
			DialogManager.getInstance().addNewLayer(UnlockRoomConfirmWindow.class.getName());
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, 
					param, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}
}

/*
 * Builds a LinearLayout tile that shows an item image on a yellow or red background. Once
 * setArtikulData gives it an artikul, a click opens the item info dialog, unless the tutorial is
 * running.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class Item extends LinearLayout implements View.OnClickListener {
	private ArtikulData artikul = null;

	public Item(Context context, int image) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setBackgroundResource(R.drawable.room_window_item_bkg_yellow);
		ImageView imageView = new ImageView(context);
		imageView.setBackgroundResource(image);
		addView(imageView);
	}

	/**
	 * The tile is fixed at 59 by 54 with 7 added to its left margin. bkg 0 gives yellow and 1
	 * gives red; any other value sets no background resource.
	 */
	public Item(Context context, String image, int bkg) {
		super(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(59, 54);
		params.leftMargin += 7;
		setLayoutParams(params);
		switch(bkg) {
		case 0: {
			setBackgroundResource(R.drawable.room_window_item_bkg_yellow);
			break;
		}
		case 1: {
			setBackgroundResource(R.drawable.room_window_item_bkg_red);
			break;
		}
		}
		LoaderImageView imageView = new LoaderImageView(image);
		addView(imageView);
	}

	/**
	 * The click listener is registered only here, so a tile without an artikul does not react to
	 * clicks.
	 */
	public void setArtikulData(ArtikulData artikul) {
		this.artikul = artikul;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// These keys match ItemInfoDialog's parameters; "listener" is present but null, so for a
		// collection item OK opens the collections window.
		if ((artikul != null) && (!TutorialManager.getInstance().inTutorial()))	{
			HashMap<String, Object> params = new HashMap<>();
			params.put("artikul", artikul);
			params.put("listener", null);
			params.put("goto_collection", true);
			DialogManager.getInstance().addNewLayer(UnlockRoomConfirmWindow.class.getName());
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, 
					params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}   

}

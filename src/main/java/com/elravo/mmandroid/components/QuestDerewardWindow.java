/*
 * A dialog listing items taken from the player for a quest, with header, description, quest icon,
 * character name and a close button. The constructor inflates the layout, fills the texts and adds
 * up to three item tiles with red counts. setupWidgets and setupTypefaces look up and style the
 * views that the constructor then fills.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;

public class QuestDerewardWindow extends BaseWindow{

	private Button mButtonClose;
	private TextView mHeaderText;
	private TextView mDescription;
	private TextView mCharacterText;
	private TextView mItemsText;
	
	public QuestDerewardWindow(Context context, ArrayList<InventoryData> reward, String title, String description, String tabName, String questIconName,  String characterName) {
		super(context);
		
		initUI(R.layout.dialog_remove_items);
		
		MiscFuncs.scaleAll(view);
		
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_top), "gfx/drawable_resources/msgwnd_top.jpg");
		
		int price = 0;
		
		if(price > 0){
			((TextView) findViewById(R.id.money_num)).setText(Integer.toString(price));
			((TextView) findViewById(R.id.money_txt)).setText(Lang.text("char.coins"));
		}else{
			findViewById(R.id.money).setVisibility(View.GONE);
		}

		// header
		((TextView) findViewById(R.id.remove_header)).setText(title);
		
		// flavor
		((TextView) findViewById(R.id.remove_flavor)).setText(description);
		
		// avatar
		((ImageView) findViewById(R.id.avatar)).setImageBitmap(ImagePreloader.getInstance().get(questIconName));
		
		// Names longer than 11 characters get a fixed 14 px text size; for example a 12-character
		// name is shrunk, an 11-character one is not.
		String shortName = Lang.text(characterName);
		if(shortName.length() > 11){
			mCharacterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
		}
		
		mCharacterText.setText(shortName);
		
		LinearLayout layoutRemovedItems = (LinearLayout) findViewById(R.id.removes_layout);
		
		// Only visible artikuls count toward this cap; if the first of five items is of the
		// skipped type, items two to four are shown.
		int maxItems = 3;
		
		
		if(reward != null && reward.size() > 0){
			ItemOut it;
			
			
			int i = 0;
			
			for(InventoryData dropItem : reward){
				if(i == maxItems)
				{
					break;
				}
				
				// artikul type 20 is skipped
				if(dropItem.getArtikul().typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM)
				{
					it = new ItemOut(mContext, dropItem.getArtikul().getFullFileName(), 0);
					// The count comes from the inventory change value and is drawn in red without
					// its background.
					it.setCount(dropItem.cntChange, R.color.red);
					it.removeCountBkg();
					layoutRemovedItems.addView(it);
					i++;
				}

			}

		}
		
		mItemsText.setText(tabName);

		mButtonClose.setText(Lang.text("orw.closeBtn"));
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void setupWidgets() {
		// On screens at most 600 px tall the items header gets a top padding of -2 instead of 1.
		mItemsText = (TextView) findViewById(R.id.header);
		if (isSmallScreen()) {
			mItemsText.setPadding(27, -2, 28, 0);
		} else {
			mItemsText.setPadding(27, 1, 28, 0);
		}
		mHeaderText = (TextView) findViewById(R.id.remove_header);
		mDescription = (TextView) findViewById(R.id.remove_flavor);
		mCharacterText = (TextView) findViewById(R.id.quest_char_name_txt);
		mButtonClose = (Button) findViewById(R.id.close_button);
	}

	@Override
	public void setupTypefaces() {
		mCharacterText.setTypeface(MapActivity.fgDemiCond);
		mHeaderText.setTypeface(MapActivity.fgDemiCond);
		mDescription.setTypeface(MapActivity.fgDemiCond);
		mItemsText.setTypeface(MapActivity.fgMediumCond);
		// Full-HD devices use a fixed 12 px items header.
		if (LiquidStorage.isFullHD()) {
			mItemsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
		}
		mButtonClose.setTypeface(MapActivity.fgDemiCond);
	}
	
	/**
	 * Measures the current activity's default display; a height of 600 px or less counts as small.
	 */
	private boolean isSmallScreen() {
		DisplayMetrics outMetrics = new DisplayMetrics ();
		Display display = LiquidStorage.getCurrentActivity().getWindowManager().getDefaultDisplay(); 
		display.getMetrics(outMetrics);
		return outMetrics.heightPixels <= 600;
	}
		
}

/*
 * Shows one artikul as a display-only slot: its icon, an optional substrate background, no buttons
 * and an empty counter. Tapping the background opens the item info dialog in info-only mode for
 * that artikul.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class EventMessageWindowSimpleItem extends EventMessageWindowItem implements View.OnClickListener {

	/**
	 * -1 means no artikul; onClick does nothing in that case.
	 */
	private int artikulId = -1;

	public EventMessageWindowSimpleItem(Context context, int artikulId) {
		super(context);

		this.artikulId = artikulId;

		ArtikulData artData = ArtikulStorage.getArtikul(artikulId);

		initClip("GraphActionItemSlotcopy", artData.getFullFileName());

		// An empty substrateCode keeps the layout's default background. A code such as "gold"
		// loads "gfx/events/gold.png". The code must be non-null.
		if (artData.substrateCode.length() != 0){
			(((ImageView)myClip.findViewById(R.id.item_bkg))).setImageBitmap(ImagePreloader.getInstance().get("gfx/events/" + artData.substrateCode + ".png"));
		}

		myClip.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
		myClip.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
		// The listener goes on the clip's background image, because the clip is what the window
		// displays, not this View.
		myClip.findViewById(R.id.item_bkg).setOnClickListener(this);
		updateIconText("");

	}

	@Override
	public void onClick(View v) {
		if (artikulId != -1) {
			final HashMap<String, Object> options = new HashMap<String, Object>();
			// The artikul is looked up again at click time rather than reusing the one from
			// construction.
			options.put("artikul",ArtikulStorage.getArtikul(artikulId));
			options.put("only_info", true);
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO,
					options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}
}

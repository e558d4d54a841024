/*
 * Shows the marathon reward dialog: a background, two localized descriptions, up to five
 * visited-day markers joined by footstep images, and four reward item slots. initDialog fills the
 * text from Lang and MarathonStorage. initDays and initArtikuls then set visibility from
 * visitCount and the inventory, and initTouchHandler binds each item view to its artikul. Item
 * clicks go to ViewTouchHandler and keep the window open. Any other click closes it and, if the
 * options carry "artifacts_add", adds those items to the inventory and drops them at the map
 * center.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MarathonStorage;
import com.elravo.mmandroid.handlers.ViewTouchHandler;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class MarathonWindow extends BaseWindow {
	
	/**
	 * Filled by initArtikuls and freed in onStop; the indices follow MarathonStorage.artikulIds.
	 */
	private ImageView[] artikuls;
	/**
	 * Four footstep images, one between each pair of adjacent day markers; filled by initDays and
	 * freed in onStop.
	 */
	private ImageView[] foots;
	/**
	 * Options passed to the constructor, read on close to grant "artifacts_add" rewards.
	 */
	HashMap<String, Object> _options = null;
	/**
	 * Maps clickable view ids to artikul data. It is filled by initTouchHandler and cleared when
	 * the window closes.
	 */
	private ViewTouchHandler touchHandler = new ViewTouchHandler();
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MarathonWindow(Context context, HashMap<String, Object> options) {
		super(context, R.layout.dialog_marathon, false);
		MiscFuncs.scaleAll(view);
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.marathon_window_bg), LoaderImageView.path_to_ui + "marafon_bg.jpg");
		
		// Screens exactly 552 px tall get the content shrunk to 95% and lifted by a 13 px negative
		// top margin. Other heights keep the layout as scaled by MiscFuncs.scaleAll. The cast
		// assumes content sits in a LinearLayout.
		if (LiquidStorage.SCR_HEIGHT == 552) {
			findViewById(R.id.content).setScaleX(0.95f);
			findViewById(R.id.content).setScaleY(0.95f);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.content)).getLayoutParams();
			lp.topMargin = -13;
			findViewById(R.id.content).setLayoutParams(lp);
		}
		
		_options = options;
	}
	
	@Override
	protected void initDialog() {
		setTextToTextView(R.id.marathon_text_caption, Lang.text("marathon.header"), true);
		// Each text is split on "~" into two paragraphs. "A~B" puts A in the first view and B in
		// the second; text without "~" leaves the second view empty.
		String[] textParts = Lang.text(MarathonStorage.text).split("~");
		String[] text2Parts = Lang.text(MarathonStorage.text2).split("~");
		setTextToTextView(R.id.marathon_text_descr1, textParts[0], true);
		setTextToTextView(R.id.marathon_text_descr2, textParts.length > 1 ? textParts[1] : "", true);
		setTextToTextView(R.id.marathon_text_descr3, text2Parts[0], true);
		setTextToTextView(R.id.marathon_text_descr4, text2Parts.length > 1 ? text2Parts[1] : "", true);
		setTextToTextView(R.id.bttn_cancel, Lang.text("marathon.close"), true);
		initDays();
		initArtikuls();
	}
	
	private void initDays() {
		// Only the part of "mapIcon.days" before its first hyphen is used, as the label for every
		// day.
		String day = Lang.text("mapIcon.days").split("-")[0];
		ViewGroup[] days = {(ViewGroup) findViewById(R.id.marathon_layout_day1),
				(ViewGroup) findViewById(R.id.marathon_layout_day2),
				(ViewGroup) findViewById(R.id.marathon_layout_day3),
				(ViewGroup) findViewById(R.id.marathon_layout_day4),
				(ViewGroup) findViewById(R.id.marathon_layout_day5)};
		foots = new ImageView[]{(ImageView) findViewById(R.id.marathon_steps1),
				(ImageView) findViewById(R.id.marathon_steps2),
				(ImageView) findViewById(R.id.marathon_steps3),
				(ImageView) findViewById(R.id.marathon_steps4)};
		// With visitCount 3, days 1-3 stay visible with the label and days 4-5 are hidden.
		// Footsteps 1-2 stay and 3-4 are hidden, so only steps between two visited days show.
		// Views are only ever hidden here; the rest keep their layout visibility.
		for (int i = 0; i < 5; i++) {
			if (i + 1 > MarathonStorage.visitCount) {
				days[i].setVisibility(View.INVISIBLE);
			} else {
				setTextToTextView(R.id.marathon_text_day, days[i], day, false);
			}
			// i < 4 keeps the index inside the four-element foots array.
			if (i + 1 > MarathonStorage.visitCount - 1 && i < 4) {
				foots[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void initArtikuls() {
		artikuls = new ImageView[] {
				(ImageView) findViewById(R.id.marathon_image_crown),
				(ImageView) findViewById(R.id.marathon_image_lion),
				(ImageView) findViewById(R.id.marathon_image_gryphon),
				(ImageView) findViewById(R.id.marathon_image_heart)
		};
		View[] touches = {
				findViewById(R.id.marathon_touch_crown),
				findViewById(R.id.marathon_touch_lion),
				findViewById(R.id.marathon_touch_gryphon),
				findViewById(R.id.marathon_touch_heart)
		};
		findViewById(R.id.marathon_image_curitem).setVisibility(View.INVISIBLE);
		// The views hold four slots, so artikulIds may have at most four entries. initTouchHandler
		// reads indices 0 to 3, so it needs at least four.
		for (int i = 0; i < MarathonStorage.artikulIds.length; i++) {
			InventoryData inv = InventoryStorage.getItem(MarathonStorage.artikulIds[i]);
			// An item is drawn only if InventoryStorage holds it; its touch area stays clickable
			// either way.
			artikuls[i].setVisibility(inv == null ? View.INVISIBLE : View.VISIBLE);
			touches[i].setOnClickListener(this);
			// The current visit's item is mirrored into marathon_image_curitem by copying that
			// slot's drawable, which works even when the slot itself is hidden.
			if (MarathonStorage.visitArtikulId == MarathonStorage.artikulIds[i]) {
				((ImageView)findViewById(R.id.marathon_image_curitem)).setImageDrawable(artikuls[i].getDrawable());
				findViewById(R.id.marathon_image_curitem).setVisibility(View.VISIBLE);
				findViewById(R.id.marathon_image_curitem).setOnClickListener(this);
			}
		}
		findViewById(R.id.marathon_image_big).setOnClickListener(this);
		initTouchHandler();
	}
	
	private void initTouchHandler() {
		touchHandler.add(R.id.marathon_touch_crown, ArtikulStorage.getArtikul(MarathonStorage.artikulIds[0]));
		touchHandler.add(R.id.marathon_touch_lion, ArtikulStorage.getArtikul(MarathonStorage.artikulIds[1]));
		touchHandler.add(R.id.marathon_touch_gryphon, ArtikulStorage.getArtikul(MarathonStorage.artikulIds[2]));
		touchHandler.add(R.id.marathon_touch_heart, ArtikulStorage.getArtikul(MarathonStorage.artikulIds[3]));
		touchHandler.add(R.id.marathon_image_curitem, ArtikulStorage.getArtikul(MarathonStorage.visitArtikulId));
		touchHandler.add(R.id.marathon_image_big, ArtikulStorage.getArtikul(MarathonStorage.artikulId));
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.bttn_cancel).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Item views hand the click to touchHandler and return without closing the window.
		switch (v.getId()) {
		case R.id.marathon_image_curitem:
		case R.id.marathon_touch_crown:
		case R.id.marathon_touch_lion:
		case R.id.marathon_touch_gryphon:
		case R.id.marathon_touch_heart:
		case R.id.marathon_image_big:
			touchHandler.touch(v.getId());
			return;
		}
		// Any other click, such as bttn_cancel, closes the window, and rewards are granted after
		// dismissal.
		dismiss();
		touchHandler.clearAll();
		if (_options != null && _options.containsKey("artifacts_add")) {
			Log.d("MarathonWindow", "apply inventory");
			InventoryCollection inv = new InventoryCollection(_options);
			inv.addToInventory(true);
			// Only the entries that addToInventory reported as added are dropped on the map.
			MapDropItemManager.dropInvInMapCenter(inv.getAdded(), 0, 0);
		}
	}
	
	@Override
	protected void onStop() {
		// Errors while freeing are printed and swallowed so super.onStop always runs; this also
		// covers artikuls or foots still being null.
		try {
			freeImageView(R.id.marathon_window_bg);
			for (ImageView image : artikuls) freeImage(image);
			for (ImageView image : foots) freeImage(image);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onStop();
	}
}

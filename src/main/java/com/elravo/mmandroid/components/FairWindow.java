/*
 * Builds a dialog showing mini-shop items sorted by money: the first three fill fixed slots from
 * the layout, and the rest are laid out in a horizontally scrolling strip of two-item columns. The
 * constructor must call its setup steps in order. init sets the context and an empty item list,
 * initData creates listReferences and fills both from storage, and initPanelView then arranges the
 * items. Closing the dialog shows a message box with the time left until the fair ends.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MiniShopItemData;
import com.elravo.mmandroid.data.MiniShopItemStorage;
import com.elravo.mmandroid.managers.FairManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class FairWindow extends BaseWindow implements DialogInterface.OnCancelListener {
	public static final String TAG = "fair";
	
	/**
	 * Pixel sizes for one column; a scroll button moves the strip by SLOT_WIDTH + SLOT_MARGIN_LEFT
	 * = 100 px, exactly one column.
	 */
	private static int SLOT_WIDTH = 95;
	private static int SLOT_HEIGHT = 250;
	private static int ITEM_HEIGHT = 48;
	private static int SLOT_MARGIN_LEFT = 5;
	private static int DURATION = 350;
	
	/**
	 * The three fixed slots found in the layout; they get the first three sorted entries.
	 */
	private FairItem[] fairItems = new FairItem[3];
	private Context context;
	private ArrayList<FairItem> items = new ArrayList<FairItem>();
	
	/**
	 * One LayoutParams instance is shared by every column added to content.
	 */
	private LinearLayout.LayoutParams miniContainerParams = new LinearLayout.LayoutParams(SLOT_WIDTH, SLOT_HEIGHT);
	/**
	 * Used only for the lower item of a column, which gets a 5 px top margin.
	 */
	private LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(SLOT_WIDTH, SLOT_HEIGHT);
	
	/**
	 * Every FairItem placed in the strip, in the order it was added.
	 */
	public ArrayList<FairItem> listReferences;
	private TextView title;
	private TextView title2;
	private TextView title3;
	private Button closeBtn;
	private HorizontalScrollView scroll;
	private LinearLayout content;
	

	public FairWindow(Context context, HashMap<String, Object> options) {
		super(context, R.layout.dialog_fair, true);
		
		// Scaling runs before any view lookup, so all children are scaled.
		MiscFuncs.scaleAll(view);

		this.fairItems[0] = (FairItem) findViewById(R.id.item1);
		this.fairItems[1] = (FairItem) findViewById(R.id.item2);
		this.fairItems[2] = (FairItem) findViewById(R.id.item3);
		this.title = (TextView) findViewById(R.id.title);
		this.title2 = (TextView) findViewById(R.id.title2);
		this.title3 = (TextView) findViewById(R.id.title3);
		this.closeBtn = (Button) findViewById(R.id.bttn_ok);

		this.scroll = (HorizontalScrollView) findViewById(R.id.fair_items_scroll);
		this.content = (LinearLayout) findViewById(R.id.fair_items_content);
		
		preInit();
		init();
		initData();
		initPanelView();		
		
		
		this.setOnCancelListener(this);
	}

	private void preInit() {
		title.setTypeface(MapActivity.fgMediumCond);
		title2.setTypeface(MapActivity.fgDemiCond);
		title3.setTypeface(MapActivity.fgDemiCond);

		closeBtn.setOnClickListener(this);
		((Button)findViewById(R.id.fair_scroll_left)).setOnClickListener(this);
		((Button)findViewById(R.id.fair_scroll_right)).setOnClickListener(this);
	}

	private void initPanelView() {
		
		// Each column holds items i and i + 3, so each group of six forms three columns. For
		// example, indices 0..5 give columns (0,3), (1,4) and (2,5). The lower item is skipped
		// when i + 3 is past the end.
		int count = this.items.size();
		miniContainerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		miniContainerParams.leftMargin = SLOT_MARGIN_LEFT;
		itemParams.topMargin = 5;
		content.removeAllViews();
		// items.get(i) has no bounds check, so items must hold at least 27 entries, or get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < 3; i++) {
			
			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			
			FairItem item = this.items.get(i);
			itemLayout.addView(item);
			listReferences.add(item);			
			
			if (i + 3 < count){
				FairItem item1 = this.items.get(i + 3);
				itemLayout.addView(item1, itemParams);
				listReferences.add(item1);
			}
			
			content.addView(itemLayout, miniContainerParams);
		}
		
		// Second group of six, indices 6..11; addList repeats the same pattern for starts 12, 18
		// and 24.
		for (int i = 6; i < 9; i++) {
			
			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			
			FairItem item = this.items.get(i);
			itemLayout.addView(item);
			listReferences.add(item);			
			
			if (i + 3 < count){
				FairItem item1 = this.items.get(i + 3);
				itemLayout.addView(item1, itemParams);
				listReferences.add(item1);
			}
			
			content.addView(itemLayout, miniContainerParams);
		}
		
		addList(12);
		addList(18);
		addList(24);
			
		// Clears the scroll view first, so content is its only child.
		scroll.removeAllViews();	
		scroll.addView(content);
	}	
	
	private void addList(int startIndex){
		// Same column pattern as initPanelView for the six items from startIndex. For example,
		// startIndex 12 gives (12,15), (13,16) and (14,17).
		for (int i = startIndex; i < startIndex + 3; i++) {
			
			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			
			FairItem item = this.items.get(i);
			itemLayout.addView(item);
			listReferences.add(item);			
			
			if (i + 3 < this.items.size()){
				FairItem item1 = this.items.get(i + 3);
				itemLayout.addView(item1, itemParams);
				listReferences.add(item1);
			}
			
			content.addView(itemLayout, miniContainerParams);
		}
	}

	private void initData() {
		this.listReferences = new ArrayList<FairItem>();
		this.initDataFromStorage();		
	}	

	private void init() {	
		// The context is set here, so init must run before initDataFromStorage, which creates
		// FairItem views with it.
		context = LiquidStorage.getActivity();
		
		this.items = new ArrayList<FairItem>();
		
		this.title.setText(Lang.text("fair.headline"));
		this.title2.setText(Lang.text("fair.first.text"));
		this.title3.setText(Lang.text("fair.second.text"));
		this.closeBtn.setText(Lang.text("tutorial.answer2"));
	}	

	
	private void initDataFromStorage() {
		// Sorted entries: indices 0..2 fill the fixed slots, and each later entry becomes a new
		// FairItem in items. items therefore has three fewer entries than the list.
		ArrayList<MiniShopItemData> fairItemList = MiniShopItemStorage.get().getSortedByMoney(6);
		
		for (int i = 0; i < 3; i++) {
			this.fairItems[i].setMinishopItem(fairItemList.get(i));
		}
		
		for (int i = 3; i < fairItemList.size(); i++) {
			this.items.add(new FairItem(context, fairItemList.get(i)));
		}
	}
	@Override	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bttn_ok:
			this.cancel();
			break;
		case R.id.fair_scroll_left:
			// Scrolls by one column width plus margin over DURATION milliseconds.
			scroll.smoothScrollBy(-SLOT_WIDTH - SLOT_MARGIN_LEFT, DURATION);
			break;
		case R.id.fair_scroll_right:
			scroll.smoothScrollBy(SLOT_WIDTH + SLOT_MARGIN_LEFT, DURATION);
			break;
		}
		
		// Runs for every click, including the three ids handled above.
		super.onClick(v);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.dismiss();
		
		// The remaining time in seconds is formatted by MiscFuncs and appended under the hurry
		// text.
		long secondsRemain = FairManager.get().getTimeForEndFair();
		String text = Lang.text("fair.hurry.text") + "\n" + MiscFuncs.getTimeLeft(secondsRemain); 
		new MessageBox.Builder(LiquidStorage.getCurrentActivity()).setMessage(text).setMessageColor(R.color.black)
		.setTitle(Lang.text("soc_timecheatMessageTitle"))
		.setImagePath("gfx/images/data/npc/NPC_Hasan.png")
		.show();
	}
}

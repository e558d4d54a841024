/*
 * Shows a paged leaderboard dialog with five visible rows, switching between four boards and five
 * list types: weekly, all-time, weekly history, Facebook global and Facebook friends. Every tab,
 * type, paging or find-me action goes through updateAll or findMe, which send a network request.
 * Tab, position and type change only when a successful, non-empty reply arrives, and that state
 * then drives how updateItems fills the rows. The static instance lets asynchronously loaded
 * Facebook avatars find and patch the open window through updateAvatarFB.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.facebook.FacebookContentLoader;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopWindow extends BaseWindow {
	
	/**
	 * Values 0 to 2 also index the selection-marker offsets in updateType, and updateAll treats
	 * every type except TYPE_PLAYER as a weekly board.
	 */
	public static final int TYPE_WEEKLY = 0;
	public static final int TYPE_PLAYER = 1;
	public static final int TYPE_HISTORY = 2;
	public static final int TYPE_FB_COMPETITION = 3;
	public static final int TYPE_FB_FRIENDS = 4;
	
	/**
	 * Number of row views on screen; requests ask for ITEMS_CNT + 1 entries, but only the first
	 * ITEMS_CNT are drawn.
	 */
	private static final int ITEMS_CNT = 5;
	/**
	 * Highest rank the pager and find-me will reach; it bounds the first visible position at
	 * ITEMS_MAX - 5, which is 95.
	 */
	private static final int ITEMS_MAX = 100;
	
	/**
	 * Set by the constructor so the static updateAvatarFB can reach the rows of the most recently
	 * created window.
	 */
	private static TopWindow instance = null;
	/**
	 * Facebook ids are only appended here, once per Facebook row drawn, and the list is shared by
	 * every window.
	 */
	private static ArrayList<String> fbids = new ArrayList<String>();
	
	public static final String PARAM_DATA = "data";
	public static final String PARAM_TYPE_LB = "typeLB";
	
	/**
	 * Opens the leaderboard through DialogManager with empty options, so the constructor falls
	 * back to requesting page 1 of the weekly board.
	 */
	public static void tryShowTops() {
		HashMap<String, Object> options = new HashMap<String, Object>();
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_TOP, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
	}	

	/**
	 * Row containers bound in initDialog; each row is reused for ranked entries or, in history
	 * mode, for one week.
	 */
	private ViewGroup[] items = new ViewGroup[ITEMS_CNT];

	/**
	 * One-based rank of the first visible row, or the first visible week number in history mode.
	 */
	private int pos = 1;
	private int type = TYPE_WEEKLY;
	/**
	 * Stays 0 when there is no social info; updateItems tests uid != 0, so a 0 here never marks a
	 * row as "you".
	 */
	private int myUid = 0;
	/**
	 * Starts at -1 so the first updateTabs call is never skipped by its equality check.
	 */
	private int tab = -1;
	private JSONArray initData = null;
	private Integer initTypeLeaderboard = TopWindow.TYPE_WEEKLY;
	
	/**
	 * Params may carry preloaded rows under PARAM_DATA (a JSONArray) and a starting type under
	 * PARAM_TYPE_LB (an Integer); a null Integer keeps TYPE_WEEKLY.
	 */
	public TopWindow(Context context, HashMap<String, Object> params) {
		super(context, R.layout.dialog_top, true);
		MiscFuncs.scaleAll(view);
		if (params != null) {
			if (params.containsKey(PARAM_DATA)) {
				initData = (JSONArray)params.get(PARAM_DATA);
			}
			if (params.containsKey(PARAM_TYPE_LB)) {
				Integer type = (Integer)params.get(PARAM_TYPE_LB);
				if (type != null){
					initTypeLeaderboard = type;
				}
			}			
		}
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.window_top_bkg),
				"gfx/drawable_resources/top_bg2.jpg");
		// Publishes this window for updateAvatarFB; it is never cleared here, so it points at the
		// last constructed window.
		instance = this;
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		
		items[0] = (ViewGroup)findViewById(R.id.top_item1);
		items[1] = (ViewGroup)findViewById(R.id.top_item2);
		items[2] = (ViewGroup)findViewById(R.id.top_item3);
		items[3] = (ViewGroup)findViewById(R.id.top_item4);
		items[4] = (ViewGroup)findViewById(R.id.top_item5);
		
		setTextToTextView(R.id.top_text_title, Lang.text("top100.wnd.hdr.players"), true);
		setTextToTextView(R.id.top_button_findme, Lang.text("top100.find.me.btn"), false);
		
		setTextToTextView(R.id.top_button_weekly, Lang.text("top100.weekly.btn"), true);
		setTextToTextView(R.id.top_button_player, Lang.text("top100.player.btn"), true);
		setTextToTextView(R.id.top_button_history, Lang.text("top100.history.btn"), true);
		findViewById(R.id.buttons_panel2).setVisibility(View.VISIBLE);
		setTextToTextView(R.id.top_button_fb, Lang.text("fb.top.global"), true);
		setTextToTextView(R.id.top_button_fb_friends, Lang.text("fb.top.friends"), true);
		
		findViewById(R.id.top_button_fb).setPadding(0, 0, 0, 5);
		findViewById(R.id.top_button_fb_friends).setPadding(0, 0, 0, 5);
		
		findViewById(R.id.top_button_history).setPadding(0, 0, 0, 5);
		findViewById(R.id.top_button_player).setPadding(0, 0, 0, 5);
		findViewById(R.id.top_button_weekly).setPadding(0, 0, 0, 5);
		
		((Button)findViewById(R.id.top_button_up1)).setEnabled(false);
		((Button)findViewById(R.id.top_button_up2)).setEnabled(false);
		
		for (ViewGroup item : items) { 
			setTextToTextView(R.id.top_label_level, item, Lang.text("top100.level"), false);
			setTextToTextView(R.id.top_label_reputation, item, Lang.text("top100.rep"), false);
			setTextToTextView(R.id.top_label_rooms, item, Lang.text("top100.rooms"), false);
			setTextToTextView(R.id.top_button_visit, item, Lang.text("top100.visit"), false);
			setTextToTextView(R.id.top_text_you, item, "("+Lang.text("top100.you")+")", false);
			setTextToTextView(R.id.top_text_weeksback, item, Lang.text("top100.weeks.back"), false);
		}
		
		// The user's id is read once here and later compared with each row's uid to show "(you)"
		// instead of the visit button.
		if (UserStorage.getSocialInfo() != null) {
			myUid = UserStorage.getSocialInfo().id;
		}
		
		// type and pos already start as TYPE_WEEKLY and 1, so updateType and updatePos return at
		// once here; only updateTabs does real work.
		updateTabs(0);
		updateType(TYPE_WEEKLY);
		updatePos(1);
		// Preloaded rows are drawn with the weekly layout straight away; initTypeLeaderboard only
		// affects the request sent when no data was passed in.
		if(initData!=null){
			updateItems(initData);
		}else{
			updateAll(1, initTypeLeaderboard, 0, true);
		}
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.top_button_up1).setOnClickListener(this);
		findViewById(R.id.top_button_up2).setOnClickListener(this);
		findViewById(R.id.top_button_down1).setOnClickListener(this);
		findViewById(R.id.top_button_down2).setOnClickListener(this);
		
		findViewById(R.id.top_button_weekly).setOnClickListener(this);
		findViewById(R.id.top_button_player).setOnClickListener(this);
		findViewById(R.id.top_button_history).setOnClickListener(this);
		findViewById(R.id.top_button_fb).setOnClickListener(this);
		findViewById(R.id.top_button_fb_friends).setOnClickListener(this);
		
		findViewById(R.id.top_tab_exp).setOnClickListener(this);
		findViewById(R.id.top_tab_coll).setOnClickListener(this);
		findViewById(R.id.top_tab_monster).setOnClickListener(this);
		findViewById(R.id.top_tab_quests).setOnClickListener(this);
		
		// Without social info the find-me button is disabled, since there is no user rank to look
		// up.
		initFindButton();
		for (ViewGroup item : items) { 
			item.findViewById(R.id.top_button_visit).setOnClickListener(this);
		}
	}
	
	private void initFindButton() {
		if (UserStorage.getSocialInfo() != null) {
			findViewById(R.id.top_button_findme).setOnClickListener(this);
		} else {
			findViewById(R.id.top_button_findme).setEnabled(false);
		}
	}
	
	/**
	 * Maps the tapped tab to an index (exp 0, quests 1, collections 2, monsters 3) and reloads
	 * from rank 1 keeping the current type.
	 */
	private void checkTabs(View v) {
		int tab = 0;
		if (v.getId() == R.id.top_tab_quests) tab = 1;
		if (v.getId() == R.id.top_tab_coll) tab = 2;
		if (v.getId() == R.id.top_tab_monster) tab = 3;
		
		updateAll(1, this.type, tab, true);
	}
	
	/**
	 * Repeat calls with the current tab return early. Otherwise the active tab gets left margin 0
	 * and is lifted 10 px above its base offset; for example, quests is placed at 185 - 10 = 175,
	 * while inactive tabs keep left margin 2 and their base offset.
	 */
	private void updateTabs(int tab) {
		if (tab == this.tab) return;
		this.tab = tab;
		String title = "";
		ImageView[] tabs = new ImageView[] {
			(ImageView)findViewById(R.id.top_tab_exp),
			(ImageView)findViewById(R.id.top_tab_quests),
			(ImageView)findViewById(R.id.top_tab_coll),
			(ImageView)findViewById(R.id.top_tab_monster),
		};
		int[] ofs = new int[] { 120, 185, 250, 315 };
		for (int i = 0; i < tabs.length; i++) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)tabs[i].getLayoutParams();
			lp.setMargins(i == tab ? 0 : 2, ofs[i] - (i == tab ? 10 : 0), lp.rightMargin, lp.bottomMargin);
			tabs[i].setLayoutParams(lp);
			tabs[i].setBackgroundResource(i == tab ? R.drawable.top_tab_active : R.drawable.top_tab_inactive);
		}
		// Brought to the front so the raised active tab overlaps its neighbours.
		tabs[tab].bringToFront();
		switch(tab) {
			case 0: title = Lang.text("top100.wnd.hdr.exp"); break;
			case 1: title = Lang.text("top100.wnd.hdr.quests"); break;
			case 2: title = Lang.text("top100.wnd.hdr.collections"); break;
			case 3: title = Lang.text("top100.wnd.hdr.monsters"); break;
		}
		// Reads the tab field, which was already updated above, so the header icon matches the new
		// tab.
		int tabImg = getTabIcon();
		setTextToTextView(R.id.top_text_board, title, true);
		((ImageView)findViewById(R.id.top_image_tab)).setImageResource(tabImg);
	}
	
	/**
	 * Uses the current tab field, not a parameter, and falls back to the exp icon for index 0 or
	 * any other value.
	 */
	private int getTabIcon() {
		int iconRes = R.drawable.tab_icon_exp;
		if (tab == 1) iconRes = R.drawable.tab_icon_quests;
		if (tab == 2) iconRes = R.drawable.tab_icon_coll;
		if (tab == 3) iconRes = R.drawable.tab_icon_monsters;
		return iconRes;
	}
	
	/**
	 * History rows are weeks rather than ranks: each entry goes to row week - pos. With pos 1,
	 * week 3 lands in row 2, and weeks outside pos..pos+4 are dropped.
	 */
	private void updateHistoryItems(JSONArray json) {
		int i;
		// All rows are hidden first, so weeks that have no entries stay blank.
		for (i = 0; i < ITEMS_CNT; i++) { items[i].setVisibility(View.INVISIBLE); }
		for (i = 0; i < json.length(); i++) {
			try {
				JSONObject obj = json.getJSONObject(i);
				int week = obj.getInt("week");
				int mpos = obj.getInt("pos");
				int row = week - pos;
				if (row < 0 || row >= ITEMS_CNT) continue;
				// The first entry for a week reveals the row and writes its week number; later
				// entries for the same week only fill their slot.
				if (items[row].getVisibility() == View.INVISIBLE) {
					items[row].setVisibility(View.VISIBLE);
					setTextToTextView(R.id.top_text_weekid, items[row], Integer.toString(week), false);
				}
				// Places 1 and 2 get their own slots, and any other place value falls into the
				// third slot.
				ViewGroup vpos = (ViewGroup)items[row].findViewById(mpos == 1 ? R.id.top_layout_history1 : (mpos == 2 ? R.id.top_layout_history2 : R.id.top_layout_history3));
				setTextToTextView(R.id.top_text_hname, vpos, obj.getString("companyName"), false);
				((ImageView)vpos.findViewById(R.id.top_image_hboard)).setImageResource(getTabIcon());
				setTextToTextView(R.id.top_text_htype, vpos, " "+Lang.text("top100.param"+Integer.toString(tab))+" ", false);
				setTextToTextView(R.id.top_text_hval, vpos, obj.getString("value"), false);
							
			} catch (JSONException e) {
				Log.e("TopWindow.updateHistory", "json data error: "+e.toString());
			}
		}
	}
	
	/**
	 * Fills each row from the entry with the same index; rows beyond the array length are hidden,
	 * and a row whose entry fails to parse is logged but stays visible with partial content.
	 */
	private void updateItems(JSONArray json) {
		findViewById(R.id.top_items).setVisibility(View.VISIBLE);
		if (type == TYPE_HISTORY) { 
			updateHistoryItems(json);
			return;
		}
		for (int i = 0; i < ITEMS_CNT; i++) {
			if (json.length() > i) {
				items[i].setVisibility(View.VISIBLE);
				try {
					JSONObject obj = json.getJSONObject(i);
					// This local shadows the pos field and holds the rank sent by the server, not
					// the window position.
					int pos = obj.getInt("pos");
					int uid = obj.getInt("uid");
					String fbuid = "";
					// Facebook boards start an image load keyed by rank; a missing fbid sets fbuid
					// to null, which sends the avatar step below to the built-in avatar.
					if(type == TYPE_FB_COMPETITION || type == TYPE_FB_FRIENDS){
						if(obj.has("fbid")){
							fbuid = obj.getString("fbid");
							fbids.add(fbuid);
							FacebookContentLoader.loadImageTop(fbuid, pos, null);
						}
						else{
							fbuid = null;
							Log.e("TopWindow.updateItems", "Bad json data: No value fo fbid");
						}
					}
					// Ranks 1 to 3 get a coloured board and cup instead of a number; rank 4 and
					// below show the plain board with the rank as text.
					if (pos < 4) {
						items[i].findViewById(R.id.top_layout_bg).setBackgroundResource(pos == 1 ? R.drawable.board_1 : (pos == 2 ? R.drawable.board_2 : R.drawable.board_3));
						items[i].findViewById(R.id.top_image_cup).setVisibility(View.VISIBLE);
						((ImageView)items[i].findViewById(R.id.top_image_cup)).setImageResource(pos == 1 ? R.drawable.cup_1 : (pos == 2 ? R.drawable.cup_2 : R.drawable.cup_3));
						items[i].findViewById(R.id.top_text_place).setVisibility(View.INVISIBLE);
					} else {
						items[i].findViewById(R.id.top_layout_bg).setBackgroundResource(R.drawable.board_0);
						items[i].findViewById(R.id.top_image_cup).setVisibility(View.INVISIBLE);
						items[i].findViewById(R.id.top_text_place).setVisibility(View.VISIBLE);
						setTextToTextView(R.id.top_text_place, items[i], Integer.toString(pos), true);
					}
					
					
					// The user's own row shows "(you)" and hides the visit button, so visit() is
					// never offered for yourself.
					if (uid != 0 && uid == myUid) {
						items[i].findViewById(R.id.top_text_you).setVisibility(View.VISIBLE);
						items[i].findViewById(R.id.top_button_visit).setVisibility(View.INVISIBLE);
					}
					else {
						items[i].findViewById(R.id.top_text_you).setVisibility(View.GONE);
						items[i].findViewById(R.id.top_button_visit).setVisibility(View.VISIBLE);
					}
							
					// avatar
					setTextToTextView(R.id.top_text_name, items[i], obj.getString("companyName"), false);
					// Uses an already cached Facebook drawable when one exists; otherwise it shows
					// the avatar resource chosen by avatarId.
					if(fbuid!=null && UserFacebookData.UserFacebookStorage.drawables.containsKey(fbuid)){
						((ImageView)items[i].findViewById(R.id.top_image_ava)).setImageDrawable(UserFacebookData.UserFacebookStorage.drawables.get(fbuid));
					}else{
						((ImageView)items[i].findViewById(R.id.top_image_ava)).setImageResource(UserSocialInfoData.getAvatarResourceId(obj.getInt("avatarId")));					
					}
					// info
					((ImageView)items[i].findViewById(R.id.top_image_board_id)).setImageResource(getTabIcon());
					setTextToTextView(R.id.top_text_board_value, items[i], obj.getString("value"), true);
					setTextToTextView(R.id.top_text_rooms, items[i], "  "+obj.getString("rooms")+"/"+obj.getString("roomsTotal"), false);
					setTextToTextView(R.id.top_text_reputation, items[i], "  "+obj.getString("friendliness"), false);
					
					// A row with "exp" gets its level computed by LevelData.levelOnExp; without
					// it, the "level" field is used as is.
					int lev = obj.optInt("exp", -1);
					
					if (lev == -1) {
						lev = obj.getInt("level"); 
					}
					else {
						lev = LevelData.levelOnExp(lev);
					}
					setTextToTextView(R.id.top_text_level, items[i], Integer.toString(lev), false);
					// The uid stored on the visit button is read back by visit() when the button
					// is tapped.
					items[i].findViewById(R.id.top_button_visit).setTag(Integer.valueOf(uid));
					
				} catch (Exception e) {
					Log.e("TopWindow.updateItems", "Bad json data: "+e.toString());
					e.printStackTrace();
				}
			} else {
				items[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Called with a rank once a Facebook image has loaded. It returns if no window exists or the
	 * rank lies outside pos..pos+5; otherwise rank r maps to row r - 1, taken modulo 5 when r is
	 * above 5 (rank 7 goes to row 6 % 5 = 1).
	 */
	public static void updateAvatarFB(int topPos, String fbuid){
		if(instance==null || !(topPos>=instance.pos && topPos<=(instance.pos+ITEMS_CNT))) 
			return;
		int pos = topPos-1;
		if(topPos > ITEMS_CNT){
			pos = pos%ITEMS_CNT;
		}
		((ImageView)instance.items[pos].findViewById(R.id.top_image_ava)).setImageDrawable(UserFacebookData.UserFacebookStorage.drawables.get(fbuid));
	}

	private void checkType(View v) {
		int tp = TYPE_WEEKLY;
		if (v.getId() == R.id.top_button_weekly) tp = TYPE_WEEKLY;
		if (v.getId() == R.id.top_button_player) tp = TYPE_PLAYER;
		if (v.getId() == R.id.top_button_history) tp = TYPE_HISTORY; 
		// Facebook boards need a valid session. Without one, this method starts login and returns,
		// and only a successful login requests page 1 of that board; a failed login is just
		// logged.
		if (v.getId() == R.id.top_button_fb) {
			if(!LiquidStorage.getMapActivity().facebook.isSessionValid()){
				LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener() {
					
					@Override
					public void onAuthSucceed() {
						updateAll(1, TopWindow.TYPE_FB_COMPETITION, tab, true);
					}
					
					@Override
					public void onAuthFail(String error) {
						Log.d("fb|TopWindow", "onAuthFail error="+error);					
					}
				});
				return;
			}
			tp = TYPE_FB_COMPETITION;
		}
		if (v.getId() == R.id.top_button_fb_friends) {
			if(!LiquidStorage.getMapActivity().facebook.isSessionValid()){
				LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener() {
					
					@Override
					public void onAuthSucceed() {
						updateAll(1, TopWindow.TYPE_FB_FRIENDS, tab, true);
					}
					
					@Override
					public void onAuthFail(String error) {
						Log.d("fb|TopWindow", "onAuthFail error="+error);					
					}
				});
				return;
			}
			tp = TYPE_FB_FRIENDS;
		}
		updateAll(1, tp, tab, true);
	}
	
	/**
	 * Repeat calls with the current type return early. Otherwise it switches every row between the
	 * ranked layout (place and two info lines) and the three-slot history layout.
	 */
	private void updateType(int tp) {
		if (this.type == tp) return;
		this.type = tp;
		boolean hist = this.type == TYPE_HISTORY;
		for (int j = 0; j < items.length; j++) {
			items[j].findViewById(R.id.top_layout_place).setVisibility(hist ? View.GONE : View.VISIBLE);
			items[j].findViewById(R.id.top_layout_hplace).setVisibility(hist ? View.VISIBLE : View.GONE);
			items[j].findViewById(R.id.top_layout_line1).setVisibility(hist ? View.GONE : View.VISIBLE);
			items[j].findViewById(R.id.top_layout_line2).setVisibility(hist ? View.GONE : View.VISIBLE);
			items[j].findViewById(R.id.top_layout_history1).setVisibility(hist ? View.VISIBLE : View.GONE);
			items[j].findViewById(R.id.top_layout_history2).setVisibility(hist ? View.VISIBLE : View.GONE);
			items[j].findViewById(R.id.top_layout_history3).setVisibility(hist ? View.VISIBLE : View.GONE);
			if(hist) {
				items[j].findViewById(R.id.top_image_cup).setVisibility(View.INVISIBLE);
				items[j].findViewById(R.id.top_layout_bg).setBackgroundResource(R.drawable.board_week);
			}
		}
		// The Facebook marker sits under the Facebook buttons at left margin 200 or 310; other
		// types move the main marker to ofs[type], which is valid only because those types are 0
		// to 2.
		if(tp==TYPE_FB_COMPETITION || tp==TYPE_FB_FRIENDS){
			findViewById(R.id.top_image_selected).setVisibility(View.INVISIBLE);
			findViewById(R.id.top_image_selected_fb).setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.top_image_selected_fb).getLayoutParams();
			if(tp==TYPE_FB_COMPETITION) lp.setMargins(200, lp.topMargin, lp.rightMargin, lp.bottomMargin);
			else lp.setMargins(310, lp.topMargin, lp.rightMargin, lp.bottomMargin);			
			findViewById(R.id.top_image_selected_fb).setLayoutParams(lp);
		}
		else{
			findViewById(R.id.top_image_selected).setVisibility(View.VISIBLE);
			findViewById(R.id.top_image_selected_fb).setVisibility(View.GONE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(R.id.top_image_selected).getLayoutParams();
			int[] ofs = new int[] { 145, 260, 370 };
			lp.setMargins(ofs[type], lp.topMargin, lp.rightMargin, lp.bottomMargin);			
			findViewById(R.id.top_image_selected).setLayoutParams(lp);
		}
		// Find-me is hidden in history mode, where rows are weeks and a user rank cannot be
		// located.
		findViewById(R.id.top_button_findme).setVisibility(tp == TYPE_HISTORY ? View.INVISIBLE : View.VISIBLE);
	}
	
	private void checkPos(View v) {
		int newPos = pos;
		// History pages step by 6 × 5 = 30 weeks, other pages by 5 ranks.
		int mult = (type == TYPE_HISTORY) ? 6 : 1;
		switch (v.getId()) {
		case R.id.top_button_up1: newPos -= mult * 5; break;
		case R.id.top_button_up2: newPos = 1; break;
		case R.id.top_button_down1: newPos += mult * 5; break;
		// Jumps to the last page: rank 95 normally, or 100 - 30 = 70 in history.
		case R.id.top_button_down2: newPos = ITEMS_MAX - mult * 5; break;
		}
		if (newPos < 1) { newPos = 1; }
		// Clamps the new position to 1..ITEMS_MAX - mult*5; for example, history at 61 with
		// page-down gives 91, which is clamped to 70.
		if (newPos > ITEMS_MAX - mult * 5) { newPos = ITEMS_MAX - mult * 5; }
		updateAll(newPos, type, tab, true);
	}
	
	/**
	 * Up buttons are enabled past rank 1, and down buttons while pos is below 95; this limit is
	 * the same for every type.
	 */
	private void updatePos(int newPos) {
		if (newPos == this.pos) { return; }
		this.pos = newPos;
		((Button)findViewById(R.id.top_button_up1)).setEnabled(this.pos > 1);
		((Button)findViewById(R.id.top_button_up2)).setEnabled(this.pos > 1);
		((Button)findViewById(R.id.top_button_down1)).setEnabled(this.pos < ITEMS_MAX - 5);
		((Button)findViewById(R.id.top_button_down2)).setEnabled(this.pos < ITEMS_MAX - 5);
	}
	
	private void findMe() {
		int typeFB = 0;
		// Only the two Facebook types pass their own value as typeFB; all others send 0.
		if (type == TYPE_FB_COMPETITION || type == TYPE_FB_FRIENDS) 
			typeFB = type;
		
		NetworkProtocol.leaderboardUserRank(getBoard(tab), type != TYPE_PLAYER, typeFB, new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				String error = null;
				if (response.get("status").equals("OK")) {
					try {
						JSONObject json = (JSONObject)response.get("response");
						int mypos = json.getInt("pos");
						// A rank outside 1..100 is thrown and caught below, so it shows the same
						// "not found" message as a failed lookup.
						if (mypos < 1 || mypos > ITEMS_MAX) {
							throw new Exception("not in tops");
						}
						
						// Starts the page two ranks above the user, so they land in the third row;
						// rank 50 gives rows 48 to 52. The result is clamped to 1..95.
						int newPos = mypos - 2;
						if (newPos < 1) { newPos = 1; }
						if (newPos > ITEMS_MAX - 5) { newPos = ITEMS_MAX - 5; }
						updateAll(newPos, type, tab, false);
						
					} catch (Exception e) {
						error = "top100.error.notFound";
					}
				} else {
					error = "top100.error.notFound";
					if (response.get("status").equals("error")) {
						error = (String)response.get("textError");
					}
				}
				if (error != null) {
					// Only error paths hide the progress dialog here; on success the updateAll
					// callback hides it.
					RequestManager.RequestManagerImpl.get().hideDialog();
					MessageBox.showMessage(Lang.text(error));
				}			
			}
		});
	}
	
	private void visit(View v) {
		// The tag is the uid that updateItems stored on this row's visit button.
		int uid = ((Integer)v.getTag()).intValue();
		UserSocialInfoData player = FriendStorage.getFriendUserSocialInfo(uid);
		// The player counts as a friend only if the friend list holds them with status 1.
		boolean isFriend = player != null && player.status == 1;
		ContentManager.goToFriend(uid, isFriend);
		dismiss();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.top_tab_quests: 
		case R.id.top_tab_coll: 
		case R.id.top_tab_monster:
		case R.id.top_tab_exp:
			checkTabs(v);
			break;
		case R.id.top_button_weekly:
		case R.id.top_button_player:
		case R.id.top_button_history: 
		case R.id.top_button_fb: 
		case R.id.top_button_fb_friends: 
			checkType(v); break;
		case R.id.top_button_up1:
		case R.id.top_button_up2:
		case R.id.top_button_down1:
		case R.id.top_button_down2:
			checkPos(v); break;
		case R.id.top_button_findme: 
			findMe(); break;
		case R.id.top_button_visit:
			// Visit buttons in all five rows share this id and are told apart only by their tag.
			visit(v);
		}
	}
	
	/**
	 * Turns a tab index into the board name sent to the server; any index other than 1 to 3 gives
	 * "exp".
	 */
	private String getBoard(int newTab) {
		String lb = "exp";
		if (newTab == 1) { lb = "quests"; }
		if (newTab == 2) { lb = "collections"; }
		if (newTab == 3) { lb = "monsters"; }
		return lb;
	}
	
	private void updateAll(final int newPos, final int newType, final int newTab, boolean bubble) {
		// Every type except TYPE_PLAYER asks for a weekly board, including history and both
		// Facebook types.
		boolean weekly = (newType != TYPE_PLAYER);
		boolean history = (newType == TYPE_HISTORY);
		
		int typeFB = 0;
		if (newType == TYPE_FB_COMPETITION || newType == TYPE_FB_FRIENDS) 
			typeFB = newType;
		
		// History asks for ITEMS_CNT + 13 = 18 entries, since several places per week are
		// returned; other types ask for 6.
		NetworkProtocol.leaderboard(getBoard(newTab), weekly, history, newPos, (history) ? (ITEMS_CNT + 13) : (ITEMS_CNT + 1), typeFB, new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				RequestManager.RequestManagerImpl.get().hideDialog();
				
				// An OK reply with an empty array changes nothing, so the previous page stays on
				// screen.
				if (response.get("status").equals("OK")) {
					final JSONArray res = (JSONArray)response.get("response");
					if(res.length() > 0) {
						// The tab, position and type must be applied before updateItems, because
						// it reads the type to pick the history layout and reads the tab for icons
						// and labels.
						LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateTabs(newTab);
								updatePos(newPos);
								updateType(newType);
								updateItems(res);
							}
						});
					}
				} else {
					String error = null;
					// The "no data" message appears only when switching to a different type; a
					// server error text, when present, replaces it.
					if (newType != type) error = "top100.error.nodata";
					if (response.get("status").equals("error")) {
						error = (String)response.get("textError");
					}
					Log.e("TopWindow.updateAll", "Error updating: "+error);
					if (error != null) {
						MessageBox.showMessage(Lang.text(error));
					}
				}
			}
		});
	}
}

/*
 * Shows the entry dialog for a room with a phenomenon: its description, rewards with inventory
 * bonuses, energy cost, possible drops, and the items needed to remove the phenomenon. initData
 * marks each need as owned or missing and sets _canUseAnti. The needs button then uses an owned
 * item, or first buys one unit of the first needed item, before running the removal action and
 * leaving the room. The window listens for inventory events to refresh the bonus text, and
 * unregisters when it exits through the unlock path.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomNeedData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.contextsale.ContextSaleManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class FenomenRoomWindow extends BaseRoomWindow implements View.OnClickListener, IGameEvent {
	public MasterLevelData currMLData;
	public boolean fenomen;
	/**
	 * Becomes true once any entry in needItems is present in the inventory in the required count.
	 */
	private boolean _canUseAnti = false;
	/**
	 * Guards the explore button so the room start is requested at most once.
	 */
	private boolean _isStartRoom = false;
	/**
	 * Items needed to remove the phenomenon; onBuyAll reads the first entry, so it must not be
	 * empty when the needs button is pressed.
	 */
	public ArrayList<RoomNeedData> needItems = new ArrayList<RoomNeedData>();
	/**
	 * Called only after the removal action returns result 1.
	 */
	private RoomLauncher.OnRemoveFenomenListener onRemoveFenomenFunc = null;

	@TargetApi(11)
	public FenomenRoomWindow(Context context, RoomData roomData,
			RoomLauncher room) {
		super(context, room, R.layout.dialog_enter_room_phenomen);
		
		MiscFuncs.scaleAll(view);
		this.roomData = roomData;
		this.context = context;
		// On full HD screens, the main content is freed from its layout gravity.
		if (LiquidStorage.isFullHD()) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.main_content)
					.getLayoutParams();
			layoutParams.gravity = Gravity.NO_GRAVITY;
		}
		
		
		// Screens shorter than the threshold get 15 px text and zero top margins on the four info
		// blocks, and the main content is pushed down by 23 px.
		if ( LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS) {
			((TextView) findViewById(R.id.room_descibe_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.room_needs_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_needs_energy)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_needs_energy_val)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_needs_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((Button) findViewById(R.id.room_needs_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_reward_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_reward_coins_val)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_reward_coins)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_reward_exp_val)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.user_reward_exp)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);
			((TextView) findViewById(R.id.room_items_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,15);


			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.room_descibe).getLayoutParams();
			lp.topMargin = 0;
			findViewById(R.id.room_descibe).setLayoutParams(lp);
			
			lp = (RelativeLayout.LayoutParams)findViewById(R.id.user_reward).getLayoutParams();
			lp.topMargin = 0;
			findViewById(R.id.user_reward).setLayoutParams(lp);
			
			lp = (RelativeLayout.LayoutParams)findViewById(R.id.user_needs).getLayoutParams();
			lp.topMargin = 0;
			findViewById(R.id.user_needs).setLayoutParams(lp);	
			
			lp = (RelativeLayout.LayoutParams)findViewById(R.id.room_items).getLayoutParams();
			lp.topMargin = 0;
			findViewById(R.id.room_items).setLayoutParams(lp);	
			
			FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams)findViewById(R.id.main_content).getLayoutParams();
			lp1.topMargin = 23;
			findViewById(R.id.main_content).setLayoutParams(lp1);	
		}
		
		// Only at a screen height of exactly 552 is the whole content scaled down to 93 percent;
		// setScaleX needs API 11, hence the annotation.
		if (LiquidStorage.SCR_HEIGHT ==  552) {
			findViewById(R.id.main_content).setScaleX(0.93f);
			findViewById(R.id.main_content).setScaleY(0.93f);
		}
	}

	@Override
	public void initData() {
		super.initData();
		// userRoom is looked up here and used later by removeFenomen and onClick.
		userRoom = RoomDataStorage.getUserRoom(roomData.id);
		this.setTextToTextView(R.id.room_title, roomName, true);
		this.setTextToTextView(R.id.room_descibe_text,roomDescription.trim(), false);
		this.setTextToTextView(R.id.room_needs_text,Lang.text("qpheno_descr"), false);
		this.setTextToTextView(R.id.user_needs_title,Lang.text("orw.demands"), false);
		// Keeps the value views in fields so updateRewardText can rewrite them; updateBonuses must
		// run after these lines.
		this.expVal = this.setTextToTextViewAndGetIt(R.id.user_reward_exp_val,expValue, false);
		this.coinsVal = setTextToTextViewAndGetIt(R.id.user_reward_coins_val,moneyValue, false);
		this.setTextToTextView(R.id.user_reward_title,Lang.text("frw.award"), false);
		// Cellar rooms use different reward labels and replace the exp, coins and energy icons.
		if (roomData.isCellarRoom()) {
			this.setTextToTextView(R.id.user_reward_coins,Lang.text("orw.money_silver"), false);
			this.setTextToTextView(R.id.user_reward_exp,Lang.text("orw.exp_enlight"), false);	
			((ImageView)findViewById(R.id.user_reward_exp_star)).setBackgroundResource(R.drawable.icon_exp_cellar);
			((ImageView)findViewById(R.id.user_reward_coins_icon)).setBackgroundResource(R.drawable.icon_coins_cellar);
			((ImageView)findViewById(R.id.user_needs_energy_icon)).setBackgroundResource(R.drawable.icon_energy_cellar);
		}
		else {
			this.setTextToTextView(R.id.user_reward_coins,Lang.text("orw.money"), false);
			this.setTextToTextView(R.id.user_reward_exp,Lang.text("orw.exp"), false);	
		}
		this.setTextToTextView(R.id.room_items_title,Lang.text("orw.canFind"), false);
		TextView energyVal = this.setTextToTextViewAndGetIt(R.id.user_needs_energy_val,needEnergyString, false);
		TextView energy = this.setTextToTextViewAndGetIt(R.id.user_needs_energy,Lang.text("orw.energy"), false);
		// Marks the energy label and value red when the room costs more energy than the user has.
		if (needEnergyValue > UserStorage.getEnergy()) {
			energyVal.setTextColor(getContext().getResources().getColor(R.color.red));
			energy.setTextColor(getContext().getResources().getColor(R.color.red));
		}		
		this.updateBonuses();
		((TextView) findViewById(R.id.zero_loot_txt)).setVisibility(View.INVISIBLE);
		((HorizontalScrollView) findViewById(R.id.room_items_scroll)).setVisibility(View.VISIBLE);

		LoaderImageView.LoaderImageViewToExist(((ImageView)findViewById(R.id.window_mode)), "gfx/images/data/room_modes/" +  modeFileNames.get(modeLabel) + ".png");
		this.setRoomPic( "gfx/images/data/rooms/" + roomPic + ".jpg");					
		this.showDropItems();					
		this.setDialogControl(true, Lang.text("orw.exploreBtn"), Lang.text("orw.closeBtn"));
		this.checkRobButtonStatus();
		this.setTextToTextView(R.id.room_needs_button, Lang.text("qpheno_button"), false);
		for ( RoomNeedData roomItemNeed : needItems  ) {
			ArtikulData needArtikul = ArtikulStorage.getArtikul(roomItemNeed.getArtikulId());
			
			InventoryData needInvData = InventoryStorage.getItem(roomItemNeed.getArtikulId());

			// A need counts as owned only if the inventory holds at least the required count; a
			// missing inventory entry counts as not owned.
			boolean has = (needInvData != null && needInvData.getCnt() >= roomItemNeed.getArtikulCount());
			
			LinearLayout items_needs_scroll = (LinearLayout) findViewById(R.id.room_needs_scroll_layout);
			
			if (has) {
				ItemFull itemNeed = new ItemFull(context, needArtikul.getFullFileName(), Lang.text("ulrw.you_have"), ItemFull.BKG_YELLOW_CODE);
				itemNeed.setCount(roomItemNeed.getArtikulCount(), R.color.black);
				items_needs_scroll.addView(itemNeed);	
				// One owned need is enough to let the needs button use the item directly instead
				// of buying.
				_canUseAnti = true;
				((Button)findViewById(R.id.room_needs_button)).setText(Lang.text("qpheno_button_has"));
			} else {
				// Missing needs show a count of 0 and the discounted price in diamonds.
				ItemFull itemNeed = new ItemFull(context, needArtikul.getFullFileName(), Lang.text("ulrw.you_have_not"), ItemFull.BKG_RED_CODE);
				itemNeed.setCount(0, R.color.black);
				itemNeed.setPrice(needArtikul.getPriceWithDiscount(), R.color.red);
				itemNeed.setIcon("icon_diamonds");

				items_needs_scroll.addView(itemNeed);
			}	
		}
			
	}
	
	public void setOnRemoveFenomenListener(RoomLauncher.OnRemoveFenomenListener listener) {
		this.onRemoveFenomenFunc = listener;
	}
	
	public void updateBonuses() {
		// item exp mod
		long expMod = 0;
		if (roomData.isCellarRoom()) {
			expMod = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0);
		} 
		else {
			expMod = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MOD", 0);		
		}
		// Flat exp adds the item bonus to the room bonus. For example, room 10 and items 5 give "
		// + 15"; with no item bonus, the room value alone is shown, or nothing if that is 0.
		if (expMod > 0) {
			expModValue = " + "+ (expModRoomValue + expMod);
		} else {
			if (expModRoomValue > 0) {
				expModValue = " + "+ (expModRoomValue);
			}
			else {
				expModValue = ""; 
			}
		}

		// item exp modp
		long expModP = 0;
		if (roomData.isCellarRoom()) {
			expModP = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP", 0);
		}
		else {
			expModP = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP", 0);			
		}
		
		// For the percentage, an item bonus replaces the room value rather than adding to it. For
		// example, items 20 give " + 20%" whatever the room percentage is.
		if (expModP > 0) {
			expModPValue = " + " + expModP + "%";
		} else {
			if (expModPRoomValue > 0) {
				expModPValue = " + " + expModPRoomValue + "%";
			} 
			else {
				expModPValue = "";
			}
		}

		// item money mod
		long moneyMod = 0;
		if (roomData.isCellarRoom()) {
			moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0);
        }
		else {
			moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD", 0);		
		}
		// Flat money follows the same rule as the percentages: the item value is shown if it is
		// positive, otherwise the room value, otherwise nothing.
		if (moneyMod > 0) {
			moneyModValue = " + " + moneyMod;
		} else {
			if (moneyModRoomValue > 0) {
				moneyModValue = " + " + moneyModRoomValue;
			}
			else {
				moneyModValue = "";
			}
		}

		// item money modp
		long moneyModP = 0;
		if (roomData.isCellarRoom()) {
			moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT", 0);
		}
		else {
			moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP", 0);
		}
		
		if (moneyModP > 0) {
			moneyModPValue = " + " + moneyModP + "%";
		} else {
			if (moneyModPRoomValue > 0) {
				moneyModPValue = " + " + moneyModPRoomValue + "%";
			}
			else {
				moneyModPValue = "";
			}
		}

		this.updateRewardText();
	}


	public void updateRewardText() {
		// Each line is the base value followed by the flat and percent suffixes; expVal and
		// coinsVal must already be set by initData.
		expVal.setText(expValue + expModValue + expModPValue);
		coinsVal.setText(moneyValue + moneyModValue + moneyModPValue);
	}	


	public void initListener() {
		((Button) findViewById(R.id.cancel_bttn)).setOnClickListener(this);
		((Button) findViewById(R.id.bttn_close)).setOnClickListener(this);
		((Button) findViewById(R.id.to_explore_bttn)).setOnClickListener(this);
		((Button)findViewById(R.id.room_needs_button)).setOnClickListener(this);
	}
	private void onClickExitRoomButton() {
		// Passes the close button view through onClick, so the base class handles the exit as if
		// it were tapped.
		this.onClick(findViewById(R.id.bttn_close));
		GameEvents.removeListener(GameEvents.Events.UPDATE_INVENTORY, this);
	}
	
	private void removeFenomen() {
		// Each guard logs and returns without sending any command.
		if (userRoom == null) {
			Log.e("FenomenRoomWindow|removeFenomen", "userRoom is null");
			return;
		}
		
		if (userRoom.fenomen == null) {
			Log.e("FenomenRoomWindow|removeFenomen", "userRoom fenomen data is null");
			return;
		}
		
		ArrayList<RoomNeedData> needs = ArtikulStorage.getAntifenomenArtikulNeedData( userRoom.fenomen.id );
		
		if (needs.size() == 0) {
			Log.e("FenomenRoomWindow|removeFenomen", "needs artikul for banish fenomen not found");
			return;
		}
		
		// Only the first anti-phenomenon artifact is used, together with its first action.
		int artikulId = needs.get(0).getArtikulId();
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("room_id", roomData.id);
		
		new ActionCommand().execute("ARTIFACT", ArtikulStorage.getArtikul(artikulId).actions().get(0).id, artikulId, params, new ActionCommand.ActionResult() {
			
			@Override
			public void actionResult(ActionCommand.ActionCommandData result) {
				// The listener is told only when the response holds result equal to 1; any other
				// response is ignored.
				if (result.result.containsKey("result") && result.result.get("result").equals(1)) {
					if (onRemoveFenomenFunc != null) {
						onRemoveFenomenFunc.onRemoveFenomenAction(result);
					}
				}
				
			}
		});
	}
	
	private void onUnlockRoom() {
    	((Button)findViewById(R.id.room_needs_button)).setOnClickListener(null);
	    // The removal command runs asynchronously, and the window exits straight after sending it,
	    // without waiting for the result.
	    this.removeFenomen();
	    this.onClickExitRoomButton();
	}
	
	 private void onBuyAll() {		 
		 
		 if (_canUseAnti) {
			 onUnlockRoom();
		 }
		 else {
			 
			 
			 // Buys one unit of the first needed artifact; the unlock runs only when the purchase
			 // returns result 1.
			 BuyCommandData opt = new BuyCommandData(needItems.get(0).getArtikulId(), 1, false);
			 new BuyListCommand().tryExecuteBuyOneArtikul(mContext, 
					 opt, 
						new BuyListCommand.BuyResultNew(){
							@Override
							public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) {
								if (buyResult.result == 1) {
									onUnlockRoom();
								}
							}						
						});

		 }
		 
	 }	
	
    @Override
    protected void doClean() {
	   	 needItems.clear();
	   	 // needItems is null after cleanup, so initData and onBuyAll must not run on this window
	   	 // again.
	   	 needItems = null;
	   	 super.doClean();
    }

	@Override
	public void onClick(View v) {
		// If robbing is available, the cancel button starts the rob command and returns before
		// super.onClick.
		if (v.getId() == R.id.cancel_bttn && userRoom.isRobAvailable()) {
			startRobCommand();
			
			return;
		}
		
		switch (v.getId()) {
		case R.id.to_explore_bttn:
			Log.v("FenomenRoomWindow", "Explore!");
			// The dialog is dismissed first; the room starts only from the context-sale manager's
			// callback, with friendId.
			this.dismiss();
			if (!_isStartRoom) {
				_isStartRoom = true;				
				ContextSaleManager.get().showRememberWindow(new ContextSaleManager.IOpenWindow() {					
					@Override
					public void onOpen() {
						roomLauncher.startCurrentRoom(friendId);						
					}
				});
			}
			break;
		case R.id.room_needs_button:
			Log.v("FenomenRoomWindow", "Room Needs Button!");
			onBuyAll();
			break;
		}
		// Runs for every click except the rob case above.
		super.onClick(v);
	}
	
    @Override
    public void onGameEvent(GameEvents.Events eventType) {
    	if (eventType == GameEvents.Events.UPDATE_INVENTORY) {
    		// An inventory change can alter skill totals, so the reward suffixes are recomputed.
    		updateBonuses();
    	}    	
    }
}

/*
 * Shows item info for buying bonus items, built on ItemInfoDialog with the dialog_item_buy layout.
 * The constructor reads optional entries from params: buy and invite callbacks, a usable flag and
 * a requested buy count. A buy callback also registers an ITEM_BUY game event listener. initDialog
 * puts the dialog into one of two modes. It shows an invite-friends prompt when the item is locked
 * behind a friend count, or a buy panel with the price when the item is priced. Either way it
 * shows the player's coin, diamond and silver balances. The OK button follows the same test to
 * call the invite or buy callback, and updateCount refreshes the stock label and balances after a
 * buy.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class BonusItemInfoDialog extends ItemInfoDialog implements View.OnClickListener
{
	/**
	 * Both callbacks stay null when their params entry is absent, and then the matching OK-button
	 * path does nothing.
	 */
	protected OnBuyItemListener listenerOnBuy;
	protected OnInviteFriendsListener listenerOnInvite;
	private TextView txtUserCoins;
	private TextView txtUserDiamonds;
	private TextView txtUserSilver;
	private TextView txtYouHave;
    
	private IGameEvent listenerOnBuyGameEvent = null;

	public BonusItemInfoDialog(Context context, HashMap<String, Object> params)
	{
		super(context, params, R.layout.dialog_item_buy);
		MiscFuncs.scaleAll(view);
		// The ITEM_BUY listener exists only with a buy listener. It must be removed through
		// removeListeners, which close, cancel, use and invite all call.
		if(params.containsKey("listenerToBuy"))
		{
			listenerOnBuy = (OnBuyItemListener) params.get("listenerToBuy");
			listenerOnBuyGameEvent = new IGameEvent(){
				@Override
				public void onGameEvent(GameEvents.Events eventID) {
					if (eventID == GameEvents.Events.ITEM_BUY) {
						LiquidStorage.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The listener may fire off the UI thread, so the refresh is
								// posted to the activity's UI thread. The total is the discounted
								// price times buyCnt, or times 1 when buyCnt is 0. For example, a
								// price of 50 with buyCnt 3 shows 150.
								updateCount();
								int count = (mArtikul.getPriceWithDiscount() * (buyCnt > 0 ? buyCnt : 1));
								setTextToTextView(R.id.price, Lang.text("mapart.buyFor") + " " + String.valueOf(count), false);
							}
						});
					}
				}
			};
			GameEvents.addListener(GameEvents.Events.ITEM_BUY, listenerOnBuyGameEvent);
		}
		
		if(params.containsKey("listenerToInviteFriends"))
		{
			listenerOnInvite = (OnInviteFriendsListener) params.get("listenerToInviteFriends");
		}
		
		if(params.containsKey("instrument"))
		{
			// Only the key's presence counts; its value is ignored.
			mUsable = true;
		}
		
		if(params.containsKey("buy_cnt"))
		{
			// The entry must be an Integer, because any other type fails the cast and a null value
			// fails on unboxing.
			buyCnt = (Integer)params.get("buy_cnt");
		}
	}
	
	@Override
	protected void initDialog()
	{
		super.initDialog();
		
		// The count label is chosen in priority order. An owned stack above 1 shows "x<cnt>", then
		// a requested buyCnt, then the packet article's inventory count through updateCount;
		// otherwise the label is hidden. For example, a stack of 1 with buyCnt 0 and no packet
		// hides it.
		if (mItem != null && mItem.getCnt() > 1)
		{
			txtCount.setVisibility(View.VISIBLE);
			txtCount.setText("x" + String.valueOf(mItem.getCnt()));
		} 
		else if (mArtikul != null && buyCnt > 0)
		{
			txtCount.setVisibility(View.VISIBLE);
			txtCount.setText("x" + String.valueOf(buyCnt));
		}
		else if(mArtikul != null && mArtikul.pktArtikulId > 0 && mArtikul.pktCnt > 0)
			updateCount();
		else
			txtCount.setVisibility(View.GONE);

		txtYouHave.setText(Lang.text("ulrw.you_have"));
		txtUserCoins.setText(String.valueOf(UserStorage.getMoney()));
		txtUserDiamonds.setText(String.valueOf(UserStorage.getRealMoney()));
		txtUserSilver.setText(String.valueOf(UserStorage.getMoneyManager().getSerebro()));
		findViewById(R.id.iteminfo_layout_okholder).setVisibility(View.VISIBLE);


		
		btnOk.setEnabled(true);
		// This is the same test onClick uses for bttn_ok. A free item that is not friend-locked
		// keeps the layout's default buttons and price area with OK enabled.
		if(mArtikul.getPrice() == 0 || (mArtikul.friends > FriendStorage.getNumFriends() && !InventoryStorage.unlockedItems.contains(mArtikul.id)) )
		{
			// friends > 0 separates friend-locked items from merely free ones. The invite branch
			// hides the price, shows the needed friend count and clears mUsable.
			if(mArtikul.friends > 0 && mArtikul.friends > FriendStorage.getNumFriends() && !InventoryStorage.unlockedItems.contains(mArtikul.id))
			{
				btnOk.setText(Lang.text("mfw.invite"));
				btnCancel.setText(Lang.text("orw.closeBtn"));
				btnCancel.setEnabled(true);
				mUsable = false;
				findViewById(R.id.price_layout).setVisibility(View.GONE);
				findViewById(R.id.need_friends_layout).setVisibility(View.VISIBLE);
				setTextToTextView(R.id.need_friends_text, String.format(Lang.text("shop.need_friends"), mArtikul.friends), false);
				return;
			}
		}
		else
		{
			btnOk.setText(Lang.text("biw.buy"));
			// The second button reads Close on the map when the item is not usable, and Use
			// otherwise.
			if(LiquidStorage.isOnMap() && !mUsable)
			{
				btnCancel.setText(Lang.text("orw.closeBtn"));
			}
			else
			{
				btnCancel.setText(Lang.text("mini.btn_use"));
			}
            // The second button is enabled outside a room for items that are not usable, or when
            // an item is held with a nonzero count. For example, in a room with a usable item and
            // no mItem it stays disabled until updateCount finds stock.
            if ((LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM && !mUsable) ||
            		(mItem != null && mItem.getCnt() != 0)) {
			    btnCancel.setEnabled(true);
            }
            else
            {
            	btnCancel.setEnabled(false);
            }
			
			findViewById(R.id.price_layout).setVisibility(View.VISIBLE);
			int count = (mArtikul.getPriceWithDiscount() * (buyCnt > 0 ? buyCnt : 1));
			setTextToTextView(R.id.price, Lang.text("mapart.buyFor") + " " + String.valueOf(count), false);

			// priceType 1 shows the coins icon and 3 the cellar coins icon; any other type keeps
			// the layout's default icon.
			if (mArtikul.priceType == 1) {
				((ImageView)findViewById(R.id.icon_price)).setImageResource(R.drawable.icon_coins);
			}
			else if (mArtikul.priceType == 3) {
				((ImageView)findViewById(R.id.icon_price)).setImageResource(R.drawable.icon_coins_cellar);
			}
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.bttn_close:
				removeListeners();
				dismiss();
				break;
			case R.id.bttn_cancel:
				if (mUseListener != null && mUsable == true) {
                    mUseListener.onItemUse(this, mItem, null);
                }
				removeListeners();
				dismiss();
				break;
			case R.id.bttn_ok:
				// Repeating initDialog's test keeps the OK action in line with its label: invite
				// when friend-locked, buy when priced, and nothing for a free, unlocked item.
				if(mArtikul.getPrice() == 0 || (mArtikul.friends > FriendStorage.getNumFriends() && !InventoryStorage.unlockedItems.contains(mArtikul.id)) )
				{
					if(mArtikul.friends > 0 && mArtikul.friends > FriendStorage.getNumFriends() && !InventoryStorage.unlockedItems.contains(mArtikul.id))
					{
						if(listenerOnInvite != null)
						{							
							// The event listener is removed and the dialog dismissed before the
							// invite callback runs; the callback's return value is not used.
							removeListeners();
							dismiss();
							listenerOnInvite.onInviteFriends(this, mArtikul);
						}
					}
				}
				else if(listenerOnBuy != null && listenerOnBuy.onItemBuy(this, mArtikul))
				{
					updateCount();
				}
				break;
		}
	}
	
	@Override
	public void cancel() {
		// Only this cancel path commits UPDATE_USER_QUESTS. The onClick paths here call dismiss()
		// directly and do not.
		GameEvents.commitEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		removeListeners();
		super.cancel();
	}
	
	/**
	 * Clearing the field after removal makes repeated calls harmless, since close, use, invite and
	 * cancel can each reach this method.
	 */
	protected void removeListeners()
	{
		if(listenerOnBuyGameEvent !=null)
		{
			GameEvents.removeListener(GameEvents.Events.ITEM_BUY, listenerOnBuyGameEvent);			
			listenerOnBuyGameEvent = null;
		}
	}
	
	private void updateCount()
	{
		int count;
		// A packet article (pktCnt and pktArtikulId both positive) is counted by its packet id,
		// and any other article by its own id.
		if (mArtikul.pktCnt > 0 && mArtikul.pktArtikulId > 0)
			count = InventoryStorage.getItemCnt(mArtikul.pktArtikulId);
		else
			count = InventoryStorage.getItemCnt(mArtikul.id);
		
		// Positive stock enables the second button and loads mItem once if it was still null; zero
		// stock hides the count label. Balances are refreshed in both cases.
		if(count > 0)
		{
			btnCancel.setEnabled(true);
			if(mItem == null)
			{
				mItem  = InventoryStorage.getItem(mArtikul.id);
			}
			txtCount.setText("x" + count);
			if(txtCount.getVisibility() == View.GONE)
				txtCount.setVisibility(View.VISIBLE);
		}
		else
			txtCount.setVisibility(View.GONE);
		txtUserCoins.setText(String.valueOf(UserStorage.getMoney()));
		txtUserDiamonds.setText(String.valueOf(UserStorage.getRealMoney()));	
		txtUserSilver.setText(String.valueOf(UserStorage.getMoneyManager().getSerebro()));	
	}
	
	public interface OnBuyItemListener
	{
		public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul);
	}
	
	public interface OnInviteFriendsListener
	{
		public boolean onInviteFriends(BonusItemInfoDialog dialog, ArtikulData artikul);
	}
	
	@Override
	public void setupWidgets()
	{
		super.setupWidgets();	
		txtUserCoins = (TextView) findViewById(R.id.iteminfo_coins);
		txtUserDiamonds = (TextView) findViewById(R.id.iteminfo_diamonds);
		txtUserSilver = (TextView) findViewById(R.id.iteminfo_silver);
		txtYouHave = (TextView) findViewById(R.id.you_have_label);
	}
	
	@Override
	public void setupTypefaces()
	{
		super.setupTypefaces();
		
		Typeface tfMediumCond = MapActivity.fgMediumCond;
		txtUserCoins.setTypeface(tfMediumCond);
		txtUserDiamonds.setTypeface(tfMediumCond);
		txtUserSilver.setTypeface(tfMediumCond);
		txtYouHave.setTypeface(tfMediumCond);
		((TextView)findViewById(R.id.text_question)).setTypeface(tfMediumCond);
	}
}

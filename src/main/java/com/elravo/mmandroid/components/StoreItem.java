/*
 * Store card that shows one catalog article and turns taps into buy, unlock, invite or free-take
 * actions. unpack binds an ArtikulData: it wraps the title and fills the text, sticker, tags,
 * amount and price. From the article's store availability code it also picks which buttons and
 * ribbon show, and records a status that later steers the invite button. onClick reads the bound
 * article, so unpack must run before the card is tapped. While attached to a window the card
 * listens for ITEM_BUY events to redraw its price; as its info dialog's listener it sends a
 * one-unit buy command and runs an item's first action on use.
 */
package com.elravo.mmandroid.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.callmonsters.MonsterCallManager;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.ui.widgets.StoreItemSticker;
import com.elravo.mmandroid.utils.StrFuncs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreItem extends FrameLayout implements View.OnClickListener, BonusItemInfoDialog.OnBuyItemListener,
		ItemInfoDialog.OnUseItemListener {

	private ImageView mBackground;
	private ImageView mImage;
	private StorePriceTag mPriceTag;
	private StoreNewTag mTagNew;
	private StoreRibbon mRibbon;
	private TextView mItemName, mItemDescr;
	private StoreButton mInviteButton;
	private StoreButton mBuyButton;
	private StoreButton mTakeButton;
	private StoreButtonUnlock mUnlockButton;
	private Context mContext;
	private TextView mItemAmount;	
	/**
	 * Article last bound by unpack; read by the purchase listener and by every click and dialog
	 * callback.
	 */
	private ArtikulData mData;
	/**
	 * Info dialog opened from this card; cleared on each unpack and replaced unless it is still
	 * showing when the card body is tapped.
	 */
	private Dialog buy_dialog;

	private IGameEvent listenerOnBuyGameEvent = null;
	private IGameEvent listenerOnFbGameEvent = null;
	
	/**
	 * Set by unpack from the store availability code: 0 for ordinary cards, 1 for code 5, 2 for
	 * code 6. It decides what the invite button does, and only status 0 lets a body tap open the
	 * info dialog.
	 */
	private int status;

	private StoreItemSticker stickerView;	
	private StorePriceTagDiscount mPriceDiscountTag;

	/**
	 * Sticker value shown last on this card, kept so that binding the same sticker again skips its
	 * entry animation.
	 */
	private int sticker = 0;
	
	public StoreItem(Context context) {
		super(context);
		init(context);
	}

	public StoreItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.store_item, this);

		mItemName = (TextView) findViewById(R.id.item_name);
		mItemDescr = (TextView) findViewById(R.id.item_description);
		mBackground = (ImageView) findViewById(R.id.store_item_bg);
		mRibbon = (StoreRibbon) findViewById(R.id.store_ribbon);
		mPriceTag = (StorePriceTag) findViewById(R.id.price_tag);
		mPriceDiscountTag = (StorePriceTagDiscount) findViewById(R.id.price_tag_discount);
		mTagNew = (StoreNewTag) findViewById(R.id.tag_new);
		mImage = (ImageView) findViewById(R.id.image);
		mInviteButton = (StoreButton) findViewById(R.id.invite_bttn);
		mBuyButton = (StoreButton) findViewById(R.id.buy_bttn);
		mUnlockButton = (StoreButtonUnlock) findViewById(R.id.unlock_bttn);
		mItemAmount = (TextView) findViewById(R.id.item_amount);
		stickerView = (StoreItemSticker)findViewById(R.id.sticker);
		
		mContext = context;

		mTagNew.setText(Lang.text("shop.new"));
		mBuyButton.setText(Lang.text("shop.btn_buy"));
		
		mInviteButton.setText(Lang.text("mfw.invite"));

		mBuyButton.setOnClickListener(this);
		mUnlockButton.setOnClickListener(this);
		findViewById(R.id.store_item).setOnClickListener(this);
		mInviteButton.setOnClickListener(this);

		mItemName.setTypeface(MapActivity.fgDemiCond);
		mItemDescr.setTypeface(MapActivity.fgMediumCond);
		mItemAmount.setTypeface(MapActivity.fgDemiCond);
		mBuyButton.getTextView().setTypeface(MapActivity.fgMediumCond);
		mInviteButton.getTextView().setTypeface(MapActivity.fgMediumCond);
		mUnlockButton.getTextView().setTypeface(MapActivity.fgMediumCond);

		// Views are only touched inside a runnable posted to the activity's UI thread, so the
		// event may be dispatched from any thread; the null check covers an event arriving before
		// unpack has bound an article.
		listenerOnBuyGameEvent = new IGameEvent() {
			@Override
			public void onGameEvent(GameEvents.Events eventType) {
				if(eventType == GameEvents.Events.ITEM_BUY) {
					LiquidStorage.getActivity().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							if(mData != null) {
								// The currency flags are derived from priceType the same way
								// unpack does: 2 for real, 3 for silver.
								showPrice(mData, mData.priceType == 2, mData.priceType == 3);
							}
						}
					});										
				}				
			}			
		};		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration here pairs with the removal in onDetachedFromWindow.
		GameEvents.addListener(GameEvents.Events.ITEM_BUY, listenerOnBuyGameEvent);
	}

	/**
	 * The card follows purchases only while it is shown, so a closed store's cards are not kept.
	 */
	@Override
	protected void onDetachedFromWindow() {
		GameEvents.removeListener(GameEvents.Events.ITEM_BUY, listenerOnBuyGameEvent);
		super.onDetachedFromWindow();
	}

	/**
	 * Shows a sticker only for stickers values above 1 when the article has no changeable
	 * discount; 2, 4, 8 and 16 pick HOT, HIT, BEST and FRIEND, created with the discounted price
	 * and whether it is in gems. Any other value above 1 makes the view visible without calling
	 * create, and a value of 1 is shown by unpack as the new tag instead.
	 */
	private void initSticker(ArtikulData artData) {
		boolean show = false;
		boolean addAnimation = true;
		
		if(artData != null && artData.stickers > 1) {
			show = true;
			
			if(artData.changeable().discount != 0) {
				show = false;
			}
		}
		
		if(show) {
			int stickerId = artData.stickers;
			int price = artData.getPriceWithDiscount();
			boolean isReal = artData.isGemsType();
		
			// Rebinding to an article with the same sticker value, for example 4 after 4, passes
			// addAnimation false so the sticker does not animate again.
			if(sticker == artData.stickers) {
				addAnimation = false;
			}
			
			if(stickerId == 2) {
				stickerView.create(StoreItemSticker.StickerState.HOT, price, isReal, addAnimation);
			} else if(stickerId == 4) {
				stickerView.create(StoreItemSticker.StickerState.HIT, price, isReal, addAnimation);
			} else if(stickerId == 8) {
				stickerView.create(StoreItemSticker.StickerState.BEST, price, isReal, addAnimation);
			} else if(stickerId == 16) {
				stickerView.create(StoreItemSticker.StickerState.FRIEND, price, isReal, addAnimation);
			}
			
			sticker = artData.stickers;
			stickerView.setVisibility(VISIBLE);
		} else {
			stickerView.setVisibility(GONE);
		}
	}
	
	/**
	 * Rebinds every part of the card to data; itemsBackgrounds is read for the korobka_003 and
	 * korobka_004 drawables, chosen at the end by price type.
	 */
	public void unpack(ArtikulData data, Map<Integer, Drawable> itemsBackgrounds) {
		mData = data;

		buy_dialog = null;
		boolean showRealPrice = false;
		boolean showSilverPrice = false;
		
		String name = Lang.text(data.title).trim();

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mItemName.getLayoutParams();
		try {
			// Длинное название переносим на вторую строку
			if (name.length() > 18) {									
				// Words are copied until adding the next one with its trailing space would pass 18
				// characters; one line break goes there and all remaining words follow on the
				// second line. For "Golden Dragon Egg Pack" the counts are 7, 14, 18, then 23,
				// giving "Golden Dragon Egg \nPack ". If the first word alone exceeds 18, the name
				// starts with the break.
				String result = "";
				int i = 0, numbers = 0;
				String[] line = name.split(" ");
				while (i < line.length) {
					numbers += line[i].length() + 1;
					if (numbers > 18) {
						result += "\n";
						break;
					}
					result += line[i] + " ";
					i++;
				}

				while (i < line.length) {
					result += line[i] + " ";
					i++;
				}
				name = result;
				
				// Two-line titles start higher with 0.85 line spacing; one-line titles get a top
				// margin of 20.
				layoutParams.topMargin = 8;
				mItemName.setLineSpacing(0f, 0.85f);
			} else {
				layoutParams.topMargin = 20;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		layoutParams.leftMargin = 34;
		mItemName.setLayoutParams(layoutParams);

		mItemName.setText(name);
		initSticker(data);
				
        String description = Lang.text(data.description);
		// Only the first line of a multi-line description is shown.
		if (description.contains("\n")) {
			description = description.substring(0, description.indexOf("\n"));		
		}		
        
		mItemDescr.setText(description);
		
		// Descriptions over 110 characters are drawn with 0.65 line spacing.
		if (description.length() > 110) {
			mItemDescr.setLineSpacing(0f, 0.65f);
		}

		// All buttons and the ribbon are hidden first, so each availability case below only shows
		// what it needs; a code not listed leaves the card with no button.
		mBuyButton.setVisibility(GONE);
		mUnlockButton.setVisibility(GONE);
		mInviteButton.setVisibility(GONE);
		mRibbon.setVisibility(INVISIBLE);
		
		// The new tag shows for the store-new flag or a stickers value of 1; otherwise it is
		// hidden only when storeExpire is not positive, and with a positive storeExpire its
		// visibility stays as it was.
		if ((data.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_NEW) > 0 || data.stickers == 1) {
			mTagNew.setVisibility(VISIBLE);
		} else if (data.storeExpire <= 0) {
			mTagNew.setVisibility(INVISIBLE);
		}
		
		// Unlock prices of 10 or more get a 16-pixel label.
		if (data.priceOpen >= 10) {
			mUnlockButton.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		}
		
		// Cases 1 and 2 offer a paid unlock (2 adds inviting friends), 3 and 4 show only a ribbon,
		// 5 and 6 add a Facebook action beside the buy button, and 1000 shows just the buy button.
		status = 0;
		switch (data.changeable().storeAvail) {
		
		case 1:
			mUnlockButton.setVisibility(VISIBLE);
			mUnlockButton.setText(String.format(Lang.text("shop.open_for"), data.priceOpen));
			mRibbon.setVisibility(VISIBLE);
			mRibbon.setLevelRequired(String.format(Lang.text("shop.need_level"), data.levelMin));
			break;
		case 2:
			mUnlockButton.setVisibility(VISIBLE);
			mInviteButton.setVisibility(VISIBLE);
			mRibbon.setVisibility(VISIBLE);
			mInviteButton.setText(Lang.text("mfw.invite"));
			mUnlockButton.setText(String.format(Lang.text("shop.open_for"), data.priceOpen));
			mRibbon.setFriendsRequired(String.format(Lang.text("shop.need_friends"), data.friends));
			break;
		case 3:
			mRibbon.setVisibility(VISIBLE);
			mUnlockButton.setText(String.format(Lang.text("shop.open_for"), data.priceOpen));
			mRibbon.setItemRequired(Lang.text("shop.need_quest"));
			break;
		case 4:
			mRibbon.setVisibility(VISIBLE);
			mUnlockButton.setText(String.format(Lang.text("shop.open_for"), data.priceOpen));
			mRibbon.setQuestRequired(Lang.text("shop.need_quest"));
			break;
		case 5:
			status = 1;
			mRibbon.setVisibility(VISIBLE);
			mRibbon.setFbRequired(Lang.text("fb.auto.ribbon"));
			mBuyButton.setVisibility(VISIBLE);
			mInviteButton.setVisibility(VISIBLE);
			mInviteButton.setText(String.format(Lang.text("fb.auto.bttn")));
			mInviteButton.setOnClickListener(this);
			break;
		case 6:
			status = 2;
			mRibbon.setVisibility(VISIBLE);
			mRibbon.setFbRequired(Lang.text("fb.getree.ribbon"));
			mBuyButton.setVisibility(VISIBLE);
			mInviteButton.setVisibility(VISIBLE);
			mInviteButton.setText(String.format(Lang.text("fb.getfree.bttn")));
			break;
		case 1000:
			mBuyButton.setVisibility(VISIBLE);
			break;
		}
		
		// A pack amount shows only when both the pack article id and the count are positive; a
		// count of 5 reads "x5".
		if(data.pktArtikulId > 0 && data.pktCnt > 0) {
			mItemAmount.setVisibility(View.VISIBLE);
			mItemAmount.setText(String.format("x%d", data.pktCnt));
		} else {
			mItemAmount.setVisibility(View.INVISIBLE);
		}
		
		// priceType 2 means real price and 3 silver; any other value uses the game currency, and
		// only the real price switches the background to korobka_004.
		if(data.priceType == 2) {showRealPrice = true;}
		if(data.priceType == 3) {showSilverPrice = true;}
		
		showPrice(data, showRealPrice, showSilverPrice);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.stub)
		.build();
		// The stub drawable shows while the image loads, and loaded images stay cached in memory
		// for later binds.
		ImageLoader.getInstance().displayImage(data.getFullFileName(), mImage, options);
		
		if(!showRealPrice) {
			mBackground.setImageDrawable(itemsBackgrounds.get(R.drawable.korobka_003));
		} else {
			mBackground.setImageDrawable(itemsBackgrounds.get(R.drawable.korobka_004));
		}
	}
	
	/**
	 * A positive priceSale wins and is shown alone on the plain tag; otherwise a discount shows
	 * the original and discounted price on the discount tag, and without one the plain tag shows
	 * getPrice. The flags choose the currency, real before silver, game currency when neither is
	 * set.
	 */
	private void showPrice(ArtikulData data, boolean showRealPrice, boolean showSilverPrice) {
		if(data.priceSale > 0) {
			mPriceTag.setVisibility(View.VISIBLE);
			mPriceDiscountTag.setVisibility(View.GONE);
			if(showRealPrice) {
				mPriceTag.setPriceReal(data.priceSale);
			}else if(showSilverPrice) {
				mPriceTag.setPriceSilver(data.priceSale);
			} else {
				mPriceTag.setPriceGame(data.priceSale);
			}
		} else {
			if(data.hasDiscount()) {
				mPriceTag.setVisibility(View.GONE);
				mPriceDiscountTag.setVisibility(View.VISIBLE);
				
				if(showRealPrice) {
					mPriceDiscountTag.setPriceReal(data.getPrice(), data.getPriceWithDiscount());
				} else if (showSilverPrice){
					mPriceDiscountTag.setPriceSilver(data.getPrice(), data.getPriceWithDiscount());
				} else {
					mPriceDiscountTag.setPriceGame(data.getPrice(), data.getPriceWithDiscount());
				}
			} else {
				mPriceTag.setVisibility(View.VISIBLE);
				mPriceDiscountTag.setVisibility(View.GONE);
				
				if(showRealPrice) {
					mPriceTag.setPriceReal(data.getPrice());
				} else if (showSilverPrice){
					mPriceTag.setPriceSilver(data.getPrice());
				} else {
					mPriceTag.setPriceGame(data.getPrice());
				}
			}
		}
	}

	@Override
	public void onClick(final View v) {
		
		// The map carries the owned inventory entry, if any, to whichever dialog this click opens.
		HashMap<String, Object> map = new HashMap<String, Object>();
		InventoryData inv = InventoryStorage.getItem(mData.id.intValue());
		if(inv != null) {
			map.put("item", inv);
		}
		
		switch (v.getId()) {
			
		case R.id.store_item:
			// A tap on the card body acts like the first visible button, unlock before invite, and
			// opens the info dialog only when neither shows and status is 0.
			if (mUnlockButton.isShown()) {
				onClick(mUnlockButton);
			} 
			else if (mInviteButton.isShown()) {
				onClick(mInviteButton);
			}
			else if (status == 0) {
				inv = InventoryStorage.getItem(mData.id.intValue());
				if(inv != null) {
					map.put("item", inv);
				}
				map.put("artikul", mData);
				map.put("listenerToBuy", this);
				map.put("listener", this);
				// A dialog that is still showing is reused instead of building a second one.
				if (buy_dialog == null || !buy_dialog.isShowing()) {
					buy_dialog = new BonusItemInfoDialog(mContext, map);					
				}
				DialogManager.getInstance().showDialog(buy_dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());	
			}
			break;
			
		case R.id.buy_bttn:
			inv = InventoryStorage.getItem(mData.id.intValue());
			if(inv != null) {
				map.put("item", inv);
			}
			map.put("artikul", mData);
			map.put("listenerToBuy", this);
			map.put("listener", this);
			// The buy button always builds a fresh dialog.
			buy_dialog = new BonusItemInfoDialog(mContext, map);
			DialogManager.getInstance().showDialog(buy_dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());	
			break;
			
		case R.id.unlock_bttn:
			map.put("artikul", mData);
			// Unlocking opens BuyItemWindow with the article.
			Dialog dialog = new BuyItemWindow(mContext, map);
			DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			break;
			
		case R.id.invite_bttn:
			
			if (status == 0) {
				Log.w("StoreItem", "Show Friends Dialog");
				
				// Status 0: the map is replaced by an empty one; a player whose social info has a
				// nonzero id gets the friends dialog, anyone else the register dialog in mode 1.
				map = new HashMap<String, Object>();
				
				UserSocialInfoData si = UserStorage.getSocialInfo();
				if(si != null && si.id != 0) {
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, map, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				} else {
					map.put("mode", 1);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, map, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}				
			} else if (status == 1) {
				// Status 1: login starts only when the Facebook session is not valid; a successful
				// login dispatches TAKE_FREE and sets the Facebook reward in the store window.
				if (LiquidStorage.getMapActivity().facebook.isSessionValid() == false) {	
					LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener() {
						@Override
						public void onAuthSucceed() {
							GameEvents.dispatchEvent(GameEvents.Events.TAKE_FREE);
							StoreWindow.setRewardFB();
						}

						@Override
						public void onAuthFail(String error) {
							Log.d("fb|StoreItem", "onAuthFail error=" + error);
						}
					});	
				} 
			} else if (status == 2) {	
				InventoryData item1 = InventoryStorage.getItem(mData.id.intValue());
				HashMap<String, Object> freeItemMap = new HashMap<String, Object>();			
				// Status 2: one unit of this article is added to the inventory, then status drops
				// to 0 so later invite taps open the friends flow, and TAKE_FREE_BACK is
				// dispatched.
				freeItemMap.put("artifacts_add", Artifact.artifact_create(mData.id.intValue(), 1));	 
									
				InventoryCollection freeItemUpdate = new InventoryCollection(freeItemMap);
				freeItemUpdate.addToInventory(false);	
				status = 0;
				GameEvents.dispatchEvent(GameEvents.Events.TAKE_FREE_BACK);
			}
			break;
		}
	}	

	@Override
	public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) {
		Log.d("Buy|StoreItem", "onItemBuy artikul.id=" + String.valueOf(artikul.id) + " mData.id=" + String.valueOf(mData.id));
		// Buys one unit of the article passed in by the dialog, then returns true in every case.
		BuyCommandData fc = new BuyCommandData(artikul.id.intValue(), 1, false);
		new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), fc, null);		
		return true;
	}
	
	/**
	 * Applies a successful action result: expects an action_result map, sums its money entries,
	 * builds the inventory changes, drops the added items and coins at the map center and updates
	 * skill parameters.
	 */
	private void processAnswer(ActionCommand.ActionCommandData value){
		Log.d("StoreItem.onItemUse", "start");
		
		Quest.QuestUpdateGoalData data = (Quest.QuestUpdateGoalData) value.result.get("quest_update_goals");
		HashMap<String, Object> actionResult = (HashMap<String, Object>) value.result.get("action_result");

		SoundManager.playFX("Music_Useofasubjectfromstock");
		
		// moneyType 1 counts as coins and every other type as gems: entries (1, 50), (2, 3) and
		// (1, 20) give amount 70 and amountGems 3.
		int amount = 0;
		int amountGems = 0;
		if(actionResult.containsKey("money")){			
			ArrayList<LevelUpCommand.MoneyData> mds = (ArrayList<LevelUpCommand.MoneyData>)actionResult.get("money");
			for(LevelUpCommand.MoneyData md : mds){
				if(md.moneyType == 1){
					amount += md.amount;
				}
				else
				{
					amountGems += md.amount;
				}
			}
		}

		Log.d("InventoryWindow.onItemUse", "inventory update");
		InventoryCollection invUpdate = new InventoryCollection(actionResult);

		//Кинем золото в локацию		
		Log.d("StoreItem.onItemUse", "MapDrop items");
		MapDropItemManager.dropInvInMapCenter(invUpdate.getAdded(), amount, amountGems);
		
		Log.d("StoreItem.onItemUse", "update skills");
		UserStorage.updateParamsFromSkill(actionResult);
		
		Log.d("StoreItem.onItemUse", "done");
	}

	@Override
	public void onItemUse(final ItemInfoDialog dialog, final InventoryData inventoryItem, final ItemInfoDialog.OnUseItemListenerResult resultItemUse) {
		if(inventoryItem == null) {
			//Использовали неактивный слот - ничего не делаем
			resultUseItem(false, resultItemUse);
			return;
		}

		// A non-null entry from actionLocked or from the bonus group check blocks use; the message
		// gives that entry's remaining time, and an entry already at zero or below first receives
		// AMULET_TIME_OFF.
		InventoryData invData = inventoryItem.actionLocked();
		
		if(invData == null){
			invData = InventoryStorage.checkBonusGroup(inventoryItem.getArtikul()); 
		}
		if(invData != null){
			if(invData.expire() <= 0) {
				invData.onGameEvent(GameEvents.Events.AMULET_TIME_OFF);
			}
			
			// The energetic-daily type uses its own message text.
			String msg = Lang.text(inventoryItem.getArtikul().typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_DAILY ? 
					"amulet_window.messageEnergetic" : "amulet_window.message");
			msg += " " + StrFuncs.getTimeWithDaysString(invData.expire());
			
			MessageBox.showMessage(msg, Lang.text("amulet_window.header"));
			
			resultUseItem(false, resultItemUse);
			return;
		}
		
		// With bit 0x40000 in the flags the dialog is closed and use reports false.
		if ((inventoryItem.getArtikul().flags & 0x40000) != 0) {
			dialog.dismiss();
			resultUseItem(false, resultItemUse);
			return;
		}	

		// One unit is removed from the inventory only when callMonster returns true.
		if(inventoryItem.getArtikul().isMonsterCall()) {
			int monsterId = inventoryItem.getArtikul().getMonsterCallId();
			int monsterCount = inventoryItem.getArtikul().getMonsterCallCount();
						
			if(MonsterCallManager.get().callMonster(monsterId, monsterCount)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("artifacts_del", 
						Artifact.artifact_remove(inventoryItem.artikulId, 1, 0));
				new InventoryCollection(map).addToInventory(true);
			}
			return;
		}
		
		// The chest achievement is counted before the action runs, so it counts even if the action
		// later fails.
		if(inventoryItem.getArtikul().isChest()){
			//Отсчитываем, если сундук
			AchievCommand.checkAchiev(AchievGoalData.GoalTypes.CHEST_OPEN.value, "");
		}
		
		// Only the first action of the article is executed.
		final ArrayList<ArtifactArtikulActionData> actions = inventoryItem.getArtikul().actions();
		if(actions != null && actions.size() > 0) {
			Log.i("StoreItem", String.format("Item used: %s: action %d", Lang.text(inventoryItem.getArtikul().title), actions.get(0).id));

			ActionCommand command = new ActionCommand();
			command.execute("ARTIFACT", actions.get(0).id.intValue(), inventoryItem.artikulId, new ActionCommand.ActionResult() {
				
				@Override
				public void actionResult(ActionCommand.ActionCommandData result) {
					// A result of 1 is success; anything else shows the command's error and
					// reports false.
					if((Integer)result.result.get("result") != 1) {
						result.showErrorMessage();
						resultUseItem(false, resultItemUse);
						return;
					} else {
							processAnswer(result);

							// After a chest opens the dialog closes and reports false; other items
							// report true.
							if (inventoryItem.getArtikul().isChest()) {
								dialog.dismiss();
								resultUseItem(false, resultItemUse);								
							} else {
								Log.d("StoreItem", "item use done");
								resultUseItem(true, resultItemUse);
							}
							
						
					}
				}
			});
		}
	}	

	/**
	 * Forwards the outcome only when a result listener was supplied.
	 */
	private void resultUseItem(boolean result, ItemInfoDialog.OnUseItemListenerResult resultItemUse) {
		if (resultItemUse != null) {
			resultItemUse.onItemUseResult(result);	
		}
	}
}

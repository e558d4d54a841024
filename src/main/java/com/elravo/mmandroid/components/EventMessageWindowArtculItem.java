/*
 * Represents one slot of an event window for a needed artikul. It shows how many the player owns
 * against the required count, plus "ask" and "buy" buttons while the count falls short. The
 * constructor subscribes to UPDATE_INVENTORY; each such event re-runs onMyStateChanged and
 * notifies the owning window through its callback. removeListener must be called to end that
 * subscription. Buying goes through an item-info dialog the first time, guarded by a flag shared
 * on EventMessageArtefactWindow, and directly afterwards. A successful purchase refreshes the
 * slot.
 */
package com.elravo.mmandroid.components;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.HashMap;

public class EventMessageWindowArtculItem extends EventMessageWindowItem implements IGameEvent, View.OnClickListener{
	/**
	 * Always true. Inventory events pass its negation (false), so they always fire the owner's
	 * callback.
	 */
	protected final boolean UPDATE_ONLY_MYSELF = true;
	protected EventNoticeArtikulsData _myNeed = null;
	protected EventMessageArtefactWindow.OnStateChangedCallback  _onStateChanged;
	/**
	 * Ranges from 0 to 2: one for askable and one for buyable. It is recomputed on every state
	 * change.
	 */
	protected int btnsCnt = 0;
	
    /**
     * Read by buyArt: false refreshes only this slot after a purchase, true also notifies the
     * owner.
     */
    protected boolean updateAll = false;
    protected void setUpdateAllFlag(boolean f)
    {
    	updateAll = f;
    }
    
    public EventMessageWindowArtculItem(Context context, EventNoticeArtikulsData needItem, EventMessageArtefactWindow.OnStateChangedCallback onStateChanged) {
		super(context);
		_onStateChanged = onStateChanged;
		_myNeed = needItem;
		// The artikul must exist in ArtikulStorage, since its data is used without a null check.
		// An empty substrateCode leaves the default background.
		ArtikulData artData = ArtikulStorage.getArtikul(_myNeed.artikul_id);
		initClip("GraphActionItemSlotcopy", artData.getFullFileName());
		
		if(artData.substrateCode.length()!=0)
			((ImageView)myClip.findViewById(R.id.item_bkg)).setImageBitmap(ImagePreloader.getInstance().get("gfx/events/"+artData.substrateCode+".png"));
		
		myClip.findViewById(R.id.item_bkg).setOnClickListener(this);
		// The label starts empty, then onMyStateChanged(true) fills in the count without notifying
		// the owner during construction.
		updateIconText("");
		onMyStateChanged(true);
        Log.e("logAdd",""+_myNeed.artikul_id);
		GameEvents.addListener(GameEvents.Events.UPDATE_INVENTORY, this);
	}

	// updateMeOnly = true if only current view should be updated. False if _onStateChanged callback should be called to
	// update all
	protected void onMyStateChanged(boolean updateMeOnly) {
		
        Log.e("logOnMyStateChanged",""+_myNeed.artikul_id);
		ArtikulData artData = ArtikulStorage.getArtikul(_myNeed.artikul_id);
		final int artCnt = myArtCount();
		
		// Label format is owned/needed, for example "3/5".
		updateIconText(artCnt + "/" + _myNeed.cnt);
		
		// The item can be asked for only when its gift type is 2, and bought only when its price
		// is positive.
		boolean canAsk = artData.getGiftType() == 2;
		boolean canBuy = artData.getPrice() > 0;
		btnsCnt = 0;
		if(canAsk) btnsCnt++;
		if(canBuy) btnsCnt++;
		
		// Buttons show only while the player has fewer than needed. Once the need is met, both are
		// hidden.
		if (artCnt < _myNeed.cnt) {			
			
			updateButtons(canAsk, canBuy, askUserFiend);
			if(canBuy)
			{
				((Button) myClip.findViewById(R.id.ask_buy_button_top)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBuyNeedItem();
					}
				});
				((Button)myClip.findViewById(R.id.ask_buy_button_top)).setEnabled(true);
			}
			if(canAsk)
			{
				((Button)myClip.findViewById(R.id.ask_button)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new WallMessagePost(getContext()).showAskGiftWindow(artData.id);
					}
				});
				((Button)myClip.findViewById(R.id.ask_button)).setEnabled(true);
			}
				
		} else {
			updateButtons(false, false, null);
		}
		
		if (_onStateChanged != null && !updateMeOnly)
			_onStateChanged.onStateChanged();
	} 
	
	public int myArtCount() {
		ArtikulData artData = ArtikulStorage.getArtikul(_myNeed.artikul_id);
		InventoryData invData = InventoryStorage.getItem(_myNeed.artikul_id);
		// An artikul with no inventory entry counts as 0.
		int artCnt = invData != null ? invData.cntLeft() : 0;
		// needed to show correct artefact count for compliments
		if (artData.typeId == ArtikulStorage.ARTIFACT_TYPE_COMPLIMENT)
			artCnt = GiftStorage.complimentsArtsCnt(artData.id);
		return artCnt;
	}
	
	public int myArtId()
	{
		return _myNeed.artikul_id;		
	}
	
	public int getButtonsCnt()
	{
		return this.btnsCnt;
	}
	

	@Override
	public int getNeedValue() {
		return _myNeed.cnt;
	}

	@Override
	public int getDoneValue() {
		int artCount = myArtCount();
		// Clamps to the need. For example, 7 owned against 5 needed reports 5.
		if (artCount >= _myNeed.cnt) artCount = _myNeed.cnt;
		return artCount;
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		
        if (eventType == GameEvents.Events.UPDATE_INVENTORY) {
        	// Posted to the view's queue so the button and label updates run on the UI thread.
        	post(new Runnable() {
				public void run() {
					onMyStateChanged(!UPDATE_ONLY_MYSELF);
				}
			});
        }
	}

	public void removeListener() {
		GameEvents.removeListener(GameEvents.Events.UPDATE_INVENTORY, this);
	}
	
	private Dialog buyDialog = null;
	private final void onBuyNeedItem()
	{
		// The flag is static on EventMessageArtefactWindow, so after any slot has shown its buy
		// dialog, every slot buys directly without one.
		if (!EventMessageArtefactWindow.alreadyShownDialog)
		{
			EventMessageArtefactWindow.alreadyShownDialog = true;
			((Button)myClip.findViewById(R.id.ask_buy_button_top)).setEnabled(false);
			final ArtikulData artData = ArtikulStorage.getArtikul(_myNeed.artikul_id);
			final HashMap<String, Object> options = new HashMap<String, Object>();
	        options.put("artikul", artData);
	        options.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {

	            public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) {
	                dialog.dismiss();
	                buyArt(artikul.id);
	                return true;
	            }

	            
	        });
	        // An existing dialog is reused only while it is still showing; otherwise a new one is
	        // built with these options.
	        if (buyDialog == null || !buyDialog.isShowing()){
	        	buyDialog = new BonusItemInfoDialog(LiquidStorage.getCurrentActivity(), options);
	        }
	        DialogManager.getInstance().showDialog(buyDialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
		else
		{
			buyArt(_myNeed.artikul_id);
		}
	}
	private final void buyArt(int artikulId)
	{
		// Buys a quantity of 1.
		final BuyCommandData options = new BuyCommandData(artikulId, 1, false);
        BuyListCommand command = new BuyListCommand();
        command.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResultNew() {
            public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) {
                // Any nonzero result refreshes the slot. A zero result leaves it unchanged.
                if (buyResult.result != 0) {
                    onMyStateChanged(!updateAll); // give me 'false' to update all
                    
                }
            }
        }) ;
	}
	
	 private View.OnClickListener askUserFiend = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		};

		@Override
		public void onClick(View v) {
			
			if(_myNeed != null)
			{
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("artikul", ArtikulStorage.getArtikul(_myNeed.artikul_id));
				params.put("listener", null);
				params.put("goto_collection", true);
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		}
}

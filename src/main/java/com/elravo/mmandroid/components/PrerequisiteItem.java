/*
 * A list-row view for one needed item: it shows name, image and an owned/needed count, with
 * buttons to buy one unit, send or collect, toggle a wish-list entry and ask for a gift. Callers
 * put it into one of several modes: setCount plus setArtikulId for a plain requirement,
 * setGiftState, setMapArtefactState or setCollectionState, each of which shows and hides a
 * different set of controls. Clicks go to onClick, which dispatches by view id. A buy runs a
 * BuyListCommand whose callback re-reads the inventory count and notifies the buy listener. The
 * present button is routed to a map-object create command, a collection listener or the gifts
 * dialog, depending on which data a mode setter stored.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.WishListData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.HashMap;

public class PrerequisiteItem extends FrameLayout implements View.OnClickListener {
	
	/**
	 * Asked after each successful buy; a true answer enables the gift button.
	 */
	private BuyPrerequisiteWindow.OnBuyItemListener listener;
	private View mBuyButton;
	private TextView mBuyForAmount;
	
	private TextView mName;
	private TextView mCount;
	private ImageView mImage;
	public Button mGiftButton;
	private Button mWishButton;
	private int artikulId;
	private int neededCount;
	private boolean isPrereq;
	/**
	 * Set only by setMapArtefactState; when non-null it sends the present button to the map-object
	 * create path.
	 */
	private MapArtefactData mapArtData = null;
	private SetData setData = null;
	/**
	 * Notified after a map object is created or a collection is charged; the mode setters ignore a
	 * null argument and keep the previous listener.
	 */
	private BuyPrerequisiteWindow.OnCollectItemListener onCollect;
	
	private Button askForAGift;
	private TextView mEnough;
	
	/**
	 * Set while a buy command is pending so repeated taps cannot start a second purchase; the buy
	 * callback clears it.
	 */
	private boolean blockBuyButton = false;
	
	public PrerequisiteItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Creating the view from code inflates the layout and also registers this object as click
	 * listener for the buy, present, wish and ask buttons.
	 */
	public PrerequisiteItem(Context context) {
		super(context);
		init(context);
		initListener();
	}

	/**
	 * Inflates the row layout into this frame, caches the child views and applies localized labels
	 * and shared typefaces; every later setter relies on these fields being non-null.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.prerequisite_item, this);
        
		mName = (TextView) findViewById(R.id.name);
		mCount = (TextView) findViewById(R.id.count);
		mImage = (ImageView) findViewById(R.id.image);
		mEnough = (TextView) findViewById(R.id.enough_text);
		mEnough.setText(Lang.text("buyPrereq.enough"));
		askForAGift = (Button) findViewById(R.id.ask_gift_button);
		askForAGift.setText(Lang.text("goal.btn.ask"));
		mBuyButton = findViewById(R.id.buy_button);
		
		((TextView)mBuyButton.findViewById(R.id.buy_for)).setText(Lang.text("mapart.buyFor"));
		mBuyForAmount = (TextView)mBuyButton.findViewById(R.id.buy_for_amount);
		mGiftButton = (Button) findViewById(R.id.present_button);
		mGiftButton.setText(Lang.text("mapart.send"));
		mWishButton = (Button) findViewById(R.id.add_to_wishlist);

		mName.setTypeface(MapActivity.fgDemiCond);
		mCount.setTypeface(MapActivity.fgDemiCond);
		mEnough.setTypeface(MapActivity.fgDemiCond);
		askForAGift.setTypeface(MapActivity.fgMediumCond);
		((TextView)mBuyButton.findViewById(R.id.buy_for)).setTypeface(MapActivity.fgMediumCond);
		mBuyForAmount.setTypeface(MapActivity.fgMediumCond);
		mGiftButton.setTypeface(MapActivity.fgMediumCond);
	}
	
	private void initListener() {
		mBuyButton.setOnClickListener(this);
		mGiftButton.setOnClickListener(this);
		mWishButton.setOnClickListener(this);
		askForAGift.setOnClickListener(this);
	}

	/**
	 * Colors the count and picks which controls show. For example 3 of 5 gives red "3/5" with buy
	 * and ask visible, and 5 of 5 gives green "5/5" with the enough label instead. The stored need
	 * is later compared with the inventory count by the buy click and reused by updateItem.
	 */
	public void setCount(int count, int need) {
		if (count >= need) {
			mCount.setTextColor(getResources().getColor(R.color.green));
			mEnough.setVisibility(View.VISIBLE);
			mBuyButton.setVisibility(View.GONE);
			askForAGift.setVisibility(View.GONE);
		} else {
			mCount.setTextColor(getResources().getColor(R.color.red));
			mEnough.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.VISIBLE);
			askForAGift.setVisibility(View.VISIBLE);
		}
		neededCount = need;
		mCount.setText(String.format("%d/%d", count, need));
	}
	
	/**
	 * The ask button is re-evaluated only when isAskGift is true; otherwise its visibility stays
	 * as setCount left it.
	 */
	public void setArtikulId(int id, boolean isAskGift) {
		artikulId = id;
		updateWishButton();
		if(isAskGift){
			updateAskButton();
		}
	}
	
	public void setFlag(boolean isPrereq) {
		this.isPrereq = isPrereq;
	}
	
	public void setName(String name) {
		mName.setText(name);	
	}
	
	/**
	 * Adds a horizontal-centering rule to the name's existing RelativeLayout params, so the name's
	 * parent must be a RelativeLayout.
	 */
	public void setNameCenter(String name) {
		RelativeLayout.LayoutParams lParam =
				(RelativeLayout.LayoutParams) mName.getLayoutParams();
		lParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mName.setLayoutParams(lParam);
		mName.setText(name);
	}
	
	public void setPrice(int price) {
		mBuyForAmount.setText(String.valueOf(price));
		mBuyForAmount.setTypeface(MapActivity.fgDemiCond);
	}
	
	public void setImage(Bitmap bitmap){
		mImage.setImageBitmap(bitmap);
	}
	
	public void setImage(String url) {
		LoaderImageView.LoaderImageViewToExist(mImage, "gfx/images/data/artifacts/"+url);
	}
	
	/**
	 * A null listener is ignored, so an earlier listener stays in place.
	 */
	public void setOnBuyListener(BuyPrerequisiteWindow.OnBuyItemListener buyListener) {
		if (buyListener != null) {
			listener = buyListener ;
		}
	}

	/**
	 * Gift mode keeps only the gift image, the send button and the share title.
	 */
	public void setGiftState() {
		mImage.setImageResource(R.drawable.item_xmas_gift);
		mGiftButton.setVisibility(View.VISIBLE);
		askForAGift.setVisibility(View.GONE);
		mCount.setVisibility(INVISIBLE);
		mEnough.setVisibility(View.GONE);
		mBuyButton.setVisibility(View.GONE);		
		mWishButton.setVisibility(INVISIBLE);
		setName(Lang.text("mapart.share"));
	}
	
	/**
	 * Turns the present button into a blue assemble button that is enabled only when ready is
	 * true, centers it and the image box, and hides name, count, buy, wish and ask controls. The
	 * artefact's artikul must exist in ArtikulStorage, since its fileName is read directly.
	 */
	public void setMapArtefactState(MapArtefactData artData, boolean ready, BuyPrerequisiteWindow.OnCollectItemListener onCollect) {
		mapArtData = artData;
		if(onCollect != null) {
			this.onCollect = onCollect;
		}
		ArtikulData data = ArtikulStorage.getArtikul(artData.artikulId);
		
		LoaderImageView.LoaderImageViewToExist(mImage, "gfx/images/data/artifacts/"+ data.fileName);
		mGiftButton.setVisibility(View.VISIBLE);
		mGiftButton.setBackgroundResource(R.drawable.btn_blue);
		mGiftButton.setPadding(0, 0, 0, 6);
		RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) mGiftButton.getLayoutParams();
		lParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mGiftButton.setLayoutParams(lParam);
		mGiftButton.setText(Lang.text("bw.assemblr"));
		
		// The image box is optional in the layout; when present it is centered and pulled up by 5
		// pixels.
		FrameLayout imageBox = (FrameLayout)findViewById(R.id.image_box);
		if (imageBox != null) {
			lParam = (RelativeLayout.LayoutParams) imageBox.getLayoutParams();
			lParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lParam.setMargins(0, -5, 0, 0);
			imageBox.setLayoutParams(lParam);
		}
		
		if (ready) {
			mGiftButton.setEnabled(true);
		} else {
			mGiftButton.setEnabled(false);
		}
		mName.setVisibility(INVISIBLE);
		mCount.setVisibility(INVISIBLE);
		mEnough.setVisibility(View.GONE);
		mBuyButton.setVisibility(View.GONE);		
		mWishButton.setVisibility(INVISIBLE);
		askForAGift.setVisibility(View.GONE);
		
	}
	
	/**
	 * Collection mode works like map-artefact mode but uses an orange charge button, keeps the set
	 * title visible and centered, and enables the button only when the set status is 2.
	 */
	public void setCollectionState(SetData setData, BuyPrerequisiteWindow.OnCollectItemListener onCollect) {
		this.setData = setData;
		if(onCollect != null) {
			this.onCollect = onCollect;
		}
		ArtikulData data = ArtikulStorage.getArtikul(setData.artifactArtikulId);
		LoaderImageView.LoaderImageViewToExist(mImage, "gfx/images/data/artifacts/"+ data.fileName);
		mGiftButton.setVisibility(View.VISIBLE);
		mGiftButton.setBackgroundResource(R.drawable.btn_orange);
		mGiftButton.setPadding(0, 0, 0, 6);
		RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) mGiftButton.getLayoutParams();
		lParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mGiftButton.setLayoutParams(lParam);
		mGiftButton.setText(Lang.text("collection.charge"));
		setNameCenter(Lang.text(setData.title));
		
		FrameLayout imageBox = (FrameLayout)findViewById(R.id.image_box);
		if (imageBox != null) {
			lParam = (RelativeLayout.LayoutParams) imageBox.getLayoutParams();
			lParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lParam.setMargins(0, -5, 0, 0);
			imageBox.setLayoutParams(lParam);
		}
		if (setData.getStatus() == 2) {
			mGiftButton.setEnabled(true);
		} else {
			mGiftButton.setEnabled(false);
		}
		mCount.setVisibility(INVISIBLE);
		mEnough.setVisibility(View.GONE);
		mBuyButton.setVisibility(View.GONE);		
		mWishButton.setVisibility(INVISIBLE);
		askForAGift.setVisibility(View.GONE);
	}

	/**
	 * Requests one unit of this artikul through BuyListCommand as {"artikuls": {artikulId: 1}}. A
	 * non-null result refreshes the row; the block flag is cleared whatever the result, so buy
	 * clicks work again.
	 */
	private void onBuyItem() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		HashMap<Integer, Integer> buyArtikuls = new HashMap<Integer, Integer>();
		buyArtikuls.put(artikulId, 1);
		params.put("artikuls", buyArtikuls);
		
		BuyListCommand command = new BuyListCommand();
		command.tryExecute(LiquidStorage.getCurrentActivity(), params, new BuyListCommand.BuyResult() {
			
			@Override
			public void getBuyResult(HashMap<String, Object> result) {
				if(result != null) {
					updateItem();
				}
				blockBuyButton = false;		
			}
		});
		
	}
	
	/**
	 * Chooses a path in fixed order: a stored map artefact wins over a stored set, and with
	 * neither the gifts dialog opens on tab 2 in a new dialog layer.
	 */
	private void onCollectItem() {
		if (mapArtData != null) {
			mapArtData.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {				
				@Override
				public boolean onSuccessCommand(HashMap<String, Object> result) {
					created(result);
					return false;
				}
			});
		} else if(setData != null) {
			if(onCollect != null) {
				// Clears the shared CollectionsSet activator flag and tells the listener to block
				// duplicates before it starts the collect.
				CollectionsSet.isEnableActivator = false;
				onCollect.onBlockDubleCollect();
				onCollect.onCollectItem();
			}			
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("openTab", 2);
			DialogManager.getInstance().addNewLayer(PrerequisiteItem.class.getName());
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_GIFTS, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}
	
	/**
	 * Lets the artefact data handle the create result first, drops an extra artikul at the camera
	 * center only for artikul 6033, and then notifies the collect listener in the same
	 * block-then-collect order as the collection path.
	 */
	private void created(HashMap<String, Object> result) {
		mapArtData.onSuccessMapObjectCreateCommand(result);
		if(mapArtData.artikulId == 6033)
		{
			MapDropItemManager.addArtikul(
				GameObjectManager.get().getCurrentDropLayer(),
				MapActivity.getCenterCamera(), 
				mapArtData.artikulId, true);
		}
		if(onCollect != null) {
			onCollect.onBlockDubleCollect();
			onCollect.onCollectItem();
		}
	}
	
	/**
	 * Re-reads the owned count from InventoryStorage against the stored need, so after a buy that
	 * reaches it the row switches to its enough state.
	 */
	private void updateItem() {
		setCount(InventoryStorage.getItemCnt(artikulId), neededCount);
		if(listener != null) {
			if(listener.onBuyItem()) {
				mGiftButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * The wish button shows only for artikuls that can be wished for; col_wish_off is used when
	 * the artikul is already in the list and col_wish_on when it is not.
	 */
	private void updateWishButton() {
		mWishButton.setVisibility(WishListData.getInstance().canWishArtikul(artikulId) ? VISIBLE : INVISIBLE);
		if (mWishButton.getVisibility() == VISIBLE) {
			boolean inWishes = WishListData.getInstance().inWishes(artikulId);
			mWishButton.setBackgroundResource(inWishes ? R.drawable.col_wish_off : R.drawable.col_wish_on);
		}	
	}
	
	/**
	 * Shows the ask button when either flag bit is set on the artikul. An unknown artikul leaves
	 * visibility unchanged, and any exception is printed rather than thrown.
	 */
	private void updateAskButton() {
		try {
		ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
		if(artikul != null) {
			if( 
				(artikul.flags & 0x20000) != 0 ||
				(artikul.flags & 0x4000) != 0
					) {
				askForAGift.setVisibility(View.VISIBLE);
			} else {
				askForAGift.setVisibility(View.GONE);
			}			
		}} 
		catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_to_wishlist:
				// Toggles the artikul in the wish list and then redraws the button to match.
				if (WishListData.getInstance().canWishArtikul(artikulId)) {
					if (WishListData.getInstance().inWishes(artikulId)) {
						WishListData.getInstance().remove(artikulId);
					} else {
						WishListData.getInstance().add(artikulId);
					}
					updateWishButton();					
				}
				break;
			case R.id.buy_button:
				if(!blockBuyButton) {
					// A buy starts only when the owned count differs from the stored need; for
					// example owning 2 of 5 allows a buy, while owning exactly 5 ignores the tap.
					if(InventoryStorage.getItemCnt(artikulId) != neededCount) {
						blockBuyButton = true;
							onBuyItem();
					}
				}				
				break;
			case R.id.present_button:
				onCollectItem();
				break;
			case R.id.ask_gift_button:
				WallMessagePost post = new WallMessagePost(getContext());
				post.showAskGiftWindow(artikulId);
				break;
			default:
				break;
		}
	}
}

/*
 * Shows one artikul of a collection as a tile with an icon, a name, a count and three buttons for
 * wishlist, buying and gifting. setData fills the tile from the player's inventory, or from the
 * viewed player's counts, and then decides which buttons appear. The buttons toggle the wishlist
 * entry, open the friend chooser, or open the item info dialog with a one-unit buy action. All
 * three buttons are hidden when LiquidStorage.isOtherPlayer is true, so only the player's own
 * tiles can show them.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.WishListData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.wall.WallMessagePost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

public class CollectionsItem extends FrameLayout implements View.OnClickListener {


    private ImageView mIcon;
    private TextView mName;
    private TextView mCountText;
    /**
     * The count passed to setCount; it alone decides whether the icon is dimmed.
     */
    private int mCount;
    /**
     * Icon alpha used when the count is zero or less.
     */
    private static int ALPHA_WHEN_NOUGHT = 100;
    private ArtikulData mData;
    private Button addToWishlist;
    private Button buyItem;
    private Button makePresent;
    /**
     * Set by updateBuyButton. A buyable artikul never shows the gift button, so the buy check must
     * run before the gift check.
     */
    private boolean buyable = false;


    private CImageLoadingListener imageListener = new CImageLoadingListener();
    
    /**
     * Restores full opacity whenever an image load starts.
     */
    private class CImageLoadingListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            mIcon.setAlpha(255);
        }
    }

    public CollectionsItem(Context context) {
        super(context);
        init(context);
    }

    public CollectionsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.collections_item, this);


        makePresent = (Button) findViewById(R.id.make_present);
        addToWishlist = (Button) findViewById(R.id.add_to_wishlist);
        buyItem = (Button) findViewById(R.id.buy_item);

        mIcon = (ImageView) findViewById(R.id.icon);
        mCountText = (TextView) findViewById(R.id.count);
        mCountText.setTypeface(MapActivity.fgDemiCond);
        mName = (TextView) findViewById(R.id.name);
        mName.setTypeface(MapActivity.fgMediumCond);
        mName.setTextColor(0xFFE5BF9B);
        
        makePresent.setOnClickListener(this);
        addToWishlist.setOnClickListener(this);
        buyItem.setOnClickListener(this);
    }

    /**
     * The owned/required form, e.g. 2/5, reads the count from InventoryStorage. The single-piece
     * form shows x with the passed count, or nothing for 0.
     */
    private void setCount(int count) {
        mCount = count;
    	InventoryData invData = InventoryStorage.getItem(mData.id);
    	int itemCnt = invData == null ? 0 : invData.getCnt();		
		if (mData.setCnt > 1) {
			mCountText.setText(itemCnt + "/" + mData.setCnt);	
		}	
		else {
			mCountText.setText( count == 0 ? "" : "x" + count);	
		}
    }

    private void setImageTransparency() {
        if (mCount <= 0)
            mIcon.setAlpha(ALPHA_WHEN_NOUGHT);
        else
            mIcon.setAlpha(255);
    }
        
    /**
     * Loads through ImageLoader with in-memory caching, showing the stub drawable until the image
     * arrives.
     */
    public void setIcon(String path) {
    	int fallbackResource = R.drawable.stub;
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(fallbackResource)
		.build();
    	
    	ImageLoader.getInstance().displayImage(path, mIcon, options, imageListener);
    }
        
    public void setName(String name) {
        mName.setText(name);
    }

    /**
     * Hides all three buttons. setData calls this after the button updates, so it overrides them.
     */
    public void setArtifactState() {
        addToWishlist.setVisibility(INVISIBLE);
        makePresent.setVisibility(INVISIBLE);
        buyItem.setVisibility(INVISIBLE);
    }

    /**
     * Returns a plain new item; artifact state is applied only through setData.
     */
    public static CollectionsItem getArtifact(Context context) {
        CollectionsItem artifact = new CollectionsItem(context);

        return artifact;
    }

    /**
     * Hidden when there is no data, when another player is being viewed, or when the artikul
     * cannot be gifted. Otherwise the bottom drawable shows whether the artikul is already on the
     * wishlist.
     */
    public void updateWishButton() {
        if (mData == null || LiquidStorage.isOtherPlayer()) {
            addToWishlist.setVisibility(INVISIBLE);
            return;
        }

        addToWishlist.setVisibility(mData.isGiftableArtikul() ? VISIBLE : INVISIBLE);
              
        if (addToWishlist.getVisibility() == VISIBLE) {
        	boolean inWish = WishListData.getInstance().inWishes(mData.id);        	
        	addToWishlist.setCompoundDrawablesWithIntrinsicBounds(
					0,
					0,
					0,
					inWish ? R.drawable.remove_from_wishlist
							: R.drawable.add_to_wishlist);
        }
    }

    /**
     * Visible only for the player's own artikuls that can be bought as artifacts. buyable is left
     * unchanged when data is missing or another player is viewed, and the gift check hides its
     * button in those cases anyway.
     */
    public void updateBuyButton() {

    	if (mData == null ) {
            buyItem.setVisibility(INVISIBLE);
    	}
    	else 	
        if (!LiquidStorage.isOtherPlayer()) {

            if (mData.isArtifactBuy()) {
                buyItem.setVisibility(VISIBLE);
                buyable = true;
            }
            else {
                buyItem.setVisibility(INVISIBLE);
                buyable = false;
            }
        }
        else
            buyItem.setVisibility(INVISIBLE);

    }

    /**
     * Shown when isGiftable returns GIFTS_AVAILABLE or NOT_YOUR_FRIEND; every other code hides it.
     */
    public void updateGiftButton() {
        if (mData == null || LiquidStorage.isOtherPlayer() || buyable) {
            makePresent.setVisibility(INVISIBLE);
            return;
        }

        int code = mData.isGiftable(null, false);
        if (code == ArtikulData.GIFTS_AVAILABLE || code == ArtikulData.NOT_YOUR_FRIEND)
            makePresent.setVisibility(VISIBLE);
        else
            makePresent.setVisibility(INVISIBLE);
    }

    public void updateBuyAndGiftButtons() {
        updateBuyButton();
        updateGiftButton();
    }

    /**
     * Order matters here. mData must be set before setCount, which reads mData.id, and before the
     * button updates. Transparency is applied last, from the stored count.
     */
    public void setData(ArtikulData d, boolean isArtifact) {
        mData = d;

        setName(Lang.text(d.title));
        setIcon(d.getFullFileName());
        
        int count = LiquidStorage.isOtherPlayer() ? OtherUserStorage.getSetArtifactCount(mData.id)
                : InventoryStorage.getItemCnt(mData.id);
        
        setCount(count);
        updateBuyAndGiftButtons();
        updateWishButton();

        if (isArtifact)
            setArtifactState();
        setImageTransparency();

    }

    /**
     * A wishlist tap toggles membership only when the artikul may be wished and the player's own
     * tiles are shown. A gift tap opens the friend chooser; choosing a friend sends the artikul
     * from the bag and refreshes the gift button once it is sent. A buy tap opens the item info
     * dialog, passing the inventory entry only if one exists.
     */
    @Override
    public void onClick(View v) {
        if (v == addToWishlist && mData != null && WishListData.getInstance().canWishArtikul(mData.id) && !LiquidStorage.isOtherPlayer()) {
            if (WishListData.getInstance().inWishes(mData.id))
                WishListData.getInstance().remove(mData.id);
            else
                WishListData.getInstance().add(mData.id);

            updateWishButton();
        }else  if (v == makePresent) {
            HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("artikulId", mData.id);
			options.put("isBag", true);
			options.put("fb", 1);
			options.put("callback", new FriendGiftItem.OnChooseFriend() {
				@Override
				public boolean onChoose(int user_id) {
					GiftStorage.sendGiftFromBag(mData.id, user_id,
							new WallMessagePost.OnGiftSendListener() {

								@Override
								public void onGiftSend(int giftwishId,
										int uid, String giftCode) {
									updateGiftButton();
								}
						});
					return true;
				}
			});
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIEND_CHOOSE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
        }else if (v == buyItem) {
            HashMap<String, Object> options = new HashMap<String, Object>();
			InventoryData item = InventoryStorage.getItem(mData.id);
			if (item != null) {
				options.put("item", item);
			}
			
			options.put("artikul", mData);
			
			options.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {
				
				@Override
				public boolean onItemBuy(BonusItemInfoDialog dialog,
						ArtikulData ad) {
					
					// The dialog's buy action always requests a single unit of the shown artikul.
					BuyCommandData options = new BuyCommandData(ad.id, 1, false);				
					(new BuyListCommand()).tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, null);
					return true;
				}
			});
			
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO_MORE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
    }
}

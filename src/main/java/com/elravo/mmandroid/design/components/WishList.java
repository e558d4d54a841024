/*
 * Binds the five wish slots of a wish-list panel to either the player's own list or another
 * player's. The constructor reads the views, picks whose list to show, wires clicks and subscribes
 * to wish-list update events, and remove must be called to unsubscribe. updateWishes refreshes the
 * slots and the share button from the current list. Clicking a slot reports its index and item id
 * to the listener and, on the own map, deletes that entry; the share button posts the own list.
 */
package com.elravo.mmandroid.design.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.WishListData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.SocialPost;

import java.util.ArrayList;

public class WishList implements View.OnClickListener, IGameEvent {
	private final static String TAG = WishList.class.getName();
	
	public interface OnWishClickListener {
		public void onWishClick(int idx, int artikulId); 
	}
	
	
	private Button shareButton;
	
	private View parent = null;
	/**
	 * One slot per wish layout, so updateWishes draws at most five entries.
	 */
	private ViewGroup[] icons = new ViewGroup[5];
	private boolean friendsMap = false;
	private OnWishClickListener listener = null;
	
	private boolean disableShareButton = false;	
	
	public WishList(Context context, View parentView, OnWishClickListener l) {
		parent = parentView;
		
		listener = l;
		
		initData();
		
		GameEvents.addListener(GameEvents.Events.UPDATE_WISH_LIST, this);
	}
	
	public void remove() {
		GameEvents.removeListener(GameEvents.Events.UPDATE_WISH_LIST, this);
	}
	
	private ArrayList<Integer> getWishList() {
		return friendsMap ? OtherUserStorage.wishList : WishListData.getInstance().artikulIds;		
	}
	
	
	void initData() {
		View fView = parent.findViewById(R.id.wishes_layout_friend);
		View mView = parent.findViewById(R.id.wishes_layout_my);
		
		// The friend view is used only when another player's map is shown and the layout has a
		// friend section; otherwise the own list is shown.
		friendsMap = LiquidStorage.isOtherPlayer() && (fView != null);
		
		if (fView != null) fView.setVisibility(friendsMap ? View.VISIBLE : View.GONE);
		if (mView != null) mView.setVisibility(friendsMap ? View.GONE : View.VISIBLE);
		
		if (mView != null) {
			// shareButton stays null when the layout has no own section, and updateWishes then
			// skips the button.
			shareButton = ((Button)mView.findViewById(R.id.bttn_share));
			
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
			shareButton.setTypeface(MapActivity.fgMediumCond);
			shareButton.setPadding(0, -5, 0, 0);
		}
		
		if (friendsMap) {
			
			((ImageView)parent.findViewById(R.id.wishes_image_ava)).setImageResource(
							UserSocialInfoData.getAvatarResourceId(OtherUserStorage.getAvatarId())
						);
			((TextView)parent.findViewById(R.id.wishes_text_name)).setText(OtherUserStorage.getName());
			
		} else {
			TextView wishes_text = ((TextView)parent.findViewById(R.id.wishes_text));
			wishes_text.setText(Lang.text("wishlist.mywishes"));
			wishes_text.setTypeface(MapActivity.fgDemiCond);
			wishes_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
			
			// Uses the same view id as shareButton, looked up from the parent. onClick also
			// matches the share button by this id.
			Button btn = ((Button)parent.findViewById(R.id.bttn_share));
			btn.setText(Lang.text("wishlist.share"));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
			btn.setTypeface(MapActivity.fgMediumCond);
			btn.setPadding(0, -5, 0, 0);
			
			btn.setOnClickListener(this);
		}
		
		
		icons[0] = (ViewGroup)parent.findViewById(R.id.wish1);
		icons[1] = (ViewGroup)parent.findViewById(R.id.wish2);
		icons[2] = (ViewGroup)parent.findViewById(R.id.wish3);
		icons[3] = (ViewGroup)parent.findViewById(R.id.wish4);
		icons[4] = (ViewGroup)parent.findViewById(R.id.wish5);
		
		for(int i=0; i<icons.length; i++) {
			icons[i].setOnClickListener(this);
			
			// The delete mark is hidden on a friend's map, where clicking a slot deletes nothing.
			icons[i].findViewById(R.id.wishitem_image_del).setVisibility(friendsMap ? View.INVISIBLE : View.VISIBLE); 
		}
		
		updateWishes();
	}
	
	public void updateWishes() {
		ArrayList<Integer> data = getWishList();
		
		if (shareButton != null) {
			// An empty list always disables sharing. A non-empty list enables it only when
			// setDisableShareButton has not set the flag.
			if (data.size() == 0) {
				shareButton.setEnabled(false);
			}else {
				if (!disableShareButton) { 
					shareButton.setEnabled(true);
				}
			}
		}
		
		ArtikulData art;
		
		for(int i=0; i<5; i++) {
			// Example: the list [12, 0, 7] shows slots 0 and 2 if their items are found. Slot 1 is
			// hidden for its zero id, and slots 3 and 4 are hidden for lacking entries.
			if (i<data.size() && data.get(i) > 0) {
				
				art = ArtikulStorage.getArtikul(data.get(i));					
				icons[i].setVisibility(art == null ? View.INVISIBLE : View.VISIBLE);
				if (art != null) LoaderImageView.LoaderImageViewToExist(((ImageView)icons[i].findViewById(R.id.wishitem_image)), art.getFullFileName());
				
			} else {
				icons[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void onDeleteClick(int id) {
		try {
			WishListData.getInstance().removeByPos(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	private void onShareClick() {
		DialogManager.getInstance().addNewLayer(TAG);
		new SocialPost(LiquidStorage.getCurrentActivity()).postWishList(WishListData.getInstance().artikulIds);
		
	}
	
	@Override
	public void onClick(View v) {
		if (v == parent.findViewById(R.id.bttn_share)) {
			if (!friendsMap) {
				onShareClick();
			}
		} else {
			//wishes
			for(int i=0; i<icons.length; i++) {
				if (icons[i] == v) {
					
					// The listener gets the slot index and the item id at that position. Any
					// exception, including an index past the end of the list, is printed and
					// ignored.
					if (listener != null) try {listener.onWishClick(i, getWishList().get(i));} catch (Exception ex) {ex.printStackTrace();}
					
					if (!friendsMap ) { 
						// Removes the entry at position i of the own list.
						onDeleteClick(i);
					}
				}
			}
		}		
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		updateWishes();
	}

	public void setDisableShareButton(boolean pDisable) {
		this.disableShareButton = pDisable;
		// Disables the button at once even when pDisable is false. The next updateWishes
		// re-enables it only if the flag is false and the list is not empty.
		shareButton.setEnabled(false);
	}
}

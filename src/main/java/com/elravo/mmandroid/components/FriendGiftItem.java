/*
 * A row view for one friend in a friend-picker list, able to show an in-game friend, a Facebook
 * friend or a VK user. The owner calls setData with one of these; it stores the data by type and
 * fills the inflated friend_item layout. Clicks on the avatar or the invite button then do one of
 * three things: send a VK invite, warn that the friend is asleep, or report the chosen id to the
 * OnChooseFriend callback and close the parent FriendsGiftWindow.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.social.facebook.FacebookContentLoader;
import com.elravo.mmandroid.social.vksdk.VKFriendsInviteWindow;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.vk.sdk.api.model.VKApiUserFull;

public class FriendGiftItem extends FrameLayout  implements View.OnClickListener {

	// Данные для отображения
	private UserSocialInfoData userSocInfoData = null;	
	/**
	 * These three fields hold the data to draw; initData checks them in the order game friend,
	 * Facebook, VK and draws the first one set.
	 */
	private UserFacebookData fbData = null;	
	private VKApiUserFull vkData = null;
	
	// Интерфейс выбора друга
	public interface OnChooseFriend {
		/**
		 * Receives the chosen user's id; onClick ignores the returned boolean.
		 */
		boolean onChoose(int uid);
	}
	
    // Родительское окно
    private FriendsGiftWindow parent = null;
	private VKFriendsInviteWindow vkWindow = null;
    // Обработчик выбора друга
    private OnChooseFriend callback = null;
	    
    // - Конструктор - Основной
	public FriendGiftItem(Context context,  BaseWindow wnd, OnChooseFriend cb) {
		// Only a FriendsGiftWindow or a VKFriendsInviteWindow is kept. Any other window, or null,
		// leaves both references null, so a click closes nothing and sendAppInvite receives null.
		super(context);
		//Родитель: FriendsGiftWindow, VKFriendsInviteWindow или null
		if ((wnd != null)&&(wnd instanceof FriendsGiftWindow))
		  this.parent = (FriendsGiftWindow)wnd;
		else if ((wnd != null)&&(wnd instanceof VKFriendsInviteWindow)) {
		  this.vkWindow = (VKFriendsInviteWindow)wnd;	
		}
		if (cb != null) callback = cb;
		// Inflation must come before initListener, which looks up the avatar inside the inflated
		// layout.
		this.init();
	}
	
    // - init - инициализация основного
    private void init() {
    	initLayout();
    	initListener();
    }
    
    // - initListener - определение листенера, что бы можно было зарегестрировать клики
    private void initListener() {
    	((ImageView) findViewById(R.id.avatar)).setOnClickListener(this);
    }
	
    // - initLayout - инициализация разметки
    private void initLayout() {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
    	      Context.LAYOUT_INFLATER_SERVICE);
    	    // Attaches the layout to this FrameLayout, so findViewById on this view reaches the
    	    // row's children.
    	    inflater.inflate(R.layout.friend_item, this, true);
    }
    
    // - initData, setData - установка и отображение данных
    private void initData() {
    	
    	if (userSocInfoData!=null) {
    		((ImageView) findViewById(R.id.avatar)).setImageResource(userSocInfoData.avatarResourceId());
    	    ((TextView) findViewById(R.id.friend_social_item_name)).setText(userSocInfoData.nickname);
    	    ((TextView) findViewById(R.id.social_item_level)).setText(String.valueOf(LevelData.levelOnExp(userSocInfoData.exp)));
    	    // The level is derived from the friend's experience, and the pillow marker is shown
    	    // only for a friend who is not active.
    	    findViewById(R.id.social_item_repa).setVisibility(View.GONE);
    	    findViewById(R.id.social_item_status).setVisibility(View.GONE);
    	    findViewById(R.id.pillow).setVisibility(userSocInfoData.isActive()?View.INVISIBLE:View.VISIBLE);
    	}
    	else
    	if (fbData!=null) {
    	    // Facebook avatars are cached by fbid. On a miss the loader is started, and on
    	    // completion the drawable is read from that same cache. On failure the layout's
    	    // default image stays.
    	    if (UserFacebookData.UserFacebookStorage.drawables.containsKey(fbData.fbid)) {
    	      ((ImageView) findViewById(R.id.avatar)).setImageDrawable(UserFacebookData.UserFacebookStorage.drawables.get(fbData.fbid));
    	    }
    	    else {	    	
    	    	FacebookContentLoader.loadImageTop(fbData.fbid, 0, new FacebookContentLoader.IFacebookLoader() {
				@Override
				public void onFailure() {  }
				@Override
				public void onComplete() {
				  ((ImageView) findViewById(R.id.avatar)).setImageDrawable(UserFacebookData.UserFacebookStorage.drawables.get(FriendGiftItem.this.fbData.fbid));
				
				}
	            });
      }
    	
    		((TextView) findViewById(R.id.friend_social_item_name)).setText(fbData.name);
    	    findViewById(R.id.social_item_level).setVisibility(View.GONE);
    	    findViewById(R.id.social_item_repa).setVisibility(View.GONE);
    	    findViewById(R.id.social_item_status).setVisibility(View.GONE);
    	    findViewById(R.id.pillow).setVisibility(View.GONE);
    	}
    	else
    	if (vkData!=null) {
    	    // VK rows hide the stats and show the invite button, wired to this same onClick; the
    	    // name shows only the last name.
    	    findViewById(R.id.social_item_level).setVisibility(View.GONE);
    	    findViewById(R.id.social_item_repa).setVisibility(View.GONE);
    	    findViewById(R.id.social_item_status).setVisibility(View.GONE);
    	    findViewById(R.id.pillow).setVisibility(View.GONE);
    	    findViewById(R.id.button_send_invite).setVisibility(View.VISIBLE);
    	    findViewById(R.id.button_send_invite).setOnClickListener(this);
    		((TextView) findViewById(R.id.friend_social_item_name)).setText(vkData.last_name);
            VKManager.get().loadAvatar(vkData.id, vkData.photo_50, (ImageView) findViewById(R.id.avatar));  
    	}
    	
    }
    /**
     * A null argument or an unknown type stores nothing. The fields are never reset, so after a
     * later call with another type, earlier game-friend or Facebook data still wins in initData.
     */
    public void setData(Object drawData) {
    	if (drawData !=null) {
    	 if (drawData instanceof UserSocialInfoData) userSocInfoData = (UserSocialInfoData)drawData; else
    	 if (drawData instanceof UserFacebookData) fbData = (UserFacebookData)drawData;           else
         if (drawData instanceof VKApiUserFull) vkData = (VKApiUserFull)drawData;    	 
    	}
    	this.initData();
    }
    
    // - onClick - обработчик для клика на любой компонент FriendGiftItem
	@Override
	public void onClick(View v) {
	  // Invite clicks are told apart by view id. Any other click, which here means the avatar,
	  // falls to the branches below.
	  if (v.getId()==R.id.button_send_invite) {
		  VKManager.get().sendAppInvite(vkData.id, this.vkWindow); 
	  } else 
		  // Друг спит - показываем сообщение
		  if ( ((userSocInfoData!=null)&&(userSocInfoData.isActive()==false))) {
		    MessageBox.Builder builder= new MessageBox.Builder(LiquidStorage.getCurrentActivity());
		    builder.setMessageColor(com.elravo.mmandroid.R.color.black);
	        builder.setTitle(Lang.text("friend.sleeps.title"));
	        builder.setMessage(Lang.text("friend.sleeps.gift"));
	        builder.show();	  
		  } 
	  else { 
		  // Передаём выбранного друга в обработчик
		   if (vkData!=null && callback!=null) { 
			 callback.onChoose(vkData.id);		
		   }		
		   if (parent!=null) {
		      if (callback!=null) {
		        if (this.parent.fb) 
		        	 callback.onChoose(0);		  		  
		        else callback.onChoose(userSocInfoData.id);		  		  
		      }		  		  
		      parent.dismiss();	
		   }
	  }
	}

}

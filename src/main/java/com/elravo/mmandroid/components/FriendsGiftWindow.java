/*
 * Shows a dialog for choosing a friend to send a gift item to, and lets the player ask for that
 * item on Facebook. The constructor reads its options from the data map and builds the friend
 * list, by default a copy of the stored social friends minus those who already got a matching
 * gift. onCreate then wires the buttons, fills the item header and attaches a grid adapter over
 * that list. Each grid cell is a FriendGiftItem that gets the caller's choose callback, and
 * clicking the Facebook button posts to the wall, then registers the post with the game server.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.GiftSendsData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserFacebookData;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.SystemStatisticManager;
import com.elravo.mmandroid.social.SocialPost;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsGiftWindow extends BaseWindow implements View.OnClickListener{
	/**
	 * Request text built on each Facebook button click from the localized template and the item
	 * title.
	 */
	private String facebookMessage;
	private GridView friends = null;
	/**
	 * Item being gifted; 0 means no item, and initData then hides the header and shows the invite
	 * text.
	 */
	private int artikul_id = 0;
	private FriendGiftItem.OnChooseFriend callback = null;
	private List<UserSocialInfoData> friendsList = null;
	private List<UserFacebookData> fbList = null;
	/**
	 * Picks which list the adapter reads: fbList when true, friendsList otherwise.
	 */
	public boolean fb=false;
	@SuppressWarnings("unchecked")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public FriendsGiftWindow(Context context, HashMap<String,Object> data) {
		super(context,R.layout.dialog_friend_choose,false);
		MiscFuncs.scaleAll(view);
			// On a 552-pixel-high screen the content is shrunk to 97% and lifted by 20 pixels so
			// it fits.
			if(LiquidStorage.SCR_HEIGHT == 552)
			{
					findViewById(R.id.maincontent).setScaleX(0.97f);
					findViewById(R.id.maincontent).setScaleY(0.97f);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)((RelativeLayout)findViewById(R.id.maincontent)).getLayoutParams();
					lp.topMargin = -20;
					findViewById(R.id.maincontent).setLayoutParams(lp);
				}
		if (data!=null)
		{
			if (data.containsKey("artikulId"))
				artikul_id = (Integer) data.get("artikulId");
			if (data.containsKey("callback"))
				callback =  (FriendGiftItem.OnChooseFriend) data.get("callback");
			boolean isBag = false;
			if (data.containsKey("isBag"))
				isBag = (Boolean) data.get("isBag");
			if(data.containsKey("fb"))
			 {
				findViewById(R.id.frameLayout2).setVisibility(View.VISIBLE);
			 }
			if (data.containsKey("friendsList"))
				friendsList = (List<UserSocialInfoData>) data.get("friendsList");
			if (friendsList == null)
			{
				// Copying into a new list keeps the removals below from changing
				// FriendStorage.socialInfoList.
				friendsList = new ArrayList<UserSocialInfoData>(FriendStorage.socialInfoList);
				boolean needToRemove = true; 
				if (artikul_id > 0)
				{
					ArtikulData artData = ArtikulStorage.getArtikul(artikul_id);
					if (artData != null)
					{
						// For egg items nobody is filtered out, so friends who already got a gift
						// are still offered.
						if (artData.isEgg())
							needToRemove = false;
					}
				}
				//remove friends if we have sent gift for them
				if (needToRemove)
				{
					ArrayList<UserSocialInfoData> toRemoveList = new ArrayList<UserSocialInfoData>();
					// Each sent gift is checked against each friend. With isBag only type 1 gifts
					// count, otherwise only gifts of any other type. For example, a friend with id
					// 7 and sent gifts {toUserId 7, type 1} and {toUserId 7, type 2} is removed
					// when isBag is false, through the type 2 gift.
					for(GiftSendsData alreadySentGift: GiftStorage.giftSendsList)
					{
						for(int i=0;i<friendsList.size();i++)
						{
							if(isBag){
								if(friendsList.get(i).id == alreadySentGift.toUserId && alreadySentGift.type==1)
								{
									toRemoveList.add(friendsList.get(i));
								}
							}
							else{
								if(friendsList.get(i).id == alreadySentGift.toUserId && alreadySentGift.type!=1)
								{
									toRemoveList.add(friendsList.get(i));
								}
							}
						}
					}
					if (!toRemoveList.isEmpty())
					{
						// A friend matched by several gifts is listed more than once here. The
						// later remove calls find nothing and leave the list as it is.
						for(UserSocialInfoData userSocialInfoData: toRemoveList)
						{
							friendsList.remove(userSocialInfoData);
						}
					}
					toRemoveList.clear();
				}
			}
			Log.d("FriendsGiftWindow", "input artikulId = "+artikul_id);
		} 
		// Covers both a missing data map, where friendsList stays null, and a list emptied by the
		// filter.
		if(friendsList == null || (friendsList != null && friendsList.size() == 0))
		{
			((TextView)findViewById(R.id.forever_alone)).setText(Lang.text("empty_friends_tab_empty_text"));
			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Listeners, texts and the grid are set up here, after the constructor has finished
		// building friendsList.
		initListener();
		initData();
		initFriendGrid();
		SoundManager.playFX("Music_Information_window");
	}
	
	private void initListener()
	{
		((Button)findViewById(R.id.bttn_close)).setOnClickListener(this);
		((Button)findViewById(R.id.ok_button)).setOnClickListener(this);
		((Button)findViewById(R.id.postFB_button)).setOnClickListener(this);
	}
	
	private void initData()
	{
		((Button)findViewById(R.id.ok_button)).setText(Lang.text("orw.closeBtn"));
		((Button)findViewById(R.id.postFB_button)).setText(Lang.text("fb.request.button"));

		if (artikul_id == 0)
		{
			findViewById(R.id.dialog_friend_gift_name).setVisibility(View.GONE);
			findViewById(R.id.dialog_friend_gift_image).setVisibility(View.GONE);
			((TextView)findViewById(R.id.dialog_friend_speech_bubble)).setText(Lang.text("invite.for.kill"));
		}
		else 
		{
			ArtikulData artikul = ArtikulStorage.getArtikul(artikul_id);
			((TextView)findViewById(R.id.dialog_friend_speech_bubble)).setText(artikul != null ? Lang.text(artikul.description) : "");
			((TextView)findViewById(R.id.dialog_friend_gift_name)).setText(artikul != null ? Lang.text(artikul.title) : "");
			((Button)findViewById(R.id.ok_button)).setText(Lang.text("orw.closeBtn"));
			// With no artikul found, an empty file name is passed to the image loader.
			LoaderImageView.LoaderImageViewToExist((ImageView)findViewById(R.id.dialog_friend_gift_image),artikul != null ? artikul.getFullFileName() : "");
		}
	}
	
	private void initFriendGrid()
	{
		friends = (GridView)findViewById(R.id.friends_grid);
		friends.setAdapter(new FriendsGiftAdapter(this));
	}
	
	@Override
	public void onClick(View v) {
		// The base window's click handling runs first, then this class checks for its own buttons.
		super.onClick(v);
		if (v.getId() == R.id.postFB_button)
		{
			final int entity_id = artikul_id;  // id плюшки
			 
			ArtikulData artikul = ArtikulStorage.getArtikul(artikul_id);
			facebookMessage = String.format(Lang.text("fb.request"), artikul != null ? Lang.text(artikul.title) : "");
			final FacebookConnector facebook = LiquidStorage.getMapActivity().facebook;
			if (facebook.isSessionValid())
			{
				
				Log.d("fb|FriendsGiftWindow","qudid="+DeviceUuidFactory.getDeviceGuid() +"_"+DeviceUuidFactory.getDeviceUuid()+"_"+SystemStatisticManager.getIMEI());
				// Post id made from the Facebook id and current time. It goes both into the post
				// link and to the server, so the two refer to the same post.
				final String postId = UserStorage.facebookId+"_"+MiscFuncs.getSystemTime();
				Bundle parameters = new Bundle();
				parameters.putString("picture", SocialPost.getPictureURL("MHouse_facebook_intro.png"));
				parameters.putString("link", "http://gamehost.example/pub/fb.php?user_id="+UserStorage.facebookId +"&qudid="+DeviceUuidFactory.getDeviceGuid() +"_"+DeviceUuidFactory.getDeviceUuid()+"_"+SystemStatisticManager.getIMEI()+"&post_id="+postId+"&item_id="+entity_id);
				parameters.putString("name", Lang.text("wall_pos.0.wall.header"));
				// A tab character is sent as the caption instead of leaving it empty.
				parameters.putString("caption", "\t");
				parameters.putString("description", facebookMessage);
				parameters.putString("MyFBid", UserStorage.facebookId);
				
				facebook.postMessageOnWall(parameters, 
						new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() == null)
						{
							// The server is told about the wish only after Facebook reports no
							// error; a failed post is dropped silently.
							NetworkProtocol.wallGiftWishAddFB(UserStorage.facebookId, entity_id, "ASK_ARTIKUL", postId, new IHTTPCallback() {
								@Override
								public void httpCallback(HashMap<String, Object> data) {
									// The request dialog is hidden whatever the status, and an
									// error status shows the server's textError to the player.
									RequestManager.RequestManagerImpl.get().hideDialog();		
									if (data.get("status").equals("error"))
									{
										Log.d("post_fb", "Bad response status: " + data.toString());
										MessageBox.showMessage((String)data.get("textError"));
									}
								}
							});
						}
					}
				});
			}
			else 
			{
				LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener() {						 
					@Override
					public void onAuthSucceed() {
						// After a successful login the same button click is handled again, this
						// time with a valid session.
						onClick(findViewById(R.id.postFB_button));
					}
					@Override
					public void onAuthFail(String error) {
						Log.d("fb|FriendsGiftWindow","onAuthFail error=" + error);						
					}
				});
			}
			// The window closes right after the post or login starts, without waiting for either
			// callback.
			this.dismiss();
			SoundManager.playFX("Music_Information_window");
		}
		else if (v.getId() == R.id.ok_button)
		{
			this.dismiss();
		}
	}
	
	private class FriendsGiftAdapter extends BaseAdapter
	{
		private FriendsGiftWindow window;
		public FriendsGiftAdapter(FriendsGiftWindow window)
		{
			this.window = window;
		}
		@Override
		public int getCount() {
			// Row count and items come from the list chosen by fb at each call.
			return fb?fbList.size():friendsList.size();
		}

		@Override
		public Object getItem(int position) {
			return fb?fbList.get(position):friendsList.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			FriendGiftItem friendGiftItem;
			// A recycled view is reused as a FriendGiftItem and only its data is replaced. A new
			// cell is built only when none is passed in.
			if(view == null)
				friendGiftItem = new FriendGiftItem(LiquidStorage.getCurrentActivity(),window,callback);
			else 
			{
				friendGiftItem = (FriendGiftItem)view;
			}
			friendGiftItem.setData(getItem(position));
			return friendGiftItem;
		}
		
	}
}

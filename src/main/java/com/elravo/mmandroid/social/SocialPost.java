/*
 * Builds the texts, picture choice and analytics reason for a social share, then publishes them to
 * Facebook, Twitter and VK. Each post method looks up localized strings through PostType keys and
 * fills the shared message fields. It then opens a SocialNetPostWindow that shows the in-game text
 * and is given this object as its implementation. The prepare methods fill the same fields without
 * opening a window. onPost later reads those fields and posts to each network whose flag is set.
 * Successful posts are reported to DevToDev with the stored reason, and the Facebook wall post and
 * VK success also dispatch game events.
 */
package com.elravo.mmandroid.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.facebook.Request;
import com.facebook.Response;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.facebook.opengraph.OpenGraphManager;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.anddev.andengine.util.MathUtils;

import twitter4j.Status;
import twitter4j.TwitterAdapter;

public class SocialPost implements SocialNetPost.PostImplementation
{
	private static final String TAG = SocialPost.class.getSimpleName();

	/**
	 * File names appended to getPictureURL's address for the Facebook picture; the quest and
	 * phenomenon posts reuse the intro image, and wish and gift share one file.
	 */
	public static final String PICTURE_INTRO = "MHouse_facebook_intro.png";
	private static final String PICTURE_LEVEL = "facebook_lvlup.png";
	private static final String PICTURE_QUEST = PICTURE_INTRO;
	private static final String PICTURE_COLLECTION  = "facebook_collection.png";
	private static final String PICTURE_ROOM = "facebook_roomopened.png";
	private static final String PICTURE_PHENOMENON = PICTURE_INTRO;
	private static final String PICTURE_WISH = "facebook_gift.png";
	private static final String PICTURE_GIFT = "facebook_gift.png";

	/**
	 * Asset paths for the VK image; postOnVkontakte inserts a number before the .jpg extension
	 * before loading them locally.
	 */
	private static final String PICTURE_VK_LEVEL  = "gfx/posts/vk_post_level.jpg";
	private static final String PICTURE_VK_QUEST  = "gfx/posts/vk_post_quest.jpg";
	
	/**
	 * Each constant carries the key prefix of its localized texts, and getData derives every
	 * lookup key from it.
	 */
	public static enum PostType
	{
		LEVEL_UP ("wall_pos.1"),
		LEVEL_UP_ENLIGHT ("wall_pos.100"),
		OPEN_ROOM ("wall_pos.2"),
		GATHER_SET ("wall_pos.4"),
		QUEST_FINISHED ("wall_pos.5", 0),
		WISHLIST ("wall_pos.13", 0),
		PHENO_AWAY ("wall_pos.7", 0),
		GIFT ("wall_pos.14"),
		TUTOR ("wall_pos.18");
		
		private final String id;
		
		private PostType(String id, int count)
		{
			this.id = id;
		}
		private PostType(String id)
		{
			this(id, 2);
		}
		
		/**
		 * Example: GIFT's prefix wall_pos.14 gives game key wall_pos.14.game, header key
		 * wall_pos.14.wall.header and message key wall_pos.14.wall.body.
		 */
		public PostData getData()
		{
			PostData data = new PostData();
			 
			data.gameId = id + ".game";
			data.headerId = id + ".wall.header";
			data.messageId = id + ".wall.body";
			
			return data;
		}
		
		@Override
		public String toString()
		{
			return "[" + id + "]";
		}
	}

	/**
	 * Holds the three keys from PostType.getData, and the getters resolve them through Lang.text.
	 * The Twitter and VK getters add a suffix to the message key, so GIFT's VK text key is
	 * wall_pos.14.wall.body.vk.
	 */
	public static class PostData
	{
		public  String messageId;
		public String gameId;
		public  String headerId;

		public  String getTwitterText()
		{
			return Lang.text(messageId + ".twitter");
		}
		public  String getFacebookText()
		{
			return Lang.text(messageId);
		}
		public  String getVkText()
		{
			return Lang.text(messageId + ".vk");
		}
		public String getGameText()
		{
			return Lang.text(gameId);
		}

		public  String getHeaderText()
		{
			return Lang.text(headerId);
		}
	}

	public SocialPost(Context context)
	{
		this.context = context;
	}
	
	/**
	 * The message, header and picture fields below are overwritten by each post or prepare call
	 * and read when onPost runs, so they reflect the latest call on this instance. vkMessage holds
	 * a fixed test text and link until a call replaces it.
	 */
	private Context context;
	private String gameMessage;
	private String facebookMessage;
	private String vkMessage = "Тестовое сообщение. http://short.example/vkzd_post";
	private String twitterMessage;
	private String headerMessage;
	private String picture;
	private String pictureVK;
	
	/**
	 * Set only by the prepare methods and never cleared here. While it is non-null, Facebook posts
	 * from this instance go through Open Graph instead of a wall post with a picture.
	 */
	private PostType facebookPostType = null;
	
	/**
	 * Reason tag given to DevToDev on each successful post; always one of the SN_REASON constants.
	 */
	private String devStatPostReason;

	/**
	 * Each flag selects one network independently, and the networks are tried in the order
	 * Facebook, Twitter, VK.
	 */
	public void onPost(FacebookConnector facebook, boolean facebookAdd, TwitterConnector twitter, boolean twitterAdd, boolean vkontakeAdd)
	{
		if(facebookAdd)
		{
			postOnFacebook(facebook);
		}
		if(twitterAdd)
		{
			postOnTwitter(twitter);
		}
		if(vkontakeAdd)
		{
			postOnVkontakte();
		}
	}

	private void postOnFacebook(FacebookConnector facebook)
	{
		Log.d("fb|SocialPost", "postOnFacebook facebookPostType=" + facebookPostType);
		// Open Graph path: facebookMessage holds only the level number or quest title here, not
		// full text. A type other than LEVEL_UP or QUEST_FINISHED posts nothing.
		if(facebookPostType != null)
		{
			if(facebookPostType.equals(PostType.LEVEL_UP))
			{
				OpenGraphManager.postIncreaseLevel(facebookMessage);
			}
			else if(facebookPostType.equals(PostType.QUEST_FINISHED))
			{
				OpenGraphManager.postCompleteQuest(facebookMessage);
			}
		}
		else
		{
			// Wall post path: the description is the formatted Facebook text, and the picture file
			// name is turned into a locale-specific address by getPictureURL. The request goes
			// through the map activity's facebook connector, not the one passed in.
			Bundle params = new Bundle();
			params.putString("picture", getPictureURL(picture));
			params.putString("link", "http://short.example/aqfb_MM");  
			params.putString("name", headerMessage);
			params.putString("caption", "\t");
			params.putString("description", facebookMessage);

			LiquidStorage.getMapActivity().facebook.postMessageOnWall(params, new Request.Callback() 
			{
				@Override
				public void onCompleted(Response response) 
				{
					// Only an error-free response counts: POST_FACEBOOK is then dispatched and the
					// share is reported with the stored reason, while failures are dropped without
					// notice.
					if(response.getError() == null)
					{
						Log.d("fb|SocialPost", "postOnFacebook no error");
						GameEvents.dispatchEvent(GameEvents.Events.POST_FACEBOOK);
						
						DevToDev.socialNetworkPost(SocialNetwork.Facebook, devStatPostReason);
					}
				}
			});
		}
	}

	private void postOnTwitter(TwitterConnector twitter)
	{ 
		// Analytics are reported only when Twitter confirms the status update, and no game event
		// is dispatched for Twitter.
		twitter.postMessage(twitterMessage, new TwitterAdapter()
		{
			@Override
			public void updatedStatus(Status status)
			{
				DevToDev.socialNetworkPost(SocialNetwork.Twitter, devStatPostReason);
			}
		});
	}

	private void postOnVkontakte()
	{
		// On success the share is reported and POST_VK is dispatched; on failure nothing happens.
		VKManager.VKPostListener listener = new VKManager.VKPostListener()
		{
			@Override
			public void onPostSuccess() 
			{
				//success
				DevToDev.socialNetworkPost(SocialNetwork.Vk, devStatPostReason);
				GameEvents.dispatchEvent(GameEvents.Events.POST_VK);
			}
			
			@Override
			public void onPostFailure() 
			{
			}
		};
		
		Bitmap bitmap = null;
		
		try
		{

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 decodes without alpha at two bytes per pixel, half the memory of ARGB_8888
			// for the uploaded image.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// MathUtils.random(1, 1) always yields 1, so vk_post_level.jpg becomes
			// vk_post_level1.jpg.
			int postRandom = MathUtils.random(1,1);
			
			// pictureVK is set only by the prepare methods. When it is null this line throws, the
			// catch below takes the exception, and the post falls back to text only.
			String pic_adj = pictureVK.replace(".jpg", postRandom + ".jpg");
			Log.d("vk|post", "picName=" + pic_adj);
			bitmap = MiscFuncs.loadBitmapFromAsset(pic_adj, options);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
			
		// A missing asset or any load failure leaves bitmap null, so VK gets a text-and-link post
		// instead of an image post.
		if(bitmap == null)
		{
			VKManager.get().postToWall(vkMessage, "http://short.example/vkzd_post", listener);
		}
		else
		{
			VKManager.get().postImageOnWall(vkMessage, "http://short.example/vkzd_post", bitmap, listener);
		}
	}
	
	@SuppressWarnings("unused")
	private byte[] compress(Bitmap image) 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		return bos.toByteArray();
	}	

	/**
	 * The window shows gameMessage and receives this object as its post implementation, so it must
	 * be opened only after the message fields are filled.
	 */
	private void showWallPostWindow()
	{
		SocialNetPostWindow win = new SocialNetPostWindow(this.context, null, this);
		win.setMessage(gameMessage);
		DialogManager.getInstance().showDialog(win, DialogManager.ShowPolicy.getDefaultTouchPolicy());		
	}
	
	/**
	 * Formats the set's localized title into the Facebook, VK and game texts, while the Twitter
	 * text stays unformatted. An unknown set id logs an error and returns before any field
	 * changes.
	 */
	public void postSetCharge(int dataId)
	{
		SetData setData = SetStorage.getSet(dataId);
		if(setData == null)
		{
			Log.e(TAG, "There is no set data with id=" + dataId);
			return;
		}
		String setName = Lang.text(setData.title);
		PostData pos = PostType.GATHER_SET.getData();
		this.twitterMessage = pos.getTwitterText();
		this.facebookMessage = String.format(pos.getFacebookText(), setName);
		this.vkMessage = String.format(pos.getVkText(), setName);
		this.gameMessage = String.format(pos.getGameText(), setName);
		headerMessage = pos.getHeaderText();
		picture = PICTURE_COLLECTION;
		
		devStatPostReason = SN_REASON_COLLECTION_CHARGED;
		
		showWallPostWindow();
	}
	
	public void postRoomOpen(int roomId)
	{
		String roomTitle = Lang.text(RoomDataStorage.getRoom(roomId).title);
		PostData pos = PostType.OPEN_ROOM.getData();
		this.twitterMessage = pos.getTwitterText();
		this.facebookMessage = String.format(pos.getFacebookText(), roomTitle);
		this.vkMessage = String.format(pos.getVkText(), roomTitle);
		this.gameMessage = String.format(pos.getGameText(), roomTitle);
		headerMessage = pos.getHeaderText();
		picture = PICTURE_ROOM;
		
		devStatPostReason = SN_REASON_OTHER;
		
		showWallPostWindow();
	}
	
	/**
	 * Joins the titles of known articles with commas and skips ids ArtikulStorage does not return:
	 * ids for A, an unknown one and C give "A, C". If nothing is left, it returns without changing
	 * fields or opening the window.
	 */
	public void postWishList(ArrayList<Integer> wishList)
	{
		String wishListString = "";
		for (Integer artikulId : wishList)
		{
			ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
			if(artikul != null)
			{
				wishListString += (wishListString.length() > 0 ? ", " : "") + Lang.text(artikul.title);
			}
		}
		if(wishListString.length() == 0)
		{
			return;
		}
		PostData pos = PostType.WISHLIST.getData();
		this.twitterMessage = pos.getTwitterText();
		this.facebookMessage = String.format(pos.getFacebookText(), wishListString);
		this.vkMessage = String.format(pos.getVkText(), wishListString);
		// Unlike the other post types, the game text takes no argument here.
		this.gameMessage = pos.getGameText();
		headerMessage = pos.getHeaderText();
		picture = PICTURE_WISH;
		
		devStatPostReason = SN_REASON_HELP_REQUEST;
		
		showWallPostWindow();
	}
	
	/**
	 * Takes no argument, so every text is used as stored, and it reuses the gift picture for the
	 * Facebook post.
	 */
	public void postTutorPassed()
	{
		PostData pos = PostType.TUTOR.getData();
		this.twitterMessage = pos.getTwitterText();
		this.facebookMessage = pos.getFacebookText();
		this.vkMessage = pos.getVkText();
		this.gameMessage = pos.getGameText();
		headerMessage = pos.getHeaderText();
		picture = PICTURE_WISH;
		
		devStatPostReason = SN_REASON_OTHER;
		
		showWallPostWindow();
	}
	
	/**
	 * Resolves the article name for the texts and the friend's nickname; the article name goes
	 * into the game text in every case.
	 */
	public void postGift(int artikulId, int userId)
	{
		// get artikul name
		String artikulName = Lang.text(ArtikulStorage.getArtikul(artikulId).title);
		
		// get user data or set it to ""
		UserSocialInfoData userData = FriendStorage.getFriendUserSocialInfo(userId);
		// A friend with no social info gets an empty name.
		String userName = "";
		if(userData == null)
		{
			userName = "";
		}
		else
		{
			userName = FriendStorage.getFriendUserSocialInfo(userId).nickname;
		}
		
		
		PostData pos = PostType.GIFT.getData();
		this.twitterMessage = pos.getTwitterText();
		// GIFT.getData always yields message key wall_pos.14.wall.body, so this branch runs and
		// the Facebook and VK texts are formatted with the article name alone.
		if((pos.messageId.equals("wall_pos.14.wall.body")))
		{
			this.facebookMessage = String.format(pos.getFacebookText(), artikulName);
			this.vkMessage = String.format(pos.getVkText(), artikulName);
		}
		else
		{		
			this.facebookMessage = String.format(pos.getFacebookText(), userName, artikulName);
			this.vkMessage = String.format(pos.getVkText(), userName, artikulName);
		}
		this.gameMessage = String.format(pos.getGameText(), artikulName);
		headerMessage = pos.getHeaderText();
		picture = PICTURE_GIFT;
		
		devStatPostReason = SN_REASON_OTHER;
		
		showWallPostWindow();
	}
	
	/**
	 * Looks up the phenomenon title by id and formats it into every text except the Twitter one.
	 */
	public void postPhenomenon(int fenomenId)
	{
		String fenomenTitle = Lang.text(RoomDataStorage.getFenomen(fenomenId).title);
		PostData pos = PostType.PHENO_AWAY.getData();
		this.twitterMessage = pos.getTwitterText();
		this.facebookMessage = String.format(pos.getFacebookText(), fenomenTitle);
		this.vkMessage = String.format(pos.getVkText(), fenomenTitle);
		this.gameMessage = String.format(pos.getGameText(), fenomenTitle);
		headerMessage = pos.getHeaderText();
		picture = PICTURE_PHENOMENON;
		
		devStatPostReason = SN_REASON_OTHER;
		
		showWallPostWindow();	
	}

	/**
	 * Fills the fields for a level post without opening a window. LEVEL_UP uses the player level,
	 * and any other type falls through to the enlight texts and enlight level. Both branches mark
	 * Facebook as LEVEL_UP, so Facebook receives only the number through Open Graph. gameMessage
	 * is not set here.
	 */
	public void preparePost(PostType type)
	{
		String effectPicture = null;
		
		if(type == PostType.LEVEL_UP)
		{
			PostData pos = PostType.LEVEL_UP.getData();
			this.twitterMessage = String.format(pos.getTwitterText(), UserStorage.getLevel());
			this.facebookPostType = PostType.LEVEL_UP;
			this.facebookMessage = "" + UserStorage.getLevel();
			this.vkMessage = String.format(pos.getVkText(), UserStorage.getLevel());
			headerMessage = pos.getHeaderText();
			picture = PICTURE_LEVEL;
			effectPicture = PICTURE_VK_LEVEL;
			
			devStatPostReason = SN_REASON_LEVELUP;
		}
		else
		{
			PostData pos = PostType.LEVEL_UP_ENLIGHT.getData();
			this.twitterMessage = String.format(pos.getTwitterText(), UserStorage.getLevelManager().getEnlightLevel());
			this.facebookPostType = PostType.LEVEL_UP;
			this.facebookMessage = "" + UserStorage.getLevelManager().getEnlightLevel();
			this.vkMessage = String.format(pos.getVkText(), UserStorage.getLevelManager().getEnlightLevel());
			headerMessage = pos.getHeaderText();
			picture = PICTURE_LEVEL;
			effectPicture = PICTURE_VK_LEVEL;
			
			devStatPostReason = SN_REASON_LEVELUP;
		}
		
		pictureVK = effectPicture;
	}
	
	/**
	 * Fills the fields for a finished quest without opening a window. Facebook gets the raw title
	 * through Open Graph, Twitter and VK format it into their texts, and VK uses the quest image.
	 */
	public void prepareQuestFinished(String questTitle)
	{
		PostData pos = PostType.QUEST_FINISHED.getData();
		this.twitterMessage = String.format(pos.getTwitterText(), questTitle);
		this.facebookPostType = PostType.QUEST_FINISHED;
		this.facebookMessage = questTitle;
		this.vkMessage = String.format(pos.getVkText(), questTitle);
		headerMessage = pos.getHeaderText();
		picture = PICTURE_QUEST;
		pictureVK = PICTURE_VK_QUEST;
		
		devStatPostReason = SN_REASON_QUEST;
	}
	
	/**
	 * Builds the picture address from a fixed base, the locale code from MiscFuncs and the file
	 * name, so facebook_gift.png is looked up under the current locale's folder.
	 */
	public static String getPictureURL(String picture)
	{
		return "http://socsrv.example/cont_bundle/facebook/" + MiscFuncs.getUrlLocaleCode() + "/" + picture;
	}
	
	/**
	 * Reason tags passed to DevToDev. Each post method picks one per share, and room, gift,
	 * tutorial and phenomenon posts all use "other".
	 */
	private static final String SN_REASON_LEVELUP = "levelup";
	private static final String SN_REASON_COLLECTION_CHARGED = "colch";
	private static final String SN_REASON_OTHER = "other";
	private static final String SN_REASON_HELP_REQUEST = "help";
	private static final String SN_REASON_QUEST = "quest";
}

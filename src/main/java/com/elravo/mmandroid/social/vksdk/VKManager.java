/*
 * Wraps the VK Android SDK in a singleton for the game. It logs in, posts text or an uploaded
 * photo to the user's wall, checks membership in a fixed group and joins it, fetches the user's
 * profile and friends, sends app invites, and caches avatars. Login takes two steps. login()
 * stores one listener and starts the SDK flow, and the host activity must then pass its result to
 * onActivityResult, which calls that listener. Request results go back to the SettingsWindow or
 * VKFriendsInviteWindow passed in. Several requests read VKAccessToken.currentToken(), so they
 * expect an earlier successful login.
 */
package com.elravo.mmandroid.social.vksdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.SettingsWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class VKManager {
	private static final String TAG = "VK";
	/**
	 * Key under which a successful login is saved in the user skill storage. isWasLoggedIn checks
	 * only whether the key is present.
	 */
	private static final String SKILL_WAS_LOGIN = "SKILL_WAS_VK_LOGIN";
    /**
     * Sent as the group_id parameter by both enterToGroup and isInGroup.
     */
    private static final String ZD_GROUP_ID = "20954489";
	
	/**
	 * Created by the first get() call and reused after that.
	 */
	private static VKManager instance = null;
	
	/**
	 * Starts as true only when the locale is exactly "ru". setSupported can override it.
	 */
	private boolean supported = false;
	
	/**
	 * Only one listener is kept. Each login made while online replaces it, and askLoginVK passes
	 * null, so that login reports to no one.
	 */
	private VKLoginListener loginListener = null;
	
	/**
	 * Run through runOnUiThread after a wall post succeeds, so the Toast is created on the main
	 * thread.
	 */
	private Runnable successRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Toast.makeText(LiquidStorage.getCurrentActivity(), Lang.text("android.vk.success"), Toast.LENGTH_LONG).show();
		}
	};
	
	public static VKManager get(){
		if(instance == null)
		{
			instance = new VKManager();
		}
		
		return instance;
	}

	public interface VKPostListener {
        void onPostSuccess();
        void onPostFailure();
    }

	public interface VKLoginListener {
		void onSuccess(String user_id);
		void onFailure();
	}
	
	private VKManager(){
		supported = Lang.getLocale().equals("ru");
	}

	private static final String[] SCOPES = {
			"friends",
			"photos",
			"wall",
			"notify",
			"offline",
			"groups"};

	/**
	 * Returns true only when an active network exists and is connected or connecting.
	 */
	private boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager)LiquidStorage.getActivity().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public void login(VKLoginListener listener) {
		// When offline, only a message is shown. The stored listener is neither called nor
		// replaced.
		if(!isOnline()){
			MessageBox.showMessage(Lang.text("soc.err"));
		}
		else	{
			loginListener = listener;
			VKSdk.login(LiquidStorage.getActivity(), SCOPES);
		}
	}

	/**
	 * The host activity must call this from its own onActivityResult. The SDK then reports the
	 * login outcome through the callback below.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
				@Override
				public void onResult(VKAccessToken res) {
					Log.d(TAG, "" );

					if (loginListener != null)
						loginListener.onSuccess(res.userId);

					// отправка подключения соцсети в аналитику
					DevToDev.socialNetworkConnect(SocialNetwork.Vk);

					// Saves the login for good, so isWasLoggedIn stays true even after logout.
					UserSkillData.UserSkillStorage.get().saveSkill(SKILL_WAS_LOGIN, 1L);
					// --- если зафиксировали что завершили квест -----
					HashMap<String,Object> out = new HashMap<String,Object>();

					// The result of Quest.check_quest_fin is sent to BaseCommand.success under the
					// key fin_quests.
					out.put("fin_quests", Quest.check_quest_fin(0 , null));

					BaseCommand.success(out);
				}

				@Override
				public void onError(VKError error) {
					logError(error);
					if (loginListener != null)
						loginListener.onFailure();
				}
			});

	}



	public boolean isWasLoggedIn(){
		return UserSkillData.UserSkillStorage.get().getSkill(SKILL_WAS_LOGIN) != null;
	}
	
	public void setSupported(boolean value){
		supported = value;
	}
	
	public boolean isSupported() {
		return supported;
	}
	
	public boolean isLoggedIn(){
		return VKSdk.isLoggedIn();
	}
	
	public void logout(){
		VKSdk.logout();
	}

	/**
	 * Logs the error fields, and also the stack trace of httpError when one is present.
	 */
	private void logError(final VKError error){
		Log.e(TAG, "error="+error.toString());
		Log.e(TAG, "error="+error.errorMessage + " reason="+error.errorReason+ " code="+error.errorCode);
		if(error.httpError!=null)
		{
			Log.e(TAG, "Error in request or upload", error.httpError);
		}
	}

	/**
	 * Read from the private "vk" preferences file, and false when the key was never written.
	 */
	public boolean isWasOffVK()
	{
		SharedPreferences prefs = LiquidStorage.getActivity().getApplication().getSharedPreferences("vk", Context.MODE_PRIVATE);
		return prefs.getBoolean("was_off_vk", false);
	}

	public void setWasOffVK(boolean value)
	{
		SharedPreferences prefs = LiquidStorage.getActivity().getApplication().getSharedPreferences("vk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit() writes the value synchronously.
		editor.putBoolean("was_off_vk", value).commit();
	}

	/**
	 * Shows a yes/no dialog. Status 1 starts a login with no listener, so only the skill save,
	 * analytics and quest check in onActivityResult follow.
	 */
	public void askLoginVK()
	{
		final MessageBox.Builder builder = new MessageBox.Builder(LiquidStorage.getCurrentActivity());
		builder.setMessageColor(R.color.black);
		builder.setTitle(Lang.text("soc_timecheatMessageTitle"));
		builder.setMessage(Lang.text("ask.vk.relogin"));
		builder.setTextOk(Lang.text("yes_word"));
		builder.setTextCancel(Lang.text("no_word"));
		builder.setListener(new MessageBox.MessageBoxListener() {
			@Override
			public void onClose(int status) {
				if(status == 1)
					VKManager.get().login(null);
				}
		});
		builder.show();
	}
	
	/**
	 * When not logged in, this starts a login whose onSuccess calls postToWall again with the same
	 * arguments, so the post happens once a token exists. When login fails, nothing more is done.
	 */
	public void postToWall(final String message, final String link, final VKPostListener postListener){
		Log.d(TAG, "postToWall");
		if(get().isLoggedIn() == false)
		{
			get().login(new VKLoginListener()
			{
				@Override
				public void onSuccess(String user_id)
				{
					postToWall(message, link, postListener);
				}

				@Override
				public void onFailure() {

				}
			});
		}
		else
		{
			// Without a link the attachments parameter is null. A link becomes a list with one
			// entry.
			Collection<String> attach = null;
			if(link!=null)
			{
				attach =  new ArrayList<String>();
				attach.add(link);
			}

			VKRequest request = VKApi.wall().post(VKParameters.from("owner_id", VKAccessToken.currentToken().userId,
					"message", message,
					"attachments", attach));
			// Lets the SDK retry the request up to three times.
			request.attempts = 3;
			request.executeSyncWithListener(new VKRequest.VKRequestListener()
			{
				@Override
				public void onComplete(VKResponse response)
				{
					super.onComplete(response);
					LiquidStorage.getCurrentActivity().runOnUiThread(successRunnable);
					if(postListener!=null)
					{
						postListener.onPostSuccess();
					}
				}

				@Override
				public void onError(VKError error)
				{
					super.onError(error);
					logError(error);
					if(postListener!=null)
					{
						postListener.onPostFailure();
					}
				}
			});
		}
	}
	
	/**
	 * Uploads the bitmap as a JPEG at quality 0.9 to the current user's wall. It then attaches the
	 * first returned photo and the link and hands both to makePost. When the upload response is
	 * not a VKPhotoArray, no post is made and postListener is not called.
	 */
	public void postImageOnWall(final String message, final String link, Bitmap photo, final VKPostListener postListener){
		Log.d(TAG, "postImageOnWall");

		// Parses the current token's userId as a long, so this needs a logged-in user.
		VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(photo, VKImageParameters.jpgImage(0.9f)),  Long.parseLong(VKAccessToken.currentToken().userId), 0);
		request.attempts = 3;
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
			    if (response.parsedModel instanceof VKPhotoArray) {
			        VKPhotoArray images = (VKPhotoArray) response.parsedModel;
			        VKApiPhoto photoModel = images.get(0);

		            VKAttachments attach = new VKAttachments(photoModel);
		            attach.add(new VKApiLink(link));

		            makePost(attach, message, postListener);
			    }
			}
			
			@Override
			public void onError(VKError error) {
				super.onError(error);
				logError(error);
				if(postListener!=null){
					postListener.onPostFailure();
				}
			}
		});

	}
	
	private void makePost(VKAttachments attachments, String message, final VKPostListener postListener){
		Log.d(TAG, "makePost");
		
        VKRequest post = VKApi.wall().post(VKParameters.from("owner_id", VKAccessToken.currentToken().userId,
                "attachments", attachments, "message", message));
        // Parses the response as a VKWallPostResult.
        post.setModelClass(VKWallPostResult.class);
        post.executeSyncWithListener(new VKRequest.VKRequestListener(){
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);	
				LiquidStorage.getCurrentActivity().runOnUiThread(successRunnable);
				if(postListener!=null){					
					postListener.onPostSuccess();
				}
			}
			
			@Override
			public void onError(VKError error) {
				logError(error);
				if(postListener!=null){
					postListener.onPostFailure();
				}
			}
        });
	}
	

	/**
	 * On success, marks the group as joined in the settings window and then opens the group page.
	 * Errors are only logged.
	 */
	public void enterToGroup(final SettingsWindow settingsWindow)
	{
		VKRequest request = VKApi.groups().join(VKParameters.from("group_id", ZD_GROUP_ID));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				settingsWindow.updateGroup(true);
				VKManager.get().openGroupInBrowser();
			}
			@Override
			public void onError(VKError error) {
				logError(error);
			}
		});
	}

	// Проверяем находится ли мы в группе.
	public void isInGroup(final SettingsWindow settingsWindow)
	{
		VKRequest request = VKApi.groups().isMember(VKParameters.from("group_id", ZD_GROUP_ID, "user_id", VKAccessToken.currentToken().userId));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Log.d(TAG, "response="+response.responseString);
				// Checks the raw response text. "{"response":1}" gives true, and "{"response":0}"
				// has no 1, so it gives false.
				boolean inGroup = response.responseString.contains("1"); // responseString="{"response":1}"
				settingsWindow.updateGroup(inGroup);
			}
			@Override
			public void onError(VKError error) {
				logError(error);
			}
		});
	}
	
	/**
	 * Opens the group page with an ACTION_VIEW intent started from the main activity.
	 */
	public void openGroupInBrowser(){
		String url = "http://vk.com/public20954489";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        LiquidStorage.getActivity().startActivity(i);
	}

	/**
	 * Once fetched, the profile is cached here and reused by later getMe calls without a new
	 * request. Nothing in this class resets it.
	 */
	private VKApiUserFull me = null;
	public void getMe(final SettingsWindow settingsWindow)
	{
		if(me != null)
		{
			settingsWindow.updateVK(me);
		}
		else
		{
			VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,photo_50"));
			request.executeWithListener(new VKRequest.VKRequestListener()
			{
				@Override
				public void onComplete(VKResponse response)
				{
					super.onComplete(response);
					VKList<VKApiUserFull> list = (VKList<VKApiUserFull>) response.parsedModel;
					Log.w(TAG, "count=" + list.size());
					// The first user in the response is taken as the current user.
					me = list.get(0);
					settingsWindow.updateVK(me);
				}

				@Override
				public void onError(VKError error)
				{
					logError(error);
				}
			});
		}
	}

	public void getFriendsList(final VKFriendsInviteWindow window){
		Log.d(TAG, "getFriendsList");
	    // Requests the current user's friends together with name, contact and 50-pixel photo
	    // fields.
	    VKRequest request = VKApi.friends().get(VKParameters.from("owner_id", VKAccessToken.currentToken().userId, "fields", "id,first_name,last_name,contacts,site,nickname,photo_50"));
	    request.executeWithListener(new VKRequest.VKRequestListener() {
	        @Override public void onComplete(VKResponse response) {
	            super.onComplete(response);
	            Log.d(TAG, "getFriendsList response="+response.responseString);	    
            	VKList<VKApiUserFull> list = (VKList<VKApiUserFull>) response.parsedModel;	                
                int friendsCount = list.size();
                Log.w(TAG, "friendsCount="+friendsCount);
                
                // The window removes app users from this same list in place, so the log loop below
                // prints only the friends that remain.
                window.setFriendsList(list);
                
                for(VKApiUserFull user : list) {
                	Log.w(TAG, "nickname="+user.nickname+" first_name="+user.first_name+" last_name="+user.last_name + " photo_50=" + user.photo_50);
                }	               
	        }
	        @Override public void onError(VKError error) {
	        	logError(error);
	        }
	    });
	}		
	
	public void getAppUsers(final VKFriendsInviteWindow window){
		Log.d(TAG, "getAppUsers");
	    VKRequest request = VKApi.friends().getAppUsers(null);
	    // On success, passes the response's "response" array of user ids to window.loadFriends,
	    // which in turn calls getFriendsList. On error the failure is only logged, so the window
	    // gets no list.
	    request.executeSyncWithListener(new VKRequest.VKRequestListener() {
	        @Override public void onComplete(VKResponse response) {
	            Log.d(TAG, "getAppUsers response="+response.responseString);
	            try{
		            // If the JSON has no "response" array, the exception is caught and loadFriends
		            // is not called.
		            JSONArray jsonArray = response.json.getJSONArray("response");
		            window.loadFriends(jsonArray);
		            
	            }catch (Exception e) {e.printStackTrace();}           
	        }
	        @Override public void onError(VKError error) {
	        	logError(error);
	        }
	    });		
	}	
		
	public void sendAppInvite(int friendUserId, final VKFriendsInviteWindow window){
		Log.d(TAG, "sendAppInvite");
		String text = Lang.text("vk.send.invite");
		
        // Sends an apps.sendRequest of type invite with the localized text to one friend. The
        // response is only logged.
        VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from("user_id", friendUserId, "text", text, "type", "invite", "name", "zd_friend_invite"));
        request.executeWithListener(new VKRequest.VKRequestListener(){
			@Override public void onComplete(VKResponse response) {
				Log.d(TAG, "sendAppInvite response="+response.responseString);
			}
			@Override public void onError(VKError error) {
				logError(error);
			}
        });
	}

	/**
	 * Avatar cache keyed by user id. It is a synchronized map because the download threads write
	 * to it while the UI thread reads from it.
	 */
	private Map<Integer, Drawable> drawables = Collections.synchronizedMap(new HashMap<Integer,Drawable>());
	

	public void loadAvatar(final int id, final String url, final ImageView imageView)
	{
		// Sets the avatar as the image drawable, not as the background.
		loadAvatar(id, url, imageView, false);
	}
	
	public void loadAvatar(final int id, final String url, final ImageView imageView, final boolean background)
	{
		// A cached avatar is applied at once on the calling thread.
		if(drawables.containsKey(id))
		{
			Drawable ava = drawables.get(id);
			if(background)
			{
				imageView.setBackground(ava);
			}
			else
			{
				imageView.setImageDrawable(ava);
			}
		}
		else
		{		
			// download the avatar off the UI thread and cache it by user id
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// A null result is not cached, so the next call for that id downloads
						// again. Two calls made before the first download finishes both download,
						// and the later put replaces the earlier one.
						final Drawable dr = MiscFuncs.grabImageFromUrl(url);
						if(dr != null)
						{
							drawables.put(id, dr);
							// The view is updated on the main thread of the map activity.
							LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									if(background)
									{
										imageView.setBackground(dr);
									}
									else
									{
										imageView.setImageDrawable(dr);
									}
								}
							});
						}
					} catch (Exception e) { e.printStackTrace(); }
				}}).start();	
		}
	}
}

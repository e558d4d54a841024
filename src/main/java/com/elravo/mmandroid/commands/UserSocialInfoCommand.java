/*
 * Sends social requests (friend list, community list, friend add, friend delete, request answer)
 * through NetworkProtocol, and in each HTTP callback brings the in-memory FriendStorage lists and
 * the persisted UserSocialInfo records in line with the server's reply. Every callback first hides
 * the RequestManager dialog, then checks the response's "status" entry. It either reports failure
 * with the localized "textError" or parses the "response" payload. The OnSocialConnectionListener
 * given to the constructor is how callers learn the outcome; with the no-argument constructor,
 * results are only applied and logged. saveSocialInfo is a synchronous helper that persists one
 * record and, for the current user, relinks the user row to it.
 */
package com.elravo.mmandroid.commands;

import android.content.ContentValues;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.commands.serverlogic.UserSocialInfo;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSocialInfoCommand {

  //status [0 - other | 1 - friend | 2 - pending | 3 - friendship requested]
  public static final int SOCIAL_STATUS_OTHER = 0;
  public static final int SOCIAL_STATUS_FRIEND = 1;
  public static final int SOCIAL_STATUS_PENDING = 2;
  public static final int SOCIAL_STATUS_FRIENDSHIP_REQUESTED = 3;
  private final String CURRENT_STATE = "UserSocialInoCommand";
  /**
   * Notified at the end of a callback; when null, outcomes are applied to storage without telling
   * anyone.
   */
  private OnSocialConnectionListener onSocialConnectionFunc = null;
  public static boolean GET_COMMUNITY_STATUS = true;
  public static boolean ADD_COMMUNITY_FRIEND_ADD_STATUS = true;
  public static boolean FRIEND_LIST_STATUS = true;
  public static boolean FRIEND_DELETE_STATUS = true;

  public UserSocialInfoCommand(){}

  public UserSocialInfoCommand(OnSocialConnectionListener callback){

    this.onSocialConnectionFunc = callback;

  }

  /**
   * Persists uid and returns the result of social_info_save. When thisUser is true and the stored
   * social info is missing or has another id, the old record is deleted and the user row's
   * "social_info_id" is pointed at uid.id before saving; e.g. stored id 5 and new id 7 deletes
   * record 5 and writes 7 to the user row.
   */
  public boolean saveSocialInfo(UserSocialInfoData uid, boolean thisUser){

    if (thisUser) {
      UserSocialInfoData si = UserStorage.getSocialInfo();
      // A missing record counts as changed, so a first save still links the user row.
      boolean socId_changed = si == null || si.id != uid.id;
      if (socId_changed) {
        // A stored id of 0 is relinked but not deleted.
        if (si != null && si.id != 0)
          UserSocialInfo.social_info_delete(si.id);
        ContentValues cv = new ContentValues();
        cv.put("social_info_id", uid.id);
        User.user_save(cv);
      }
    }
    return UserSocialInfo.social_info_save(uid);

  }

  /**
   * Fetches the full friend list and makes FriendStorage.socialInfoList match it: each server
   * entry is updated in place or added, and local entries whose id the server did not return are
   * removed.
   */
  public void friendList(){
    Log.d("FriendsCommand.execute","ask social for friend list");

    NetworkProtocol.friendList( new IHTTPCallback() {
      @Override
      public void httpCallback(HashMap<String, Object> response) {
        RequestManager.RequestManagerImpl.get().hideDialog();
        // Any status other than "OK" is a failure; the listener gets the translated "textError"
        // and storage is left as it was.
        if(!response.get("status").equals("OK")){

          Log.w(CURRENT_STATE, "comunity list bad response status: " + response.toString());

          if (onSocialConnectionFunc != null)
            onSocialConnectionFunc.onFailure(Lang.text( (String) response.get("textError")));

        }else{
          try{

            JSONArray resp = (JSONArray) response.get("response");
            Log.v("FriendsCommand.execute","getting social friend" + String.valueOf(resp.length()));

            ArrayList<Integer> friendsIdFromServer = new ArrayList<Integer>();

            for(int i=0; i < resp.length(); i++){
              JSONObject obj = resp.getJSONObject(i);

              int id = obj.getInt("uid");
              friendsIdFromServer.add(id);
              UserSocialInfoData friend = FriendStorage.getFriendUserSocialInfo(id);
              // Tracks whether the record is new, so it is added to FriendStorage once and
              // social_info_save is told whether this is an update (true for an existing record).
              boolean need_add = false;
              if (friend == null) {
                need_add = true;
                friend = new UserSocialInfoData(id);
              }

              friend.exp = obj.getInt("exp");
              friend.totalMoney = obj.getInt("money");
              friend.rating = obj.getInt("friendliness");
              // The server's "friendliness" value feeds both rating and friendliness.
              friend.friendliness = friend.rating;
              // The server's companyName is stored as nickname and its userNick as houseName.
              friend.nickname = obj.getString("companyName");
              friend.houseName = obj.getString("userNick");
              friend.avatar = String.valueOf(obj.getInt("avatarId"));
              friend.status = obj.getInt("status");
              friend.professionId = obj.getInt("professionId");

              // Only the presence of the "active" key matters; its value is not read.
              friend.setActive( obj.has("active") );

              if (need_add) {
                FriendStorage.userInfoAdd(friend);
              }
              UserSocialInfo.social_info_save(friend, !need_add);
            }

            Log.d("Friends", "FriendStorage.friendsIdFromServer.size=" + friendsIdFromServer.size());
            // drop local friends the server no longer reports
            Iterator<UserSocialInfoData> it = FriendStorage.socialInfoList.iterator();
            while(it.hasNext()){
              UserSocialInfoData uid = it.next();
              // The int id autoboxes to Integer, so contains compares by value; each check scans
              // the whole server list.
              if (!friendsIdFromServer.contains(uid.id))
                it.remove();
            }

            // Friend walkers on the map are refreshed only while the map is shown.
            if (LiquidStorage.isOnMap())
              GameObjectManager.get().getMapObject().friendWalkerManager.updateFriends();

            if(onSocialConnectionFunc != null)
              onSocialConnectionFunc.onSuccess();

          }catch(Exception ex){
            // Any exception is only logged: the listener gets neither onSuccess nor onFailure, and
            // entries saved before the exception stay saved.
            Log.e(CURRENT_STATE,"error in response = " + ex.getMessage());
            ex.printStackTrace();
          }
        }
      }
    });
  }

  /**
   * Rebuilds the community list of users who are not yet known locally; reset is passed straight
   * to NetworkProtocol.communityUserList.
   */
  public void getCommunityUserList(boolean reset){
    Log.v(CURRENT_STATE, "try to get CoomunityList");

    NetworkProtocol.communityUserList(reset, new IHTTPCallback() {
      @Override
      public void httpCallback(HashMap<String, Object> response) {
        RequestManager.RequestManagerImpl.get().hideDialog();
        if(!response.get("status").equals("OK")){

          // On failure only the in-memory list is cleared; the persisted community rows are kept.
          FriendStorage.socialCommunityList.clear();
          Log.e(CURRENT_STATE, "getCommunityUserList | ошибка запроса к серверу социальности");

          if (onSocialConnectionFunc != null)
            onSocialConnectionFunc.onFailure(Lang.text((String) response.get("textError")));

        }else{

          Log.v(CURRENT_STATE, "parsing to JSON response");
          // Both the in-memory list and the persisted community rows are cleared before parsing,
          // so a later JSON error leaves them empty or partly filled.
          FriendStorage.socialCommunityList.clear();
          UserSocialInfo.social_community_remove();

          try {
            JSONObject resp = (JSONObject) response.get("response");
            JSONArray community = (JSONArray) resp.get("community");

            // "time" is added to MiscFuncs.getSystemTime(); e.g. system time 1000 and time 300
            // give timeUpdateCommunity 1300, the same value passed to social_info_save for each
            // user below.
            int time = resp.getInt("time");
            FriendStorage.timeBeforeUpdateCommunity = time;
            FriendStorage.timeUpdateCommunity = MiscFuncs.getSystemTime() + time;

            for(int i = 0; i < community.length(); i++)
            {
              JSONObject obj = community.getJSONObject(i);

              int uid = obj.getInt("uid");

              // Users already held in FriendStorage are skipped, so friends and pending users keep
              // their status.
              if (FriendStorage.getFriendUserSocialInfo(uid) == null) {

                int exp = obj.getInt("exp");
                int level = obj.getInt("level");
                int totalMoney = obj.getInt("totalMoney");
                String companyName = obj.getString("companyName");
                int rating = obj.getInt("rating");
                int avatarId = obj.getInt("avatarId");

                // Community users get an empty third argument, the avatar id as a string and
                // status SOCIAL_STATUS_OTHER.
                UserSocialInfoData user = new UserSocialInfoData(uid, companyName, "", String.valueOf(avatarId), exp, level, 0, totalMoney, SOCIAL_STATUS_OTHER, rating, 0);
                FriendStorage.userInfoAdd(user);

                UserSocialInfo.social_info_save(user, MiscFuncs.getSystemTime()+time);
              }
            }

            if (onSocialConnectionFunc != null)
              onSocialConnectionFunc.onSuccess();

          } catch (JSONException e) {

            // JSON errors are only logged and the listener is not called.
            Log.e(CURRENT_STATE, "| getCommunityUserList error: " + e.getMessage());

          }
        }
      }
    });
  }

  /**
   * Removes a friend on the server and locally. Success is recognised by a "status" of "no data"
   * rather than "OK"; any other status goes to onFailure.
   */
  public void friendDelete(final int user_id){
    Log.v(CURRENT_STATE, "try to delete Friend");

    NetworkProtocol.friendRemove(user_id, new IHTTPCallback() {
      @Override
      public void httpCallback(HashMap<String, Object> response) {
        RequestManager.RequestManagerImpl.get().hideDialog();
        if (response.get("status").equals("no data")) {
          // The id is first removed from the invite list; only if that returns false is it removed
          // from the social info list. The persisted record is deleted in either case.
          if (!FriendStorage.deleteUserSocialToInvite(user_id))
            FriendStorage.deleteUserSocialInfo(user_id);
          UserSocialInfo.social_info_delete(user_id);

          if(onSocialConnectionFunc != null)
            onSocialConnectionFunc.onSuccess();

        }else{

          Log.e(CURRENT_STATE, "friendDelete | ошибка запроса к серверу социальности");

          if (onSocialConnectionFunc != null)
            onSocialConnectionFunc.onFailure(Lang.text((String) response.get("textError")));
        }
      }
    });
  }

  /**
   * Sends a friend request to a community user; on success the returned user is stored with
   * SOCIAL_STATUS_PENDING, dropped from the community list and persisted.
   */
  public void communityFriendAdd(int user_id){
    Log.v(CURRENT_STATE, "try to community friend");

    NetworkProtocol.communityFriendAdd(user_id, new IHTTPCallback() {
      @Override
      public void httpCallback(HashMap<String, Object> response) {
        RequestManager.RequestManagerImpl.get().hideDialog();
        if(!response.get("status").equals("OK")){

          Log.e(CURRENT_STATE, "communityFriendAdd | ошибка запроса к серверу социальности");

          if (onSocialConnectionFunc != null)
            onSocialConnectionFunc.onFailure(Lang.text((String) response.get("textError")));

        }else{

          Log.v(CURRENT_STATE, "parsing to JSON response");

          try {
            JSONObject user = (JSONObject) response.get("response");

            // The id comes from "userId" here, not "uid" as in the list responses.
            int uid = user.getInt("userId");
            String userNick = user.getString("userNick");
            String nick = user.getString("companyName");
            int avatarId = user.getInt("avatarId");
            int exp = user.getInt("exp");
            int level = user.getInt("level");
            int totalMoney = user.getInt("totalMoney");

            UserSocialInfoData userData = new UserSocialInfoData(uid, nick, userNick,
                    String.valueOf(avatarId), exp, level, 0, totalMoney,
                    UserSocialInfoCommand.SOCIAL_STATUS_PENDING, 0,0);

            FriendStorage.userInfoAdd(userData);
            FriendStorage.deleteUserFromCommunityList(uid);
            UserSocialInfo.social_info_save(userData);

            if (onSocialConnectionFunc != null)
              onSocialConnectionFunc.onSuccess();

          } catch (JSONException e) {

            Log.e(CURRENT_STATE, "| communityFriendAdd error: " + e.getMessage());

          }
        }
      }
    });
  }

  /**
   * Sends the local user's accept (answer true) or decline for a request from friend_id.
   */
  public void friendRequestAnswer(final int friend_id, final boolean answer){
    Log.v(CURRENT_STATE, "try to answer for friend request");

    NetworkProtocol.friendRequestAnswer(friend_id, answer, new IHTTPCallback() {
      @Override
      public void httpCallback(HashMap<String, Object> response) {
        RequestManager.RequestManagerImpl.get().hideDialog();
        if(!response.get("status").equals("OK")){

          Log.e(CURRENT_STATE, "friendRequestAnswer | ошибка запроса к серверу социальности");

          if (onSocialConnectionFunc != null)
            onSocialConnectionFunc.onFailure(Lang.text((String) response.get("textError")));

        }else{

          Log.v(CURRENT_STATE, "parsing to JSON response");

          // On accept, the record becomes SOCIAL_STATUS_FRIEND in memory and in storage, moves
          // from the invite list via deleteUserSocialToInvite then userInfoAdd, and
          // UPDATE_MAP_USER_FRIENDS is dispatched. If no record exists for friend_id, nothing
          // changes locally, yet onSuccess is still called.
          if (answer) {
            UserSocialInfoData user = FriendStorage.getFriendUserSocialInfo(friend_id);
            if (user != null) {
              user.status = SOCIAL_STATUS_FRIEND;
              FriendStorage.deleteUserSocialToInvite(friend_id);
              FriendStorage.userInfoAdd(user);
              UserSocialInfo.social_info_change_status(friend_id, SOCIAL_STATUS_FRIEND);

              GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MAP_USER_FRIENDS);
            }
          } else {
            // A decline removes the invite entry and deletes the persisted record.
            FriendStorage.deleteUserSocialToInvite(friend_id);
            UserSocialInfo.social_info_delete(friend_id);
          }

          if (onSocialConnectionFunc != null)
            onSocialConnectionFunc.onSuccess();
        }
      }
    });
  }

  /**
   * Receives the result of any request; onFailure gets text already passed through Lang.text.
   */
  public interface OnSocialConnectionListener{

    void onSuccess();
    void onFailure(String text);

  }
}

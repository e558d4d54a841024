/*
 * Holds, in static fields, the profile of another player being visited: init parses the server's
 * JSON response into a private copy and only then assigns the fields, so the getters read one
 * snapshot. Help actions on that player go through checkCanHelp, which checks the local player's
 * reputation allowance and endurance, and then helpAction. helpAction spends endurance, raises the
 * per-friend help count, calls the server and shows drops and bonuses on the map. The help count
 * and last visit time are kept in the friend's social info record from FriendStorage, not in this
 * class.
 */
package com.elravo.mmandroid.data;

import android.graphics.Point;
import android.util.Log;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Friend;
import com.elravo.mmandroid.commands.serverlogic.OtherUserMonsterStorage;
import com.elravo.mmandroid.commands.serverlogic.UserOutdoorMonsterStorage;
import com.elravo.mmandroid.commands.serverlogic.UserSocialInfo;
import com.elravo.mmandroid.components.NeedActionsWindow;
import com.elravo.mmandroid.components.NeedEnergyStaminaWindow;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.ReputationData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.graph.LightGold;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.util.path.Direction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserStorage {

	/**
	 * Set by init; also the key for looking up this player's social info in FriendStorage, which
	 * holds the help count and visit time.
	 */
	public static int id = 0;
	public static int level = 0;
	private static int reputation = 0;
	private static int exp = 0;
	private static int energy = 0;
	private static int energy_max = 0;
	private static int _endurance = 0;
	private static int _enduranceMax = 0;
	private static int friendCount = 0;
	private static int helpers = 0;
	private static int avatarId = 0;
	private static String nickname;
	private static int professionId = 0;
	private static int artifacts = 0;
	private static int collections = 0;
	private static OtherUserMonsterStorage monsterStorage = null;
	/**
	 * init never replaces this or cellarMonsterStorage, so both keep the same instance across
	 * visits to different players.
	 */
	private static UserOutdoorMonsterStorage outdoorMonsterStorage = new UserOutdoorMonsterStorage();
	private static UserOutdoorMonsterStorage cellarMonsterStorage = new UserOutdoorMonsterStorage();
	public static Map<Integer, InventoryData> setArtifacts = new HashMap<Integer, InventoryData>();
	public static HashMap<Integer, UserRoomData> roomList = new HashMap<Integer, UserRoomData>();
	public static ArrayList<Integer> wishList = new ArrayList<Integer>();
	/**
	 * Filled by init only with walkers that are not the local player.
	 */
	public static List<UserSocialInfoData> friendWalkers = new LinkedList<UserSocialInfoData>();
	public static ArrayList<MapArtefactData> mapObjects = new ArrayList<MapArtefactData>();

	// Parsed into a copy first so a failed parse leaves the current state untouched
	private static class OtherUserStorageCopy{
		public int id = 0;
		public int level = 0;
		public int reputation = 0;
		public int exp = 0;
		public int energy = 0;
		public int energy_max = 0;
		public int _endurance = 0;
		public int _enduranceMax = 0;
		public int friendCount = 0;
		public int helpers = 0;
		public int avatarId = 0;
		public String nickname = "";
		public int professionId = 0;
		public int artifacts = 0;
		public int collections = 0;
		public OtherUserMonsterStorage monsterStorage = new OtherUserMonsterStorage();
		public Map<Integer, InventoryData> setArtifacts = new HashMap<Integer, InventoryData>();
		public HashMap<Integer, UserRoomData> roomList = new HashMap<Integer, UserRoomData>();
		public ArrayList<Integer> wishList = new ArrayList<Integer>();
		public List<UserSocialInfoData> friendWalkers = new LinkedList<UserSocialInfoData>();
		public ArrayList<MapArtefactData> mapObjects = new ArrayList<MapArtefactData>();


	}

	/**
	 * Any JSONException from a required key becomes FriendInitializationException; because the
	 * static fields are written only at the end, a failure leaves the previous player's data in
	 * place.
	 */
	public static void init(int id, JSONObject response, int shortSaveVersion) throws FriendInitializationException {
		try {
			OtherUserStorageCopy c = new OtherUserStorageCopy();
			c.id = id;
			c.level = response.getInt("level");
			c.reputation = response.getInt("reputation");
			c.exp = response.getInt("exp");
			c.energy = response.getInt("enegry");
			c.energy_max = response.getInt("enegryMax");
			c._endurance = response.getInt("endurance");
			c._enduranceMax = response.getInt("enduranceMax");
			c.friendCount = response.getInt("friends");
			c.helpers = response.getInt("helpers");
			c.avatarId = response.getInt("avatar");
			c.nickname = response.getString("nickname");
			c.professionId = response.getInt("profession");
 
			JSONObject setArtifacts = response.getJSONObject("setArtifacts");

			// Keys are artikul ids as strings and values are counts, e.g. {"512": 3} becomes an
			// InventoryData with artikulId 512 and count 3; a non-numeric key makes parseInt throw
			// NumberFormatException, which is not a JSONException.
			Iterator setIter = response.getJSONObject("setArtifacts").keys();
			while(setIter.hasNext())
			{
				String artikulId = setIter.next().toString();
				InventoryData usid = new InventoryData();
				usid.artikulId = Integer.parseInt(artikulId);
				usid.setCnt(setArtifacts.getInt(artikulId));
				c.setArtifacts.put(usid.artikulId, usid);

			}

			c.artifacts = response.getInt("artifacts");
			c.collections = response.getInt("collections");
			JSONArray wish = response.getJSONArray("wishList");

			for(int i = 0; i < wish.length();i++)
			{
				c.wishList.add(wish.getInt(i));
			}

			// Rooms are keyed by id, so a duplicate id keeps only the last entry.
			JSONArray rooms = response.getJSONArray("rooms");
			for(int i = 0; i < rooms.length();i++)
			{
				JSONObject room = rooms.getJSONObject(i);
				int room_id = room.getInt("id");
				int room_mode = room.getInt("mode");
				int room_pheno = room.getInt("pheno");
				UserRoomData urd = new UserRoomData(room_id,room_pheno,room_mode);
				c.roomList.put(room_id, urd);
			} 
			//map_objects
			try
			{
				// map_objects is optional: a missing key or a bad entry is caught below and
				// logged, and parsing goes on, keeping any objects added before the failure.
				JSONArray map_objects = response.getJSONArray("map_objects");
				for(int i = 0; i < map_objects.length();i++)
				{
					JSONObject map_object = map_objects.getJSONObject(i);
					c.mapObjects.add(MapArtefactData.MapArtefactStorage.getMapArtefact(map_object.getString("code"),map_object.getInt("level")));
				}
			}
			catch (JSONException e)
			{
				Log.e("OtherUserStorage", "map_objects doesn't exist");  
			}
			// A walker is added only when both its parsed info and the local player's social info
			// are non-null, and it is skipped when it matches the local player by id or by
			// nickname.
			JSONArray friendWalkers = response.getJSONArray("friendWalkers");
			for(int i = 0; i < friendWalkers.length();i++)
			{
				UserSocialInfoData usd = UserSocialInfoData.parseFromJSON(friendWalkers.getJSONObject(i));
				UserSocialInfoData myusd = UserStorage.getSocialInfo();
				if(usd != null && myusd != null)
				{
					if(usd.id == myusd.id || usd.nickname.equals(myusd.nickname)) continue;
					c.friendWalkers.add(usd);
				}
			} 


			// Reached only when every required key parsed. Collections are swapped by reference,
			// and monsterStorage becomes the copy's new instance, which is not filled from the
			// response.
			OtherUserStorage.id = c.id;
			OtherUserStorage.level = c.level;
			OtherUserStorage.reputation = c.reputation;
			OtherUserStorage.exp = c.exp;
			OtherUserStorage.energy = c.energy;
			OtherUserStorage.energy_max = c.energy_max;
			_endurance = c._endurance;
			_enduranceMax = c._enduranceMax;
			OtherUserStorage.friendCount = c.friendCount;
			OtherUserStorage.helpers = c.helpers;
			OtherUserStorage.avatarId = c.avatarId;
			OtherUserStorage.nickname = c.nickname;
			OtherUserStorage.professionId = c.professionId;
			OtherUserStorage.artifacts = c.artifacts;
			OtherUserStorage.collections = c.collections;
			OtherUserStorage.roomList = c.roomList;
			OtherUserStorage.setArtifacts = c.setArtifacts;
			OtherUserStorage.monsterStorage = c.monsterStorage;
			OtherUserStorage.friendWalkers = c.friendWalkers;
			OtherUserStorage.wishList = c.wishList;
			OtherUserStorage.mapObjects = c.mapObjects;
		} catch (JSONException e) {
			throw new FriendInitializationException();
		}
	}

	public static InventoryData getItem(int artikulId)
	{
		return null;
	}

	/**
	 * Returns 0 for an artikul not present in the set map.
	 */
	public static int getSetArtifactCount(int artikulId)
	{
		return (setArtifacts.containsKey(artikulId))? setArtifacts.get(artikulId).getCnt() : 0;
	}


	public static int getAvatarId() {
		return avatarId;
	}

	public static int getProfessionId() {
		return professionId;
	}

	public static int getReputation() {
		return reputation;
	}

	public static String getName() {
		return nickname;
	}

	public static int getExperience() {
		return exp;
	}

	public static int getEnergy() {
		return energy;
	}
	public static int getEnergyMax() {
		return energy_max;
	}
	public static int getStrength() {
		return _endurance;
	}
	public static int getStrengthMax() {
		return _enduranceMax;
	}

	public static int getFriendsCount() {
		return friendCount;
	}
	public static int getHelpersCount() {
		return helpers;
	}


	/**
	 * Counts distinct room ids from the last successful init.
	 */
	public static int getRoomsCount() {
		return roomList.size();
	}

	public static int getCollectionsCount() {
		return collections;
	}
	public static int getArtifactsCount() {
		return artifacts;
	}

	/**
	 * Writes the count into the friend's social info and saves it through UserSocialInfo only when
	 * that record exists; the on-hand text is refreshed either way.
	 */
	public static void setHelpActionCount(int helpCount)
	{
		UserSocialInfoData usid = FriendStorage.getFriendUserSocialInfo(id);
		if (usid != null) {usid.hintsLeft = helpCount;UserSocialInfo.social_info_save(usid);}

		ContentManager.updateTextOnHand();
	}

	/**
	 * helpAction adds one to this value on each help, so it counts helps already given to this
	 * player since the last visit reset; returns 0 when the friend has no social info.
	 */
	public static int getHelpActionCount() {
		
		UserSocialInfoData usid = FriendStorage.getFriendUserSocialInfo(id);
		return (usid == null)?0:usid.hintsLeft;
	}

	public static UserQuestData getUserQuest(int id) {

		return null;
	}


	public static OtherUserMonsterStorage getMonsterStorage() {
		return monsterStorage;
	}
	public static UserOutdoorMonsterStorage getOutdoorMonsterStorage() {
		return outdoorMonsterStorage;
	}
	public static UserOutdoorMonsterStorage getCellarMonsterStorage() {
		return cellarMonsterStorage;
	}


	/**
	 * Returns true only when both limits pass; otherwise it shows the matching dialog and returns
	 * false. Example: if the helpCount for the local player's reputation is 5 and 5 helps were
	 * given, the actions window opens; with 3 given but endurance below ENDURANCE_FOR_HELP_HINT,
	 * the energy/stamina window opens instead.
	 */
	public static boolean checkCanHelp() 
	{
		int cur_help_action_count = OtherUserStorage.getHelpActionCount();
		if (ReputationData.ReputationStorage.get().getReputationData(UserStorage.getReputation()).helpCount <= cur_help_action_count)
		{
			NeedActionsWindow naw = new NeedActionsWindow(LiquidStorage.getCurrentActivity(), null);
			naw.setCanceledOnTouchOutside(true);
			DialogManager.getInstance().showDialog(naw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
		else 
			if (UserStorage.getEndurance() < SettingStorage.ENDURANCE_FOR_HELP_HINT){
				NeedEnergyStaminaWindow nesw = new NeedEnergyStaminaWindow(LiquidStorage.getCurrentActivity(), null, true);
				nesw.setCanceledOnTouchOutside(true);
				DialogManager.getInstance().showDialog(nesw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
			else {
				return true;
			}
		return false;
	}
	/**
	 * Does nothing when the activity, the walker manager, the player walker or its visual is
	 * missing. It does not check the help or endurance limits itself; checkCanHelp does that.
	 */
	public static void helpAction(final float pX, final float pY)  {
		if (LiquidStorage.getActivity() == null || GameObjectManager.get().getMapObject().friendWalkerManager == null)
		{
		}
		else if (GameObjectManager.get().getMapObject().friendWalkerManager.getPlayerWalker() == null || GameObjectManager.get().getMapObject().friendWalkerManager.getPlayerWalker().visual == null) {}
		else {
			final Rectangle mClip = GameObjectManager.get().getMapObject().friendWalkerManager.getPlayerWalker().visual.mClip;

			// A rising gold light is added now; after 1 second the timer unregisters itself, so it
			// fires once, and adds a falling light at the same point.
			GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater().attachChild(new LightGold(pX,pY,Direction.UP));
			GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater().registerUpdateHandler(new TimerHandler(1.0f, new ITimerCallback() { 
				@Override
				public void onTimePassed(final TimerHandler pTimerHandler) { 
					GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater().unregisterUpdateHandler(pTimerHandler);
					GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater().attachChild(new LightGold(pX,pY,Direction.DOWN));
				}
			}));
			// Endurance and the help count are changed locally before the friend_helps server
			// call.
			UserStorage.setEndurance(UserStorage.getEndurance() - SettingStorage.ENDURANCE_FOR_HELP_HINT);

			int bonusId = SettingStorage.HELP_HINT_BONUS_ID;

			OtherUserStorage.setHelpActionCount(OtherUserStorage.getHelpActionCount() + 1);
			HashMap<String, Object> result = Friend.friend_helps();
			showDrops(result);

			// Shows the fixed REPUTATION_FOR_HELP_HINT reputation drop at the camera centre.
			MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), MapDropItemManager.TYPE_REPA, SettingStorage.REPUTATION_FOR_HELP_HINT, null, true);

			// Applies the fixed HELP_HINT_BONUS_ID bonus; its result feeds both the inventory
			// update and updateParamsFromSkill before the UI work is posted.
			final HashMap<String, Object> bonus = Bonus.bonus_apply(bonusId);

			final InventoryCollection invUpdate = new InventoryCollection(bonus);
			invUpdate.addToInventory(false);
			UserStorage.updateParamsFromSkill(bonus);
			// Drop visuals run on the UI thread; bonus and invUpdate are final so the Runnable can
			// read them.
			LiquidStorage.getActivity().runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					Point p= MapActivity.getCenterCamera();
					MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
					MapDropItemManager.dropFromBonus(bonus);
				}
			});      
		}  
	}

	/**
	 * Only the quest_drop part of the friend_helps result is shown: its artifacts_add list is
	 * dropped at the camera centre, and a missing list is only logged.
	 */
	private static void showDrops(HashMap<String, Object> result)
	{
		if (result.containsKey("quest_drop"))
		{
			ArrayList<InventoryData> quest_drop = (ArrayList<InventoryData>)((HashMap<String, Object>)result.get("quest_drop")).get("artifacts_add");
			if (quest_drop == null){
				Log.e("HelpItem", "MystBug");
			}
			else
			{
				MapDropItemManager.addInvAdded(quest_drop,GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), true, false);  
			}
		}
	}
	
	/**
	 * Recording a visit also resets the help count to 0, so each new visit starts with the full
	 * allowance; nothing is saved when the friend has no social info.
	 */
	public static void setTimeOfLastVisit(long time)
	{
		UserSocialInfoData usid = FriendStorage.getFriendUserSocialInfo(id);
		if (usid != null) {
			usid.lastVisitTime = time;
			usid.hintsLeft = 0;
			UserSocialInfo.social_info_save(usid);
		}
	}
	
	public static long getTimeOfLastVisit()
	{
		UserSocialInfoData usid = FriendStorage.getFriendUserSocialInfo(id);
		return (usid == null)?0:usid.lastVisitTime;
	}

	/**
	 * Filters by id only, where init also compares nicknames; returns a new list and leaves
	 * friendWalkers unchanged.
	 */
	public static List<UserSocialInfoData> getFriendsWithoutMe() {
		List<UserSocialInfoData> friends = new LinkedList<UserSocialInfoData>();
		for (UserSocialInfoData friend : friendWalkers){
			if(UserStorage.getSocialInfo().id != friend.id ) {
				friends.add(friend);
			}
		}
		return friends;
	}
}

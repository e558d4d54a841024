/*
 * Loads room records from the "rooms" storage and serves them through three indexes: by code, by
 * id, and unique by realId. The constructor also builds the mode-type, phenomenon and master-level
 * parameter storages and publishes itself as the static instance, so the static lookups here only
 * work after it has run. postInit prepares every room and user room, then subscribes to the
 * user-room, level and master-level events. Each of those events reruns checkAllRoomAccess, which
 * recomputes the availability status of every non-blocked room for the current user.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.UserRoomStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.anddev.andengine.util.MathUtils;

public class RoomDataStorage extends AbstractIntKeyStorage<RoomData> implements IGameEvent
{
	public static final String             ICON_BASE_PATH    = "gfx/images/data/rooms/icons/";
	public static final String             ICON_LARGE_BASE_PATH    = "gfx/images/data/rooms/icons_large/";
	public static final int                INDEX_LIST_BY_CODE = 0;
	public static final int                INDEX_LIST_BY_ID = 1;
	public static final int                INDEX_UNIQUE_BY_REAL_ID = 2;
	public static final String             PIC_BASE_PATH    = "gfx/images/data/rooms/";
	public static final String             MODE_BASE_PATH    = "gfx/images/data/room_modes/";
	public static final String             ROOM_BASE_PATH = "gfx/rooms/";
	public static final String             PATH_IMAGE_EVENT_ICON = "gfx/images/data/map_objects/";
	public static final String             PATH_IMAGE_AVATARS = "gfx/images/data/avatars/";
	public static RoomModeTypeStorage      _modeList       = null;
	public static PhenomenonsStorage       _fenomensList   = null;
	/**
	 * Master-level parameters keyed by master level, filled by RoomMLStorage.fillData and read by
	 * getMLParams.
	 */
	public static HashMap<Integer, MLParamsData> MLParamsMap = new HashMap<Integer, MLParamsData>();
	public static UserRoomStorage          userRoomsList   = UserRoomStorage.get();
	
	public static  HashMap<Integer, RoomData> roomActionDowloadId = new HashMap<Integer, RoomData>();
	/**
	 * Set by the constructor; get() returns null until a RoomDataStorage has been built.
	 */
	private static RoomDataStorage			_instance = null;
    /**
     * Room ids that getRandomRoomCoolMeeting may pick from.
     */
    private static final List<Integer> coolMeetingRooms = Arrays.asList(1,755,756,757,758,765,767);

	public static RoomDataStorage get()
	{
		return _instance;
	}

	@Override
	protected RoomData fillData(NodeCursor cursor) throws Exception
	{
		return new RoomData(cursor);
	}

	public RoomDataStorage()
	{
		super("rooms");
		_instance = this;
		_modeList = new RoomModeTypeStorage();
		_fenomensList = new PhenomenonsStorage();
		// The instance is not kept; it matters here only through fillData, which puts each loaded
		// record into MLParamsMap.
		new RoomMLStorage();
		// Array positions must match INDEX_LIST_BY_CODE (0), INDEX_LIST_BY_ID (1) and
		// INDEX_UNIQUE_BY_REAL_ID (2), the numbers passed to listByIndex and itemByUniqueIndex.
		indexes = new AbstractIndexes.IAbstractIndex[] {
			new AbstractIndexes.HashedStringIndex<RoomData>() {
				@Override
				public String getIndexKey(RoomData object) {
					return object.code;
				}
			},
			
			new AbstractIndexes.HashedIntIndex<RoomData>() {
				@Override
				public Integer getIndexKey(RoomData object) {
					return object.id;
				}
			},
			new AbstractIndexes.HashedUniqueIntIndex<RoomData>() {

				@Override
				public Integer getIndexKey(RoomData object) {
					return object.realId;
				}
				
			},
		};
	}
	
	@Override
	protected void postInit()
	{
		for (RoomData r : all())
		{
			r.postInit();
		}
		// Rooms are post-initialised before user rooms, and listeners are added last, so events
		// only trigger access checks on prepared data.
		initUserRooms();
		GameEvents.addListener(GameEvents.Events.UPDATE_USER_ROOMS, this);
		GameEvents.addListener(GameEvents.Events.UPDATE_LEVEL, this);
		GameEvents.addListener(GameEvents.Events.UPDATE_ROOM_ML, this);
	}
	
	
	/**
	 * True if any room has a master level whose needArticulId equals the argument. For rooms the
	 * user does not own, only master levels with temporaryTime 0 count.
	 */
	public static boolean isAvailPrereq(int artikuilId)
	{
		for (RoomData rd : _instance.all()) {
			UserRoomData userRoom =  getUserRoom(rd.id);
			if (userRoom != null) {
				for (MasterLevelData masterLevel : rd.masterLevels) {
					if (masterLevel.needArticulId == artikuilId) {
						 return true;
					}
				}
			} else {
				for (MasterLevelData masterLevel : rd.masterLevels) {
					if (masterLevel.temporaryTime == 0 && masterLevel.needArticulId == artikuilId) {
						return true;
					}
				}
			}
		}
		return false;
	
	}
	
	public static Collection<FenomenData> getFenomenonList()
	{
		return _fenomensList.all();
	}

	private static void initUserRooms()
	{
		for (UserRoomData userRoomData : userRoomsList.all())
		{
			userRoomData.init();
		}
	}

	public static RoomData getRoom(int id)
	{
		
		// Takes the first room listed under the id and re-resolves it by code, so the
		// unblocked-variant choice of getRoomByCode applies. If that yields nothing, the id is
		// tried as a realId.
		Collection<RoomData> roomsById = get().listByIndex(INDEX_LIST_BY_ID, id);
		RoomData returned = null;
		if (roomsById != null) {
			Iterator<RoomData> iterator = roomsById.iterator();
			if (iterator.hasNext()) {
				returned = getRoomByCode(iterator.next().code);
			}
		}
		if(returned == null) {
			returned = getRoomByRealId(id);
		}
		return returned ;
	}
	
	public static RoomData getRoomByRealId (int id) {
		return get().itemByUniqueIndex(INDEX_UNIQUE_BY_REAL_ID,id);
		
	}

	/**
	 * Among rooms sharing a code, the last one in group ROOM_CG_NONE is kept, but a
	 * ROOM_CG_UNBLOCKED one replaces it; blocked ones are ignored. For example, code "x" with a
	 * NONE room id 5 and an UNBLOCKED room returns the unblocked room, now with id 5. If the code
	 * has only blocked rooms, the result is null.
	 */
	public static RoomData getRoomByCode(String code) {
		Collection<RoomData> roomsByCode = get().listByIndex(INDEX_LIST_BY_CODE,code);
		RoomData returned = null;
		if (roomsByCode != null) {
			RoomData unblockedRoomData = null;
			for (RoomData roomData : roomsByCode) {
				if (roomData.blockContentGroup == RoomData.ROOM_CG_NONE) {
					returned = roomData;
				} else if (roomData.blockContentGroup == RoomData.ROOM_CG_UNBLOCKED) {
					unblockedRoomData = roomData;
				}
			}
			// an unblocked variant replaces the normal room but keeps its id
			if (unblockedRoomData != null) {
				if (returned != null) {
					// This writes into the shared RoomData, so the unblocked variant keeps the id
					// of the normal room for every later caller.
					unblockedRoomData.id = returned.id;
				}
				returned = unblockedRoomData;
			}
		}
		
		return returned;
	}
	
	public static ArrayList<RoomData> getListRoomByCode(String code){
		ArrayList<RoomData> listRoom = new ArrayList<RoomData>();
		
		Collection<RoomData> roomsByCode = get().listByIndex(INDEX_LIST_BY_CODE,code);
		if (roomsByCode != null) {
			// Returns a new list and an empty one when the code is unknown, so callers may modify
			// it.
			listRoom = new ArrayList<RoomData>(roomsByCode);
		}
		
		return listRoom;
	}

	/**
	 * @param withFenomens also include user rooms that currently have a fenomen
	 * @return codes of the user's non-cellar rooms
	 */
	public static List<String> getJailRoomCodes(boolean withFenomens)
	{
		return getJailRoomCodes(withFenomens, false);
	}

	public static List<String> getJailRoomCodesCellar(boolean withFenomens)
	{
		return getJailRoomCodes(withFenomens, true);
	}

	/**
	 * forCellar true keeps only cellar rooms and false only non-cellar ones. Order follows
	 * userRoomsList.all().
	 */
	public static List<String> getJailRoomCodes(boolean withFenomens, boolean forCellar)
	{
		List<String> roomCodes = new LinkedList<String>();
		for (UserRoomData userRoom : RoomDataStorage.userRoomsList.all())
		{
			boolean isCellarRoom = userRoom.getRoomData().isCellarRoom();
			boolean isJailRoom = forCellar ? isCellarRoom : !isCellarRoom;
			if (!isJailRoom)
			{
				continue;
			}

			// rooms with a fenomen are skipped unless explicitly requested
			if (withFenomens || userRoom.fenomen == null)
			{
				roomCodes.add(userRoom.getRoomData().code);
			}
		}
		return roomCodes;
	}

	public static UserRoomData getUserRoom(int id)
	{
		return userRoomsList.itemByUniqueIndex(id);
	}

	public static FenomenData getFenomen(int id)
	{
		for (FenomenData data : _fenomensList.all())
		{
			if (data.id == id) return data;
		}
		return null;
	}
	
	/**
	 * Uses the user's current master level for an owned room, otherwise the room's first master
	 * level. Returns null when MLParamsMap has no entry for that level.
	 */
	public static MLParamsData getMLParams(int roomID)
	{
		int ML;
		UserRoomData roomData = getUserRoom(roomID);
		
		if(roomData != null) {
			ML = roomData.getMasterLevelData().masterLevel;
		}
		else { 
			ML = getRoom(roomID).getMasterLevelData(0).masterLevel;
		}
		
		return MLParamsMap.containsKey(ML) ? MLParamsMap.get(ML) : null;
	}

	public static void checkAllRoomAccess(boolean isOtherUser)
	{
		for (RoomData room : _instance.all())
		{
            // Blocked variants are skipped, so their status stays as last set. The boolean results
            // are discarded; only the statuses matter here.
            if (room.blockContentGroup != RoomData.ROOM_CG_BLOCKED) {
			    checkRoomAccess(room, isOtherUser);
            }
		}
	}

	/**
	 * Sets the room's status and returns whether it is open. For another user, only ownership
	 * counts. For the current user, an owned room is available; otherwise item needs, room needs
	 * and level limits are checked.
	 */
	public static boolean checkRoomAccess(RoomData room, boolean isOtherUser)
	{
		boolean res = true;
		UserRoomData userRoom = null;
		if (isOtherUser == true)
		{
			if (OtherUserStorage.roomList.containsKey(room.id))
			{
				userRoom = OtherUserStorage.roomList.get(room.id);
			}
		}
		else
		{
			userRoom = getUserRoom(room.id);
		}
		boolean byLevel = false;
		// mode starts as available and is only downgraded by the checks below.
		int mode = RoomData.AVAIL_STATUS;

		if (isOtherUser == true)
		{
			if (userRoom != null)
			{
				room.setStatus(mode);
			}
			else
			{
				res = false;
				room.setStatus(RoomData.NOT_AVAIL_STATUS);
			}
		}
		else
		{
			// Only cleared here, so any description left from an earlier check never survives a
			// recheck.
			room.unlockDescription = "";
			room.unlockDescriptionShort = "";
			if (userRoom != null)
			{
				room.setStatus(mode);
			}
			else
			{
				// ARTIFACT and MAP_OBJECT needs set NEED_ITEMS_STATUS. A ROOM need only makes res
				// false and leaves mode unchanged, so with just that need the status set is
				// AVAIL_STATUS while false is returned.
				if (room.needs.size() != 0)
				{
					for (RoomNeedData need : room.needs)
					{
						if (need.type.equals(RoomNeedData.TYPE_ARTIFACT))
						{
							res = false;
							mode = RoomData.NEED_ITEMS_STATUS;
						}
						if (need.type.equals(RoomNeedData.TYPE_ROOM_ML))
						{
							res = false;
						}
						if (need.type.equals(RoomNeedData.TYPE_MAP_OBJECT))
						{
							res = false;
							mode = RoomData.NEED_ITEMS_STATUS;
						}
					}
				}
				if (userRoom == null || userRoom.openForReal == false)
				{
					// non-boss cellar rooms are gated by enlight level, all others by user level
					if (room.isCellarRoom() && !room.isBossRoomCellar())
					{
						if (room.isCellarRoom() && (UserStorage.getLevelManager().getEnlightLevel() < room.levelMin))
						{
							res = false;
							byLevel = true;
						}
					}
					else
					{
						if (UserStorage.getLevel() < room.levelMin)
						{
							res = false;
							byLevel = true;
						}
					}
					// A levelMax of 0 means no upper limit. The upper limit uses the user level
					// for normal rooms and the enlight level for any cellar room, boss rooms
					// included.
					if (room.isCellarRoom() == false && (room.levelMax != 0) && (UserStorage.getLevel() > room.levelMax))
					{
						res = false;
						byLevel = true;
					}
					else if (room.isCellarRoom() && (room.levelMax != 0) && (UserStorage.getLevelManager().getEnlightLevel() > room.levelMax))
					{
						res = false;
						byLevel = true;
					}
				}

				// A level failure overrides any item status. With a non-zero openPrice the room
				// shows NEED_LEVEL_STATUS unless the level is below levelMin - levelDiff. For
				// example, with levelMin 10, levelDiff 3 and level 8, 8 < 7 is false, giving
				// NEED_LEVEL; at level 6 it becomes NOT_AVAIL. With openPrice 0 it is always
				// NOT_AVAIL.
				if ((res == false) && byLevel)
				{
					if (room.openPrice != 0)
					{
						mode = RoomData.NEED_LEVEL_STATUS;
						if (room.isCellarRoom() && !room.isBossRoomCellar())
						{
							if (room.isCellarRoom() && UserStorage.getLevelManager().getEnlightLevel() < room.levelMin - room.levelDiff)
							{
								mode = RoomData.NOT_AVAIL_STATUS;
							}
						}
						else if (UserStorage.getLevel() < room.levelMin - room.levelDiff)
						{
							mode = RoomData.NOT_AVAIL_STATUS;
						}
					}
					else
					{
						mode = RoomData.NOT_AVAIL_STATUS;
					}
				}
				room.setStatus(mode);
			}
		}
		return res;
	}

	public static void updateUserRoom(int roomId)
	{
		// Order matters: phenomenon and artefact data are refreshed before UPDATE_USER_ROOMS is
		// dispatched. That event makes onGameEvent recheck all room access.
		userRoomsList.itemByUniqueIndex(roomId).updatePhenomen();
		MapArtefactData.MapArtefactStorage.updateAllArtefactRoomData();
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_ROOMS);
	}

	public static ModeData getModeData(int mode)
	{
		for (ModeData data : _modeList.all())
		{
			if (data.modeId == mode) return data;
		}
		return null;
	}

	public static boolean hasRoomWithCode(String code)
	{
		for(RoomData r : _instance.all()){
			if (r.code.equals(code)) return true;
		}
		return false;
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType)
	{
		// All three subscribed events recompute access for the current user, never for another
		// user.
		if (eventType == GameEvents.Events.UPDATE_USER_ROOMS || eventType == GameEvents.Events.UPDATE_LEVEL || eventType == GameEvents.Events.UPDATE_ROOM_ML) checkAllRoomAccess(false);
	}

	public static void updateAllFenomen()
	{
		for (UserRoomData userRoom : userRoomsList.all())
		{
			userRoom.updateFenomenLinks();
		}
	}
	
	/**
	 * With opened false, every loaded room is counted, including blocked and unblocked variants.
	 */
	public static int roomCount(boolean opened) {
		int cnt = 0;
		if(!opened)
			cnt = _instance.all().size();
		else {
			for(RoomData r : _instance.all()) {
				if(r.isAvailable()) {
					cnt++;
				}
			}
		}
		return cnt;
		
	}

	/**
	 * Returns 1 when fewer than two rooms are available or an exception occurs. Otherwise it picks
	 * a random index from the shuffled available ids.
	 */
	public int getRandomRoom()
	{
		int result = 1;
		try
		{
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (RoomData r : _instance.all())
			{
				if (r.isAvailable()) ids.add(r.id);
			}
			if (ids.size() > 1)
			{
				Collections.shuffle(ids);
				int index = MathUtils.random(0, ids.size() - 1);
				result = ids.get(index);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

    public int getRandomRoomCoolMeeting()
    {
        int result = 1;
        try
        {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (RoomData r : _instance.all())
            {
                // Only rooms that are both available and listed in coolMeetingRooms are
                // candidates; the fallback is 1 as in getRandomRoom.
                if (r.isAvailable() && coolMeetingRooms.contains(r.id)) ids.add(r.id);
            }
            if (ids.size() > 1)
            {
                Collections.shuffle(ids);
                int index = MathUtils.random(0, ids.size() - 1);
                result = ids.get(index);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
	
    public static RoomData roomWithAction(int actionId)
    {
    	for (RoomData data : _instance.all()) {
    		// actionId 0 never matches, so rooms without an action are not returned for it.
    		if (data.actionId == actionId && actionId != 0)
    			return data;
    	}
    	return null;
    }
    
    public static RoomData roomWithDownloadAction(int actionId)
    {
    	for (RoomData data : _instance.all()) {
    		// Matches on graphicEventId; an argument of 0 always yields null.
    		if (data.graphicEventId == actionId && actionId != 0)
    			return data;
    	}
    	return null;
    }

	/**
	 * Switches the first room with this realId between the blocked and unblocked groups. This
	 * changes which variant getRoomByCode picks and whether checkAllRoomAccess visits it. The
	 * roomId passed in is returned.
	 */
	public int setBlockContent(int roomId, boolean blocked){
		for (RoomData rd : RoomDataStorage.get().all()) {
			if (rd.realId == roomId) {
				rd.blockContentGroup = blocked ? RoomData.ROOM_CG_BLOCKED : RoomData.ROOM_CG_UNBLOCKED;
				roomId = rd.realId;
				break;
			}
		}
		return roomId;
	}

	public class RoomMLStorage extends AbstractIntKeyStorage<MLParamsData>
	{
		/**
		 * An inner class that exists only to load "room_ml_params" records into the shared
		 * MLParamsMap.
		 */
		public RoomMLStorage()
		{
			super("room_ml_params");
		}

		@Override
		protected MLParamsData fillData(NodeCursor cursor) throws Exception
		{
			MLParamsData res = new MLParamsData(cursor);
			MLParamsMap.put(res.master_level, res);
			return res;
		}
	}

	public static class RoomModeTypeStorage extends AbstractIntKeyStorage<ModeData>
	{
		public static RoomModeTypeStorage get() {
			// Returns the instance created by the RoomDataStorage constructor, or null before one
			// exists.
			return _modeList;
		}

		public RoomModeTypeStorage()
		{
			super("room_mode_types");
		}

		@Override
		protected ModeData fillData(NodeCursor cursor) throws Exception
		{
			return new ModeData(cursor);
		}
	}

	/**
	 * Loads "phenomenons" records, which getFenomen and getFenomenonList search.
	 */
	public class PhenomenonsStorage extends AbstractIntKeyStorage<FenomenData>
	{
		public PhenomenonsStorage()
		{
			super("phenomenons");
		}

		@Override
		protected FenomenData fillData(NodeCursor cursor) throws Exception
		{
			return new FenomenData(cursor, false);
		}
	}
}

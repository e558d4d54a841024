/*
 * Holds one room's static configuration read from a NodeCursor, plus a mutable availability status
 * and description. After construction, postInit must run to pull modes, needs, drops, links,
 * master levels and item counts from other storages keyed by realId. The lookup methods read those
 * collections, which stay null until then. Item counts and timings live in maps keyed by
 * masterLevel*100+modeId, and getItemCounts falls back to lower master levels. Other helpers build
 * asset paths and test flag bits and fixed room ids.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.RoomItemCountData;
import com.elravo.mmandroid.dataex.RoomLinkData;
import com.elravo.mmandroid.dataex.RoomMasterLevelStorage;
import com.elravo.mmandroid.dataex.RoomModeStorage;
import com.elravo.mmandroid.dataex.RoomNeedStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class RoomData extends AbstractDatas.IntKeyStorageData implements Serializable {


	private static final long serialVersionUID = 4864613043009343302L;

	/**
	 * Availability states for _status; setStatus fires STATUS_EVENT when the value changes.
	 */
	public static final int NOT_AVAIL_STATUS      = 0;
	public static final int NEED_LEVEL_STATUS     = 1;
	public static final int NEED_ITEMS_STATUS     = 2;
	public static final int AVAIL_STATUS          = 3;

	/**
	 * Values for blockContentGroup; postInit sets ROOM_CG_BLOCKED when the room is in a ROOM
	 * content group.
	 */
	public static final int ROOM_CG_NONE = 0;
	public static final int ROOM_CG_BLOCKED = 1;
	public static final int ROOM_CG_UNBLOCKED = 2;

	private int _status = NOT_AVAIL_STATUS;
	/**
	 * The node constructor overwrites this default with the node's description.
	 */
	private String _descripton = "You are too young for this room";

	private static  final int ROOM_ID_GARAGE = 792;
	private static  final int ROOM_ID_LARDER = 793;

	public String title;
	public  int levelMin;
	public  int levelMax;
	public  int levelDiff = 0;
	public  int openPrice;
	public  String code;
	public  String xmlName;
	public  int transparency;
	public  String fileName;
	public String swfName;
	public String swfNameSigns;

	public boolean disabled = false;

	public int floor_id = 1;

	public String squareIconName = null;
	public  String iconName;
	public  String largeIconName;
	public  String unlockDescription = "";
	public  String unlockDescriptionShort = "";
    public int bonusId;
	public  int actionId;
	public  int startDropId;
	public  int graphicEventId;
	public int flags;

	public int fin_btn_money_type;
	public int fin_btn_money;
	public int fin_btn_bonus_id;
	public int fin_btn_need_ml;



	public int blockContentGroup = 0;

	/**
	 * Copied from id in the node constructor and used as the key for every postInit lookup and
	 * fixed-id check; the status-only constructors leave it 0.
	 */
	public int realId;
	public int npcId;
	private static int ROOM_ID_LIBRARIUM = 799;
	public Collection<MasterLevelData> masterLevels = null;
	public Collection<RoomModeData> modes = null;
	public Collection<RoomDropData> drops;
	public Collection<RoomNeedData> needs = null;
	/**
	 * Keyed by masterLevel*100+modeId, e.g. level 2 mode 3 is 203; this relies on mode ids staying
	 * below 100 so keys don't collide.
	 */
	public HashMap<Integer, Integer>itemCounts = new HashMap<>();

	public ArrayList<Integer> linksIds = null;

	public HashMap<Integer, Integer> eTimes = new HashMap<Integer, Integer>();

	public int energy;

	public String wallPostOpenText;
	public String wallPostPicture;
	public String wallPostMLPicture;
	public String wallPostMLText;
	/**
	 * Holds only the librarium id, so isBossRoomCellar matches that room alone.
	 */
	private static ArrayList<Integer> BOSS_ROOMS_CELLAR = new ArrayList<>();
	static {
		BOSS_ROOMS_CELLAR.add(ROOM_ID_LIBRARIUM);
	}
	public RoomData(NodeCursor node) {
		id = node.getInt("id");
		this.realId = id;
		npcId = node.getInt("npc_id");
		title = node.getString("title");
		_descripton = node.getString("description");
		levelMin = node.getInt("level_min");
		levelMax= node.getInt("level_max");
		levelDiff = node.getInt ("level_diff");
		openPrice = node.getInt("open_price");
		code=node.getString("code");
		xmlName=node.getString("xml");
		transparency=node.getInt("transparency");

		String picture = node.getString("picture");
		String pictureSmall = node.getString("picture_small");
		// Strips the extension at the first '.' (char 46), e.g. "hall.jpg" becomes "hall". A null
		// or empty picture falls back to picture_small, stripped the same way, or to "".
		fileName = picture==null? "":picture;
		if (fileName.length()>0)
		{
			fileName=fileName.substring(0,fileName.indexOf(46));
		}
		if (fileName.length() == 0){
			fileName = pictureSmall==null ? "" :pictureSmall;
			fileName = fileName.length()>0 ? fileName.substring(0, fileName.indexOf(46)):"";
		}

		// Any nonzero value disables the room.
		disabled = node.getInt("disabled") != 0;

		iconName = node.getString("quest_icon");

		// Swf names are kept without the ".swf" part, and the large icon name is turned into a png
		// name below.
		swfName = node.getString("swf").replaceAll(".swf", "");
        swfNameSigns = node.getString("swf_zodiac").replaceAll(".swf", "");
		squareIconName = node.getString("icon_square");

		largeIconName = node.getString("quest_icon_large").replaceAll(".swf", ".png");

		bonusId=node.getInt("bonus_id");
		actionId=node.getInt("action_id");
		startDropId = node.getInt("start_drop_id");
		graphicEventId = node.getInt("graphic_event_id");
		floor_id = node.getInt("floor_id");
		flags = node.getInt("flags");

		fin_btn_money_type=node.getInt("fin_btn_money_type");
		fin_btn_money=node.getInt("fin_btn_money");
		fin_btn_bonus_id=node.getInt("fin_btn_bonus_id");
		fin_btn_need_ml=node.getInt("fin_btn_need_ml");


	}

	public boolean isBossRoomCellar() {
		return BOSS_ROOMS_CELLAR.contains(realId);
	}

	public boolean isCellarRoom() {
		return floor_id == LiquidStorage.FLOOR_CELLAR;
	}

	public boolean isGarage() {
		return realId == ROOM_ID_GARAGE;
	}

	public boolean isLarder() {
		return realId == ROOM_ID_LARDER;
	}

	public boolean isLibrarium() {
		return realId == ROOM_ID_LIBRARIUM;
	}

	/**
	 * The item-count loop runs before the master levels are loaded, and it must run after
	 * construction because realId is the key. drops gets one entry per master level, then one per
	 * mode with a positive bonusId. A repeated count key keeps the later item's amount and etime.
	 */
	public  void postInit() {
		modes = RoomModeStorage.get().listByIndex(realId);
		drops = new ArrayList<>();
		needs = RoomNeedStorage.get().listByIndex(realId);
		Collection<RoomItemCountData> items = RoomItemCountData.RoomItemCountStorage.get().listByIndex(realId);
		for (RoomItemCountData item : items){
			// key combines master level and mode
			int id = item.masterLevel*100+item.modeId;
			itemCounts.put(id, item.amount);
			eTimes.put(id, item.etime);
		}

		linksIds = RoomLinkData.RoomLinkStorage.get().getLinks(realId);
		masterLevels = RoomMasterLevelStorage.get().listByIndex(realId);
		for (MasterLevelData m : masterLevels) {
			drops.add(new RoomDropData(m));
		}
		for (RoomModeData m : modes) {
			if (m.bonusId > 0) {
				drops.add(new RoomDropData(m));
			}
		}
		if (ContentGroupManager.checkInGroup(ContentGroupItem.ROOM, realId)) {
			blockContentGroup = ROOM_CG_BLOCKED;
		}
	}

	/**
	 * Leaves all node fields at their defaults, so the path and lookup methods have no data to
	 * work with.
	 */
	public RoomData(int status) {
		super();
        _status = status;
	}

	public RoomData(String code, int status) {
		this.code = code;
		_status = status;
	}

	/**
	 * Fires the event only on a real change, so setting the same status twice is silent.
	 */
	public void setStatus( int value ) {
		 int old = _status;
         _status = value;
         if (old != value ) {
			 GameEvents.dispatchEvent(GameEvents.Events.STATUS_EVENT);
		 }
	}
    public int getStatus() { return _status; }

	public void setDescription( String desciption ) {
        _descripton = desciption;
	}

	public String getDescription() {
		return _descripton;
	}

	public boolean isAvailable() {
		return _status == AVAIL_STATUS;
	}

	public boolean isNeedItemsStatus() {
		return _status == NEED_ITEMS_STATUS;
	}

	/**
	 * Linear search over masterLevels returning the first match or null; this and the next three
	 * need postInit first.
	 */
	public MasterLevelData getMasterLevelData(int level) {
		for( MasterLevelData mlevel : masterLevels ) {
			if (mlevel.masterLevel == level)
				return mlevel;
		}
		return null;
	}
    public RoomModeData getRoomModeData(int mode) {
        for( RoomModeData modata : modes ) {
            if (modata.modeId == mode)
                return modata;
        }
        return null;
    }
    public RoomDropData getRoomDropData(int level) {
        for( RoomDropData drdata : drops ) {
            if (drdata.masterLevel == level)
                return drdata;
        }
        return null;
    }
    public RoomDropData getRoomDropDataByMode(int modeId) {
        for( RoomDropData drdata : drops ) {
            if (drdata.modeId == modeId)
                return drdata;
        }
        return null;
    }

	/**
	 * Picks the randUse mode with the lowest order no greater than 100, or mode 1 if none qualify.
	 * Ties go to the later mode because of >=, e.g. orders 5 (mode 2), 3 (mode 4) and 3 (mode 6)
	 * give mode 6. The & evaluates both sides.
	 */
	public int getFirstAvailableMode() {

		int _order=100;
		int _mode=1;

		for (RoomModeData it : modes){
			if(it.randUse & _order>=it.order) {
				_order=it.order;
				_mode=it.modeId;
			}
		}
		return _mode;

	}

	/**
	 * Uses the per-level timing for the key, e.g. 203. If that is missing or zero, it falls back
	 * to the mode's own eTime. Negative keys skip the map.
	 */
	public int getRoomTime(int masterLevel, int modeId) {
		int etimeKey = masterLevel*100+modeId;
		int etime = 0;
		if (etimeKey >= 0) {
			Integer entime = eTimes.get(etimeKey);
			if (entime != null) {
				etime = entime;
			}
		}
		if (etime == 0) {
			etime = getRoomModeData(modeId).eTime;
		}
		return etime;
	}

	public int getItemCounts(int masterLevel, int modeId)
	{
		int id = masterLevel*100+modeId;
		Integer count = null;
		if (id >= 0) {
			count = itemCounts.get(id);
		}
		if (count == null) {
			// Walks down master levels until a count is found, e.g. only 103 stored as 12 and a
			// call for level 3 mode 3 checks 303, then 203, then 103, returning 12. If nothing is
			// found through level 0, it returns 17.
			count = masterLevel > 0 ? getItemCounts(masterLevel - 1, modeId) : 17;
		}
		return count;
	}
	public String getFullSwfPath(Boolean isSignsMode) {
		// Throws an Error for an empty swf name. Signs mode loads the zodiac file from the room's
		// folder, e.g. "hall/hall_z" rather than "hall/hall".
		if (swfName.length() == 0) throw new Error("RoomData|getFullSwfPath. swfName empty.");
		String _roomSWFPath;
		if (isSignsMode) {
			_roomSWFPath = swfName + "/" + swfNameSigns;
		} else {
			_roomSWFPath = swfName + "/" + swfName;
		}
		return _roomSWFPath;
	}

	public String getFullIconName() {
		return ("gfx/images/data/rooms/icons/" + iconName).replaceAll(".swf", ".png");
	}

	public String getFullPicName() {
		return "gfx/images/data/rooms/" + fileName + ".jpg";
	}
	public String getFullSquareIconName() {
		// Falls back to the regular icon path when the square icon name is null or empty.
		return ((squareIconName != null && squareIconName.length() != 0) ? ("gfx/images/data/rooms/icons/" + squareIconName):getFullIconName());
	}
	public String getFullLargeIconName() {
		return "gfx/images/data/rooms/icons_large/" + largeIconName;
	}


	public boolean isFlagAvailableRob()
	{
		// Bit 4 of flags; the next method tests bit 8.
		return (flags & 4) != 0;
	}

	public boolean isFlagAvailableRobBonus()
	{
		return (flags & 8) != 0;
	}
}

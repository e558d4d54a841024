/*
 * Static access point for quest, NPC and user-quest data, plus helpers that check quests against
 * rooms, move user goal counters and build goal progress text. init fills the two static storage
 * references from their singletons and must run before getQuest or getNPC, which read those
 * references directly. Goal progress lives in UserQuestGoalData objects. The update methods change
 * those objects in place, and the list-based update and the finish/reward methods fire
 * UPDATE_USER_QUESTS. A comparator orders user quests by their position in idsPriorityArray.
 */
package com.elravo.mmandroid.data;

import android.text.Html;
import android.util.Log;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.dataex.UserQuestGoalData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class QuestsStorage  implements IStorages{

	static final public String PATH_IMAGE_GOAL_ICON = "gfx/images/data/quest_goals/icons/";
	static final public String PATH_IMAGE_NPC_WALL_POSTS = "";
	static final public String PATH_IMAGE_QUEST_ICON = "gfx/images/data/quests/icons/";
	static final public String BASE_IMAGE_PATH = "gfx/images/data/npc/";

	/**
	 * Null until init runs.
	 */
	static public NPCData.NPCDataStorage _NPCList;
	static public QuestData.QuestDataStorage _questList;

	/**
	 * Ordering list for the comparator; an id not in it has index -1.
	 */
	static public ArrayList<Integer> idsPriorityArray = new ArrayList<Integer>();

	@Override
	public void init() throws Exception {
		_NPCList = NPCData.NPCDataStorage.getInstance();
		_questList = QuestData.QuestDataStorage.getInstance();

		StorageManager.postInitFrom(this);
	}

	/**
	 * Returns false only when the quest's first goal, in goals() iteration order, is ROOM or
	 * RANDOM_ROOM and RoomDataStorage has no such room. Unknown quests, quests without goals and
	 * other goal types pass, and a goal-less quest is also logged by id.
	 */
	public static boolean questValidate(UserQuestData usrquest) {
		QuestData qdata = getQuest(usrquest.questId);

		if (qdata != null && qdata.goals().size() == 0) {
			Log.e("error!!!", "" + qdata.id);
		}

		if (qdata != null) {
			QuestGoalData qgdata = qdata.goals().size() == 0 ? null : qdata.goals().iterator().next();

			if (qgdata != null)
			if (qgdata.goalType.equals("ROOM") || qgdata.goalType.equals("RANDOM_ROOM")) {
				if (RoomDataStorage.getRoom(qgdata.getRoomId()) == null) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * For kill, craft and room types, value is added only to goals whose value1 equals param,
	 * which must then be an Integer. For example, MONSTER_DEL with param 12 and value 1 moves a
	 * goal with value1 12 from 2 to 3 and leaves the rest alone. Any other type adds value to
	 * every goal of that type.
	 */
	public static void updateQuestsGoalsByType(String gtype, int value, Object param) {

		Collection<UserQuestGoalData> usrqdArr = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().listByIndex( UserQuestGoalData.UserQuestGoalDataStorage.INDEX_GOAL_TYPE, gtype );

		// Null means no user goal of this type exists.
		if (usrqdArr == null) { return; }

		for (UserQuestGoalData usrqd : usrqdArr) {
			if (gtype.equals("MONSTER_TYPE_DEL") || gtype.equals("MONSTER_DEL") || gtype.equals("CRAFT_ARTIFACT") || gtype.equals("ROOM") || gtype.equals("RANDOM_ROOM")) {
				if (usrqd.value1 == ((Integer) param).intValue()) {
					usrqd.counter += value;
				}
			}
			else
			{
				usrqd.counter += value;
				if (usrqd.counter == usrqd.value2
					&& (usrqd.goalType.equals("HELP_EMBOLDEN")
					|| usrqd.goalType.equals("HELP")
					|| usrqd.goalType.equals("HELP_HINT"))
				){
				}
			}
		}
	}

	/**
	 * Builds "title: have/need". The checks are independent ifs keyed on goalType, so a type not
	 * listed gets only ": have/need". ARTIFACT reads "have" from the inventory count, or 0 when
	 * the item is missing. CRAFT_ARTIFACT caps it at the amount, and other types use the counter.
	 */
	public static String getGoalDescription(QuestGoalData qgoal) {
		String ret = "";

		int youHave = qgoal.counter;
		int need = qgoal.amount;

		if (qgoal.goalType.equals("ARTIFACT")) {
			ret = ArtikulStorage.getArtikul(qgoal.getArtikulId()).title;
			InventoryData inventoryItem = InventoryStorage.getItem(qgoal.getArtikulId());
			if (inventoryItem != null) {
				youHave = inventoryItem.getCnt();
			} else {
				youHave = 0;
			}
		}
		if (qgoal.goalType.equals("CRAFT_ARTIFACT")) {
			ret = ArtikulStorage.getArtikul(qgoal.getArtikulId()).title;
			youHave = Math.min(qgoal.counter, qgoal.amount);
		}
		if (qgoal.goalType.equals("ROOM")) {
			ret = RoomDataStorage.getRoom(qgoal.getRoomId()).title;
		}
		if (qgoal.goalType.equals("HELP_HINT")) {
			ret = Lang.text("qicon_friend_hint");
		}
		if (qgoal.goalType.equals("RANDOM_ROOM")) {
			ret = RoomDataStorage.getRoom(qgoal.getRoomId()).title;
		}
		if (qgoal.goalType.equals("HELP")) {
			ret = Lang.text("qicon_friend_help");
		}
		if (qgoal.goalType.equals("HELP_EMBOLDEN")) {
			ret = Lang.text("qicon_friend_embold");
		}
		if (qgoal.goalType.equals("MONSTER_TYPE_DEL")) {
			ret = MonsterStorage.getMonsterByTypeId(qgoal.getArtikulId()).title;
		}
		if (qgoal.goalType.equals("MONSTER_DEL")) {
			ret = MonsterStorage.getMonsterDataById(qgoal.getArtikulId()).title;
		}

		if (qgoal.goalType.equals("FRIEND_DEAL")) {
			ret = Lang.text("qgoal.friend.deal");
		}
		if (qgoal.goalType.equals("FRIEND_FREE")) {
			ret = Lang.text("qgoal.friend.free");
		}

		ret += ": ";

		// The branches differ in markup colour and in clamping youHave to need once reached, e.g.
		// counter 7 with amount 5 shows 5/5.
		if (youHave < need) {
			ret += Html.fromHtml("<FONT SIZE=\"16\" FACE=\"Franklin Gothic Demi Cond\" COLOR=\"#a71f00\" LETTERSPACING=\"-1\" KERNING=\"0\">" +  "" + youHave + "/" + need + "</FONT>");
		} else {
			youHave = need;
			ret += Html.fromHtml("<FONT SIZE=\"16\" FACE=\"Franklin Gothic Demi Cond\" COLOR=\"#008e00\" LETTERSPACING=\"-1\" KERNING=\"0\">" + youHave + "/" + need + "</FONT>");
		}
		return ret;

	}

	public static UserQuestData getUserQuest(int id)
	{
		return UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex( id );
	}


	public static NPCData getNPC( int id)
	{
		return _NPCList.getData(id);
	}

	/**
	 * Matches a user goal to its template by type, artikul id against value1 and amount against
	 * value2, returning null when nothing matches. The quest id must resolve, since qdata is
	 * dereferenced straight away.
	 */
	public static QuestGoalData findQuestGoalsData(int qid, UserQuestGoalData uqgdata) {
		QuestData qdata = getQuest(qid);
		for (QuestGoalData qgdata : qdata.goals()) {
			if (qgdata.goalType.equals(uqgdata.goalType) && qgdata.getArtikulId() == uqgdata.value1 && qgdata.amount == uqgdata.value2) {
				return qgdata;
			}
		}
		return null;
	}

	public static QuestData getQuest(int id)
	{
		return _questList.getData(id);
	}

    /**
     * The list argument is not read; only the refresh event is sent.
     */
    public static void finishQuests(ArrayList<Integer> userQuests) {
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
    }

    public static void rewardQuests(ArrayList<Integer> userQuests) {
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
    }

	/**
	 * For each known goal id, marks the owning user quest with goalUpdate. Room and help goals, or
	 * every goal when unconditionalPerformance is set, are completed by setting counter to value2.
	 * Unknown ids are skipped, and one event with a false argument is sent after the loop.
	 */
	public static void updateQuestsGoals(ArrayList<Integer> goalIds, boolean unconditionalPerformance) {
		for (Integer gkey : goalIds) {
			UserQuestGoalData quest_goal = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().getData(gkey);
			if (quest_goal != null) {
			// Assumes a user quest exists for the goal's quest_id.
			UserQuestData uquest = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex(quest_goal.quest_id);
			uquest.goalUpdate = true;

				if (quest_goal.goalType.equals("ROOM") || quest_goal.goalType.equals("RANDOM_ROOM")
					|| quest_goal.goalType.equals("HELP_EMBOLDEN")|| quest_goal.goalType.equals("HELP")|| quest_goal.goalType.equals("HELP_HINT")
					|| unconditionalPerformance) {
					quest_goal.counter = quest_goal.value2;
				}
			}
		}
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS, false);
    }

    static class QuestsComparator
    {
    	/**
    	 * A quest with a higher index in idsPriorityArray sorts first, and ids not in it (index
    	 * -1) sort last. Equal indexes fall back to ascending id. E.g. with [5, 9], compare(5, 9)
    	 * sees 0 < 1 and returns 1, so 9 comes before 5.
    	 */
    	public static Comparator<UserQuestData> questComparator()
    	{
    		return new Comparator<UserQuestData>()
    		{
    			@Override
    			public int compare(UserQuestData object1, UserQuestData object2) {
    				UserQuestData item1 = object1;
    				UserQuestData item2 = object2;

    				if (idsPriorityArray.indexOf(item1.id) == idsPriorityArray.indexOf(item2.id))
    				{
    					return (item1.id > item2.id ? 1 : -1);
    				}
    				return (idsPriorityArray.indexOf(item1.id) < idsPriorityArray.indexOf(item2.id) ? 1 : -1);
    			}
    		};
    	}

    }
}

/*
 * Describes one quest definition loaded by QuestDataStorage from native storage named "quests",
 * with its requirements, reward bonus, timing and floor. The storage builds each record from a
 * NodeCursor and keeps the highest priority seen. After loading, it records content-group flags
 * and the set of quests blocked by a finished blocker quest. The record's helpers look up that
 * singleton storage or related storages for goals, reward, NPC and block state.
 */
package com.elravo.mmandroid.data;

import android.util.Log;
import android.util.SparseArray;

import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractNativeIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.QuestBlockData;
import com.elravo.mmandroid.dataex.QuestGoalData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class QuestData extends AbstractDatas.IntKeyNativeStorageData {

	public static final int QUEST_STATUS_START = 1;
	public static final int QUEST_STATUS_REWARD = 2;
	public static final int QUEST_STATUS_FIN = 3;

	public static final int QUEST_GOAL_STATUS_START = 1;
	public static final int QUEST_GOAL_STATUS_FIN = 2;

	public static final int QUEST_ID_FOR_CELLAR = 1671;

	public int type = 0;
	public int npc_id = 0;
	public String title = "";
	public String hint;
	public String iconName;
	public String startReplic;
	public String finReplic;

	public int bonus_id = 0;
	public int flags = 0;
	public int needLevel = 0;
	public int needLevelMax = 0;
	public int needLevelEnlight = 0;
	public int needLevelMaxEnlight = 0;
	public int needRoomId = 0;
	public int needRoomMasterLevel = 0;
	public int needQuestId = 0;
	public int needArtikulId = 0;
	public int priority = 0;
	public int counter = 0;
	public long timeout = 0;
	public long ltime = 0;
	public int finNeedMoney = 0;

	public long time_start = 0;
	public long time_end = 0;
	public int drop_cnt = 0;
	public int group_id = 0;

	public int floor_id = 0;

	/**
	 * Each floor check compares floor_id with one LiquidStorage constant; a floor_id equal to none
	 * of them makes all three false.
	 */
	public boolean isCellar()
	{
		return floor_id == LiquidStorage.FLOOR_CELLAR;
	}
	public boolean isFloor()
	{
		return floor_id == LiquidStorage.FLOOR_FIRST;
	}
	public boolean isAll()
	{
		return floor_id == LiquidStorage.FLOOR_GLOBAL;
	}

	public int sn_flags = 0;
	public int v_prod = 1;

	/**
	 * Reads the set built in postInit, so it returns false for every quest until the storage has
	 * run postInit.
	 */
	public boolean isBlockedQuest()
	{
		return  QuestDataStorage.getInstance().blockQuests.contains(id);
	}
	
	/**
	 * A null iconName is concatenated as the text "null".
	 */
	public String getFullIconName(){
		return "gfx/images/data/quests/icons/" + iconName;
	}

	public static class QuestDataStorage extends AbstractNativeIntKeyStorage<QuestData> {

		public static final int INDEX_TYPE = 0;
		public static final int INDEX_PRIORITY = 1;
		public static final int INDEX_GROUP = 2;

		/**
		 * Set by the constructor, so getInstance returns the most recently created storage, or
		 * null before any is created.
		 */
		private static QuestDataStorage instance;

		private int maxPriority = 0;

		public SparseArray<Long> arrayOfTimes = new SparseArray<Long>();

		private HashMap<Integer, Boolean> blockContentGroups = new HashMap<Integer, Boolean>();

		private Set<Integer> blockQuests = new HashSet<Integer>();

		public QuestDataStorage() {
			super("QuestDataStorage", "quests");
			instance = this;
		}

		public static QuestDataStorage getInstance() {
			return instance;
		}

		@Override
		protected QuestData fillData( NodeCursor cursor ) throws Exception {

			QuestData obj = new QuestData();
			obj.npc_id = cursor.getInt("npc_id");
			obj.type = cursor.getInt("type");
			obj.title = cursor.getString("title");
			obj.hint = cursor.getString("hint");
			obj.iconName = cursor.getString("icon");
			obj.startReplic = cursor.getString("start_replic");
			obj.finReplic = cursor.getString("fin_replic");

			obj.bonus_id = cursor.getInt("bonus_id");
			obj.flags = cursor.getInt("flags");
			obj.needLevel = cursor.getInt("need_level");
			obj.needLevelMax = cursor.getInt("need_level_max");
			obj.needLevelEnlight = cursor.getInt("need_level_enlightenment");
			obj.needLevelMaxEnlight = cursor.getInt("need_level_max_enlightenment");	
			obj.needRoomId = cursor.getInt("need_room_id");
			obj.needRoomMasterLevel = cursor.getInt("need_room_ml");
			obj.needQuestId = cursor.getInt("need_quest_id");
			obj.needArtikulId = cursor.getInt("need_artikul_id");
			obj.priority = cursor.getInt("priority");
			// Running maximum over loaded quests; it starts at 0, so negative priorities leave it
			// at 0.
			if( obj.priority > maxPriority) maxPriority = obj.priority;
			obj.counter = cursor.getInt("counter");
			obj.timeout = cursor.getLong("timeout");
			obj.ltime = cursor.getLong("ltime");
			obj.finNeedMoney = cursor.getInt("fin_need_money");

			obj.drop_cnt = cursor.getInt("drop_cnt");
			obj.time_start = cursor.getLong("time_start");
			obj.time_end= cursor.getLong("time_end");
			obj.group_id = cursor.getInt("group_id");
			obj.floor_id = cursor.getInt("floor_id");

			// Debug log for the quest whose id equals QUEST_ID_FOR_CELLAR.
			if(obj.id == 1671)
				Log.d("tutor|QuestData", "obj.id="+ obj.id +  " obj.floor_id="+ obj.floor_id);

			return obj;

		}

		/**
		 * Runs after the records are loaded. For each quest it stores its content-group
		 * membership; then, if a QuestBlockData entry names a blocker for this quest and the
		 * user's copy of that blocker is FIN, it adds the quest to blockQuests. A blocker in START
		 * or REWARD, or unknown to QuestsStorage, leaves the quest unblocked.
		 */
		@Override
		protected void postInit() {
            for( QuestData quest : all() )
            {
                setBlockContentGroup(quest.id, ContentGroupManager.checkInGroup(ContentGroupItem.QUEST, quest.id));

                QuestBlockData blockQuestData = QuestBlockData.QuestBlockStorage.get().itemByUniqueIndex(QuestBlockData.QuestBlockStorage.INDEX_ITEM_QUEST_ID, quest.id );
                if( blockQuestData != null ){

                    Log.d("quest_data", "questId with blocker = " + quest.id + " blockQuestId = " + blockQuestData.blockQuestId);

                    UserQuestData blockQuest = QuestsStorage.getUserQuest( blockQuestData.blockQuestId );
                    if( blockQuest  != null && blockQuest.status == QuestData.QUEST_STATUS_FIN ){

                    	Log.d("quest_data", "blockQuestId = " + blockQuestData.blockQuestId + " is FIN");

                        blockQuests.add(quest.id);

                        Log.d("quest_data", "quest.id = " + quest.id + " is BLOCKED");
                    }
                }
            }
		}

        /**
         * Only ids passed to setBlockContentGroup have an entry; postInit sets one for each loaded
         * quest, and for an unknown id the null Boolean is unboxed and throws
         * NullPointerException.
         */
        public boolean blockContentGroup(int id)
        {
            return blockContentGroups.get(id);
        }
        public void setBlockContentGroup(int id, boolean value)
        {
            blockContentGroups.put(id, value);
        }


		public int getMaxPriority() {
			return maxPriority;
		}

	}

	/**
	 * Goals are looked up by this quest's id in the goal storage's index.
	 */
	public Collection<QuestGoalData> goals() {
		return QuestGoalData.QuestGoalDataStorage.get().listByIndex(this.id);
	}

	/**
	 * Calls Bonus.bonus_info for bonus_id on each call and wraps the result; nothing is cached.
	 */
	public QuestRewardData getReward() {

		return new QuestRewardData(Bonus.bonus_info(this.bonus_id));

	}

	public NPCData npc() {
		return NPCData.NPCDataStorage.getInstance().getData(this.npc_id);
	}


}

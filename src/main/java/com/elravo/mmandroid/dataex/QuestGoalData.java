package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.RoomDataStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One row of quest_goals. Fixed values live on the object; per-goal mutable state lives in the
 * storage's changeables map, keyed by goal id.
 */
public class QuestGoalData extends AbstractDatas.IntKeyNativeStorageData {
	
	public static final int QUEST_GOAL_FLAG_STORE = 1; //Если выполнил цель, но почему-то не завершил задание, цель все равно останется упешной
	public static final int QUEST_GOAL_FLAG_ASK   = 2; //Предметы будут забираться только если не выполнена предыдущая цель (если следующая выполнена то задание засчитается без отнятия предмета)
	public static final int QUEST_GOAL_FLAG_SET   = 4;
	public static final int QUEST_GOAL_FLAG_RANDOM = 22; //Для цели будет выбираться рандомная комната из тех, что игрок уже открыл
	public static final int QUEST_GOAL_FLAG_CRAFT = 8;
	public static final int QUEST_GOAL_FLAG_USE_NOW = 16; //Если флаг установлен, то при получении артефакта/инструмента он будет использоваться на месте
	public static final int QUEST_GOAL_FLAG_EXPEDITION = 32; //Если эта цель - это экспедиция
	
	public int quest_id = 0;
	public String goalType = null;
	private int articulId = 0;
	private int roomId = 0;
	
	public int amount = 0;
	public int counter = 0;
	public String icon = null;
	public int flag = 0;
	
	public int finPrice = 0;
	public int buyCount = 0;
	
	public static final String ROOM_GOAL_TYPE = "ROOM"; //Посетить комнату Articul - Id Room
	public static final String ROOM_MODE_TYPE = "ROOM_MODE_TYPE"; //Посетить мод комнаты Room - Id, Articul - id мода
	public static final String FRIEND_DEAL_TYPE = "FRIEND_DEAL"; //Посетить магазин друга Articul - Id Room
	public static final String FRIEND_FREE_TYPE = "FRIEND_FREE"; //Использовать бесплатный инструмент Articul - код инструменты 
	public static final String USE_INSTRUMENT_TYPE = "INSTRUMENT_USE"; //Использовать инструмент Articul - код инструменты 
	public static final String REPUTATION_LVL_TYPE = "REP_LEVEL"; //Поднять уровень репутации в таверне Articul - кол-во уровней 
	
	public static final String EXPEDITION_GOAL_TYPE = "EXPEDITION"; //Экспедиция Value1 - код района Value2 - код эппичности
	
	public static final String RANDOM_ROOM_GOAL_TYPE = "RANDOM_ROOM"; //Случайная комната из тех, что уже было посещено
	
	public static final String HELP_TYPE = "HELP"; //Помочь людям
	
	public static final String HELP_HINT_TYPE = "HELP_HINT"; //Кликнуть подсказку на шкафе
	public static final String HELP_EMBOLDEN_TYPE = "HELP_EMBOLDEN"; //Воодушевить сотрудника на шкафу
	public static final String HELP_HINT_READ_TYPE = "HELP_HINT_READ"; //Прочитать подсказку
	public static final String HELP_EMBOLD_READ_TYPE = "HELP_EMBOLDEN_READ"; //Прочитать воодушевление
	
	public static final String REPUTATION_VALUE_TYPE = "REP_VALUE"; //Заработать репу в таверне на определенном шкафу value2 - код шкафа, value1 - кол-во репы
	
	public static final String USE_ARTIFACT_TYPE = "ARTIFACT_USE"; //Использовать артефакт value - код артефакта
	
	public static final String ARTIFACT_GOAL_TYPE = "ARTIFACT"; //Получить артефакт value - код артефакта
	
	public static final String CRAFT_ARTEFACT_TYPE = "CRAFT_ARTIFACT"; //Скрафтить артефакт code - код арта
	
	public static final String MONSTER_DEL = "MONSTER_DEL"; //Убить монстра code - код монстра
	public static final String SET_CHARGE = "SET_CHARGE"; //Зарядить устройство на шкафу, цель обновляется после зарядки constant - код единственного слота в котором находится устройство
	
	public static final String QUEST_GOAL_ARTIFACT_GET = "ARTIFACT_GET"; //Достать предмет из устройства code - код устойства
	
	public static final String MONSTER_TYPE_DEL = "MONSTER_TYPE_DEL"; //Убить монстра такого типа code - код типа моба
	
	public static final String SET_ARTIFACT_TYPE = "SET_ARTIFACT"; //Зарядить артефакт articulate - код артефакта
	
	public static final String ROOM_MODE = "ROOM_MODE";
	
	public static final String AUTHORIZE_FB = "AUTHORIZE_FB";
	public static final String AUTHORIZE_VK = "AUTHORIZE_VK";
	public static final String AUTHORIZE_TW = "AUTHORIZE_TW";
	
	/**
	 * Created on first request, so it is never null, and every call for the same id gets the same
	 * record.
	 */
	public QuestGoalDataStorage.QuestGoalChangeableFields changeable() {
		return QuestGoalDataStorage.get().getChangeables(id);
	}
	
	/**
	 * RANDOM_ROOM goals pick a room on the first call and cache it in changeable(). A cached 0
	 * means no room has been picked yet, so a 0 from the picker is retried on the next call. Other
	 * goal types return value1.
	 */
	public int getArtikulId() {
		if(goalType.equals(RANDOM_ROOM_GOAL_TYPE)) {
			// Quest 1618 draws its room from getRandomRoomCoolMeeting instead of getRandomRoom.
			if(quest_id == 1618) {
				if(changeable().randomRoomId == 0) {
					changeable().randomRoomId = RoomDataStorage.get().getRandomRoomCoolMeeting();
				}
			} else {
				if(changeable().randomRoomId == 0) {
					changeable().randomRoomId = RoomDataStorage.get().getRandomRoom();
				}
			}
			return changeable().randomRoomId;
		}
		return articulId;
	}
	
	/**
	 * Reads and fills the same randomRoomId as getArtikulId, so whichever runs first fixes the
	 * room for both.
	 */
	public int getRoomId() {
		if(goalType.equals(RANDOM_ROOM_GOAL_TYPE)) {
			if(quest_id == 1618) {
				if(changeable().randomRoomId == 0) {
					changeable().randomRoomId = RoomDataStorage.get().getRandomRoomCoolMeeting();
				}
			} else {
				if(changeable().randomRoomId == 0) {
					changeable().randomRoomId = RoomDataStorage.get().getRandomRoom();
				}
			}
			return changeable().randomRoomId;
		}
		return roomId;
	}
	
	/**
	 * Restores the room from the player's saved goal rows for this quest. The first row with
	 * value1 above zero wins and also overwrites the cached randomRoomId. Returns -1 when no row
	 * qualifies or the lookup throws.
	 */
	public int getSavedRoomId() {
		try {
			// Index 0 of the user goal storage is queried with quest_id.
			Collection<UserQuestGoalData> l = UserQuestGoalData.UserQuestGoalDataStorage.getInstance().listByIndex(UserQuestGoalData.UserQuestGoalDataStorage.INDEX_QUEST_ID, quest_id);
			if(l != null && !l.isEmpty()) {
				for(UserQuestGoalData uqgd : l) {
					if(uqgd.value1 > 0) {
						changeable().randomRoomId = uqgd.value1;
						return uqgd.value1;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public String getFullIconName() {
		// An empty icon yields the bare folder path.
		return "gfx/images/data/quest_goals/icons/" + icon;
	}
	
	public static class QuestGoalDataStorage extends AbstractNativeIntKeyStorage<QuestGoalData> {
		
		private static QuestGoalDataStorage _instance = null;
		/**
		 * Static, so mutable goal state outlives any one storage instance and is shared by all of
		 * them.
		 */
		private static HashMap<Integer, QuestGoalChangeableFields> changeables = new HashMap<Integer, QuestGoalChangeableFields>();
		
		/**
		 * Returns the most recently constructed storage, or null before any is built.
		 */
		public static QuestGoalDataStorage get() {
			return _instance;
		}
		
		public QuestGoalChangeableFields getChangeables(int questGoalId) {
			QuestGoalChangeableFields ch = changeables.get(questGoalId);
			if(ch == null) {
				ch = new QuestGoalChangeableFields();
				changeables.put(questGoalId, ch);
			}
			return ch;
		}
		
		public class QuestGoalChangeableFields {
			public int randomRoomId = 0;
			public int value3 = 0;
		}

		public QuestGoalDataStorage() {
			super("QuestGoalDataStorage", "quest_goals");
			_instance = this;
		}

		@Override
		protected QuestGoalData fillData(NodeCursor cursor) throws Exception {
			QuestGoalData obj = new QuestGoalData();
			obj.id = cursor.getInt("id");
			obj.quest_id = cursor.getInt("quest_id");
			obj.goalType = cursor.getString("goal");
			obj.articulId = cursor.getInt("value1");
			// value1 holds a room or an articul depending on the goal type, so both fields start
			// equal.
			obj.roomId = obj.articulId;
			obj.amount = cursor.getInt("value2");
			// Icon names in the data end in .swf and are mapped to the .png files.
			obj.icon = cursor.getString("icon").replaceAll(".swf", ".png");
			// "[-]" marks a goal without an icon.
			if(obj.icon.equals("[-]")) {
				obj.icon = "";
			}
			obj.flag = cursor.getInt("flags");
			obj.finPrice = cursor.getInt("fin_price");
			obj.buyCount = cursor.getInt("buy_cnt");
			// value3 is kept on the mutable record, not the object, so it is reachable only
			// through changeable().
			getChangeables(obj.id).value3 = cursor.getInt("value3");
			return obj;
		}
		
	}
	
}

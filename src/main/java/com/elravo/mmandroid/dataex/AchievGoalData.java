/*
 * Loads achievement goal rows from "achiev_goals", turning the textual goal name into its numeric
 * GoalTypes code, decoding the optional flag bit, and indexing the goals by achiev_id. After
 * loading, postInit walks every achievement from AchievStorage and sorts that achievement's goals
 * by order_id. It makes sure a user progress record exists, creating one at the first goal if none
 * is found. It then records in mapOfFolows, keyed by achievement id, the ids of the goals after
 * the current one, or null when there is no current goal or it sits at the last order. postInit
 * therefore needs AchievStorage and the user goal storage to be loaded first.
 */
package com.elravo.mmandroid.dataex;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AchievGoalData extends AbstractDatas.IntKeyStorageData implements Comparable<AchievGoalData>
{
	/**
	 * Built lazily on the first getCountingTypes call and shared by every instance.
	 */
	private static List<Integer> listCountingTypes = null;

	public enum GoalTypes
	{
        ARTIFACT_APPLY(1),
        ARTIFACT_TYPE_GET(2),
        BOSS_DEFEAT(3),
        BUY(4),
        CHEST_OPEN(5),
        COMPLIMENT_GET(6),
        FRIENDS(7),
        FRIEND_VISIT_BONUS(8),
        GIFT_GET(9),
        GIFT_SEND(10),
        LEVEL(11),
        MONSTER_DEFEAT(12),
        QUESTS(13),
        ROOM_COMPLETE(14),
        ROOM_FAIL(15),
        ROOM_MODE_COMPLETE(16),
        SET_CHARGE(17),
        SET_GET(18),
        SKILL_MAX(19),
        SKILL_SPEND(20),
        TUTORIAL_PASSED(21),
        RATE_GAME(22),
        BUY_REAL(23),
        CALL_FRIEND(24),
        SCREENSHOT(25);

        GoalTypes(int val)
        {
            this.value = val;
        }

        /**
         * Matches only the exact upper-case constant names; any other string, including a
         * lower-case spelling, returns 0, which no constant uses.
         */
        public static int getEnum(String type)
        {
            if (type.equals("ARTIFACT_APPLY"))
            {
                return ARTIFACT_APPLY.value;
            }
            else if (type.equals("ARTIFACT_TYPE_GET"))
            {
                return ARTIFACT_TYPE_GET.value;
            }
            else if (type.equals("BOSS_DEFEAT"))
            {
                return BOSS_DEFEAT.value;
            }
            else if (type.equals("BUY"))
            {
                return BUY.value;
            } 
            else if (type.equals("CHEST_OPEN"))
            {
                return CHEST_OPEN.value;
            }
            else if (type.equals("COMPLIMENT_GET"))
            {
                return COMPLIMENT_GET.value;
            }
            else if (type.equals("FRIENDS"))
            {
                return FRIENDS.value;
            }
            else if (type.equals("FRIEND_VISIT_BONUS"))
            {
                return FRIEND_VISIT_BONUS.value;
            }
            else if (type.equals("GIFT_GET"))
            {
                return GIFT_GET.value;
            }
            else if (type.equals("GIFT_SEND"))
            {
                return GIFT_SEND.value;
            }
            else if (type.equals("LEVEL"))
            {
                return LEVEL.value;
            }
            else if (type.equals("MONSTER_DEFEAT"))
            {
                return MONSTER_DEFEAT.value;
            }
            else if (type.equals("QUESTS"))
            {
                return QUESTS.value;
            }
            else if (type.equals("ROOM_COMPLETE"))
            {
                return ROOM_COMPLETE.value;
            }
            else if (type.equals("ROOM_FAIL"))
            {
                return ROOM_FAIL.value;
            }
            else if (type.equals("ROOM_MODE_COMPLETE"))
            {
                return ROOM_MODE_COMPLETE.value;
            }
            else if (type.equals("SET_CHARGE"))
            {
                return SET_CHARGE.value;
            }
            else if (type.equals("SET_GET"))
            {
                return SET_GET.value;
            }
            else if (type.equals("SKILL_MAX"))
            {
                return SKILL_MAX.value;
            }
            else if (type.equals("SKILL_SPEND"))
            {
                return SKILL_SPEND.value;
            }
            else if (type.equals("TUTORIAL_PASSED"))
            {
                return TUTORIAL_PASSED.value;
            }
            else if (type.equals("RATE_GAME"))
            {
                return RATE_GAME.value;
            }
            else if (type.equals("BUY_REAL"))
            {
                return BUY_REAL.value;
            }
            else if (type.equals("CALL_FRIEND"))
            {
                return CALL_FRIEND.value;
            }
            else if (type.equals("SCREENSHOT"))
            {
                return SCREENSHOT.value;
            }

            return 0;
        }

        /**
         * Numeric code that fillData stores in goal and that comparisons elsewhere are made
         * against.
         */
        public int value;
	}
    
    /**
     * Bit masks tested against flags in fillData; of these, only the 0x0004 bit sets a field.
     */
    public static final int ACHIEV_GOAL_FLAG_BY_CUR_STATUS = 0x0001;    
    public static final int ACHIEV_GOAL_FLAG_RESET = 0x0002;
    public static final int ACHIEV_GOAL_FLAG_OPTIONAL = 0x0004;
    
    public int achiev_id;
    public String title;
    public String description;
    public int bonus_id;
    /**
     * Holds the GoalTypes code returned by getEnum, or 0 for an unrecognised name.
     */
    public int goal;
    public String value;
    public int count;
    public int flags;
    public String icon;
    public int order_id;   
    public long duration;
    
    //переименование и расписывание флагов
    public boolean optional;
    
    /**
     * True only when goal is LEVEL (11) or SKILL_MAX (19), the two codes in the counting list.
     */
    public boolean isCountingType()
    {
    	return (getCountingTypes().contains(goal) ? true : false);
    }
    
    //вбиваем дополнительные типы ачивок
    public static List<Integer> getCountingTypes()
    {
    	if (listCountingTypes == null)
    	{
    		listCountingTypes = new ArrayList<Integer>();
    		listCountingTypes.add(GoalTypes.LEVEL.value);
    		listCountingTypes.add(GoalTypes.SKILL_MAX.value);
    	}
    	 return listCountingTypes;
    }
    
	@Override
	public int compareTo(AchievGoalData another)
	{
		// Orders goals by ascending order_id, so sorting puts order 1 before order 2; equal
		// order_ids compare as 0.
		return( (order_id > another.order_id) ? 1 : 
				(order_id < another.order_id) ? -1 : 0 );
	}
    
    public static class AchievGoalDataStorage extends AbstractIntKeyStorage<AchievGoalData>
    {
    	private static AchievGoalDataStorage _instance = null;
    	
    	public AchievGoalDataStorage()
    	{
    		super("achiev_goals");    		
    		_instance = this;
    		
    		// A single hashed index on achiev_id, which postInit uses through listByIndex(ad.id)
    		// to fetch all goals of one achievement.
    		indexes = new AbstractIndexes.IAbstractIndex[] {
    				new AbstractIndexes.HashedIntIndex<AchievGoalData>() {
    					@Override
    					public Integer getIndexKey(AchievGoalData object) {
    						return object.achiev_id;
    					}
    				},
    			};
    	}

    	@Override
    	protected AchievGoalData fillData(NodeCursor cursor) throws Exception
    	{
    		AchievGoalData obj = new AchievGoalData();     		
    		obj.achiev_id = cursor.getInt("achiev_id"); 		
    		obj.title = cursor.getString("title"); 		
    		obj.description = cursor.getString("description"); 		
    		obj.bonus_id = cursor.getInt("bonus_id"); 		
    		obj.goal = GoalTypes.getEnum(cursor.getString("goal")); 	
    		// For BUY_REAL goals the value and count columns are not read; value becomes "" and
    		// count becomes 1.
    		obj.value = (obj.goal == GoalTypes.BUY_REAL.value)  ? "" : cursor.getString("value"); 	
    		obj.count = (obj.goal == GoalTypes.BUY_REAL.value)  ? 1 : cursor.getInt("count"); 	
    		obj.flags = cursor.getInt("flags"); 		
    		obj.icon = cursor.getString("icon"); 	
    		obj.order_id = cursor.getInt("order_id");    		    		    		
    		
    		if ((obj.flags & ACHIEV_GOAL_FLAG_BY_CUR_STATUS) != 0)
    		{
    		}
            else if ((obj.flags & ACHIEV_GOAL_FLAG_RESET) != 0)
            {
    		}
    		
            // optional mirrors the 0x0004 bit; for example, flags 5 (0x0001 | 0x0004) gives
            // optional true.
            obj.optional = false;
            
            if ((obj.flags & ACHIEV_GOAL_FLAG_OPTIONAL)!= 0)
            {
            	obj.optional = true;
            }
            
    		//ну а теперь и продолжение стандартного парсинка            
            obj.duration = cursor.getLong("duration");
            
    		return obj;
    	}
    	
    	public static AchievGoalDataStorage get()
    	{
    		return _instance;
    	}
    	
    	// числовое значение: коды для энергии, пустая строка - 0, иначе само число
    	public static int getValue(String s)
    	{
    		// Maps "ENERGY" and "ENERGY_MAX" to SkillsData constants and "" to 0, then parses
    		// anything else with Integer.parseInt, which throws NumberFormatException for
    		// non-numeric text.
    		return( s.equals("ENERGY") ? 	SkillsData.ENERGY :
    				s.equals("ENERGY_MAX") ? 	SkillsData.ENERGY_MAX :
    				s.equals("") ? 				0 : 
    				Integer.parseInt(s) );
    	}
    	/**
    	 * Filled by postInit: achievement id maps to the queue of goal ids still ahead, or to
    	 * null.
    	 */
    	public static final SparseArray<LinkedList<Integer>> mapOfFolows = new SparseArray<LinkedList<Integer>>();
    	
		@Override
		protected void postInit()
		{
			for (AchievData ad : AchievData.AchievStorage.get().all())
			{
				
				ArrayList<AchievGoalData> achievGoals = new ArrayList<AchievGoalData>(
						AchievGoalDataStorage.get().listByIndex(ad.id));
				// After sorting, index 0 holds the lowest-order goal, and list positions line up
				// with order ids for the loop below.
				Collections.sort(achievGoals);

				UserAchievGoalData uagd = UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(UserAchievGoalData.UserAchievGoalDataStorage.ACHIEV_ID, ad.id);
				if (uagd == null)
				{
					// A new record starts at the lowest-order goal with counter 0 and is saved at
					// once.
					uagd = new UserAchievGoalData();
					uagd.achiev_id = ad.id;
					uagd.achiev_goal_id = achievGoals.get(0).id;
					uagd.counter = 0;
					uagd.goal_type_id = achievGoals.get(0).goal;
					UserAchievGoalData.UserAchievGoalDataStorage.getInstance().save(uagd);
				}
				
				// The last order id is 6 for adventure maps (type 2) and 5 for everything else.
				int lastOrderID = ad.isAdventureMap() ? 6 : 5;
				AchievGoalData currentAchievGoal = get().getData(uagd.achiev_goal_id);
				// When the current goal is missing or already at the last order, the achievement
				// is mapped to null instead of a queue.
				if (currentAchievGoal != null && currentAchievGoal.order_id != lastOrderID)
				{
					LinkedList<Integer> queueOfNext = new LinkedList<Integer>();
					// Starts at the list index equal to the current order_id. With order ids 1..5
					// sorted into indexes 0..4 and a current order of 2, it queues indexes 2..4,
					// which are orders 3, 4 and 5. This relies on order ids running consecutively
					// from 1.
					for (int i = currentAchievGoal.order_id ; i < achievGoals.size(); i++)
					{
						queueOfNext.add(achievGoals.get(i).id);
					}
					mapOfFolows.put(uagd.achiev_id, queueOfNext);
				}
				else
					mapOfFolows.put(uagd.achiev_id, null);
			}
		}
    }
}

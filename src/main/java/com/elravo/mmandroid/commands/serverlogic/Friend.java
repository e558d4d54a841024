/*
 * Friend-related logic run on the device. One method finds the other player with the lowest
 * recorded time for a room, mode and ml in the user database. The other resolves a friend hint
 * help into quest drops and finished quests. friend_helps calls Quest.quest_drop twice, merges
 * both results, checks reputation goals, and reports the combined map through BaseCommand.success.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Friend {
	
	/**
	 * These are the help_type codes passed to Quest.quest_drop; friend_helps uses HINT and then
	 * ANY.
	 */
	public static final int FRIEND_HELP_EMBOLDEN = 1;
	public static final int FRIEND_HELP_HINT     = 2;
	public static final int FRIEND_HELP_ANY      = 3;
	
	
	/**
	 * Zero in both fields means no matching rating row was found.
	 */
	public static class FriendRatingData{
		public int friendId = 0;
		public int etime    = 0;
	};
	
	public static FriendRatingData friend_room_rating_get(int user_id, int room_id, int mode_id, int ml){
		FriendRatingData friend_out = new FriendRatingData();
		try{
		  SQLiteDatabase myDbHelper; 
		  myDbHelper = DataBaseHelper_v2.userDatabase().getReadableDatabase();		 
		  
		  // Both the given user and the stored current user are excluded. Only rows whose
		  // min_etime equals the lowest for the same room, mode and ml are kept, and if several
		  // tie, the first row returned wins.
		  Cursor c = myDbHelper.query("user_room_ratings", null, 
				String.format(Locale.US, "room_id=%d AND mode_id=%d AND ml=%d AND user_id NOT IN (%d,%d) AND min_etime=(SELECT MIN(min_etime) FROM user_room_ratings WHERE room_id=%d AND mode_id=%d AND ml='%d' AND user_id NOT IN (%d,%d))", 
						room_id, mode_id, ml, user_id, UserStorage.id,
							room_id, mode_id, ml, user_id, UserStorage.id
						), null, null, null, null);

		  if(c.moveToFirst()){
			  friend_out.etime    = c.getInt(c.getColumnIndex("min_etime"));
			  friend_out.friendId = c.getInt(c.getColumnIndex("user_id"));
		  }
		  c.close();	
		}catch (SQLException e) {
			Log.e("ServerLogic | Friend", "Error in database reading");
		}finally{
			// The user database is closed here whether the query succeeded or threw SQLException.
			DataBaseHelper_v2.closeUserDb();
		}		
		
		return friend_out;
	}
	
	
	
	
	public static HashMap<String, Object> friend_helps(){
		HashMap<String, ArrayList<Integer>> quests_fin = new HashMap<String, ArrayList<Integer>>();
		HashMap<String, Object> res_quest_drop = new HashMap<String, Object>();
		HashMap<String, Integer> params = new HashMap<String, Integer>();
		params.put("help_type", FRIEND_HELP_HINT);
		// Non-empty fin_quests from each drop are collected into quests_fin and removed before the
		// drop is merged into res_quest_drop.
		HashMap<String, Object> quest_drop = Quest.quest_drop(params, 1);
		if(quest_drop.containsKey("fin_quests"))
		{
				HashMap<String, ArrayList<Integer>> quest_drop_fin = (HashMap<String, ArrayList<Integer>>)quest_drop.get("fin_quests");
				if(quest_drop_fin.size() != 0)
				{
					quests_fin.putAll(quest_drop_fin);
					quest_drop.remove("fin_quests");
				}				
		}
		res_quest_drop.putAll(quest_drop);		
		Quest.quest_update_goal("HELP",0,1);
		
		params.put("help_type", FRIEND_HELP_ANY);
		quest_drop = Quest.quest_drop(params, 1);		
		if(quest_drop.containsKey("fin_quests"))
		{
				HashMap<String, ArrayList<Integer>> quest_drop_fin = (HashMap<String, ArrayList<Integer>>)quest_drop.get("fin_quests");
				if(quest_drop_fin.size() != 0)
				{
					quests_fin.putAll(quest_drop_fin);
					quest_drop.remove("fin_quests");
				}				
		}
		// When both drops returned artifacts_add, the first drop's items are appended to the
		// second's list, which then replaces the first's in res_quest_drop via putAll.
		ArrayList<InventoryData> resQuestDropList = (ArrayList<InventoryData>)res_quest_drop.get("artifacts_add");
		ArrayList<InventoryData> questDropList = (ArrayList<InventoryData>)quest_drop.get("artifacts_add");
		if(questDropList != null && resQuestDropList != null)
			questDropList.addAll(resQuestDropList);
		res_quest_drop.putAll(quest_drop);
		
		Quest.QuestUpdateGoalData quest_update_goals = new Quest.QuestUpdateGoalData();
		// Reputation goals are checked against the current reputation plus
		// REPUTATION_FOR_HELP_HINT, once as a reputation level id and once as a raw value.
		quest_update_goals.add("REP_LEVEL", 0, Reputation.reputation_by_val(UserStorage.getReputation()+SettingStorage.REPUTATION_FOR_HELP_HINT).id);
		quest_update_goals.add("REP_VALUE", 0, UserStorage.getReputation() + SettingStorage.REPUTATION_FOR_HELP_HINT);
		HashMap<String, ArrayList<Integer>> out_quest_fin = Quest.check_quest_fin(0, quest_update_goals);
		// Drop-finished quests are merged over the goal-check result, so on a shared key the
		// drop's list wins.
		if(quests_fin != null && quests_fin.size() != 0) out_quest_fin.putAll(quests_fin);
		
		HashMap<String, Object> out = new HashMap<String, Object>();
		out.put("fin_quests", out_quest_fin);
		out.put("quest_drop", res_quest_drop);
		
		BaseCommand.success(out);
		
		return out;
	}
}

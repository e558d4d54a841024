/*
 * Tracks the player's progress through chains of achievement goals and queues completed goals for
 * display. Game events call checkAchiev, which adds to a counter, or checkAchievCount, which sets
 * an absolute value such as the level. Both route matching records through checkStage, which moves
 * a record to the next goal in its chain, and through checkAchievOptionalGoals for timed side
 * goals. Completed goal ids collect in the shared listCompletedGoals queue.
 * showNextAchievMapWithProgress drains that queue one dialog at a time, and each dialog's close
 * handler grants the bonus and shows the next entry.
 */
package com.elravo.mmandroid.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.achiev.AchievOptionalStageTimer;
import com.elravo.mmandroid.components.achiev.AchievStageCompleteWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.dataex.UserAchievOptionalGoalData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class AchievCommand {
	
	/**
	 * Wait after a progress check before the next queued completion is shown.
	 */
	private static final int DELAY_MILLIS=5000;
	
	/**
	 * FIFO of completed goal ids waiting to be shown. checkStage and checkAchievOptionalGoals
	 * append to it without duplicates, and showNextAchievMapWithProgress removes one id per call.
	 */
	public static LinkedList<Integer> listCompletedGoals=new LinkedList<Integer>();
	
	/**
	 * Master switch, off by default: checkAchiev and checkAchievCount return at once until it is
	 * set.
	 */
	public static boolean ACHIEV_ON=false;

	/**
	 * Re-checks goals whose progress is an absolute value. Each loop repeats while
	 * checkAchievCount reports a stage advance, up to five times, so one value can pass several
	 * chained stages at once.
	 */
	public static void checkAllCountAchieves() {
		// check LEVEL
		int level = UserStorage.getLevel();
		// Example: level 7 with LEVEL goals of 3, 5 and 10 advances on calls one and two. The
		// third call returns false, which ends the loop and schedules the display.
		for (int i = 0; i < 5; i++)
			if (AchievCommand.checkAchievCount(
					AchievGoalData.GoalTypes.LEVEL.value, "", level)) {
				continue;
			} else {
				break;
			}
		// check ENERGY_MAX
		int energy_max = (int) UserSkillData.UserSkillStorage.get()
				.itemByUniqueIndex("ENERGY_MAX").value;
		for (int i = 0; i < 5; i++)
			if (AchievCommand.checkAchievCount(
					AchievGoalData.GoalTypes.SKILL_MAX.value,
					"ENERGY_MAX", energy_max)) {
				continue;
			} else {
				break;
			}

	}
	
	/**
	 * Reports whether the first adventure's current goal is of type TUTORIAL_PASSED. Any
	 * exception, such as an empty adventure list or a missing record, is caught and gives false.
	 */
	public static boolean isTutorIsCurrentStage() {
		boolean ret = false;
		try {
			AchievData ad = AchievData.AchievStorage.getListAdventures().get(0);
			UserAchievGoalData uagd = UserAchievGoalData.UserAchievGoalDataStorage
					.getInstance().itemByUniqueIndex(ad.id);
			if (uagd.goal_type_id == AchievGoalData.GoalTypes.TUTORIAL_PASSED.value)
				ret = true;
			else
				ret = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final static void checkAchiev(int achievGoal, String value) {
		checkAchiev(achievGoal,value,1);
	}
		
	/**
	 * Adds count_inc to each user goal record of type achievGoal whose goal value equals value,
	 * then lets checkStage advance it. Nothing is counted during the tutorial.
	 */
	public final static void checkAchiev(int achievGoal, String value,int count_inc) {
	    if (!ACHIEV_ON)
		return;
	    
		if (TutorialManager.getInstance().inTutorial())
			return;
		
		Log.d("vvv|checkAchiev", "achievGoal=" + achievGoal + " count_inc="
				+ count_inc + " value=" + value);
		try {

			Collection<UserAchievGoalData> listOfThisAchievs = UserAchievGoalData.UserAchievGoalDataStorage
					.getInstance().listByIndex(1, achievGoal);
			if (listOfThisAchievs != null)
				for (UserAchievGoalData agd : new ArrayList<UserAchievGoalData>(listOfThisAchievs)) {

					// -1 marks a chain that has run out of goals.
					if (agd.achiev_goal_id == -1)
						continue;

					AchievGoalData achievGoalData = AchievGoalData.AchievGoalDataStorage
							.get().getData(agd.achiev_goal_id);
					
					// check value
					if (achievGoalData.value.equals(value)) {
						agd.counter += count_inc;

						checkStage(agd,achievGoalData);
					}
				} else {
				Log.d("vvv", "listOfThisAchievs=null achievGoal="+achievGoal+" value="+value);
			}
			
			checkAchievOptionalGoals(achievGoal, value);
			
			// Every call posts its own delayed display. Each run shows at most one queued goal,
			// and further entries follow through the dialog close handler.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					showNextAchievMapWithProgress();

				}
			}, DELAY_MILLIS);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Like checkAchiev, but it overwrites the counter with count instead of adding to it. It
	 * returns true if any record moved to a following goal, which lets checkAllCountAchieves call
	 * it again on the new stage.
	 */
	public final static boolean checkAchievCount(int achievGoal, String value,int count) {
		boolean ret=false;
		if (!ACHIEV_ON)
			return ret;

		try {

			Collection<UserAchievGoalData> listOfThisAchievs = UserAchievGoalData.UserAchievGoalDataStorage
					.getInstance().listByIndex(1, achievGoal);
			if (listOfThisAchievs != null)
				for (UserAchievGoalData agd : listOfThisAchievs) {

					if (agd.achiev_goal_id == -1)
						continue;

					AchievGoalData achievGoalData = AchievGoalData.AchievGoalDataStorage
							.get().getData(agd.achiev_goal_id);
					
					// check value
					if (achievGoalData.value.equals(value)) {
						agd.counter = count;
						
						if(checkStage(agd,achievGoalData))
							ret=true;
							
					}
				}
			
			checkAchievOptionalGoals(achievGoal, value);

			// The display is scheduled only once no stage advanced, so a run of repeated calls
			// posts it just on its final call.
			if(!ret)
			{
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						showNextAchievMapWithProgress();

					}
				}, DELAY_MILLIS);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Queues the goal as completed once its counter reaches the goal count, then moves the record
	 * on to the next goal in its chain. It returns true only when the record got a following goal.
	 * The record is saved on every path, including plain counter changes.
	 */
	private static boolean checkStage(UserAchievGoalData agd,
			AchievGoalData achievGoalData) {
		boolean ret=false;

		if (agd.achiev_goal_id == -1)
			return ret;

		if (achievGoalData.count <= agd.counter) {
			// next stage
			if(!listCompletedGoals.contains(agd.achiev_goal_id))
			{
				listCompletedGoals.add(agd.achiev_goal_id);				
				Log.d("vvv", "listCompletedGoals.add "+agd.achiev_goal_id);
			}
			
			// find the following goals in mapOfFolows (agd.achiev_id)

			LinkedList<Integer> list_id = AchievGoalData.AchievGoalDataStorage.mapOfFolows
					.get(agd.achiev_id);
			if (list_id != null && !list_id.isEmpty()) {
				// removeFirst consumes the id from the shared follow list, so each following goal
				// is handed out once per list.
				int achiev_goal_id1 = list_id.removeFirst();

				AchievGoalData achievGoalData1 = AchievGoalData.AchievGoalDataStorage
						.get().getData(achiev_goal_id1);

				// An optional goal is not taken as the main goal. It gets its own timed record,
				// created only if none exists for that goal id, and the id after it becomes the
				// main goal.
				if (achievGoalData1.optional) {
					// create in UserAchievOptional
					UserAchievOptionalGoalData uaogd = UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage
							.getInstance().itemByUniqueIndex(0, achievGoalData1.id);
					if (uaogd == null) {
						uaogd = new UserAchievOptionalGoalData();

						uaogd.achiev_id = achievGoalData1.achiev_id;
						uaogd.achiev_goal_id = achievGoalData1.id;
						uaogd.counter = 0;
						uaogd.goal_type_id = achievGoalData1.goal;
						
						// The deadline is the current time plus the goal's duration, and the
						// registered timer tracks it.
						uaogd.timeEnd=MiscFuncs.getSystemTime()+achievGoalData1.duration;								
						
						UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage.
							getInstance().save(uaogd);
						
						AchievOptionalStageTimer.getInstance().registerOptionalStage(uaogd);
					}
					// take the goal following the optional one
					achiev_goal_id1 = list_id.removeFirst();
					achievGoalData1 = AchievGoalData.AchievGoalDataStorage
							.get().getData(achiev_goal_id1);
				}

				agd.achiev_id = achievGoalData1.achiev_id;
				agd.achiev_goal_id = achievGoalData1.id;
				agd.goal_type_id = achievGoalData1.goal;
				// next count reset
				if (!AchievGoalData.getCountingTypes().contains(
						agd.goal_type_id))
					agd.counter = 0;
				
				ret=true;
			} else {
				// To the end
				agd.achiev_goal_id = -1;
			}
		}

		UserAchievGoalData.UserAchievGoalDataStorage.getInstance()
				.save(agd);

		Log.d("vvv", "saved userAchievGoalData="
				+ agd.achiev_goal_id + " userAchievGoalData.achiev_id="
				+ agd.achiev_id + " userAchievGoalData.counter="
				+ agd.counter);
		
		return ret;
	}
	
	/**
	 * Advances timed optional goals of this type by exactly one per event, whatever count_inc the
	 * caller had. When a goal completes, it is queued, marked -1 and its timer listener is
	 * removed.
	 */
	private static void checkAchievOptionalGoals(int achievGoal, String value) {
		try {
			Collection<UserAchievOptionalGoalData> listOfThisAchievs = UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage
					.getInstance().listByIndex(1, achievGoal);
			if (listOfThisAchievs != null)
				for (UserAchievOptionalGoalData uaog : listOfThisAchievs) {

					AchievGoalData achievGoalData = AchievGoalData.AchievGoalDataStorage
							.get().getData(uaog.achiev_goal_id);					
					if (achievGoalData == null)
						continue;

					// check value
					if (achievGoalData.value.equals(value)) {
						uaog.counter++;
						

						if (achievGoalData.count <= uaog.counter) {
							
							// next stage
							if (!listCompletedGoals.contains(
									uaog.achiev_goal_id))
								AchievCommand.listCompletedGoals.add(
										uaog.achiev_goal_id);
							
							uaog.achiev_goal_id=-1;
							AchievOptionalStageTimer.getInstance().removeListener();
						}
						
						
						UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage.getInstance().save(uaog);
						
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The map stays enabled unless the main chain has ended (-1) and there is no optional record,
	 * or its goal id is negative. A missing main record also leaves it enabled.
	 */
	public static boolean isAdventureMapEnabled() {
		boolean ret=true;
		AchievData adventureMap = AchievData.AchievStorage
				.getListAdventures().get(0);
		UserAchievGoalData userAchievGoalData = UserAchievGoalData.UserAchievGoalDataStorage
				.getInstance().itemByUniqueIndex(
						adventureMap.id);

		if (userAchievGoalData != null
				&& userAchievGoalData.achiev_goal_id == -1) {
			// check optional
			UserAchievOptionalGoalData userAchievOptionalGoalData = UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage
					.getInstance().itemByUniqueIndex(
							adventureMap.id);

			if (userAchievOptionalGoalData == null)
				ret= false;
			else if (userAchievOptionalGoalData.achiev_goal_id < 0)
				ret= false;
		}
		
		return ret;
	}

	/**
	 * Opens the adventure map without a completed goal (goal_data null). It is skipped during the
	 * tutorial or when the map is disabled. The dialog is queued on the map activity's UI thread.
	 */
	public static void showAdventureMap() {

		try {
			if (TutorialManager.getInstance().inTutorial())
				return;

			if (!isAdventureMapEnabled()) 
				return;

			AchievData adventureMap = AchievData.AchievStorage
					.getListAdventures().get(0);
			final HashMap<String, Object> options = new HashMap<String, Object>();
			
			options.put("achiev_data", adventureMap);
			options.put("goal_data", null);

			LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 44 is the adventure map dialog
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ACHIEV_MAP, options,DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same dialog without the tutorial and enabled checks. showDialog is called on the current
	 * thread.
	 */
	public static void showAdventureMapTest() {

			AchievData adventureMap = AchievData.AchievStorage
					.getListAdventures().get(0);
			final HashMap<String, Object> options = new HashMap<String, Object>();
			
			options.put("achiev_data", adventureMap);
			options.put("goal_data", null);
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ACHIEV_MAP, options,DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
	}

	/**
	 * Shows the oldest queued completion, but only while on the map and outside the tutorial.
	 * Otherwise the id stays queued for a later call.
	 */
	public static void showNextAchievMapWithProgress() {
		if(!LiquidStorage.isOnMap())
			return;
		
		if (TutorialManager.getInstance().inTutorial())
			return;

		if (!listCompletedGoals.isEmpty())
		{
			Integer id = listCompletedGoals.removeFirst();
			AchievGoalData goalData = AchievGoalData.AchievGoalDataStorage
					.get().getData(id);
			achievGoalCompleted(goalData);
			
			
		}

	}

	/**
	 * Shows one completed goal and attaches a close listener that pays out its bonus and then
	 * calls showNextAchievMapWithProgress. That chains the queued completions one dialog after
	 * another.
	 */
	private static void achievGoalCompleted(final AchievGoalData goalData) {
		
		final HashMap<String, Object> options = new HashMap<String, Object>();
		final AchievData achievData=AchievData.AchievStorage
				.get().getData(goalData.achiev_id);
		
		// Adventure-map chains count six stages and others five. The stage whose order_id equals
		// this count is the last one.
		int num_stages=5;
		if(achievData.isAdventureMap())
			num_stages=6;
		
		final int stage_count =num_stages;
		options.put("listener", new MessageBox.MessageBoxListener() {

			@Override
			public void onClose(int tag) {

				// the last stage gives the whole achievement's bonus
				int bonusId = goalData.bonus_id;
				if (goalData.order_id == stage_count)
					bonusId = achievData.bonus_id;

				Log.d("vvv", "bonusId=" + bonusId);

				// bonus_apply returns the granted items. The level-up check and inventory update
				// use that same map before the rewards are dropped on the map.
				HashMap<String, Object> bd = Bonus.bonus_apply(bonusId);
				UserStorage.checkLevelUp(bd);

				InventoryCollection invUp = new InventoryCollection(bd);
				invUp.addToInventory(false);

				MapDropItemManager.addInvAddedOnDrop(invUp.pAdded, true, false);
				// The bonus's money and experience are stored already; their drops bring them to the player.
				int coins = 0;
				int gems = 0;
				int silver = 0;
				int exp = 0;
				// Money type 1 is summed as coins and 3 as silver, and any other type as gems. For
				// example, entries (1,100), (3,20), (2,5) give 100 coins, 20 silver and 5 gems.
				if (bd.containsKey("money"))
					for (LevelUpCommand.MoneyData money : (ArrayList<LevelUpCommand.MoneyData>) bd.get("money"))
						if (money.moneyType == 1)
							coins += money.amount;
						else if (money.moneyType == 3)
							silver += money.amount;
						else
							gems += money.amount;
				// Only the EXP skill change is summed, and it is dropped at the camera centre when
				// positive.
				if (bd.containsKey("skill_new"))
					for (LevelUpCommand.SkillData skill : (ArrayList<LevelUpCommand.SkillData>) bd.get("skill_new"))
						if (skill.skillId.equals("EXP"))
							exp += skill.valueChange;
				MapDropItemManager.dropInvInMapCenter(null, coins, gems, silver);
				if (exp > 0)
					MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), MapDropItemManager.TYPE_EXP, exp, null, true);
				
				AchievCommand.showNextAchievMapWithProgress();
				
			}
		});
		
		// Adventure-map chains reuse the map dialog with the completed goal set. Other chains get
		// a stage-complete window titled with the goal's translated text.
		if(achievData.isAdventureMap())
		{		
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					options.put("achiev_data", achievData);
					options.put("goal_data", goalData);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ACHIEV_MAP, options,DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			});
		}
		else
		{
			options.put("title", Lang.text(goalData.title));
			options.put("message", Lang.text(goalData.description));
			
			LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AchievStageCompleteWindow stageWindow=
							new AchievStageCompleteWindow(LiquidStorage.getMapActivity(),
									goalData,achievData,options);
					DialogManager.getInstance().showDialog(stageWindow,DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			});
			
		}
		
	}

}

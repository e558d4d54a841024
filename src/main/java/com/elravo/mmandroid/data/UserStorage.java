/*
 * Holds the player's profile in static fields and keeps them in step with the SQLite user row, the
 * skill store and the UI event bus. The profile covers level, experience, two masked currencies,
 * energy and endurance with their countdowns, reputation, name and avatar. init loads everything
 * through store() and only then subscribes to the one-second timer and to a set of named server
 * actions. On each timer tick, onGameEvent counts energy and endurance down on the UI thread and
 * adds a point when a countdown reaches zero. The saved uptime values let restoreEnergy and
 * restoreEndurance credit whole periods that passed while the app was closed. Server actions and
 * bonuses feed money, experience, items and quests back in through doAddMoney, doAddExp and
 * addBonus.
 */
package com.elravo.mmandroid.data;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.AccrualType;
import com.flurry.android.FlurryAgent;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.LevelUpCommand.LevelUpData;
import com.elravo.mmandroid.commands.LevelUpCommand.MoneyData;
import com.elravo.mmandroid.commands.LevelUpCommand.SkillData;
import com.elravo.mmandroid.commands.QuestsCommands;
import com.elravo.mmandroid.commands.UserSocialInfoCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.commands.serverlogic.Reputation;
import com.elravo.mmandroid.commands.serverlogic.Skill;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.ActionMessageWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.ReputationData;
import com.elravo.mmandroid.dataex.UserBuyData;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dataex.UserSkillData.UserSkillStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.AnalyticsType;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.EnergyManager;
import com.elravo.mmandroid.managers.LevelManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.MoneyManager;
import com.elravo.mmandroid.managers.dragon.DragonManager;
import com.elravo.mmandroid.managers.randomquests.UserRandomQuestData;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Nearly all state is static, so every instance reads and writes the same values. An instance
 * matters only as the listener that init registers.
 */
public class UserStorage implements IStorages, IGameEvent, StatProtocol.IServerActionListener {
	
	/**
	 * Currency names passed to the DevToDev accrual and purchase calls. The int overloads map type
	 * 1 to GOLD, 2 to DIAMOND and 3 to SILVER.
	 */
	public static final String MONEY_DIAMOND = "DIAMOND";
	public static final String MONEY_GOLD = "GOLD";
	public static final String MONEY_SILVER = "SILVER";
	
	/**
	 * Bits tested against flags. isAdmin checks only USER_FLAG_ADMIN.
	 */
	public static final int USER_FLAG_ADMIN = 1;
	public static final int USER_FLAG_PUNISH = 2;
	public static final int USER_FLAG_NOACTION = 4;
	public static final int USER_FLAG_JAIL = 8;
	
	public static final int USER_SETTINGS_MUSIC = 1;
	public static final int USER_SETTINGS_SOUNDS = 2;
	public static final int USER_SETTINGS_LOW_QUALITY = 4;
	
	public static int id;
	public static int moneyPay;
	public static int moneyRealPay;
	public static int moneyDiff = 0;
	
	/**
	 * Kept at 0 or above, and at most energyMax once energyMax is non-zero, by setEnergy(int,
	 * Boolean).
	 */
	private static int energy; 
	private static int energyMax; 
	private static int endurance; 
	private static int enduranceMax;
	public static int enduranceTimer;
	public static int energyRestoreTime;
	public static int baseEnergyRestoreTime = 180;
	public static int enduranceRestoreTime;
	private static int baseEnergyMax = 0;
	private static int baseEnduranceMax = 0;
	public static int baseEnduranceRestoreTime = 0;
	
	/**
	 * Seconds left before the next energy point. It is held at 0 while energy is full.
	 */
	private static int energyTimer;

	/**
	 * Time, as MiscFuncs.getSystemTime reports it, from which whole restore periods are counted.
	 * It is saved as the ENERGY_UPTIME skill.
	 */
	private static long energyUptime;
	private static long enduranceUptime;
	
	public static int level;
	public static int exp;
	/**
	 * Holds the amount XORed with a constant. Read it only through getMoney and write it only
	 * through setMoneyPurchased, or the value comes out scrambled.
	 */
	private static int money;
	private static int realMoney;
	/**
	 * Copy of the real-money amount, masked with a different constant. setRealMoneyPurchased and
	 * addRealMoney refresh it, and realMoneyControl unmasks it.
	 */
	public static int _realMoneyControl;
	public static int flags;
	private static String userName;
	
	public static Object dailyBonusData;
	
	public static int friendFreeCount = 0;
	public static long friendFreeTime = 0;
	
	public static int adjustments;
	public static String avatar = "";
	public static int socialInfoId;
	public static ArrayList<Object> _user_crafts = new ArrayList<Object>();
	public static Long timeRegistered = 0L;
	public static int professionId;
	
	private static int mReputation = 0;
	private static int _tutorialStatus = 0;
	
	public static int friendVisitCount = 0;
	public static long friendVisitTime = 0;
	
	public static String facebookId = "";
	public static String facebookName = "";
	public static String facebookGender = "";
	public static String facebookBirthday = "";
	
	public static int startTimeOfDay;
	public static long lastVisit = 0; //last visit time 
	public static long firstVisit = 0; //first visit time 
	
	public static boolean hasXtree;
	
	public static long lastExitTime = 0; //time of last exit
	public static String _wishlist;
	
	public static HashMap <String, Integer> ref_code_conf = new HashMap<String, Integer>();
	static {
		ref_code_conf.put("promo", 879);
		ref_code_conf.put("MS", 879);
		ref_code_conf.put("tr", 879);
	}
	public static String ref_code;
	
	public static long vbTime = 0;
	public static int vbCnt = 0;
	public static int vbArtikulId = 0;
	
	public static long dailyBonusTime = 0;
	
	//wishlist data
	WishListData wishList;
	
	public static boolean needToUpdate = false;
	
	/**
	 * Each manager is created by its getter on first call and reused afterwards.
	 */
	private static EnergyManager energyManager;
	private static MoneyManager moneyManager;
	private static LevelManager levelManager;

	public static EnergyManager getEnergyManager()
	{
		if (energyManager == null)
			energyManager = new EnergyManager();
		
		return energyManager;
	}
	
	public static MoneyManager getMoneyManager()
	{
		if (moneyManager == null)
			moneyManager = new MoneyManager();
		
		return moneyManager;
	}
	
	public static LevelManager getLevelManager()
	{
		if (levelManager == null)
			levelManager = new LevelManager();
		
		return levelManager;
	}
	
	/**
	 * store() has to run first so the fields hold the saved profile before any tick or server
	 * action reaches this listener. The same object is registered under every action name, and
	 * onServerAction branches on that name.
	 */
	@Override
	public void init() throws Exception {	
		store();
		
		GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		StatProtocol.addActionListener("addMoney", this);
		StatProtocol.addActionListener("addExp", this);
		StatProtocol.addActionListener("addEnlightExp", this);
		StatProtocol.addActionListener("showMessage", this);
		StatProtocol.addActionListener("showConfirm", this);
		StatProtocol.addActionListener("addItem", this);
		StatProtocol.addActionListener("restoreSubscription", this);
		StatProtocol.addActionListener("restoreSVIP", this);
		StatProtocol.addActionListener("restoreDragon", this);
		StatProtocol.addActionListener("restoreElevatorRoom", this);
		StatProtocol.addActionListener("questComplete", this);
		StatProtocol.addActionListener("addBonus", this);
	}

	/**
	 * Loads the profile in a fixed order: the first users row, then restore times, then maxima,
	 * then energy and endurance credited since the saved uptimes, then counters and reputation.
	 * Later steps divide by or clamp against values set by earlier ones.
	 */
	public void store() throws Exception {
		SQLiteDatabase userDb = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		AbstractWindowedCursor cursor;
		cursor =  (AbstractWindowedCursor)userDb.query("users", null, null, null, null, null, null);
		
		// Only the first row is read. With no row, an error is logged and loading goes on with the
		// skill-store values.
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
			
			//level oriented fields
			UserStorage.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
			// The purchased setters are used so the values are masked without reporting a
			// money-flow analytics event for the load itself.
			UserStorage.setMoneyPurchased(cursor.getInt(cursor.getColumnIndex("money")));
			UserStorage.setRealMoneyPurchased(cursor.getInt(cursor.getColumnIndex("money_real")));

			UserStorage.flags = cursor.getInt(cursor.getColumnIndex("flags"));
			UserStorage.setName(cursor.getString(cursor.getColumnIndex("name")));
			UserStorage.setTutorialStatus(cursor.getInt(cursor.getColumnIndex("tutorial_status")));
			UserStorage.adjustments  = cursor.getInt(cursor.getColumnIndex("adjustments"));
			UserStorage.socialInfoId  = cursor.getInt(cursor.getColumnIndex("social_info_id"));
			UserStorage.vbTime = cursor.getLong(cursor.getColumnIndex("vb_time"));
			UserStorage.vbCnt = cursor.getInt(cursor.getColumnIndex("vb_cnt"));
			UserStorage.vbArtikulId = cursor.getInt(cursor.getColumnIndex("vb_artikul_id"));
			UserStorage.dailyBonusTime = cursor.getLong(cursor.getColumnIndex("daily_bonus_time"));
			
			UserStorage.lastVisit = cursor.getLong(cursor.getColumnIndex("last_visit"));
			UserStorage.firstVisit = cursor.getLong(cursor.getColumnIndex("first_visit"));
			
			// The avatar column is taken only when it is not a blob; otherwise the field keeps its
			// current value.
			if (!cursor.isBlob(cursor.getColumnIndex("avatar"))) {
				UserStorage.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			}
			String userWishList = cursor.getString(cursor.getColumnIndex("wishlist"));
			new WishListData(userWishList);
		} else {
			Log.e("UserStorage", "Storage hasn't been initialized completely!");
		}
		// The cursor is closed before the skill reads. The user database itself is closed near the
		// end, through closeUserDb.
		cursor.close();
		
		// itemByUniqueIndex results are dereferenced directly, so these skill rows must already
		// exist.
		energyRestoreTime = (int)UserSkillStorage.get().itemByUniqueIndex("ENERGY_RESTORE_T").value;
		enduranceRestoreTime = (int)UserSkillStorage.get().itemByUniqueIndex("ENDURANCE_RESTORE_T").value;
		
		// A missing light-restore skill is created from baseEnergyRestoreTime, which is still 180
		// unless an earlier load changed it. A stored 0 is then replaced by 180 and saved.
		UserSkillData skill = UserSkillStorage.get().itemByUniqueIndex("SKILL_ENERGY_LIGHT_RESTORE_T");
		if(skill==null)
		{
			UserSkillStorage.get().saveSkill("SKILL_ENERGY_LIGHT_RESTORE_T", UserStorage.baseEnergyRestoreTime);
		}
		energyLightRestoreTime = (int)UserSkillStorage.get().itemByUniqueIndex("SKILL_ENERGY_LIGHT_RESTORE_T").value;
		if(energyLightRestoreTime ==0 )
		{
			energyLightRestoreTime = 180;
			UserSkillStorage.get().saveSkill("SKILL_ENERGY_LIGHT_RESTORE_T", UserStorage.energyLightRestoreTime);
		}

		//calculate minimal constraints
		int level = UserStorage.getLevel();
		// The saved energy maximum is never allowed below 20 + 10 × level. For example, at level 3
		// a stored 40 is raised to 50 and saved back.
		int currEnergyMax = (int)UserSkillStorage.get().itemByUniqueIndex("ENERGY_MAX").value;
		int minEnergyMax = 20 + 10*level;
		if( currEnergyMax < minEnergyMax)
		{
			currEnergyMax = minEnergyMax;
			UserSkillStorage.get().saveSkill("ENERGY_MAX", currEnergyMax);
		}
		//end calculate minimal constraints 
		
		UserStorage.setEnergyMax( (int)UserSkillStorage.get().itemByUniqueIndex("ENERGY_MAX").value );
		UserStorage.setEnduranceMax( (int)UserSkillStorage.get().itemByUniqueIndex("ENDURANCE_MAX").value );
		
		baseEnergyMax = (int)UserSkillStorage.get().itemByUniqueIndex("BASE_ENERGY_MAX").value;
		baseEnduranceMax = (int)UserSkillStorage.get().itemByUniqueIndex("BASE_ENDURANCE_MAX").value;
		
		baseEnergyRestoreTime = (int)UserSkillStorage.get().itemByUniqueIndex("BASE_ENERGY_RESTORE_T").value;
		baseEnduranceRestoreTime = (int)UserSkillStorage.get().itemByUniqueIndex("BASE_ENDURANCE_RESTORE_T").value;
		
		//Restore invalid(empty) database values
		if (UserStorage.energyRestoreTime == 0) {
			
			Log.d("UserStorage", "restore energyRestoreTime=180");
			baseEnergyRestoreTime = 180;
			UserStorage.energyRestoreTime = 180;
			
			UserSkillData energyRestoreTimeSkill = new UserSkillData();
			energyRestoreTimeSkill.skillId = "ENERGY_RESTORE_T";
			energyRestoreTimeSkill.value = UserStorage.energyRestoreTime;
			UserSkillData.UserSkillStorage.get().save(energyRestoreTimeSkill);
			
			UserSkillData baseEnergyRestoreTimeSkill = new UserSkillData();
			baseEnergyRestoreTimeSkill.skillId = "BASE_ENERGY_RESTORE_T";
			baseEnergyRestoreTimeSkill.value = UserStorage.baseEnergyRestoreTime;
			UserSkillData.UserSkillStorage.get().save(baseEnergyRestoreTimeSkill);
		}
		if (UserStorage.enduranceRestoreTime == 0) {
			
			Log.d("UserStorage", "restore enduranceRestoreTime=180");
			baseEnduranceRestoreTime = 180;
			UserStorage.enduranceRestoreTime = 180;

			UserSkillData enduranceRestoreTimeSkill = new UserSkillData();
			enduranceRestoreTimeSkill.skillId = "ENDURANCE_RESTORE_T";
			enduranceRestoreTimeSkill.value = UserStorage.enduranceRestoreTime;
			UserSkillData.UserSkillStorage.get().save(enduranceRestoreTimeSkill);
			
			UserSkillData baseEnduranceRestoreTimeSkill = new UserSkillData();
			baseEnduranceRestoreTimeSkill.skillId = "BASE_ENDURANCE_RESTORE_T";
			baseEnduranceRestoreTimeSkill.value = UserStorage.baseEnduranceRestoreTime;
			UserSkillData.UserSkillStorage.get().save(baseEnduranceRestoreTimeSkill);
		}
		
		
		// This runs after the maxima and restore times are set, so credited points are clamped to
		// the loaded maxima and divided by non-zero periods.
		UserStorage.restoreEnergy();
		UserStorage.restoreEndurance();
		
		getEnergyManager().checkEnergyRestore();
		
		UserStorage.setExp( (int)UserSkillStorage.get().itemByUniqueIndex("EXP").value );
		
		UserStorage.friendFreeCount = (int)UserSkillStorage.get().itemByUniqueIndex("FRIEND_FREE_COUNT").value;
		UserStorage.friendFreeTime = UserSkillStorage.get().itemByUniqueIndex("FRIEND_FREE_TIME").value;
		
		UserStorage.friendVisitCount = (int)UserSkillStorage.get().itemByUniqueIndex("FRIEND_VISIT_COUNT").value;
		UserStorage.friendVisitTime = UserSkillStorage.get().itemByUniqueIndex("FRIEND_VISIT_TIME").value;
		
		UserStorage.mReputation = (int)UserSkillStorage.get().itemByUniqueIndex("REPUTATION").value;
		Log.d("rep", "Reputation = "+UserStorage.mReputation);
		
		timeRegistered = 0l;
		
		DataBaseHelper_v2.closeUserDb();
		StorageManager.postInitFrom(this);
	}
	
	public static void addEnergyOnGameRestore()
	{
		// Same crediting as restoreEnergy and restoreEndurance, but the uptimes are not moved
		// forward afterwards. For example, with uptime 1000, now 1650 and a restore time of 180,
		// 650 / 180 adds 3. The cast binds to the difference alone, so the division is an int
		// division.
		setEnergyUptime(UserSkillStorage.get().itemByUniqueIndex("ENERGY_UPTIME").value, false);
		setEnduranceUptime(UserSkillStorage.get().itemByUniqueIndex("ENDURANCE_UPTIME").value, false);
		
		int addEnergy = (int) (MiscFuncs.getSystemTime() - energyUptime) / energyRestoreTime;
		int addEndurance = (int) (MiscFuncs.getSystemTime() - enduranceUptime) / enduranceRestoreTime;
		
		setEnergyTimerByUptime();
		setEnduranceTimerByUptime();
		
		UserStorage.setEnergy((int)UserSkillStorage.get().itemByUniqueIndex("ENERGY").value + addEnergy);
		UserStorage.setEndurance((int)UserSkillStorage.get().itemByUniqueIndex("ENDURANCE").value + addEndurance);
			
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Only the one-second tick is handled. A tick that arrives while no activity is current is
		// dropped and not counted later by this method.
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER && LiquidStorage.getCurrentActivity() != null) {
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onEnergyTimer();
					onEnduranceTimer();
					
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY_LIGHT_TIMER);
				}
			});
		}
	}
	
	/**
	 * While energy is below the maximum, the countdown drops one per tick and adds a point on
	 * reaching 0. On the following tick it reaches −1, restarts at energyRestoreTime and saves the
	 * current time as the uptime. At full energy it stays at 0.
	 */
	private void onEnergyTimer() {
		if (energy >= energyMax) {
			setEnergyTimer( 0);
		} else {
			setEnergyTimer( energyTimer - 1);

			if (energyTimer == 0) {
				setEnergy(energy + 1);
			}

			if (energyTimer < 0) {
				setEnergyTimer( energyRestoreTime);
				setEnergyUptime(MiscFuncs.getSystemTime(), true);
			}
		}
	}
	
	/**
	 * The countdown is set from the restore time in force before the optional reset. With the
	 * flag, the restore time returns to its base and the ENERGY_RESTORE_T_MODP bonuses of worn
	 * amulets and time artefacts are applied again. The result is saved either way.
	 */
	public static void resetEnergyTimer(boolean resetToBaseTimerTime) {
		if (energy < energyMax) {
			setEnergyTimer( energyRestoreTime);
		} else {
			setEnergyTimer( 0);
		}

		if (resetToBaseTimerTime)
		{
			energyRestoreTime = UserStorage.baseEnergyRestoreTime;
			refreshAmuletsSkills("ENERGY_RESTORE_T_MODP");
		}
		
		UserSkillData energyRestoreTimeSkill = new UserSkillData();
		energyRestoreTimeSkill.skillId = "ENERGY_RESTORE_T";
		energyRestoreTimeSkill.value = UserStorage.energyRestoreTime;
		UserSkillData.UserSkillStorage.get().save(energyRestoreTimeSkill);
	}
	

	/**
	 * Gathers the named skill's non-zero value from every amulet and time artefact into a
	 * skill_new list and runs it through updateSelfIncreasingSkills. Each value is applied as its
	 * own percentage step, one after another. With no such items the list is empty and nothing
	 * changes. Any exception is printed and swallowed.
	 */
	private static void refreshAmuletsSkills(String skillName) {
		try {
			ArrayList<InventoryData> amuletList = new ArrayList<InventoryData>();
			amuletList.addAll(InventoryStorage.getAmuletVector());
			amuletList.addAll(InventoryStorage.getTimeArtefactVector());
			
			
			HashMap<String, Object> new_skills = new HashMap<String, Object>();
			ArrayList<SkillData> skillsArray = new ArrayList<SkillData>();
			for (InventoryData inv: amuletList) {
				ArtikulData artikul = inv.getArtikul();
				Integer value = artikul.skills().get(skillName) != null ? artikul.skills().get(skillName) : 0;
				if (value != 0) {
					SkillData skill = new SkillData(skillName, 0, 0);
					skill.skillId = skillName;
					skill.value = value;
					skillsArray.add(skill);
				}
			}
			new_skills.put("skill_new", skillsArray);
			UserStorage.updateParamsFromSkill(new_skills);
			new_skills.clear();
	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * The timer is the part of the current period still to run. For example, uptime 1000, now 1650
	 * and restore 180 give 650 % 180 = 110, so the timer is 70. If the clock is behind the uptime,
	 * the remainder is negative (−50 gives 230), and Math.min caps the timer at 180.
	 */
	private static void setEnergyTimerByUptime()
	{
		long currentTime = MiscFuncs.getSystemTime();
		long buffer = (currentTime - energyUptime) % energyRestoreTime;
		int timerValue = (int) (buffer <= energyRestoreTime ? energyRestoreTime - buffer : energyRestoreTime);
		timerValue = Math.min(timerValue, energyRestoreTime);
		
		UserStorage.setEnergyTimer(timerValue);
	}
	
	/**
	 * Like onEnergyTimer, except that the uptime is saved when the point is added. On the −1 tick
	 * the countdown only restarts.
	 */
	private void onEnduranceTimer() {
		if (endurance >= enduranceMax) {
			setEnduranceTimer(0);
		} else {
			setEnduranceTimer(enduranceTimer - 1);

			if (enduranceTimer == 0) {
				setEndurance(endurance + 1);
				setEnduranceUptime(MiscFuncs.getSystemTime(), true);
			}

			if (enduranceTimer < 0) {
				setEnduranceTimer(enduranceRestoreTime);
			}
		}
	}
	
	/**
	 * Unlike resetEnergyTimer, resetting to base here does not reapply item bonuses.
	 */
	public static void resetEnduranceTimer(boolean resetToBaseTimerTime) {
		if (endurance < enduranceMax) {
			setEnduranceTimer(enduranceRestoreTime);
		} else {
			setEnduranceTimer(0);
		}

		if (resetToBaseTimerTime)
			UserStorage.enduranceRestoreTime = UserStorage.baseEnduranceRestoreTime;
		
		UserSkillData enduranceRestoreTimeSkill = new UserSkillData();
		enduranceRestoreTimeSkill.skillId = "ENDURANCE_RESTORE_T";
		enduranceRestoreTimeSkill.value = UserStorage.enduranceRestoreTime;
		UserSkillData.UserSkillStorage.get().save(enduranceRestoreTimeSkill);
		
	}
	
	/**
	 * Credits one point per whole restore period since the saved uptime. The timer is derived from
	 * the old uptime before the uptime moves to now. The move happens only when at least one point
	 * was credited. For example, uptime 1000, now 1650 and restore 180 give 3 points, a timer of
	 * 70 and a saved uptime of 1650.
	 */
	public static void restoreEnergy()
	{
		setEnergyUptime(UserSkillStorage.get().itemByUniqueIndex("ENERGY_UPTIME").value, false);

		long currentTime = MiscFuncs.getSystemTime();
		int addEnergy = (int) (currentTime - energyUptime) / energyRestoreTime;
		
		setEnergyTimerByUptime();
		
		UserStorage.setEnergy((int)UserSkillStorage.get().itemByUniqueIndex("ENERGY").value + addEnergy);
		
		if (addEnergy > 0) {
			setEnergyUptime(MiscFuncs.getSystemTime(), true);
		}
	}
	
	public static void restoreEndurance() {
		setEnduranceUptime(UserSkillStorage.get().itemByUniqueIndex("ENDURANCE_UPTIME").value, false);
		
		long currentTime = MiscFuncs.getSystemTime();
		int addEndurance = (int) (currentTime - enduranceUptime) / enduranceRestoreTime;
		
		setEnduranceTimerByUptime();

		UserStorage.setEndurance((int)UserSkillStorage.get().itemByUniqueIndex("ENDURANCE").value + addEndurance);
		
		if (addEndurance > 0) {
			setEnduranceUptime(MiscFuncs.getSystemTime(), true);
		}
	}
	
	public static void setEnduranceTimerByUptime() {
		long currentTime = MiscFuncs.getSystemTime();
		// Same derivation as setEnergyTimerByUptime, using the endurance uptime and period.
		long buffer = (currentTime - enduranceUptime) % enduranceRestoreTime;
		int timerValue = (int) (buffer <= enduranceRestoreTime ? enduranceRestoreTime - buffer : enduranceRestoreTime);
		timerValue = Math.min(timerValue, enduranceRestoreTime);
		
		UserStorage.setEnduranceTimer(timerValue);
	}

	/**
	 * A time of 0 stands for unset. It is replaced by now and always saved. Any other time is
	 * saved only when needSync is true.
	 */
	private static void setEnergyUptime(long time, boolean needSync) {
		if (time == 0) {
			energyUptime = MiscFuncs.getSystemTime();
		} else {
			energyUptime = time ;
		}

		if (needSync || time == 0) {
			UserSkillData energyUptimeSkill = new UserSkillData();
			energyUptimeSkill.skillId = "ENERGY_UPTIME";
			energyUptimeSkill.value = UserStorage.energyUptime;
			UserSkillData.UserSkillStorage.get().save(energyUptimeSkill);
		}
	}

	private static void setEnduranceUptime(long time, boolean needSync) {
		if (time == 0) {
			enduranceUptime = MiscFuncs.getSystemTime();
		} else {
			enduranceUptime = time ;
		}
		
		if (needSync || time == 0) {
			UserSkillData enduranceUptimeSkill = new UserSkillData();
			enduranceUptimeSkill.skillId = "ENDURANCE_UPTIME";
			enduranceUptimeSkill.value = UserStorage.enduranceUptime;
			UserSkillData.UserSkillStorage.get().save(enduranceUptimeSkill);
		}
	}
	
	
	public static void setLastExitTime(long time, boolean needSync) {
		// A time of 0 sets the in-memory exit time to now.
		if (time == 0) {
			lastExitTime = MiscFuncs.getSystemTime();
		} else {
			lastExitTime = time ;
		}
		ContentValues cv = new ContentValues();
		cv.put("last_exit_time", time);
		User.user_save(cv);
	}
	
	
	public static int getTutorialStatus() {
		return UserStorage._tutorialStatus;
	}
	
	public static void setTutorialStatus(int value) {
		// The row is written before the field is changed, so the field is changed only after
		// user_save returns.
		Log.d("tutor|UserStorage|setTutorialStatus", "status = "+value );
		ContentValues cv = new ContentValues();
		cv.put("tutorial_status", value);
		User.user_save(cv);
		UserStorage._tutorialStatus = value;
	}
	
	/**
	 * Sets experience without firing UPDATE_EXP. doAddExp uses it so that later calls in the same
	 * pass see the new total.
	 */
	public static void setExpNotSendUpdateUI(int value) {
		exp = value;
	}
	
	/**
	 * Does nothing unless isLevelUp is set. An enlight level-up refreshes the level manager, and a
	 * normal one fires UPDATE_LEVEL. Both refresh map artefacts by level and queue a LevelUpDialog
	 * built on the current activity. The dialog is built directly, so callers post this method to
	 * the UI thread.
	 */
	public static void checkLevelUp(LevelUpData levelUp) {
					if (levelUp.isLevelUp) {
						if (levelUp.isEnlight)
						{
							UserStorage.getLevelManager().updateAll();
							MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
							LevelUpDialog dialog = new LevelUpDialog(LiquidStorage.getCurrentActivity());
							dialog.initData(levelUp);
							DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());

						}
						else
						{
							GameEvents.dispatchEvent(GameEvents.Events.UPDATE_LEVEL);
							MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
							LevelUpDialog dialog = new LevelUpDialog(LiquidStorage.getCurrentActivity());
							dialog.initData(levelUp);
							DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
						}
					}					
	}
	
	public static void checkLevelUp(HashMap<String, Object> data) {
		// The levelup value must be a LevelUpData, or the cast throws.
		if (data.containsKey("levelup")) {
			checkLevelUp((LevelUpData)data.get("levelup"));
		};
	}
	
	public static int getEnergy() {
		return energy;
	}
	
	public static void setEnergy(int value)
	{
		value = Math.max(0, value);
		setEnergy(value, true);
		Skill.skill_object_set_value("ENERGY", value);
	}
	
	public static void addEnergy(int deltaEnergy)
	{
		setEnergy(UserStorage.energy + deltaEnergy);
	}
	
	/**
	 * An energyMax of 0 means no cap, as before the maximum is loaded. The event goes through the
	 * map activity's UI thread when there is one, and otherwise fires on the calling thread. A
	 * null dispatch throws on unboxing.
	 */
	public static void setEnergy(int value, Boolean dispatch) {
		energy = value;
		if (energyMax != 0) {
			energy = Math.min(energy, energyMax);
		}
		
		if (true == dispatch)
		{
			if (LiquidStorage.getMapActivity() != null) {
				LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY);
					}
				});
			}
			else{
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY);
			}
		}
	}

	public static void addLight(int count)
	{
		UserStorage.getEnergyManager().addEnergy(count);
	}

	public static void setLight(int count)
	{
		UserStorage.getEnergyManager().setEnergyLight(count);
	}

	//energy light skill for enlight
	public static int energyLightRestoreTime;

	
	public static int getReputation() {
		return mReputation;
	}
	
	public static int getReputationLevel() {
		// Returns 0 when no reputation band matches the current value.
		ReputationData r = Reputation.reputation_by_val(mReputation);
		return r == null ? 0 : r.id.intValue();
	}
	
	public static void setReputation(int value) {
		mReputation = value;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_REPUTATION);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_REPUTATION_LEVEL);
	}
	
	/**
	 * Gives the reputation needed for the next band. It is 0 when the current or next band is
	 * unknown, and at band 51 or above it is the current reputation itself.
	 */
	public static int getReputationNextLevel() {
		ReputationData r = Reputation.reputation_by_val(mReputation);
		if (r == null) return 0;
		if (r.id.intValue() >= 51) return mReputation;
		ReputationData next = Reputation.reputation_by_level(r.id.intValue() + 1);
		return next == null ? 0 : next.reputation;
	}
	
	public static int getLevel() {
		return level;
	}
	
	/**
	 * Changes only memory and fires UPDATE_LEVEL. Nothing is saved here.
	 */
	public static void setLevel(int value) {
		level = value;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_LEVEL);
	}

	public static int getEnergyMax() {
		return energyMax;
	}
	
	public static void setEnergyMax(int value) {
		energyMax = value;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY);
	}

	public static int getEndurance() {
		return endurance;
	}
	
	/**
	 * Same floor and cap as energy. The UPDATE_ENDURANCE event fires only when a map activity
	 * exists, unlike setEnergy, which falls back to the calling thread.
	 */
	public static void setEndurance(int value) {			
		value = Math.max(0, value);
		endurance = value;

		if (enduranceMax != 0) {
			endurance = Math.min(endurance, enduranceMax);
		}
			
		Skill.skill_object_set_value("ENDURANCE", endurance);
		
		if (LiquidStorage.getMapActivity() != null) {
			LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENDURANCE);
				}
			});
		}
	}

	public static int getEnduranceMax() {
		return enduranceMax;
	}
	
	public static void setEnduranceMax(int value) {
		enduranceMax = value;
		Skill.skill_object_set_value("ENDURANCE_MAX", value);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENDURANCE);
	}
	
	public static int getExp() {
		return exp;
	}

	public static void setExp(int value) {
		exp = value;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_EXP);
	}
	
	/**
	 * XOR with the same constant used in setMoneyPurchased undoes the mask, since applying XOR
	 * twice returns the original value.
	 */
	public static int getMoney() {
		return money ^ 0xA67B2302;
	}
	
	private static void checkGiStatCurrencyFlow(String type, int delta) {
		Analytics.getInstance().trackEvent(AnalyticsType.GISTAT, "money_flow", type, null, delta);
	}
	
	/**
	 * Stores without reporting a money-flow event. store() uses it for loading, and setMoney uses
	 * it after reporting the delta.
	 */
	public static void setMoneyPurchased(int money) {
		UserStorage.money = 0xA67B2302 ^ money;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MONEY);
	}
	
	public static void setMoney(int money) {
		// The delta is taken before the new value is stored. For example, going from 100 to 130
		// reports 30 under money1.
		checkGiStatCurrencyFlow("money1", money - getMoney());
		
		setMoneyPurchased(money);
	}

	public static void addMoney(int val) {
		setMoney(getMoney() + val);
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MONEY);
	}

	public static int getRealMoney() {
		// Undoes the mask applied in setRealMoneyPurchased.
		return realMoney ^ 0x7D5642C9;
	}

	public static void setRealMoneyControl(int val)	{
		_realMoneyControl = 0x3F42C810 ^ val;
	}
	
	public static int realMoneyControl()	{
		return _realMoneyControl ^ 0x3F42C810;
	}
	public static void setRealMoneyPurchased(int realMoney) {
		// Keeps the control copy equal to the new unmasked amount.
		UserStorage.realMoney = 0x7D5642C9 ^ realMoney;
		setRealMoneyControl(getRealMoney());
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_REAL_MONEY);
	}
	
	public static void setRealMoney(int realMoney) {
		// Reports the change as money2 before storing, as setMoney does.
		checkGiStatCurrencyFlow("money2", realMoney - getRealMoney());
		
		setRealMoneyPurchased(realMoney);
	}

	
	
	public static void addRealMoney(int val) {
		// The earned accrual is sent before the balance changes. Non-positive values are not
		// reported, because sendDevToDevMoneyEarned ignores them.
		sendDevToDevMoneyEarned(MONEY_DIAMOND, val);
		setRealMoney(getRealMoney() + val);
		setRealMoneyControl(getRealMoney());
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_REAL_MONEY);
	}
	
	public static void sendDevToDevMoneyPurchased(String currency, int amount) {
		try
		{
			// Only positive amounts are sent. Any exception from the library is printed and
			// swallowed.
			if (amount > 0) {
				DevToDev.currencyAccrual(currency, amount, AccrualType.Purchased);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendDevToDevMoneyEarned(int currencyType, int amount) {
		try
		{
			String currency = null;
			switch (currencyType) {
			case 1:
				currency = MONEY_GOLD;
				break;
			case 2:
				currency = MONEY_DIAMOND;
				break;
			case 3:
				currency = MONEY_SILVER;
				break;
			}
			
			// Currency types other than 1, 2 and 3 are ignored without reporting.
			if (currency == null)
				return;
			
			sendDevToDevMoneyEarned(currency, amount);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendDevToDevMoneyEarned(String currency, int amount) {
		try
		{
			if (amount > 0) {
				DevToDev.currencyAccrual(currency, amount, AccrualType.Earned);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendDevToDevItemPurchaseForDiamonds(String purchaseId, String itemType, int quantity, int price) {
		sendDevToDevItemPurchase(purchaseId, itemType, quantity, price, MONEY_DIAMOND);
	}
	
	public static void sendDevToDevItemPurchase(String purchaseId, String itemType, int quantity, int price, int currencyType) {
		try
		{
			String currency = null;
			switch (currencyType) {
			case 1:
				currency = MONEY_GOLD;
				break;
			case 2:
				currency = MONEY_DIAMOND;
				break;
			case 3:
				currency = MONEY_SILVER;
				break;
			}
			
			// Unknown currency types skip the purchase report.
			if (currency == null)
				return;
			
			sendDevToDevItemPurchase(purchaseId, itemType, quantity, price, currency);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendDevToDevItemPurchase(String purchaseId, String itemType, int quantity, int price, String itemCurrency) {
		try
		{
			// Exceptions from the library are printed and do not reach the caller.
			DevToDev.inAppPurchase(purchaseId, itemType, quantity, price, itemCurrency);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Seconds the room's find button stays disabled after each use.
	 */
	public static int getTimeForCallDown() {
		return 30;
	}

	public static int getEnergyTimer() {
		return UserStorage.energyTimer;
	}
	public static int getEnduranceTimer() {
		return UserStorage.enduranceTimer;
	}

	public static void setEnergyTimer(int ticks) {
		// Fires UPDATE_ENERGY_TIMER on every call, which means once per second while the countdown
		// runs.
		energyTimer = ticks;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENERGY_TIMER);
	}
	public static void setEnduranceTimer(int ticks) {
		enduranceTimer = ticks;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_ENDURANCE_TIMER);
	}

	public static void setName(String name) {
		userName = name;
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_NAME);
	}

	public static String getName() {
		// Reads the house name from the social record, or the localized default when there is
		// none. The name field written by setName is not consulted here.
		return socialInfoId == 0 || UserStorage.getSocialInfo() == null ? Lang.text("soc_defaul_name") : UserStorage.getSocialInfo().houseName ;
	}
	
	public static void updateParamsFromSkill(HashMap<String, Object> data) {
		// Only the self-increasing skills path exists, so this is a direct hand-off.
		updateSelfIncreasingSkills(data);
	}

	//обновление эффектов
	//ключи - значения
	//ENERGY_RESTORE_T_MOD - +- изменение времени пополнения активности в секундах(например 10 или -10)
	//ENERGY_RESTORE_T_MODP - изменение времени пополнения активности в процентах
	//ENERGY_MAX - максимум энергии(основной запас)
	//ENDURANCE_RESTORE_T_MOD - +- изменение времени пополнения запаса прочности в секундах(например 10 или -10)
	//ENDURANCE_RESTORE_T_MODP - изменение времени пополнения запаса прочности в процентах от базового значения
	//ENDURANCE_MAX - максимум запаса прочности
	
	public static void updateSelfIncreasingSkills(HashMap<String, Object> data) {
		// Applies a skill_new list of SkillData, then restarts the energy and endurance countdowns
		// that were touched and saves the light restore time.
		Log.d("updateSelfIncreasingSkills", "data="+data);
		if (data.containsKey("skill_new")) {
			ArrayList<SkillData> skillsArray = (ArrayList<SkillData>)data.get("skill_new");

			// An empty list returns at once. A non-empty list is cleared at the end, so the
			// caller's list comes back empty.
			if (skillsArray.size() == 0) return;	
			
			boolean set_energy_skills = false;
			boolean set_endurance_skills = false;
			boolean set_energy_light_skills = false;
			int energy_uptime = 0;
			int endurance_uptime = 0;
			for (SkillData skill: skillsArray) {
				String key = skill.skillId;
				Log.d("updateSelfIncreasingSkills", "key="+key+" skill.value="+skill.value+" skill.valueChange="+skill.valueChange);
				// Names without a prefix set the value or maximum directly. _MOD adds seconds and
				// _MODP adds a percentage rounded up, and both keep the result at 1 second or
				// more.
				if (key.equals("ENERGY_RESTORE_T")) {
					setEnergyTimer(skill.value);
					set_energy_skills = true;
				} else if (key.equals("ENERGY_MAX")) {
					setEnergyMax(skill.value);
					set_energy_skills = true;
				} else if (key.equals("ENERGY")) {
					setEnergy(skill.value);
					set_energy_skills = true;
				} else if (key.equals("ENERGY_UPTIME")) {
					energy_uptime = skill.value;
					set_energy_skills = true;
				} else if (key.equals("ENDURANCE_RESTORE_T")) {
					setEnduranceTimer(skill.value);
					set_endurance_skills = true;
				} else if (key.equals("ENDURANCE_MAX")) {
					setEnduranceMax(skill.value);
					set_endurance_skills = true;
				} else if (key.equals("ENDURANCE")) {
					setEndurance(skill.value);
					set_endurance_skills = true;
				} else if (key.equals("ENDURANCE_UPTIME")) {
					endurance_uptime = skill.value;
					set_endurance_skills = true;
				} else if (key.equals("ENERGY_RESTORE_T_MOD")) {
					energyRestoreTime += skill.value;
					energyRestoreTime = Math.max(1, energyRestoreTime);
					set_energy_skills = true;
				} else if (key.equals("ENERGY_RESTORE_T_MODP")) {
					Log.d("UserStorage|updateSelfIncreasingSkills", "energyRestoreTime="+energyRestoreTime+" baseEnergyRestoreTime="+baseEnergyRestoreTime+" skill.value="+skill.value);
					// The percentage is taken from the current restore time. For example, 180 with
					// −10 adds ceil(−18.0) = −18, giving 162. The compound assignment narrows the
					// double back to int.
					energyRestoreTime +=  Math.ceil((float)energyRestoreTime * (float)skill.value * 0.01f);
					Log.d("UserStorage|updateSelfIncreasingSkills", "energyRestoreTime="+energyRestoreTime);
					energyRestoreTime = Math.max(1, energyRestoreTime);
					set_energy_skills = true;
				} else if (key.equals("ENDURANCE_RESTORE_T_MOD")) {
					enduranceRestoreTime += skill.value;
					enduranceRestoreTime = Math.max(1, enduranceRestoreTime);
					set_endurance_skills = true;
				} else if (key.equals("ENDURANCE_RESTORE_T_MODP")) {
					// Unlike the energy case, the percentage is taken from the base time. For
					// example, base 180, current 150 and +20 give 150 + 36 = 186.
					enduranceRestoreTime +=  Math.ceil((float)baseEnduranceRestoreTime * (float)skill.value * 0.01f);
					enduranceRestoreTime = Math.max(1, enduranceRestoreTime);
					set_endurance_skills = true;
				} else if (key.equals("LIGHT")) {
					Log.d("UserStorage|updateSelfIncreasingSkills", "SKILL_ENERGY_LIGHT addEnergyLight " + skill.valueChange);
					UserStorage.getEnergyManager().addEnergy(skill.valueChange);
				} else if (key.equals("LIGHT_RESTORE_T_MOD")) {
					energyLightRestoreTime += skill.value;
					energyLightRestoreTime = Math.max(1, energyLightRestoreTime);
					set_energy_light_skills = true;
				} else if (key.equals("LIGHT_RESTORE_T_MODP")) {
					energyLightRestoreTime +=  Math.ceil((float)energyLightRestoreTime  * (float)skill.value * 0.01f);
					energyLightRestoreTime = Math.max(1, energyLightRestoreTime);
					set_energy_light_skills = true;
				}
			}
			
			//filter energy and endurance
			if (set_energy_skills) {
				
				// A received uptime above 0 only selects this branch. setEnergyTimerByUptime reads
				// the energyUptime field, not energy_uptime. Otherwise the countdown restarts in
				// full and the restore time is saved.
				if (energy_uptime > 0) {
					setEnergyTimerByUptime();
				} else {
					
					resetEnergyTimer(false);
				}
			}
			
			if (set_endurance_skills) {
				if (endurance_uptime > 0) {
					setEnduranceTimerByUptime();
				} else {
					resetEnduranceTimer(false);
				}
			}
			
			if (set_energy_light_skills) {
				UserSkillStorage.get().saveSkill("SKILL_ENERGY_LIGHT_RESTORE_T", UserStorage.energyLightRestoreTime);
			}
			skillsArray.clear();
		}
	}
	
	public static Boolean inUserGoods(int artikulId) {
		// True when a bought-goods row exists for the artikul id.
		return UserBuyData.UserBuyStorage.get().itemByUniqueIndex(artikulId) == null ? false : true;
	}
	
	public static boolean isAdmin()
	{
		return (UserStorage.flags & UserStorage.USER_FLAG_ADMIN) != 0;
	}
	
	/**
	 * Parses the value entry of the map. A missing or non-numeric value is logged and gives 0.
	 */
	public static Integer valueToInt(HashMap<String, String> skill)
	{
		Integer val = Integer.valueOf(0);
		try
		{
			val = Integer.valueOf(Integer.parseInt(skill.get("value")));
		}
		catch (Exception ex)
		{
			Log.e("UserStorage.updateSelfIncreasingSkills", String.format("Cant convert skill Value : %s", new Object[] { ex.toString() }));
		}
		return val;
	}

	public static UserSocialInfoData getSocialInfo() {
		// A socialInfoId of 0 means the player has no social record yet.
		return socialInfoId == 0 ? null : FriendStorage.getFriendUserSocialInfo(socialInfoId);
	}
	
	/**
	 * Fills an empty avatar from the local one before saving. If the save fails, it returns false
	 * and leaves the id and names unchanged.
	 */
	public static boolean setSocialInfo(UserSocialInfoData si) {
		//set avatar as current default
		if (si.avatar.length() == 0 && UserStorage.avatar.length() != 0) {
			si.avatar = UserStorage.avatar;
		}
		
		if ( new UserSocialInfoCommand().saveSocialInfo(si, true) ) {
			UserSocialInfoData currentInfo = UserStorage.getSocialInfo();
			// Without an existing record, si becomes the player's own record. Otherwise its fields
			// are copied into the existing one unless si already is that record.
			if (UserStorage.socialInfoId == 0 || currentInfo == null) {
				FriendStorage.mySocialInfo = si;
			} else {
				if (currentInfo != si) {
					currentInfo.copy(si);
				};
			}
			UserStorage.socialInfoId = si.id;
			updateNames();
			return true;
		};
		
		return false;
	}
	
	private static void updateNames() {
		// Needs a current activity, because it is dereferenced without a check.
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_NAME);
			}
		});
	}
	
	/**
	 * With a social record the avatar is saved there, and the result of that save is returned.
	 * Without one it goes to the local user row and the method returns true. Names are refreshed
	 * in both cases.
	 */
	public static boolean setAvatar(int value) {
		UserSocialInfoData si = UserStorage.getSocialInfo();
		boolean res = false;
		if (si != null){
			si.avatar = String.valueOf(value);
			res = new UserSocialInfoCommand().saveSocialInfo(si, true);
		} else {
			avatar = String.valueOf(value);
			ContentValues cv = new ContentValues();
			cv.put("avatar", avatar);
			User.user_save(cv);
			res = true;
		}
		
		updateNames();
		return res;
	}
	
	public static int getAvatarResourceId() {
		UserSocialInfoData si = UserStorage.getSocialInfo();
		
		// With no social record, a placeholder carrying only the local avatar lets the same lookup
		// resolve the resource.
		if (si == null) {
			si = new UserSocialInfoData(0, "", "", avatar, 0, 0, 0, 0, 0, 0, 0);
		}
		return UserSocialInfoData.getAvatarResourceId(si);	
	}
	
	/**
	 * Chosen once and kept while non-zero. round(random × 2) yields 0 below 0.25, 2 at 0.75 or
	 * above and 1 in between, so ids 1, 2 and 3 come up about 25%, 50% and 25% of the time.
	 */
	public static int generateProfessionId() {
		if (professionId == 0) {
			professionId = 1+((Long)Math.round(Math.random()*2)).intValue();
		}
		return professionId;
	}
	
	public static int getProfessionId() {
		return professionId;
	}
	
	/**
	 * A negative delta counts toward the spend achievement as a positive amount. The new value
	 * starts from the stored ENERGY skill with artifacts, not from the energy field, and is
	 * floored at 0. For example, stored 12 and delta −5 record 5 spent and return 7.
	 */
	public static int doAddEnergy(int energy) {
		if (energy < 0) {
			AchievCommand.checkAchiev(AchievGoalData.GoalTypes.SKILL_SPEND.value, "ENERGY", -energy);
			
		}
		int value = (int) UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("ENERGY") + energy;
		int new_energy = Math.max(value, 0);
		UserStorage.setEnergy(new_energy);
		return new_energy;
	}

	/**
	 * When the new total reaches a higher level, the level-up command saves EXP and the level here
	 * and its window goes up on the UI thread. Otherwise EXP is saved directly. In both cases EXP
	 * goes into memory at once for a next call, and the in-memory value is then reread from
	 * storage on the map activity's thread.
	 */
	public static void doAddExp(int exp) {
		final int newExp = UserStorage.getExp() + exp;
		final int newLevel = LevelData.levelOnExp(newExp);
		if (UserStorage.getLevel() < newLevel) {
			final LevelUpData levelUp = LevelUpCommand.userLevelUp(newExp, newLevel - 1);
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					UserStorage.checkLevelUp(levelUp);
				}
			});
		} else {
			UserSkillData skill = new UserSkillData();
			skill.skillId = "EXP";
			skill.value = newExp;
			UserSkillData.UserSkillStorage.get().save(skill);
		}
		UserStorage.setExpNotSendUpdateUI(newExp);
	
		// Needs a map activity, because it is dereferenced without a check. The reread from
		// storage runs after this method has returned.
		LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				UserStorage.setExp((int)UserSkillStorage.get().itemByUniqueIndex("EXP").value);
			}
		});
		
		// These refresh events fire on the calling thread, so they can run before the posted
		// level-up window and the experience reread.
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_ROOMS);
		GameEvents.dispatchEvent(GameEvents.Events.STATUS_EVENT);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MAP_ARTEFACT);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_WISH_LIST);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_INVENTORY);		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
	}

	/**
	 * The payment is recorded first. Memory changes only if it succeeds, and then on the UI
	 * thread. Type 1 goes to money, type 3 changes nothing in memory, and any other type goes to
	 * real money.
	 */
	public static void doAddMoney(final int moneyType, final int delta) {
		if (User.user_make_payment(moneyType, delta)) {
			LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (moneyType == 1) {
						UserStorage.setMoney(UserStorage.getMoney() + delta);
					} else if (moneyType != 3) {
						UserStorage.setRealMoney(UserStorage.getRealMoney() + delta);
					}
				}
			});
		}
	}
	
	@Override
	public void onServerAction(String actionOrEventName, final JSONObject json) throws Exception {
		// Each branch reads its own JSON fields. A missing field makes getInt or getString throw,
		// and the exception leaves this method.
		if (actionOrEventName.equals("addMoney")) {
			int bonusType = json.getInt("bonusType");
			int bonusValue = json.getInt("bonusValue");
			Log.d("UserStorage.onServerAction", String.format("Adding money from server: %d-%d", bonusType, bonusValue));
			User.user_make_payment(bonusType, bonusValue);
			
			// Inside a room nothing is dropped or reported. Outside, type 1 drops gold, type 3
			// drops silver and anything else drops diamonds at the map centre, each also reported
			// as earned.
			if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
				if (bonusType == 1) {
					MapDropItemManager.dropInvInMapCenter(null, bonusValue, 0);
					sendDevToDevMoneyEarned(MONEY_GOLD, bonusValue);
				} else if (bonusType == 3) {
					MapDropItemManager.dropInvInMapCenter(null, 0, 0, bonusValue);
					sendDevToDevMoneyEarned(MONEY_SILVER, bonusValue);
				} else {
					MapDropItemManager.dropInvInMapCenter(null, 0, bonusValue);
					sendDevToDevMoneyEarned(MONEY_DIAMOND, bonusValue);
				}
			}
			
			if (json.has("advert")) {
				UserEventData.UserEventStorage.get().paymentAdvert(bonusType, "Sponsorpay", bonusValue);
				FlurryAgent.logEvent("MysteryManorAndroid_Offerwall_Get_Diamonds");
			}
			
			GameEvents.dispatchEvent(GameEvents.Events.BONUS_CODE_APPLIED);
		} else if (actionOrEventName.equals("addExp")) {
			int bonusValue = json.getInt("bonusValue");
			Log.d("UserStorage.onServerAction", "Adding exp from server: " + String.valueOf(bonusValue));
			
			doAddExp(bonusValue);
			
			// The experience itself is applied whatever the state. Only the drop animation depends
			// on being outside a room.
			if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), MapDropItemManager.TYPE_EXP, bonusValue, null, true, false);
			}
			GameEvents.dispatchEvent(GameEvents.Events.BONUS_CODE_APPLIED);
		} else if (actionOrEventName.equals("addEnlightExp")) {
			int bonusValue = json.getInt("bonusValue");
			Log.d("UserStorage.onServerAction", "Adding enlight exp from server: " + String.valueOf(bonusValue));
			
			getLevelManager().addExp(bonusValue);
			
			int enlightLvl = UserStorage.getLevelManager().getEnlightLevel();
			// The light cap grows by 5 per enlight level from 30. For example, enlight level 4
			// gives 45.
			int energyLimit = 30 + ((enlightLvl - 1) * 5);
			getEnergyManager().setEnergyLightMax(energyLimit, true);
			
			if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), MapDropItemManager.TYPE_EXP_ENLIGHT, bonusValue, null, true, false);
			}
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_EXP_ENLIGHT);
			GameEvents.dispatchEvent(GameEvents.Events.BONUS_CODE_APPLIED);
		} else if (actionOrEventName.equals("addItem")) {
			int bonusType = json.getInt("bonusType");
			int bonusValue = json.getInt("bonusValue");
			Log.d("UserStorage.onServerAction", String.format("Adding item from server: %d-%d", bonusType, bonusValue));
			// An unknown artikul is only logged, and BONUS_CODE_APPLIED is not fired.
			if (ArtikulStorage.getArtikul(bonusType) != null) {
				HashMap<String, Object> invadd = new HashMap<String, Object>();
				
				invadd.put("artifacts_add", Artifact.artifact_create(bonusType, bonusValue));
				
				InventoryCollection inv = new InventoryCollection(invadd);
				inv.addToInventory(false);
				// Outside a room, the added items are also shown on the map and described in a
				// queued message window.
				if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
					MapDropItemManager.addInvAddedOnMap(inv.getAdded());
					LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Dialog d = new ActionMessageWindow(LiquidStorage.getCurrentActivity(), json);
							DialogManager.getInstance().showDialog(d, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
						}
					});
				}
				
				GameEvents.dispatchEvent(GameEvents.Events.BONUS_CODE_APPLIED);
			} else {
				Log.e("UserStorage.onServerAction", "Add item from server artikul not found: " + String.valueOf(bonusType));
			}			
		} else if (actionOrEventName.equals("addBonus")) {
			int bonusType = json.getInt("bonusType");
			int bonusValue = json.getInt("bonus_id");
			Log.d("UserStorage.onServerAction", String.format("Adding bonus from server: %d-%d", bonusType, bonusValue));
			
			// The bonus is dropped on the map only outside a room.
			if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
				addBonus(bonusValue,true);
			} else {
				addBonus(bonusValue,false);
			}
		} else if (actionOrEventName.equals("showMessage")) {
			// Outside a room the message window is shown. Inside, only the attached bonus, if any,
			// is applied, without a drop or a window.
			if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog d = new ActionMessageWindow(LiquidStorage.getCurrentActivity(), json);
						DialogManager.getInstance().showDialog(d, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
					}
				});
			} else {
				if (json.has("bonus_id")) {
					addBonus(json.getInt("bonus_id"), false);
				}
			}
		} else if (actionOrEventName.equals("showConfirm")) {
			final String action = json.getString("action1");
			final String param = json.getString("param1");
			MessageBox.showMessage(
					json.getString("text"),
					json.getString("title"), 
					android.R.color.black, 
					json.getString("text1"), 
					json.getString("text2"), 
					new MessageBox.MessageBoxListener(){
						@Override
						public void onClose(int status) {
							// Only the OK button runs action1 with param1.
							if (status == MessageBox.STATUS_OK) {
								processConfirmCommand(action, param);
							}
						}
					}
			);
		} else if (actionOrEventName.equals("restoreSubscription")) {
			SubscriptionManager.checkSubscriptionsStatusByBonusCode = true;
			SubscriptionManager.checkSubscriptionsStatus();
		} else if (actionOrEventName.equals("restoreSVIP")) {
			// SuperVIP is restored only while a VIP item is in the inventory.
			if (SubscriptionManager.isInventoryContainVIP()) {
				SubscriptionManager.addItemSuperVIP(true);
			} else {
				Log.e("UserStorage.onServerAction", "SuperVIP cannot been restored, because VIP account is not activated!");
			}
		} else if (actionOrEventName.equals("restoreDragon")) {
			if (DragonManager.get().getDragonLevel() >= 1) {
				DragonManager.get().dragonBought();
			}
		} else if (actionOrEventName.equals("restoreElevatorRoom")) {
				UserSkillStorage.get().saveSkill("elevatorenergy", 10L);
		} else if (actionOrEventName.equals("questComplete")) {
            int bonusValue = json.getInt("bonusValue");
			Log.d("UserStorage.onServerAction", String.format("Complete quest from server: %d", bonusValue));
            try {
                UserQuestData userQuestData = UserQuestData.UserQuestDataStorage.getInstance().getByQuestId(bonusValue);
                if (userQuestData == null) {
                    MessageBox.showMessage(String.format("Квест(%d) не доступен для прохождения.", bonusValue));
                } else {
                    HashMap<String, Object> res = QuestsCommands.quest_fin(userQuestData.questId);
                    // On result 1 the quest is marked as rewarded, and the matching random quest,
                    // if any, is finished. An unknown quest or any exception is shown in a message
                    // box.
                    if ( ((Integer)res.get("result")).intValue() == 1) {
                        userQuestData.status = QuestData.QUEST_STATUS_REWARD;

                        UserRandomQuestData userRandomQuestData = UserRandomQuestData.UserRandomQuestStorage.get().getUserRandomQuestData(userQuestData.questId);
                        if (userRandomQuestData != null) {
                            userRandomQuestData.finish();
                        }
                    }
                }
            } catch (Exception ex) {
                MessageBox.showMessage(ex.toString());
            }
		}
	}

	private void processConfirmCommand(String action, String param) {
		Log.d("UserStorage.onServerAction", String.format("Making showConfirm server action %s(%s)", action, param));
		// Only openUrl is handled. Other actions are only logged.
		if (action.equals("openUrl")) {
			LiquidStorage.getMapActivity().openURL(param);
		} 
	}

	/**
	 * Applies a bonus and adds its items to the inventory. With drop, items and money are shown as
	 * map drops and doAddMoney is not called. Without drop, money goes through doAddMoney. Any
	 * failure, including a missing money list, is logged and swallowed.
	 */
	public static void addBonus(int bonusId, boolean drop) {
		try {
			HashMap<String, Object> data = Bonus.bonus_apply(bonusId);
	
			// Work continues only when the result is 0.
			if (((Integer) data.get("result")).intValue() == 0) {
				InventoryCollection inventory;
				inventory = new InventoryCollection(data);
	
				inventory.addToInventory(false);
				Point center_point  = MapActivity.getCenterCamera();
				if(drop)
				{	
					MapDropItemManager.addInvAdded(inventory.pAdded, GameObjectManager.get().getCurrentDropLayer(), center_point, true, false);
				}
				ArrayList<MoneyData> money = (ArrayList<MoneyData>) data.get("money");
				
				for (MoneyData md: money) {		
					if (!drop) doAddMoney(md.moneyType, md.amount);
					if(drop)
					{
						if(md.moneyType == 1)
						{
							MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), center_point, MapDropItemManager.TYPE_MONEY, md.amount, null, true);
						}
						else if(md.moneyType == 3)
						{
							MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), center_point, MapDropItemManager.TYPE_MONEY_SEREBRO, md.amount, null, true);
						}
						else
						{
							MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), center_point, MapDropItemManager.TYPE_MONEY_REAL, md.amount, null, true);
						}
					}
				}
				if (data.containsKey("levelup")) {
					final LevelUpData ldata = (LevelUpData)data.get("levelup");
					// A level-up is already applied, so its window goes up on the UI thread; an
					// enlight one refreshes the level manager, while a normal one brings its
					// experience into memory through doAddExp.
					if (ldata.isEnlight)
					{
						UserStorage.getLevelManager().updateAll();
						if(drop)
						{
							MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), center_point, MapDropItemManager.TYPE_EXP_ENLIGHT, ldata.add_exp, null, true);
						}
					}
					else
					{
						Integer gained_exp = ldata.add_exp;
						UserStorage.doAddExp(gained_exp);
						if(drop)
						{
							MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), center_point, MapDropItemManager.TYPE_EXP, gained_exp, null, true, false);
						}
					}
					// Posted because checkLevelUp builds a dialog on the current activity.
					LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UserStorage.checkLevelUp(ldata);
						}
					});
				}
			}
		} catch (Exception x) {
			Log.d("drop", "fail_drop_bonus_from_event");
			x.printStackTrace();
		}
	}	
}

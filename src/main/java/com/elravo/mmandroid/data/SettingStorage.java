/*
 * Loads the "settings" table as name/value rows into public static fields that other code reads
 * directly. addObject matches each row's name against a fixed chain of keys and copies its value
 * column into the matching field. It reads GIFT_POOL_FRACTION as a double and all other values as
 * int, and ignores unknown names. Fields keep their default of 0 until a matching row arrives, and
 * a repeated name overwrites the earlier value. init hands the storage to
 * StorageManager.postInitFrom.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class SettingStorage extends AbstractStorage<Integer, Integer>
{
	public SettingStorage()
	    {
	        super("settings");
	    }
	/**
	 * Plain static state that addObject never writes; currentState starts as onMap.
	 */
	public static String currentState = "onMap";
	public static Boolean isMultiTouch = false;

	/**
	 * Fixed asset path prefixes that do not come from settings; each ends with a slash, so a file
	 * name can be appended directly.
	 */
	public static final String BASE_ICON_PATH = "gfx/images/data/events/icons/";
	public static final String BASE_HEADER_PATH = "gfx/images/data/events/headers/";

	/**
	 * These are written only by addObject, from the row whose name is the upper-case form of the
	 * field name; 0 means that row was absent.
	 */
	public static int click_energy_percent = 0;
	public static int click_exp_percent = 0;
	public static int click_money_percent = 0;

	public static int level_exp_interval = 0;
	public static int level_interval_exp = 0;
	public static int level_interval_exp_add = 0;

	public static int level_first_exp = 0;
	public static int level_first_exp_enlightenment = 0;
	public static int level_first = 0;
	public static int level_first_enlightenment = 0;
	public static int level_exp_add = 0;
	public static int common_exp_mod = 0;
	public static int exp_limit = 0;

	public static int REPUTATION_FOR_HELP_HINT = 0;
	public static int REPUTATION_FOR_HELP_EMBOLDEN = 0;
	public static int ENDURANCE_FOR_HELP_EMBOLDEN = 0;
	public static int ENDURANCE_FOR_HELP_HINT = 0;
	public static int REPUTATION_FOR_HELP = 0;

	public static int ACTIVE_QUESTS_MAX = 0;

	public static int COMMON_LEVEL_BONUS = 0;
	public static int COMMON_LEVEL_ENLIGHTENMENT_BONUS = 0;

	public static int MISSING_ITEMS_PENALTY = 0;

	public static int EVENT_LEVEL = 0;
	public static int EVENT_BONUS_ID = 0;

	public static int MONSTER_COUNT_MIN = 0;
	public static int MONSTER_COUNT_MAX = 0;

	public static int USER_MONSTER_TTL = 0;
	public static int FRIEND_DEAL_TIMEOUT = 0;

	public static int V_PROD = 0;

	public static int DAILY_LIMIT_EAT_ENERGY = 0;

	/**
	 * Filled from the rows GIFT_FREE_COUNT and GIFT_BAG_COUNT, whose names differ from the field
	 * names.
	 */
	public static int giftFreeCount = 0;
	public static int giftBagCount = 0;

	public static int MAX_ACTIVE_QUESTS_FOR_RND = 0;

	/**
	 * The only setting read with getDouble, so it can hold a fraction.
	 */
	public static double GIFT_POOL_FRACTION = 0;

	public static int MYSTERY_GIFT = 0;

	/**
	 * Filled from the ROOM_BUY_PRICE_INC row.
	 */
	public static int roomBuyPriceInc = 0;

	public static int DAILY_BONUS_LEVEL = 0;

	public static int PHENOMENON_LEVEL = 0;

	public static int HELP_HINT_BONUS_ID = 0;

	public static int DAILY_BONUS_ID = 0;
	public static int FRIEND_BONUS_ID = 0;
	public static int REGISTRATION_BONUS_ID = 0;

	public static int FACEBOOK_CON_BONUS_ID = 0;
	public static int TWITTER_CON_BONUS_ID = 0;
	public static int MARKET_RATE_BONUS_ID = 0;
	/**
	 * Filled from the SCREENSHOT_SEND_BONUS_ID row, not SCREENSHOT_BONUS_ID.
	 */
	public static int SCREENSHOT_BONUS_ID = 0;

	public static int VIP_FIRST_BUY_DISCOUNT = 0;
	public static int SUPERVIP_DISCOUNT = 0;

	/**
	 * Filled from the IDLE_TIME_FOR_AD row, whose name is singular.
	 */
	public static int idleTimeForAds = 0;
	@Override
	public void addObject(NodeCursor dcursor) throws Exception 
	{
		// Names are compared exactly and case-sensitively, and the first match wins. The value
		// column is read only for a recognised name, so rows with any other name are skipped
		// without reading it.
		String n = dcursor.getString("name");
		if (n.equals("ACTIVE_QUESTS_MAX")) {
			ACTIVE_QUESTS_MAX = dcursor.getInt("value");
		} else if (n.equals("CLICK_ENERGY_PERCENT")) {
			click_energy_percent = dcursor.getInt("value");
		} else if (n.equals("CLICK_EXP_PERCENT")) {
			click_exp_percent = dcursor.getInt("value");
		} else if (n.equals("CLICK_MONEY_PERCENT")) {
			click_money_percent = dcursor.getInt("value");
		} else if (n.equals("LEVEL_FIRST_EXP")) {
			level_first_exp = dcursor.getInt("value");
		} else if (n.equals("LEVEL_EXP_ADD")) {
			level_exp_add = dcursor.getInt("value");
		} else if (n.equals("LEVEL_INTERVAL_EXP")) {
			level_interval_exp = dcursor.getInt("value");
		} else if (n.equals("LEVEL_INTERVAL_EXP_ADD")) {
			level_interval_exp_add = dcursor.getInt("value");
		} else if (n.equals("COMMON_EXP_MOD")) {
			common_exp_mod = dcursor.getInt("value");
		} else if (n.equals("EXP_LIMIT")) {
			exp_limit = dcursor.getInt("value");
		} else if (n.equals("ENDURANCE_FOR_HELP_EMBOLDEN")) {
			ENDURANCE_FOR_HELP_EMBOLDEN = dcursor.getInt("value");
		} else if (n.equals("ENDURANCE_FOR_HELP_HINT")) {
			ENDURANCE_FOR_HELP_HINT = dcursor.getInt("value");
		} else if (n.equals("REPUTATION_FOR_HELP")) {
			REPUTATION_FOR_HELP = dcursor.getInt("value");
		} else if (n.equals("REPUTATION_FOR_HELP_EMBOLDEN")) {
			REPUTATION_FOR_HELP_EMBOLDEN = dcursor.getInt("value");
		} else if (n.equals("REPUTATION_FOR_HELP_HINT")) {
			REPUTATION_FOR_HELP_HINT = dcursor.getInt("value");
		} else if (n.equals("LEVEL_FIRST")) {
			level_first = dcursor.getInt("value");
		} else if (n.equals("LEVEL_EXP_INTERVAL")) {
			level_exp_interval = dcursor.getInt("value");
		} else if (n.equals("COMMON_LEVEL_BONUS")) {
			COMMON_LEVEL_BONUS = dcursor.getInt("value");
		} else if (n.equals("MISSING_ITEMS_PENALTY")) {
			MISSING_ITEMS_PENALTY = dcursor.getInt("value");
		} else if (n.equals("EVENT_LEVEL")) {
			EVENT_LEVEL = dcursor.getInt("value");
		} else if (n.equals("EVENT_BONUS_ID")) {
			EVENT_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("MONSTER_COUNT_MIN")) {
			MONSTER_COUNT_MIN = dcursor.getInt("value");
		} else if (n.equals("MONSTER_COUNT_MAX")) {
			MONSTER_COUNT_MAX = dcursor.getInt("value");
		} else if (n.equals("USER_MONSTER_TTL")) {
			USER_MONSTER_TTL = dcursor.getInt("value");
		} else if (n.equals("FRIEND_DEAL_TIMEOUT")) {
			FRIEND_DEAL_TIMEOUT = dcursor.getInt("value");
		} else if (n.equals("V_PROD")) {
			V_PROD = dcursor.getInt("value");
		} else if (n.equals("DAILY_LIMIT_EAT_ENERGY")) {
			DAILY_LIMIT_EAT_ENERGY = dcursor.getInt("value");
		} else if (n.equals("GIFT_FREE_COUNT")) {
			giftFreeCount = dcursor.getInt("value");		} else if (n.equals("GIFT_BAG_COUNT")) {
			giftBagCount = dcursor.getInt("value");
		} else if (n.equals("MAX_ACTIVE_QUESTS_FOR_RND")) {
			MAX_ACTIVE_QUESTS_FOR_RND = dcursor.getInt("value");
		} else if (n.equals("GIFT_POOL_FRACTION")) {
			GIFT_POOL_FRACTION = dcursor.getDouble("value");
		} else if (n.equals("MYSTERY_GIFT")) {
			MYSTERY_GIFT = dcursor.getInt("value");
		} else if (n.equals("ROOM_BUY_PRICE_INC")) {
			roomBuyPriceInc = dcursor.getInt("value");
		} else if (n.equals("DAILY_BONUS_LEVEL")) {
			DAILY_BONUS_LEVEL = dcursor.getInt("value");
		} else if (n.equals("IDLE_TIME_FOR_AD")) {
			idleTimeForAds = dcursor.getInt("value");
		} else if (n.equals("PHENOMENON_LEVEL")) {
			PHENOMENON_LEVEL = dcursor.getInt("value");
			
		} else if (n.equals("DAILY_BONUS_ID")) {
			DAILY_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("FRIEND_BONUS_ID")) {
			FRIEND_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("REGISTRATION_BONUS_ID")) {
			REGISTRATION_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("FACEBOOK_CON_BONUS_ID")) {
			FACEBOOK_CON_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("TWITTER_CON_BONUS_ID")) {
			TWITTER_CON_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("MARKET_RATE_BONUS_ID")) {
			MARKET_RATE_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("SCREENSHOT_SEND_BONUS_ID")) {
			SCREENSHOT_BONUS_ID = dcursor.getInt("value");
		} else if (n.equals("VIP_FIRST_BUY_DISCOUNT")) {
			VIP_FIRST_BUY_DISCOUNT = dcursor.getInt("value");
		} else if (n.equals("SUPERVIP_DISCOUNT")) {
			SUPERVIP_DISCOUNT = dcursor.getInt("value");

		} else if (n.equals("LEVEL_FIRST_ENLIGHTENMENT")) {
			level_first_enlightenment = dcursor.getInt("value");
		} else if (n.equals("LEVEL_FIRST_EXP_ENLIGHTENMENT")) {
			level_first_exp_enlightenment = dcursor.getInt("value");
		} else if (n.equals("COMMON_LEVEL_ENLIGHTENMENT_BONUS")) {
			COMMON_LEVEL_ENLIGHTENMENT_BONUS = dcursor.getInt("value");
		} else if (n.equals("HELP_HINT_BONUS_ID")) {
			HELP_HINT_BONUS_ID = dcursor.getInt("value");
		}
	}

	@Override
	public void init() throws Exception
	{
		// Does no loading of its own and passes this storage to StorageManager.postInitFrom.
		StorageManager.postInitFrom(this);
	}
}

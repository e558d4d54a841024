/*
 * Holds process-wide static state shared across screens: the current map or room state, screen
 * size and scale, the map activity and the current activity, and small persisted settings. Most
 * settings live in the SharedPreferences file named by PREF_KEY and are reached through the map
 * activity, so setMapActivity must run before those accessors are used. A few tutorial and cellar
 * flags are stored as user skills through the UserSkillData storage instead.
 * initDeviceScrDimension needs the map activity too and fills the dimensions that the scaled-size
 * and resolution checks read.
 */
package com.elravo.mmandroid.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.StartRoomCommand;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;

import java.util.ArrayList;
import java.util.HashMap;

public class LiquidStorage {

	/**
	 * Name of the preferences file read by most accessors below; getInstallReferrer reads a
	 * different file.
	 */
	private static final String PREF_KEY = "liquid";
	private static final String PREF_LAST_FLOOR = "last_floor";

	private static final String PREF_STATUS_TUTOR_OUTDOOR = "PREF_STATUS_TUTOR_OUTDOOR";
	private static final String PREF_STATUS_TUTOR_CELLAR = "PREF_STATUS_TUTOR_CELLAR";
	/**
	 * Unlike the two keys above, this key and the next two are unique indexes into the user skill
	 * storage, not preference keys.
	 */
	private static final String PREF_STATUS_TUTOR_IMP = "PREF_STATUS_TUTOR_IMP";
	private static final String PREF_STATUS_TUTOR_BOSS_WALL = "PREF_STATUS_TUTOR_BOSS_WALL";
	private static final String PREF_STATUS_CELLAR_ACCESS = "PREF_STATUS_CELLAR_ACCESS";

	private static final String PREF_POOR_GRAPHICS = "poor_graphics";

	/**
	 * getLastFloor returns 0, which equals FLOOR_GLOBAL, when no floor has been stored yet.
	 */
	public final static int FLOOR_GLOBAL = 0;
	public final static int FLOOR_FIRST = 1;
	public final static int FLOOR_OUTDOOR = 2;
	public static final int FLOOR_CELLAR = 3;
	
	public static boolean TEST_ANDENGINE_UI = false;
	
	public static boolean isMapActivityReady = false;

	public static StartRoomCommand startRoomCommand;

	public static int SCR_HEIGHT_FOR_CHANGE_VIEWS = 650;

	public static enum STATES {
		ON_MAP, ON_ROOM, ON_FRIEND_MAP, ON_OUTDOOR_MAP, ON_CELLAR_MAP
	}

	/**
	 * Filled by initDeviceScrDimension; until then both are 0 and the scaled getters return 0.
	 */
	public static int SCR_WIDTH = 0;
	public static int SCR_HEIGHT = 0;
	public static float SCALE = 1.0f;

	public static int ORIGINAL_WIDTH = 1280;
	public static int HD_WIDTH = 2560;
	public static int HD_HEIGHT = 1600;

	/**
	 * currentState changes through turnRoomStatus; stateBeforeRoom is only read here, by
	 * isOnRoomFromCellar.
	 */
	public static STATES currentState = STATES.ON_MAP;
	public static STATES stateBeforeRoom = STATES.ON_MAP;

	/**
	 * May be null; getCurrentActivity then falls back to the map activity.
	 */
	private static Activity currentActivity = null;

	private static MapActivity activity;

	public static HashMap<String, Object> finishRoomCommandResult = null;
	public static ArrayList<Integer> finishRoomArtikul = new ArrayList<Integer>();

	private static HashMap<String, Object> chargeSetCommandResult = null;

	public static boolean needToShowDownloadAll = true;

	/**
	 * UPDATE_CONTEXT is dispatched only for a non-null activity, so clearing the field with null
	 * raises no event.
	 */
	public static void setCurrentActivity(Activity current) {

		currentActivity = current;
		if (current != null) {
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_CONTEXT);
		}

	}

	public static void setMapActivity(MapActivity mapActi) {
		activity = mapActi;
	}

	public static MapActivity getActivity() {
		return activity;
	}

	/**
	 * Returns the same field as getActivity.
	 */
	public static MapActivity getMapActivity() {
		return activity;
	}

	public static Activity getCurrentActivity() {
		return (currentActivity == null) ? activity : currentActivity;
	}

	/**
	 * Returns true only when the state actually changes, for example ON_MAP to ON_ROOM; calling
	 * again with ON_ROOM returns false and leaves currentState as it is.
	 */
	public static Boolean turnRoomStatus(STATES room_state) {
		Log.v("LiquidStorage|turnRoomStatus", "Current status room = " + currentState + ", set status room = "
				+ room_state);

		Boolean res = true;

		// Если состояние и так такое
		if (currentState.equals(room_state)) {
			res = false;
		} else {
			currentState = room_state;
		}

		return res;
	}

	/**
	 * Width in units of ORIGINAL_WIDTH: a 2560-pixel screen with SCALE 2.0 gives 1280.
	 */
	public static float getWidthScaled() { 
		return SCR_WIDTH / SCALE;
	}

	public static float getHeightScaled() { 
		return SCR_HEIGHT / SCALE;
	}

	public static boolean isOtherPlayer() {
		return currentState == STATES.ON_FRIEND_MAP;
	}

	public static boolean isOnRoom() {
		return currentState == STATES.ON_ROOM;
	}

	/**
	 * True for any of the three own-map states; the friend map and a room both give false.
	 */
	public static boolean isOnMap() {
		return currentState == STATES.ON_MAP || currentState == STATES.ON_OUTDOOR_MAP
				|| currentState == STATES.ON_CELLAR_MAP;
	}

	/**
	 * Only the plain map state counts as the first floor; outdoor and cellar maps do not.
	 */
	public static boolean isOnFirstFloor() {
		return currentState == STATES.ON_MAP;

	}

	public static boolean isOnOutdoorMap() {
		return currentState == STATES.ON_OUTDOOR_MAP;
	}

	public static boolean isOnCellarMap() {
		return currentState == STATES.ON_CELLAR_MAP;
	}

	public static boolean isOnRoomFromCellar() {
		return stateBeforeRoom == STATES.ON_CELLAR_MAP;
	}

	/**
	 * Does nothing while the map activity is unset. SCALE changes only for screens wider than
	 * ORIGINAL_WIDTH; otherwise it keeps its previous value, 1.0 at start.
	 */
	public static void initDeviceScrDimension() {

		if (activity != null) {
			SCR_WIDTH = activity.getWindowManager().getDefaultDisplay().getWidth();
			SCR_HEIGHT = activity.getWindowManager().getDefaultDisplay().getHeight();

			if (SCR_WIDTH > ORIGINAL_WIDTH) {
				// The 1.0f factor forces float division: a width of 1920 gives 1920 / 1280 = 1.5,
				// where integer division would give 1.
				SCALE = 1.0f * SCR_WIDTH / ORIGINAL_WIDTH;
			}

			Log.d("Init|DeviceDimension", "SCALE=" + SCALE);

		}
	}

	public static boolean isFullHD() {
		return SCR_WIDTH > 1700 && SCR_HEIGHT > 900;
	}

	public static boolean isExtraFullHD() {
		return SCR_WIDTH > 2400 && SCR_HEIGHT > 1400;
	}

	/**
	 * All bounds are strict, so a width of exactly 2400 matches neither this check nor
	 * isExtraFullHD.
	 */
	public static boolean isNormalFullHD() {
		return SCR_WIDTH < 2400 && SCR_HEIGHT < 1400 && SCR_WIDTH > 1700 && SCR_HEIGHT > 900;
	}

	/**
	 * A 1920 by 1080 screen passes isFullHD, isNormalFullHD and this check; 2560 by 1600 passes
	 * only isFullHD and isExtraFullHD.
	 */
	public static boolean isSmallFullHD() {
		return SCR_WIDTH < 2000 && SCR_HEIGHT < 1100 && SCR_WIDTH > 1700 && SCR_HEIGHT > 900;
	}

	/**
	 * For a screen height of 1080 this gives 520; it is negative once the height exceeds 1600.
	 */
	public static int getLineHeight() {
		return 1600 - SCR_HEIGHT;
	}

	public static int getLastFloor() {

		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getInt(PREF_LAST_FLOOR, 0);
	}

	public static void setLastFloor(int floor) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		// commit writes synchronously and returns a success flag, which is ignored here and in the
		// other setters.
		pref.edit().putInt(PREF_LAST_FLOOR, floor).commit();
	}

	public static int getTutorOutdoorStatus() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getInt(PREF_STATUS_TUTOR_OUTDOOR, 0);
	}

	public static void setTutorOutdoorStatus(int status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putInt(PREF_STATUS_TUTOR_OUTDOOR, status).commit();
	}

	public static int getTutorCellarStatus() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getInt(PREF_STATUS_TUTOR_CELLAR, 0);
	}

	public static void setTutorCellarStatus(int status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putInt(PREF_STATUS_TUTOR_CELLAR, status).commit();
	}

	/**
	 * Returns 0 when the skill has no entry; otherwise the stored value is cast to int.
	 */
	public static int getTutorImpStatus() {
		UserSkillData skill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex(PREF_STATUS_TUTOR_IMP);
		return skill == null ? 0 : (int) skill.value;
	}

	public static void setTutorImpStatus(int status) {
		UserSkillData.UserSkillStorage.get().saveSkill(PREF_STATUS_TUTOR_IMP, status);
	}

	public static int getTutorBossWallStatus() {
		UserSkillData skill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex(PREF_STATUS_TUTOR_BOSS_WALL);
		return skill == null ? 0 : (int) skill.value;
	}

	/**
	 * Writes the same skill entry that getTutorBossWallStatus reads.
	 */
	public static void setTutorBossWall(int status) {
		UserSkillData.UserSkillStorage.get().saveSkill(PREF_STATUS_TUTOR_BOSS_WALL, status);
	}

	public static String getFacebookUserAppId() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getString("fb_user_app_id", "");
	}

	public static void setFacebookUserAppId(String userAppId) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putString("fb_user_app_id", userAppId).commit();
	}

	public static String getGoogleAdvertId() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getString("g_ad_id", "");
	}

	/**
	 * Reads a separate preferences file. Any exception during the read, including an unset map
	 * activity, leaves the empty-string default in place.
	 */
	public static String getInstallReferrer()
	{
		String installReferer = "";
		try {
			SharedPreferences pref = activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE);
			installReferer = pref.getString("referrer", "");
		} catch (Exception e) {}

		return installReferer;
	}

	public static void setGoogleAdvertId(String googleAdvertId) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putString("g_ad_id", googleAdvertId).commit();
	}

	public static int getCoolMeetingStatus() {

		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getInt("cool_meeting_status", 0);
	}

	public static void setCoolMeetingStatus(int status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putInt("cool_meeting_status", status).commit();
	}

	public static int getCellarAccessStatus() {
		UserSkillData skill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex(PREF_STATUS_CELLAR_ACCESS);
		return skill == null ? 0 : (int) skill.value;
	}

	public static void setCellarAccessStatus(int status) {
		UserSkillData.UserSkillStorage.get().saveSkill(PREF_STATUS_CELLAR_ACCESS, status);
	}

	public static boolean isWasCheckAchiev() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getBoolean("all_achiev_check", false);
	}

	public static void setWasCheckAchiev(boolean status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putBoolean("all_achiev_check", status).commit();
	}

	/**
	 * Uses getCurrentActivity rather than the map activity, so this pair also works when only a
	 * current activity has been registered.
	 */
	public static void setLastSplashIndex(int index) {
		SharedPreferences pref = getCurrentActivity().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putInt("last_splash_index", index).commit();
	}

	public static int getLastSplashIndex() {

		SharedPreferences pref = getCurrentActivity().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getInt("last_splash_index", 0);
	}

	/**
	 * Defaults to true, so the check stays on until false is explicitly stored.
	 */
	public static boolean isCheckAchiev() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getBoolean("achiev_on", true);
	}

	public static void setCheckAchiev(boolean status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putBoolean("achiev_on", status).commit();
	}

	public static boolean isParticlesOff() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getBoolean("particles_off", false);
	}

	public static void setParticlesOff(boolean status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putBoolean("particles_off", status).commit();
	}

	/**
	 * Defaults to true when nothing has been stored.
	 */
	public static boolean isNativeCloseOnExit() {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getBoolean("native_close_on_exit", true);
	}

	public static void setNativeCloseOnExit(boolean status) {
		SharedPreferences pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().putBoolean("native_close_on_exit", status).commit();
	}


}

/*
 * A static event bus: listeners register per event type in a shared map, and dispatching a type
 * calls onGameEvent on each listener registered for it. An event can also be deferred.
 * dispatchEvent with commit false records it in a pending set, and commitEvent or commitEvents
 * fires the pending ones later. All state is static, so every caller in the process shares one
 * registry and one pending set.
 */
package com.elravo.mmandroid.data.events;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GameEvents {

	/**
	 * Holds one listener list per event type, created lazily by addListener. A list can become
	 * empty but is never removed from the map. This is a plain HashMap, unlike dispatchSet.
	 */
	private static final Map<Events, ArrayList<IGameEvent>> listAllListeners = new HashMap<>();
	/**
	 * Holds the types deferred by dispatchEvent(type, false) that wait for a commit. Being an
	 * EnumSet, it keeps each type at most once, however often that type is deferred.
	 */
	private static final Set<Events> dispatchSet = Collections.synchronizedSet(EnumSet.noneOf(Events.class));
	public static final String TAG = "game_event";

	/**
	 * Adding the same listener twice (by equals) keeps a single entry, so it is notified once per
	 * dispatch. Null arguments throw an Error.
	 */
	public static void addListener(Events eventType, IGameEvent listener) {
		if (eventType == null || listener == null) {
			throw new Error("GameEvents|addListener. Невозможно добавить листенер - некорректны входные данные.");
		}
		ArrayList<IGameEvent> listTypeListeners = listAllListeners.get(eventType);
		if (listTypeListeners == null) {
			listTypeListeners = new ArrayList<>();
			listAllListeners.put(eventType, listTypeListeners);
		}
		int indexListener = listTypeListeners.indexOf(listener);
		if (indexListener == -1) {
			listTypeListeners.add(listener);
		}
	}

	/**
	 * Removing a listener that was never added, or one for a type with no list, does nothing.
	 */
	public static void removeListener(Events eventType, IGameEvent listener) {
		if (eventType == null || listener == null) {
			throw new Error("GameEvents|removeListener. Невозможно удалить листенер - некорректны входные данные.");
		}
		ArrayList<IGameEvent> listTypeListeners = listAllListeners.get(eventType);
		if (listTypeListeners != null) {
			int indexListener = listTypeListeners.indexOf(listener);
			if (indexListener != -1) {
				listTypeListeners.remove(indexListener);
			}
		}
	}

	/**
	 * With commit false the event is only queued. With commit true it fires now and drops any
	 * pending copy, so commitEvents will not fire it a second time. If no list exists for the
	 * type, both modes do nothing, so an event cannot be deferred before someone listens for it.
	 */
	public static void dispatchEvent(Events eventType, boolean commit) {
		if (eventType == null) {
			throw new Error("GameEvents|dispatchEvent. Невозможно диспатчить сообщение - некорректны входные данные. eventType = "+eventType);
		}
		ArrayList<IGameEvent> listTypeListeners = listAllListeners.get(eventType);
		if (listTypeListeners != null) {
			if (!commit) {
				dispatchSet.add(eventType);
                Log.d(TAG, "add to set event: " + eventType);
			} else {
				if (dispatchSet.contains(eventType)) {
					dispatchSet.remove(eventType);
                    Log.d(TAG, "remove from set event: " + eventType);
                }
				// Iterating over a copy lets a listener add or remove listeners during its
				// callback without disturbing this loop. Null entries are skipped.
				ArrayList<IGameEvent> listTypeListeners1 = (ArrayList<IGameEvent>) listTypeListeners.clone();
				Iterator<IGameEvent> iterator = listTypeListeners1.iterator();
				while (iterator.hasNext()) {
					IGameEvent listener = iterator.next();
					if (listener == null) {
						iterator.remove();
					} else {
						listener.onGameEvent(eventType);
					}
				}
				listTypeListeners1.clear();
			}
		}
	}

	public static void dispatchEvent(Events eventType) {
		dispatchEvent(eventType, true);
	}

	/**
	 * Fires the type only if it was deferred earlier; otherwise it just logs.
	 */
	public static void commitEvent(Events eventType) {
		if (dispatchSet.contains(eventType)) {
			dispatchEvent(eventType);
			dispatchSet.remove(eventType);
            Log.d(TAG, "commit event: " + eventType);
        } else {
            Log.d(TAG, "nothing to commit: " + eventType);
        }
    }

	/**
	 * Fires every deferred type in enum declaration order, since the set is an EnumSet, then
	 * empties the set.
	 */
	public static void commitEvents() {
		for (Events eventType : dispatchSet) {
			dispatchEvent(eventType);
            Log.d(TAG, "commit event: " + eventType);
        }
		dispatchSet.clear();
	}

	public enum Events {
		BONUS_CODE_APPLIED,
		COMMAND_FINISH,
		FRIEND_HELPS,
		ITEM_BUY,
		USER_CLICK,
		RETURN_FROM_FRIEND,
		UPDATE_CONTEXT,
		STORAGE_LOADED,
		DIALOG_SHOW,
		DIALOG_HIDE,
		UPDATE_SECOND_TIMER,
		FENOMEN_MONSTER_EXPIRED,
		UPDATE_USER_ROOMS,
		UPDATE_ROOM_ML,
		UPDATE_ENERGY,
		UPDATE_ENDURANCE,
		UPDATE_ENERGY_TIMER,
		UPDATE_ENERGY_LIGHT_TIMER,
		UPDATE_ENDURANCE_TIMER,
		UPDATE_MONEY,
		UPDATE_REAL_MONEY,
		UPDATE_EXP,
		UPDATE_EXP_ENLIGHT,
		STATUS_EVENT,
		UPDATE_LEVEL,
		TIMER_IN_ROOM_COMPLETE,
		UPDATE_NAME,
		UPDATE_REPUTATION,
		UPDATE_REPUTATION_LEVEL,
		UPDATE_AMULETS_LIST,
		UPDATE_INVENTORY,
		STATE_CHANGED_EVENT,
		UPDATE_USER_QUESTS,
		UPDATE_MAP_USER_FRIENDS,
		AMULET_TIME_OFF,
		GAME_TIME_BONUSE_TAKEN,
		ENABLE_MAP_ART_BONUS,
		SET_CHARGED,
		ITEM_UNLOCKED,
		GAME_TIME_BONUSE_CHARGED,
		UPDATE_MAP_ARTEFACT,
		MOUSE_CLICK,
		SOUND_LOADED,
		MUSIC_LOADED,
		READY_MAP_ACTIVITY,
		READY_ROOM_ACTIVITY,
		TUTORIAL_NEXT_STEP_MAP,
		TUTORIAL_NEXT_STEP_ROOM,
		TUTORIAL_PASSED,
		TUTORIAL_NEXT_STEP,
		TUTORIAL_ACTION,
		TRY_TO_UPDATE_TUTORIAL,
		TRY_TO_VISIBLE_TUTORIAL,
		TUTORIAL_INIT_NEXT_STEP,
		UPDATE_WISH_LIST,
		AVATAR_CHANGE,
		APP_INSTALL,
		FIRST_PAYMENT,
		POST_FACEBOOK,
		POST_TWITTER,
		POST_VK,
		FULL_GRAPHICS_PACK,
		STATE_CHANGED,
		TAKE_FREE,
		TAKE_FREE_BACK,
		STOP_ANIMATION,
		BOSS_WND_UNLOCK,
		BOSS_WND_UPDATE,
		ROOM_ITEM_WAS_FOUND,
	}
}

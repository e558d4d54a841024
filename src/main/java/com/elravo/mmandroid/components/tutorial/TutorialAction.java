/*
 * Maps tutorial action ids to the game effects that carry out each step. startAction is the single
 * entry point, and an id of 0 does nothing. Depending on the id, a step dispatches
 * TUTORIAL_ACTION, opens a dialog, takes a room item, applies the compass, moves the map, or stops
 * the tutorial. Many steps then raise a next-step event for the map or the room. A shared static
 * lock, set by pause for two seconds, makes startAction ignore every id while it is held.
 * TutorTargetView compares these same constants with the current step to choose its screen
 * offsets.
 */
package com.elravo.mmandroid.components.tutorial;

import android.util.Log;

import com.elravo.mmandroid.components.roomui.BonusItem;
import com.elravo.mmandroid.data.BonusSlotData.BonusSlotStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.ui.widgets.InstrumentAction;
import com.elravo.mmandroid.utils.Timer;

import java.util.HashMap;

public class TutorialAction {
	
	public static final int FIRST_BUBBLE_BUTTON_ACTION		= 1;
	public static final int ROOM_BUTTON_LIVING_ROOM_ACTION	= 2;
	
	public static final int OPEN_LIVING_ROOM_ACTION			= 3;
	public static final int TAKE_MAGNIFYING_IN_LIVING_ROOM	= 4;
	public static final int KOMPAS_IN_LIVING_ROOM			= 5;
	public static final int TAKE_FLASHLIGHT_IN_LIVING_ROOM	= 6;
	public static final int TAKE_OTHER_ITEMS				= 7;
	
	public static final int CLOSE_FINISH_ROOM_WINDOW		= 8;
	public static final int CLOSE_LEVEL_UP_WINDOW			= 9;
	
	public static final int ROOM_BUTTON_KITCHEN_ROOM_ACTION_1 	= 10;
	public static final int UNLOCK_KITCHEN_ROOM_ACTION			= 11;
	public static final int READ_TEXT_BEFORE_QUEST 				= 12;
	public static final int OPEN_QUEST_INFO_WINDOW_1			= 13;
	public static final int CLOSE_QUEST_INFO_WINDOW				= 14;
	
	public static final int ROOM_BUTTON_KITCHEN_ROOM_ACTION_2	= 15;
	public static final int OPEN_KITCHEN_ROOM_ACTION			= 16;
	public static final int CLOSE_QUEST_INFO_WINDOW_2			= 17;
	public static final int LAST_STEP_CLOSE_TUTOR				= 18;
	
	public static final int OUTDOOR_OPEN_ELEVATOR			= 20;
	public static final int OUTDOOR_GET_PRIZE				= 21;
	
	public static final int ROOM_BUTTON_GARAGE_ACTION_1	= 31;
	public static final int OPEN_GARAGE_ROOM_ACTION		= 32;
	public static final int UNLOCK_GARAGE_ROOM_ACTION	= 33;
	public static final int KOMPAS_IN_GARAGE_ROOM		= 34;
	
	public static final int INVENTORY_BUTTON_ACTION		= 41;
	public static final int INVENTORY_ITEM_ACTION		= 42;
	
	public static final int TAP_IMP_1					= 43;
	public static final int TAP_IMP_2					= 44;
	public static final int TAP_IMP_3					= 45;
	

	// =============== БОЙ С БОССОМ ===============
	public static final int BOSS_BATTLE_WINDOW_HIT_ACTION	= 51;
	public static final int BOSS_BATTLE_WINDOW_TEAM_MAKE	= 52;
	public static final int BOSS_BATTLE_GO_TO_WALL			= 53;
	public static final int BOSS_BATTLE_WALL_DESCRIPTION	= 54;
	public static final int BOSS_BATTLE_WALL_UP				= 55;
	public static final int BOSS_BATTLE_MY_FIGHTS			= 56;
	public static final int BOSS_BATTLE_LAST_STEP_CLOSE_TUTOR = 57;
	
	//counter
	public static int actionNumber = 1;
	
	/**
	 * Shared by every caller; while true, startAction returns without doing anything.
	 */
	private static boolean lock = false;
	
	private static void nextStepOnMap() {
		// The activity is registered as a listener before the event is dispatched, so the activity
		// is subscribed by the time the event fires.
		GameEvents.addListener(Events.TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getActivity());
		GameEvents.dispatchEvent(Events.TUTORIAL_NEXT_STEP_MAP);
	}
	
	private static void nextStepOnRoom() {
		GameEvents.addListener(Events.TUTORIAL_NEXT_STEP_ROOM, LiquidStorage.getActivity());
		GameEvents.dispatchEvent(Events.TUTORIAL_NEXT_STEP_ROOM);
	}
	
	//на 2 секунды запрещаем действия туториала
	public static void pause(){
		// The lock is set before the Timer is created, so calls made right after pause returns are
		// already ignored; only onTimeEnd clears it.
		lock = true;
		new Timer(2, false, new Timer.OnTimerTimeOutListener() {
			public void onTimeOut(int curSecond) {}
			public void onTimeEnd(int lastSecond) {
				lock = false;
			}
		});
	}

	public static void startAction(Integer actionId) {
		// actionId must not be null, because it is unboxed for the comparison with 0 and for the
		// switch.
		if (!lock) {
			if (actionId != 0) {
				switch (actionId) {
				case FIRST_BUBBLE_BUTTON_ACTION:
					nextStepOnMap();
					break;
				
				case ROOM_BUTTON_LIVING_ROOM_ACTION:
					// Opens the enter-room dialog with room 1's data under the "room_data" key;
					// this case does not advance the step itself.
					HashMap<String, Object> param_one = new HashMap<String, Object>();
					param_one.put("room_data", RoomDataStorage.getRoom(1));
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ENTER_ROOM, param_one, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					break;
					
				case OPEN_LIVING_ROOM_ACTION:  // открыть живую комнату
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case TAKE_MAGNIFYING_IN_LIVING_ROOM:
					// увеличительное стекло
					GameObjectManager.get().getRoomGameObj().roomContainer.listRoomItem.get(0).takeRoomItem();
					nextStepOnRoom();
					break;
				case KOMPAS_IN_LIVING_ROOM:
					// применить компас
					
					InstrumentAction ia = new InstrumentAction(new BonusItem(BonusSlotStorage.get().getData(1)));
		        	ia.startAction();
					SoundManager.playFX("Music_Toolapplicationinaroom");
		        	GameObjectManager.get().getRoomGameObj().instrumentList.listReferences.get(0).doInstrumentUse();
			        nextStepOnRoom();
					break;
					
				case TAKE_FLASHLIGHT_IN_LIVING_ROOM:
					// фанарик
					GameObjectManager.get().getRoomGameObj().roomContainer.listRoomItem.get(0).takeRoomItem();
					nextStepOnRoom();
					break;
					
				case TAKE_OTHER_ITEMS:
					// убираем вид туториала
					TutorialManager.getInstance().getCurrentStep().removeTutorailView();
					break;
					
				case CLOSE_FINISH_ROOM_WINDOW:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case CLOSE_LEVEL_UP_WINDOW:
					// TUTORIAL_ACTION is dispatched before the map advances, so its listeners
					// react to the current step first.
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					nextStepOnMap();
					break;
					
				case ROOM_BUTTON_KITCHEN_ROOM_ACTION_1:
					HashMap<String, Object> param_two = new HashMap<String, Object>();
					// The first and second kitchen button steps both open the dialog for room 755.
					param_two.put("room_data", RoomDataStorage.getRoom(755));
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ENTER_ROOM, param_two, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					break;

				case UNLOCK_KITCHEN_ROOM_ACTION:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case READ_TEXT_BEFORE_QUEST:
					nextStepOnMap();
					break;
					
				case OPEN_QUEST_INFO_WINDOW_1:
					InitQuestPanel.getInstance().openQuestWindow(0);
					break;
					
				case CLOSE_QUEST_INFO_WINDOW:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					// Only in the cellar tutorial is the camera re-centred at (600, 100), and this
					// happens before the next map step is raised.
					if (TutorialManager.isCellarTutorial()){
						GameObjectManager.get().getCamera().setCenterDirect(600, 100);
					}
					nextStepOnMap();
					break;
					
				case ROOM_BUTTON_KITCHEN_ROOM_ACTION_2:
					HashMap<String, Object> param_three = new HashMap<String, Object>();
					param_three.put("room_data", RoomDataStorage.getRoom(755));
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ENTER_ROOM, param_three, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					break;
					
				case OPEN_KITCHEN_ROOM_ACTION:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case CLOSE_QUEST_INFO_WINDOW_2:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					nextStepOnMap();
					break;
					
				case LAST_STEP_CLOSE_TUTOR:
					TutorialManager.getInstance().stopTutorial();
					break;
					
				case OUTDOOR_OPEN_ELEVATOR:
					// Closes the elevator panel, switches to the outdoor map, reopens the panel,
					// then asks it to close after a delay, all before the map step advances.
					GameObjectManager.get().getMapObject().status.getElevatorController().closePanel();
					GameObjectManager.get().goToMapOutdoor();
					GameObjectManager.get().getMapObject().status.getElevatorController().openPanel();
					GameObjectManager.get().getMapObject().status.getElevatorController().closeWithDelay();
					
					nextStepOnMap();
					break;
					
				case OUTDOOR_GET_PRIZE:
					// Ends the tutorial in the same way as LAST_STEP_CLOSE_TUTOR and
					// BOSS_BATTLE_LAST_STEP_CLOSE_TUTOR.
					TutorialManager.getInstance().stopTutorial();
					break;
					
				case ROOM_BUTTON_GARAGE_ACTION_1:
					HashMap<String, Object> param_four = new HashMap<String, Object>();
					param_four.put("room_data", RoomDataStorage.getRoom(792));
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ENTER_ROOM, param_four, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					break;
					
				case OPEN_GARAGE_ROOM_ACTION:  // открыть гаражную комнату
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case UNLOCK_GARAGE_ROOM_ACTION:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case KOMPAS_IN_GARAGE_ROOM:
					// применить компас
					InstrumentAction ia2 = new InstrumentAction(new BonusItem(BonusSlotStorage.get().getData(1)));
					ia2.startAction();
						SoundManager.playFX("Music_Toolapplicationinaroom");
					
					// The room step is raised 800 ms later on the map activity's UI handler rather
					// than at once; the lock is not set during that delay.
					LiquidStorage.getMapActivity().handlerUIThread.postDelayed(new Runnable() { // следующий шаг с небольшой задержкой
						public void run() {
							nextStepOnRoom();
						}
					}, 800);
					break;
					
				case INVENTORY_BUTTON_ACTION:
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					// The "tutor" flag set to true is passed to the inventory dialog in its
					// parameter map.
					hashMap.put("tutor", true);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_INVENTORY, hashMap, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					break;
					
				case INVENTORY_ITEM_ACTION:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					nextStepOnMap();
					break;
				
				// Each imp tap dispatches TUTORIAL_ACTION, calls tutorHit with its own argument
				// (2, 3 or 0), then advances the map step.
				case TAP_IMP_1:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					ImpManager.get().getImp().tutorHit(2);
					nextStepOnMap();
					break;
				case TAP_IMP_2:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					ImpManager.get().getImp().tutorHit(3);
					nextStepOnMap();
					break;
				case TAP_IMP_3:
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					ImpManager.get().getImp().tutorHit(0);
					nextStepOnMap();
					break;
					
				case BOSS_BATTLE_WINDOW_HIT_ACTION:
					// Each boss-battle case only logs and dispatches TUTORIAL_ACTION; none of them
					// raises a next-step event here.
					Log.d("tutor|startAction", "BOSS_BATTLE_WINDOW_HIT_ACTION");
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					
					break;
				case BOSS_BATTLE_WINDOW_TEAM_MAKE:
					Log.d("tutor|startAction", "BOSS_BATTLE_WINDOW_TEAM_MAKE");
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case BOSS_BATTLE_GO_TO_WALL:
					Log.d("tutor|startAction", "BOSS_BATTLE_GO_TO_WALL");
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case BOSS_BATTLE_WALL_DESCRIPTION:
					Log.d("tutor|startAction", "BOSS_BATTLE_DESCRIPTION");
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case BOSS_BATTLE_WALL_UP:
					Log.d("tutor|startAction", "BOSS_BATTLE_WALL_UP");
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case BOSS_BATTLE_MY_FIGHTS:
					Log.d("tutor|startAction", "BOSS_BATTLE_ALL_PLAYERS");
					GameEvents.dispatchEvent(Events.TUTORIAL_ACTION);
					break;
					
				case BOSS_BATTLE_LAST_STEP_CLOSE_TUTOR:
					TutorialManager.getInstance().stopTutorial();
					break;
				}
			}
		}
	}
}

/*
 * Keeps one shared watcher that expires the optional stage of the first adventure.
 * checkOptionalStage reads stored progress and either marks a lapsed stage as expired (-2) or
 * hands it to registerOptionalStage, which subscribes once to the per-second game event. On each
 * tick while on the map, onGameEvent drops the subscription if the stage is already closed. On
 * time-out it stores -2 and, five seconds later on the engine, reopens the adventure map and
 * refreshes the amulets.
 */
package com.elravo.mmandroid.components.achiev;

import android.util.Log;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.UserAchievOptionalGoalData;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

public class AchievOptionalStageTimer implements IGameEvent {
	private static AchievOptionalStageTimer _instance = null;
	private UserAchievOptionalGoalData stage = null;
	/**
	 * Prevents adding the same listener twice; removeListener clears it so a later registration
	 * subscribes again.
	 */
	private boolean listenerAdded = false;
	
	private AchievOptionalStageTimer() {};
	
	public static AchievOptionalStageTimer getInstance() {
		if (_instance == null) _instance = new AchievOptionalStageTimer();
		return _instance;
	}
	
	public void checkOptionalStage() {
		final AchievData achievData = AchievData.AchievStorage.getListAdventures().get(0);
		UserAchievOptionalGoalData userAchievOptionalGoalData = UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage.getInstance().itemByUniqueIndex(achievData.id);
		// Only a positive goal id counts as a running stage; negative values mean the stage is
		// already closed.
		if (userAchievOptionalGoalData != null && userAchievOptionalGoalData.achiev_goal_id > 0) {			
			if (userAchievOptionalGoalData.isTimeOut()) {
				userAchievOptionalGoalData.achiev_goal_id = -2;
				UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage.getInstance().save(userAchievOptionalGoalData);
			}
			else {
				registerOptionalStage(userAchievOptionalGoalData);
			}						
		}		
	}
	
	public void registerOptionalStage(UserAchievOptionalGoalData userAchievOptionalGoalData) {
		stage = userAchievOptionalGoalData;
		if (!listenerAdded) {
			listenerAdded = true;
			GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		}
	}
	
	public void removeListener() {
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		listenerAdded = false;
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
			try {				
				// Ticks off the map are ignored, so a time-out is handled on the first tick back
				// on the map.
				if (LiquidStorage.isOnMap()) {							
					// A negative id means the stage was closed elsewhere, so listening stops and
					// the reference is dropped.
					if (stage.achiev_goal_id < 0) {
						removeListener();
						stage = null;
					}
					else {
						if (stage.isTimeOut()) {
							Log.d("vvv", "----AchievOptionalStageTimer onGameEvent stage.isTimeOut()---");
							removeListener();															
							
							stage.achiev_goal_id = -2;
							UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage.getInstance().save(stage);
							
							// The map refresh is delayed five seconds through an AndEngine update
							// handler on the map activity's engine.
							LiquidStorage.getMapActivity().getEngine().registerUpdateHandler(new TimerHandler(5f, new ITimerCallback() {								
								@Override public void onTimePassed(TimerHandler pTimerHandler) {
									AchievCommand.showAdventureMap();
									GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);								
								}
							}));
						}			
					}												
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
}

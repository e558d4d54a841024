/*
 * Keeps the dragon map object's level in step with the player's dragon in-app purchase, and sends
 * taps either to an event message or to the dragon window. The constructor registers this
 * controller with DragonManager and runs checkInnaps. checkInnaps reads the first DRAGON purchase
 * record, adjusts the level stored in DragonManager and fires UPDATE_AMULETS_LIST. onBuildClick
 * repeats the check before it decides what to open, and both the clip name and the level-specific
 * data follow DragonManager's current level.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import android.util.Log;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.dragon.DragonManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * MapArtefactControllerDragon.java - Контроллер дракона
 */
public class MapArtefactControllerDragon extends MapArtefactControllerRoomPortal {
	/**
	 * Set once a non-empty purchase list has been processed; after that checkInnaps returns at
	 * once, so later purchase changes are not re-read by this controller.
	 */
	private boolean inappDataListChecked = false;
	
	public MapArtefactControllerDragon(MapArtefactData mapArtData) {
		super(mapArtData);
		// Registers with DragonManager, then applies the purchase state right away so the level is
		// settled before the first tap.
		DragonManager.get().setMapArtefactControllerDragon(this);
		checkInnaps();
	}

	private void checkInnaps() {
		if(!inappDataListChecked){
			boolean dragonIsOn = false;
			ArrayList <InAppPurchaseData> inappDataList = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInAppList(InAppPurchaseManager.InAppPurchaseType.DRAGON.typeID);
			if(inappDataList != null && !inappDataList.isEmpty()){
				inappDataListChecked = true;
				InAppPurchaseData inAppData = inappDataList.get(0);
				Log.d("MapArtefactControllerDragon", "innap is here"
						+ " end_date=" + inAppData.end_date
						+ " active=" + inAppData.active
						+ " inAppData.end_date=" + inAppData.end_date
						+ " MiscFuncs.getSystemTime()=" + MiscFuncs.getSystemTime()
						);
				// Active purchase: levels 2 and 3 jump to 5 once the diamonds timeout has passed,
				// and level 4 and above are left alone. Level 1 or below becomes 0 only while
				// end_date is still ahead, and the block below then lifts it to 1, so it ends at 1
				// either way.
				if(inAppData.active == true ){
					dragonIsOn = true;
					DragonManager.get().setInAppDragon(inAppData);					
					if(DragonManager.get().getDragonLevel() > 1){
						if(DragonManager.get().getDragonLevel() < 4 &&  DragonManager.get().isTimeOutForDiamonds() == true){
							DragonManager.get().setDragonLevel(5);
						}	
					}else{//в остальных состояниях
						if(inAppData.end_date > MiscFuncs.getSystemTime()){
							DragonManager.get().setDragonLevel(0);
						}
					}
				} else {
					// An inactive purchase drops the level to 0, whatever it was.
					DragonManager.get().setDragonLevel(0);
				}
			}
			if(dragonIsOn){
				if(DragonManager.get().getDragonLevel() < 1){
					DragonManager.get().setDragonLevel(1);
				}
				// Level 3 falls back to 2 once getTime() plus the bonus delay is reached; e.g.
				// time 1000 and delay 600 give 2 from system time 1600 on.
				if(DragonManager.get().getDragonLevel() == 3){
					long serverTime = MiscFuncs.getSystemTime();
					long diff = DragonManager.get().getTimeDelayForDiamondsBonus();
					long checkTime = DragonManager.get().getTime() + diff;
					if(serverTime >= checkTime){  
						DragonManager.get().setDragonLevel(2);   
					}
				}
			}else{ 
				// With no active purchase, including an empty list, only level 1 drops to 0; other
				// levels are kept.
				if(DragonManager.get().getDragonLevel() == 1){  
					DragonManager.get().setDragonLevel(0);   
				}
			}
			// Fired on every run that gets past the flag, even when the level did not change.
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		}
	}
	
	/**
	 * Обновление клипа
	 */
	public void updateClip() {
		setClip(getClipName());
	}
	
	/**
	 * Данные объекта дракона для текущего уровня дракона
	 */
	private MapArtefactData getDragonMapArtefactData(){
		// Scans the map objects that index 0 lists for this code and takes the first whose
		// objectLevel equals the dragon level. It falls back to the controller's own record when
		// there is no match or no list.
		Collection<MapArtefactData> mapObjects = MapArtefactData.MapArtefactStorage.get().listByIndex(0, _mapArtData.code);
		if(mapObjects != null){
			for (MapArtefactData mapArtefactData : mapObjects) {
				if(mapArtefactData.objectLevel == DragonManager.get().getDragonLevel())
					return mapArtefactData;
			}
		}
		
		return _mapArtData;
	}
	/** 
	 * Событие нажатия
	 */
	@Override
	protected void onBuildClick() {

		checkInnaps();
		// Below level 1, a positive event_id on the level's record opens that event message
		// instead of the dragon window.
		if(DragonManager.get().getDragonLevel() < 1 ){
			int eventId = getDragonMapArtefactData().event_id;
			Log.d("MapArtefactControllerDragon", "eventId=" + eventId);
			if(eventId > 0){
				openEventMessageWindow(eventId);
				return;
			}
		}
				
		DragonManager.get().showDragonWindow();
		
	}
	
	@Override
	protected String getClipName() {
		// The name comes from DragonManager, so updateClip picks up level changes.
		return DragonManager.get().getMapObjectClipName();
	}
}

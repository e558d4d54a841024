/*
 * Handles the UFO's immediate jump past level 0. A level-0 "ufo" record qualifies when its event
 * message contains "conditions" and the player holds at least one item needed by level 1. Such a
 * record sends its map object create command at once. The server reply reaches onOverJumpDone,
 * which finds the created record by map_object_id and passes it the reply. All other tap and
 * display behaviour comes from the room-portal controller.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactNeedData;

import java.util.HashMap;

/**
 * MapArtefactControllerUFO.java - Контроллер НЛО
 */
public class MapArtefactControllerUFO extends MapArtefactControllerRoomPortal {
	public MapArtefactControllerUFO(MapArtefactData mapArtData) {
		super(mapArtData);
	}	

	/**
	 * Выполнение немедленного перехода НЛО с нулевого уровня
	 * @param mapArtData - данные об объекте
	 * @return - true, если команда создания объекта отправлена
	 */
	public static boolean doCheckForZeroOverJump(MapArtefactData mapArtData){
		// All three must hold: a non-null record, code "ufo" and level 0.
		if(mapArtData != null && mapArtData.code.equals("ufo") && mapArtData.objectLevel == 0){
			EventMessageData emData = EventMessageData.EventMessageStorage.get().getData(mapArtData.event_id);
			if(emData != null && emData.message.indexOf("conditions") >= 0){
				MapArtefactData _mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefact(mapArtData.code, mapArtData.objectLevel + 1);
				if(_mapArtData!=null){
					// A single held item from the level-1 needs is enough; the first need with a
					// positive inventory count sends the command and ends the method.
					for(MapArtefactNeedData mad : _mapArtData.needs){
						if(InventoryStorage.getItemCnt(mad.getArtikulId()) > 0){
							mapArtData.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {				
								@Override
								public boolean onSuccessCommand(HashMap<String, Object> data) {
									onOverJumpDone(data);
									return false;
								}
							});     
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Вызывается после удачного создания объекта
	 * @param data - данные с сервера об объекте
	 */
	protected static void onOverJumpDone( HashMap<String,Object> data ){
		MapArtefactData mapArtData = null;
		// With no map_object_id, or an id unknown to storage, nothing happens; the value must be
		// an Integer for the cast to work.
		if(data.containsKey("map_object_id")){
			mapArtData = MapArtefactData.MapArtefactStorage.get().getData((Integer)data.get("map_object_id"));
		}
		if(mapArtData!=null){
			mapArtData.onSuccessMapObjectCreateCommand(data);
		}
	}
	
	/**
	 * Static copy of the base helper, available to this class's static methods.
	 */
	static protected void openEventMessageWindow(int eventID){
		EventMessageData EMD = EventMessageData.EventMessageStorage.get().getData(eventID);
		if(EMD!=null) {
			EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), EMD);
		}
	}
	
	private static void openNextArtfWindow(String code){
		// Opens the event window of the next artefact to build for the code, if one exists.
		MapArtefactData _mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(code);
		if(_mapArtData!=null){
			openEventMessageWindow( _mapArtData.event_id );
		}
	}
}

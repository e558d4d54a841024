/*
 * Drives a map artefact that may be bound to a room: it picks the data record, builds its
 * MapArtefactItem and wires the tap handler. On the player's own map, init swaps the passed record
 * for the next one to build for that code. For room_id > 0, setStateForMainMap attaches a
 * MapArtefactRoomPortal that handles taps; otherwise taps go to onBuildClick. The portal in
 * _artRoomPortal is released and rebuilt whenever room data is refreshed, and its mode clip is
 * shown or hidden together with the artefact. Subclasses override onBuildClick and getClipName to
 * change tap behaviour and graphics.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.mapartefact.MapArtefactItem;
import com.elravo.mmandroid.mapartefact.MapArtefactRoomPortal;

/**
 * MapArtefactControllerRoomPortal.java - Контроллер для артефактов-порталов в локации
 */
public class MapArtefactControllerRoomPortal extends MapArtefactControllerBase {
	/**
	 * Null until a room is assigned; rebuilt by updateRoomData and setStateForMainMap, and
	 * released through removeListeners.
	 */
	private MapArtefactRoomPortal _artRoomPortal; // портал произвольной комнаты
	
	public MapArtefactControllerRoomPortal(MapArtefactData mapArtData) {
		super(mapArtData);
	}

	/**
	 * Инициализация: на своей карте берётся следующий для постройки артефакт, иначе переданный объект.
	 */
	@Override
	protected void init(MapArtefactData mapArtData) {
		// On the own map, only the code of the passed record is used; the record itself comes from
		// the next-to-build lookup.
		if(LiquidStorage.isOnMap()){
			_mapArtData = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code);	
		}
		else{
			_mapArtData = mapArtData;
		}
		
		setState();					
	}

	@Override
	public void release() {
		// The portal is released before the base class releases the rest.
		removeListeners();
		
		super.release();
	}
	
	public MapArtefactItem getMapArtefactItem() {

		return _art;
	}


	/**
	 * Установка состояния зависимого от комнаты портала
	 */
	protected void setStateForAll() throws Exception {
		// With null data no item is built, and _art keeps whatever it held before.
		if(_mapArtData != null){
			_art = new MapArtefactItem(_mapArtData, getClipName());
			if(_art == null) {
				throw new Exception("MapArtefactControllerRoomPortal|setState. \u041d\u0435\u0442 \u0433\u0440\u0430\u0444\u0438\u043a\u0438, Err:1. \u041a\u043e\u0434 \u043e\u0431\u044a\u0435\u043a\u0442\u0430 = " + _mapArtData.code);
			}
			_art.setVisible(true);
		}
	}

	/**
	 * Обновить клип
	 */
	public void updateModeClip() {
		if(_artRoomPortal != null){
			_artRoomPortal.updateOnRoomMode();
		}
	}

	/**
	 * Обновление данных комнаты 
	 */
	public void updateRoomData() {
		// Only a room-bound artefact with a built item gets a new portal. updateModeClip runs in
		// every case but does nothing while no portal exists.
		if(_mapArtData != null && _mapArtData.room_id > 0 && _art != null){
			removeListeners();
			
			_artRoomPortal = new MapArtefactRoomPortal(_art, _mapArtData.getModeIconOffsetPoint(), _mapArtData);
			_artRoomPortal.assignRoomData(RoomDataStorage.getRoom(_mapArtData.room_id));
		}
		
		updateModeClip();
	}
	
	
	public void show(boolean isShow){
		super.show(isShow);
		
		// Keeps the room mode clip in step with the artefact's visibility.
		if(_artRoomPortal != null && _artRoomPortal.modeClip != null) _artRoomPortal.modeClip.show(isShow);
	}
	
	/**
	 * Настрйока на игру в мэйн мап
	 */
	protected void setStateForMainMap(){
		removeListeners();
		// _art must already exist here, since both branches set its listener without a check.
		if(_mapArtData.room_id > 0){
			if(_artRoomPortal != null) _artRoomPortal.release();
			_artRoomPortal = new MapArtefactRoomPortal(_art, _mapArtData.getModeIconOffsetPoint(), _mapArtData);
			_artRoomPortal.assignRoomData(RoomDataStorage.getRoom(_mapArtData.room_id));
			
			_art.setOnClickListener(new MapArtefactItem.OnMapArtefactClickListener() {	
				
				@Override
				public boolean onMapArtefactClick() {
					boolean CancelEvent = false;
					if(!blockTouch){
						// Rebuilds the portal if it was cleared between setup and this tap.
						if(_artRoomPortal == null){
							_artRoomPortal = new MapArtefactRoomPortal(_art, _mapArtData.getModeIconOffsetPoint(), _mapArtData);
							_artRoomPortal.assignRoomData(RoomDataStorage.getRoom(_mapArtData.room_id));
						}
						
						_artRoomPortal.onClick(0);
						// Returning true marks the tap as handled; while blockTouch is set, false
						// is returned and the portal is not touched.
						CancelEvent = true;
					}
					
					return CancelEvent;
				}
			});			
		}
		else{
			// Artefacts without a room send taps to onBuildClick, which subclasses replace.
			_art.setOnClickListener(new MapArtefactItem.OnMapArtefactClickListener() {				
				@Override
				public boolean onMapArtefactClick() {
					onBuildClick();
					return true;
				}
			});	
		}
	}
	
	/**
	 * Настройка на игру в чужом мапе
	 */
	protected void setStateForOtherMap(){
		if(_art != null)
		{
			// Visibility on another player's map is decided by buildOnOtherPlayerMap, which
			// returns true here and can be overridden.
			_art.setVisible(buildOnOtherPlayerMap());
		}
	}
	
	protected boolean buildOnOtherPlayerMap() {
		return true;
	}
	
	/**
	 * Удалить существующие обработчики
	 */
	protected void removeListeners(){
		// Only a portal that has a mode clip is released; the reference itself is left as it is.
		if(_artRoomPortal != null && _artRoomPortal.modeClip != null) _artRoomPortal.release();
	}
	

	/** 
	 * Действие на нажатие: открывает окно события артефакта.
	 */
	protected void onBuildClick() {
		if(blockTouch)
			return;
		openEventMessageWindow(_mapArtData.event_id);
	}
	
	static protected void openEventMessageWindow(int eventID){
		// An unknown event id opens nothing.
		EventMessageData EMD = EventMessageData.EventMessageStorage.get().getData(eventID);
		if(EMD!=null) {
			EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), EMD);
		}
	}
	
}

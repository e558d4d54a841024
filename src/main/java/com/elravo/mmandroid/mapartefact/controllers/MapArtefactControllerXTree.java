/*
 * Tree artefact controller: a tap opens the record's event message when it has one, otherwise a
 * new-year bonus dialog for the previous level's record. Before that dialog opens, the user's
 * record for the previous level has its lastBonusTime stamped with system time if it was 0. That
 * record is then saved, and the time is copied onto the controller's record.
 */
package com.elravo.mmandroid.mapartefact.controllers;

import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

/**
 * Контроллер дерева
 */
public class MapArtefactControllerXTree extends MapArtefactControllerRoomPortal {

	public MapArtefactControllerXTree(MapArtefactData mapArtData) {
		super(mapArtData);
	}

	/**
	 * Событие нажатия: окно события либо диалог бонуса
	 */
	protected void onBuildClick() {
		// Any non-zero event_id, negative ones included, opens the event window.
		if(_mapArtData.event_id != 0)
			openEventMessageWindow(_mapArtData.event_id);
		else
			initBonusTimeAndShowDialog();
	}
	
	/**
	 * Установка настроечного времени для диалога. Вызывается только при Click-е в случае, когда нет ивента
	 */
	private void initBonusTimeAndShowDialog() {
		if(_mapArtData != null) {
			// Uses the previous level; e.g. a level 2 tree reads the level 1 record.
			MapArtefactData maparft = MapArtefactData.MapArtefactStorage.getMapArtefact(_mapArtData.code, _mapArtData.objectLevel - 1);
			if(maparft != null) {
				// The user's record is found through unique index 0, keyed by that level record's
				// id.
				UserMapArtefactData usMa = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, Integer.valueOf(maparft.id));
				if(usMa != null) {
					// Stamped only on the first tap; later taps keep the first time.
					if(usMa.lastBonusTime == 0) {
						usMa.lastBonusTime = MiscFuncs.getSystemTime();
						_mapArtData.lastBonusTime = usMa.lastBonusTime;
						UserMapArtefactData.UserMapArtefactStorage.get().save(usMa);
					}
				}
				// The dialog opens even when no user record was found, and it receives the
				// previous-level record under "_mapArtData".
				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("_mapArtData", maparft);
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_BONUS_NEW_YEAR, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		}
	}
}

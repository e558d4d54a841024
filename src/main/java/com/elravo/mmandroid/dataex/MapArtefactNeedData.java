/*
 * Describes one requirement of a map object artefact, with value1 read as the artikul id and
 * value2 as its count. It is built either from a raw string map or from a MapArtefactReqData row,
 * and isValid checks the artikul against ArtikulStorage.
 */
package com.elravo.mmandroid.dataex;

import android.util.Log;

import com.elravo.mmandroid.data.ArtikulStorage;

import java.util.HashMap;

public class MapArtefactNeedData {
	
	public static final String TYPE_ARTIFACT = "ARTIFACT";
	
	public String type;
	
	private int value1 = 0;
	private int value2 = 0;
	
	/**
	 * Устаревшее заполнение из HashMap
	 */
	@Deprecated
	public MapArtefactNeedData(HashMap<String, String> value) {

		// type stays null when type_id is absent; a key that is present but holds null becomes the
		// string "null".
		if(value.containsKey("type_id")) this.type = String.valueOf(value.get("type_id"));
		
		if(value.containsKey("value1")) {
			// parseInt is not guarded here, so a non-numeric value throws out of the constructor,
			// while a missing key only logs and keeps 0.
			this.value1 = Integer.parseInt(value.get("value1"));
		} else {
			Log.e("MapArtefactNeedData","Ошибка сериализации. В данных нет информации по артикулу "+this.value1);
		}
		
		if(value.containsKey("value2")) {
			this.value2 = Integer.parseInt(value.get("value2"));
		} else {
			Log.e("MapArtefactNeedData","Ошибка сериализации. В данных нет информации по артикулу "+this.value2);
		}
	}
	
	public MapArtefactNeedData(MapArtefactReqData needData) {
		this.type = needData.typeId;
		this.value1 = needData.value1;
		this.value2 = needData.value2;
	}
	
	public int getArtikulId() {
		return this.value1;
	}
	
	public int getArtikulCount() {
		return this.value2;
	}
	
	/**
	 * Only an unknown artikul or a count of exactly 0 fails; negative counts pass.
	 */
	public boolean isValid() {
		return ((ArtikulStorage.getArtikul(this.value1) != null) && (this.value2 != 0)) ? true : false;
	}
	
	
}

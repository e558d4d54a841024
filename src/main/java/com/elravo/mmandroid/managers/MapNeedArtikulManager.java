/*
 * Resolves which "needed artikul" icon a room shows and what size to draw it. `getImageByCode`
 * reads the artikul's `roomNeedIcon` from `ArtikulStorage` and rewrites its extension to `.jpg`,
 * falling back to `NoNeedArtikul.jpg`. Display size is picked from the file name, and every icon
 * shares one 128×128 atlas size. Icon paths are relative to `BASE_PATH`.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.utils.Rectangle;

public class MapNeedArtikulManager {
	
	public static final String BASE_PATH = "gfx/rooms/room_need_artikuls/"; 
	
	private static MapNeedArtikulManager _instance = null;
	
	public static MapNeedArtikulManager getInstance() {
		if (_instance == null) {
			_instance = new MapNeedArtikulManager();
		}
		return _instance;
	}
	
	public static final String[] needArtikulImages = {
		"Icon_Battery.jpg",
		"Icon_GoldBullet.jpg",
		"Icon_Room_Alien.jpg",
		"Icon_Seed.jpg",
		"NoNeedArtikul.jpg",
		"Icon_Coral.jpg",
		"Icon_Heart.jpg",
		"Icon_RuneStones.jpg",
		"Icon_Tusk.jpg",
		"Item_FortuneT_Crystal.jpg",
		"Icon_Map_Shield.jpg",
		"Icon_Scroll.jpg",
		"Icon_UFO_Tsapa.jpg",
		"Icon_Map_Snowflake.jpg",
		"Icon_Coil.jpg",
		"Icon_Thief.jpg",
		"Icon_Map_Saloon.jpg",
		"Tickets_req-map.jpg",
	};
	
	public static final Rectangle atlasSize = new Rectangle(0, 0, 128, 128);
	
	public static final Rectangle size = new Rectangle(0, 0, 120, 120);
	public static final Rectangle size2 = new Rectangle(0, 0, 114, 96);
	public static final Rectangle size3 = new Rectangle(0, 0, 86, 76);
	
	/**
	 * Two file names get smaller rectangles: `Tickets_req-map.jpg` gives 86×76 and
	 * `Icon_Scroll.jpg` gives 114×96. Any other name, including unknown ones, gives 120×120.
	 */
	public static final Rectangle getSizeByImage(String image) {
		if (image.equals("Tickets_req-map.jpg")) {
			return size3;
		}
		if (image.equals("Icon_Scroll.jpg")) {
			return size2;
		}
		return size;
	}
	
	/**
	 * The argument is not consulted; every image gets the same 128×128 atlas.
	 */
	public static final Rectangle getAtlasSizeByImage(String image) {		
		return atlasSize;
	}
	
	public static final String  getImageByCode(int artikulId) {
	
		String _image = "NoNeedArtikul.jpg";		
		ArtikulData data = ArtikulStorage.getArtikul(artikulId);
		// A missing artikul or an empty icon name keeps the default.
		if (data != null && data.roomNeedIcon.length() > 0) {
			// `replaceAll` takes a regular expression, so the `.` matches any character.
			// `Icon_Seed.png` becomes `Icon_Seed.jpg`, and a name with neither ending is returned
			// unchanged.
			_image = data.roomNeedIcon.replaceAll(".swf", ".jpg").replaceAll(".png", ".jpg");
		}						
		
		return _image;
	}

}

/*
 * Parses clip descriptions from the XML asset `map_objects.xml` into the shared static
 * `mapObjects` table, keyed by clip name. It also keeps a per-instance list of placed artefact
 * items, attaching each item's image and ground image to two layer entities supplied through
 * `init`. Three lazily created instances exist: default, outdoor and cellar. Each one re-parses
 * the XML and subscribes to `UPDATE_MAP_ARTEFACT` in its constructor. All three share the static
 * tables. `init` must be called before `addArtefactItem`; otherwise items are only listed and
 * never attached.
 */
package com.elravo.mmandroid.managers;

import android.graphics.PointF;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.mapartefact.MapArtefactItem;
import com.elravo.mmandroid.mapartefact.MapArtefactItemInfo;
import com.elravo.mmandroid.utils.Rectangle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapArtefactItemManager implements IGameEvent {
	
	public static final String BASE_PATH = "gfx/map_objects/"; 
	
	/**
	 * Each accessor builds its own object on first call, so the three instances have separate
	 * scenes, layers and item lists but read the same static tables.
	 */
	private static MapArtefactItemManager _instance = null;
	private static MapArtefactItemManager _instanceOutdoor = null;
	private static MapArtefactItemManager _instanceCellar = null;
	
	public static MapArtefactItemManager getInstance() {
		if (_instance == null) {
			_instance = new MapArtefactItemManager();
		}
		return _instance;
	}
	public static MapArtefactItemManager getInstanceOutdoor() {
		if (_instanceOutdoor == null) {
			_instanceOutdoor = new MapArtefactItemManager();
		}
		return _instanceOutdoor;
	}
	public static MapArtefactItemManager getInstanceCellar() {
		if (_instanceCellar == null) {
			_instanceCellar = new MapArtefactItemManager();
		}
		return _instanceCellar;
	}
	
	
	/**
	 * These tables are static and filled once by the static initializer below. Every instance and
	 * caller sees the same maps.
	 */
	public static final HashMap<String, Rectangle> rectImage =  new HashMap<String, Rectangle>();
	public static final HashMap<String, Rectangle> rectGroundImage =  new HashMap<String, Rectangle>();
	public static final HashMap<String, PointF> pointImage =  new HashMap<String, PointF>();
	public static final HashMap<String, PointF> pointGroundImage =  new HashMap<String, PointF>();
	public static final HashMap<String, Rectangle> atlasSize =  new HashMap<String, Rectangle>();
	public static final HashMap<String, MapArtefactItemInfo> mapObjects = new HashMap<String, MapArtefactItemInfo>();
	public static final ArrayList<String> hardCode = new ArrayList<String>();
	static {
		hardCode.add("ufo");
		hardCode.add("newmagnifer");
		
		atlasSize.put("ufo", new Rectangle(0, 0, 512, 256));
		atlasSize.put("newmagnifer", new Rectangle(0, 0, 128, 128));

		
		rectImage.put("ufo_3", new Rectangle(370, 135, 142, 119));
		rectImage.put("ufo_4", new Rectangle(358, 0, 154, 137));
		
		rectGroundImage.put("ufo_0", new Rectangle(201, 0, 159, 166));
		rectGroundImage.put("ufo_2", new Rectangle(0, 0, 181, 238));
		rectGroundImage.put("ufo_3", new Rectangle(0, 0, 181, 238));
		rectGroundImage.put("ufo_4", new Rectangle(0, 0, 181, 238));			
		rectGroundImage.put("goth_magnifer", new Rectangle(0, 0, 113, 101));			
		
		pointImage.put("ufo_0", new PointF(560, 705));
		pointImage.put("ufo_2", new PointF(555, 640));
		pointImage.put("ufo_3", new PointF(580, 695));
		pointImage.put("ufo_4", new PointF(555, 700));	
		pointImage.put("goth_magnifer", new PointF(250, 85));
		
		// The ground map stores the same `PointF` objects as `pointImage`, so changing one changes
		// the other. `ufo_3` and `ufo_4` take `ufo_2`'s point rather than their own.
		pointGroundImage.put("ufo_0", pointImage.get("ufo_0"));
		pointGroundImage.put("ufo_2", pointImage.get("ufo_2"));
		pointGroundImage.put("ufo_3", pointImage.get("ufo_2"));
		pointGroundImage.put("ufo_4", pointImage.get("ufo_2"));	
		pointGroundImage.put("goth_magnifer", pointImage.get("goth_magnifer"));	
		
		
	}
	
	private Scene mScene = null;
	public Entity  mlayerArtItemsImage = null;
    public Entity  mlayerArtItemsGroundImage = null;
	
	/**
	 * Holds only the items added through this instance. `removeArtefactItem` on another instance
	 * won't find them.
	 */
	private ArrayList<MapArtefactItem> items = new ArrayList<MapArtefactItem>();

	/**
	 * `LiquidStorage.getMapActivity()` must already be set, because parsing opens its asset here.
	 * A parser or I/O error is only logged, so the instance still exists with whatever clips were
	 * stored before the failure.
	 */
	private MapArtefactItemManager() {
		GameEvents.addListener(GameEvents.Events.UPDATE_MAP_ARTEFACT, this);
		
		
		try {
			initFromXML();
		} catch (XmlPullParserException e) {
			Log.e("map_art", "MapArtefactItemManager: xml parser error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("map_art", "MapArtefactItemManager: xml not found");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Walks the pull-parser events once. Each `object` start tag sets the current code, and each
	 * following `clip` tag becomes one `MapArtefactItemInfo` carrying that code. Attributes are
	 * read by position (0 to 8), not by name, so their order in the XML is what matters. A clip
	 * named twice keeps only the later entry.
	 */
	private void initFromXML() throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		
		XmlPullParser parser = factory.newPullParser();
		InputStream dataStream = LiquidStorage.getMapActivity().getAssets().open(BASE_PATH + "map_objects.xml");
		parser.setInput(dataStream, null);

		// `code` starts empty, so a clip appearing before any `object` tag is stored with code "".
		String code = "", clip_name, fileName;
		int clip_width, clip_height, atlas_width, atlas_height;		
		float x, y;
		boolean ground;		
		MapArtefactItemInfo info;
		
		while(parser.getEventType() != XmlPullParser.END_DOCUMENT){	  
		  if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("object")) {		
			code = parser.getAttributeValue(0).toString();
		  }
		  else if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("clip")){  
			clip_name = parser.getAttributeValue(0).toString();
			info = new MapArtefactItemInfo();
			info.code = code;
			// One is subtracted from the stored size: a clip declared 100 by 50 is kept as
			// `clip_width` 99 and `clip_height` 49.
			clip_width = Integer.parseInt(parser.getAttributeValue(1).toString()) - 1;
			clip_height = Integer.parseInt(parser.getAttributeValue(2).toString()) - 1;
			x = Float.parseFloat(parser.getAttributeValue(3).toString());
			y = Float.parseFloat(parser.getAttributeValue(4).toString());
			atlas_width = Integer.parseInt(parser.getAttributeValue(5).toString());
			atlas_height = Integer.parseInt(parser.getAttributeValue(6).toString());			
			// Only the exact value 1 marks a ground clip; 0, 2 or any other number gives false. A
			// non-numeric value throws `NumberFormatException` out of this method.
			ground = Integer.parseInt(parser.getAttributeValue(7).toString()) == 1 ? true : false;			
			fileName = parser.getAttributeValue(8).toString();
			info.clip_width = clip_width;
			info.clip_height = clip_height;
			info.x = x;
			info.y = y;
			info.atlas_width = atlas_width;
			info.atlas_height = atlas_height;
			info.ground = ground;
			info.fileName = fileName;
			mapObjects.put(clip_name, info);
		  }
		  parser.next();
		}
		
		dataStream.close();		
		
	}
	
	/**
	 * Until this is called, `mScene` and both layers are null, so touch registration is skipped
	 * and images aren't attached.
	 */
	public void init(Scene pScene, Entity playerArtItemsImage, Entity playerArtItemsGroundImage) {
		mScene = pScene;
		mlayerArtItemsImage = playerArtItemsImage;
        mlayerArtItemsGroundImage = playerArtItemsGroundImage;
	}
	
	public void registerTouchArea(Scene.ITouchArea pTouchArea) {
		if (mScene != null) {
			mScene.registerTouchArea(pTouchArea);
		}
	}

	/**
	 * Runs later on the current activity's UI thread. `mScene` is checked when the runnable
	 * executes, not when this method is called.
	 */
	public void unregisterTouchArea(final Scene.ITouchArea pTouchArea) {
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				if (mScene != null) {
					mScene.unregisterTouchArea(pTouchArea);
				}
			  }
			});			
	}
	
	/**
	 * The item is always added to the list. Each image is attached only when both it and its
	 * target layer are non-null.
	 */
	public void addArtefactItem(MapArtefactItem item) {
		items.add(item);		
		if (item.image != null && mlayerArtItemsImage != null) {
			mlayerArtItemsImage.attachChild(item.image);
			
			// For this code a title label is centred horizontally near the bottom of the image.
			// For a 200×150 image and an 80×20 text, the position is (100−40, 150−30) = (60, 120).
			// The current activity must be a `MapActivity` for the font cast.
			if (item.code.equals("crypt_alchemist")) {
				Font font = ((MapActivity)LiquidStorage.getCurrentActivity()).mFontBlack;  
		        Text text = new Text(0, 0, font, Lang.text("rooms." + String.valueOf(835) + ".title"));
		        text.setPosition(
		        		item.image.getWidth() * 0.5F - text.getWidth() * 0.5F, 
		        		item.image.getHeight() - text.getHeight() * 1.5F
		        );
		        item.image.attachChild(text);				
			}
		}           
		if (item.groundImage != null && mlayerArtItemsGroundImage != null) {
        	mlayerArtItemsGroundImage.attachChild(item.groundImage);            	
        }
		
	}
	
	
	/**
	 * The first attempt removes via `ArrayList.remove(Object)`. If that finds nothing, the first
	 * item with the same code and clip name is removed instead. The images are detached from the
	 * layers either way.
	 */
	public void removeArtefactItem(MapArtefactItem item) {
		if (!items.remove(item)) {
			this.removeByParams(item.code, item.clipName);
		}
		if (mlayerArtItemsImage != null && item.image != null) {
			mlayerArtItemsImage.detachChild(item.image);
		}
		if (mlayerArtItemsGroundImage != null && item.groundImage != null) {
        	mlayerArtItemsGroundImage.detachChild(item.groundImage);            	
        }
	}
	
	/**
	 * `index` counts loop passes, so on a match it is the position of the first item whose code
	 * and clip name both equal the arguments. The loop stops there, so only that one item is
	 * removed.
	 */
	private void removeByParams(String code, String clipName) {
		int index = -1;
		boolean found = false;
		for (MapArtefactItem item : items) {
			index++;
			if ((item.code.equals(code)) && item.clipName.equals(clipName)) {
				found = true;
				break;
			}
		}
		if (found && index >= 0 && index <= items.size()) {
			items.remove(index);
		}
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.UPDATE_MAP_ARTEFACT) {
			
		}
	}
}

/*
 * Builds the house map scene from a floor image, a ring of repeated border tiles, a localized
 * title and room buttons, stacked in shared static layers. loadResources must run first: it stores
 * the camera, makes a hidden HUD and loads the texture regions that init turns into sprites. init
 * empties and detaches the layers left by a previous run, rebuilds the sprites, then attaches the
 * layer stack to the scene in draw order. onResume refreshes artefact clips and room buttons.
 * processDropFinishRoom turns the stored finish-room result into drops at the camera centre, then
 * clears that result.
 */
package com.elravo.mmandroid;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.andengine.extension.SpriteMapPart;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.design.components.FenomenClip;
import com.elravo.mmandroid.game.BaseMapContainer;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

public class MapContainer extends BaseMapContainer {

	private static final String BASE_PATH_UI="gfx/ui/";
	private static final String SPRITESHEET_MAIN_UI_XML="main_ui.xml";
	
	/**
	 * Border thickness in tiles on each side of the floor: one column left and right, two rows
	 * above and below.
	 */
	private static final int extendMapLeft = 1;
	private static final int extendMapUp = 2;
	private static final int extendMapRight = 1;
	private static final int extendMapDown = 2;
	private static final int mapTexturePart = 256;
	public static final int extendMapTileSize = 128;
	public static final float scaleX = 1.0f;
	public static final float scaleY = 1.0f;
	/**
	 * Floor size in pixels; with 128-pixel tiles that is 8 columns by 6 rows.
	 */
	private static final int mapTextureWidth = 1024;
	private static final int mapTextureHeight = 768; 
	
	private TextureRegion mHouseMapTileTextureRegion;

	/**
	 * Static and set by loadResources; processDropFinishRoom reads its centre, so that method
	 * needs loadResources to have run.
	 */
	public static ZoomCamera mCamera;
	public Context context;
	
	public static ArrayList<FenomenClip> fenomenImages = new ArrayList<FenomenClip>();
	/**
	 * Static layers are shared by every instance, so init takes them (and the map's sprites) off the
	 * last run's scene and guards against attaching them to a scene a second time.
	 */
	private static final Entity LAYER_MAP = new Entity(0, 0);
	public static final Entity LAYER_TUTOR = new Entity(0, 0);
	
	// init ==========================================================

	public MapContainer(Context context) {
		this.context = context;
		
        mTouchX = 0;
        mTouchY = 0;

	}

	private void loadHud()
	{
        hud = new HUD();
        mCamera.setHUD(hud);
        // The HUD is attached to the camera but starts hidden.
        hud.setVisible(false);
	}	

	@Override
	public void loadResources(final ZoomCamera camera) {
		
		mCamera = camera;
		
		loadHud();
		
		mHouseMapTextRegion = loadMapTextRegion();

		// HOUSE MAP
		setUiAssetBasePath( "gfx/");
		// The first region of the floor atlas is used as the whole floor image.
		TexturePackTextureRegionLibrary mHouseMapAtlasTextureRegionLibrary=load("atlas_floor1.xml");
		mHouseMapTextureRegion = mHouseMapAtlasTextureRegionLibrary.get(0);

		// The border tile is the top-left 128 by 128 square of the tile texture.
		mHouseMapTileTextureRegion = TextureRegionFactory.extractFromTexture( // house map tile region
				TextureManagerMH.getInstance().getMapTileTexture(), 0, 0, extendMapTileSize, extendMapTileSize, 
				true);
		
	}
	
	private static TextureRegion loadMapTextRegion() {
		int y=0;
		String languageToLoad  = Locale.getDefault().getLanguage();
		// Russian picks the second 64-pixel strip of the title texture; every other language uses
		// the top strip at y=0.
		if(languageToLoad.equalsIgnoreCase("ru")) y=64;
		
		TextureRegion mapTextRegion = TextureRegionFactory.extractFromTexture( // house map region
				TextureManagerMH.getInstance().getMapTextTexture(), 0, y, 197, 64,
				true);
		return mapTextRegion;
	
	}
	
	/**
	 * The no-argument overload only places the floor sprite at the origin; room buttons come from
	 * the three-argument overload.
	 */
	protected void addRooms() { 

		SpriteMapPart houseMap = new SpriteMapPart(0, 0, mHouseMapTextureRegion);
		houseMap.setPosition(0,0);	
		LAYER_MAP.attachChild(houseMap);
		
	}

	@Override
	public void init(Scene scene) {
		LAYER_MAP.detachChildren();
		LAYER_MAP.detachSelf();
		LAYER_TUTOR.detachSelf();
		
		addRooms();
		
		// floor(1024/128)+1 = 9, so i runs from -1 to 8: ten columns from x=-128 to x=1024, which
		// also fill the corners.
		for(int i=-extendMapLeft;i<Math.floor((float)mapTextureWidth/extendMapTileSize)+extendMapRight;i++){
			for(int j = 0; j<extendMapUp; j++) {
				Sprite houseMapTile = new Sprite(0, 0, mHouseMapTileTextureRegion); // up map
				// j=0 and 1 give the rows at y=-128 and y=-256.
				houseMapTile.setPosition(i*extendMapTileSize, (-j-1)*extendMapTileSize);
				LAYER_MAP.attachChild(houseMapTile); // up map
			}
			for(int j = 0; j<extendMapDown; j++) {
				Sprite houseMapTile = new Sprite(0, 0, mHouseMapTileTextureRegion); // down map
				// j=0 and 1 give (0+6)*128 = 768 and (1+6)*128 = 896, just below the floor.
				houseMapTile.setPosition(i*extendMapTileSize, (j+mapTextureHeight/extendMapTileSize)*extendMapTileSize);
				LAYER_MAP.attachChild(houseMapTile); // down map
			}
		}
		// Only the six floor rows are needed here, since the first loop already covered the rows
		// above and below.
		for(int j=0;j<Math.floor((float)mapTextureHeight/extendMapTileSize);j++){
			for(int i=0; i<extendMapLeft; i++) {
				Sprite houseMapTile = new Sprite(0, 0, mHouseMapTileTextureRegion); // left map
				houseMapTile.setPosition((-i-1)*(float)extendMapTileSize,j*(float)extendMapTileSize);
				LAYER_MAP.attachChild(houseMapTile);
			}
			for(int i=0; i<extendMapRight; i++) {
				Sprite houseMapTile = new Sprite(0, 0, mHouseMapTileTextureRegion); // right map
				// With i=0 this is 8*128 = 1024, the first column right of the floor.
				houseMapTile.setPosition((mapTextureWidth/extendMapTileSize+i)*extendMapTileSize,j*(float)extendMapTileSize);
				LAYER_MAP.attachChild(houseMapTile);
			}
		}
		// The rectangle starts at (-128, -256) and is 1152 wide by 1024 high, so it spans x from
		// -128 to 1024 and y from -256 to 768.
		boundMap = new Rectangle(-extendMapTileSize, -extendMapTileSize*extendMapUp,  
				extendMapTileSize*extendMapLeft+mapTextureWidth,  
				extendMapTileSize*extendMapUp+mapTextureHeight);
		Log.d("vvv|MapContainer|init","boundMap=("+boundMap.getX()+","+boundMap.getY()+","+boundMap.getWidth()+","+ boundMap.getHeight());	
		
		Sprite houseText = new Sprite(0, 0, mHouseMapTextRegion);
		houseText.setPosition(412,62);
		LAYER_MAP.attachChild(houseText);
		
		// Room shapes are attached later on the update thread, not during this call.
		addRooms(scene, false, false);
		
		if (LAYER_MAP.getParent() == null) {
			
			// Attach order is draw order: the map is at the bottom, tutorial content sits above
			// the phenomena, and the drop layer is on top.
			scene.attachChild(LAYER_MAP);
			scene.attachChild(getLayerRooms());
			scene.attachChild(getLayerArtItemsGround());
			scene.attachChild(getLayerFootsteps());
			scene.attachChild(getLayerArtItems());
			scene.attachChild(getLayerCrystals());
			scene.attachChild(getLayerRoomName());    
			scene.attachChild(getLayerFloater());	
			scene.attachChild(getLayerPhenomens());
			scene.attachChild(LAYER_TUTOR);
			scene.attachChild(getLayerDrop());
			
		}
	}
	// // init ============================================================

	@Override
	public void addRooms(final Scene scene, boolean isOtherPlayer, final boolean isFriend) { 
		Log.d("vvv|MapContainer", "addRooms");
		
		// Room access is checked before the button list is built, which reads it.
		RoomDataStorage.checkAllRoomAccess( isOtherPlayer );
		RoomButton.roomButtonListInit( isOtherPlayer, isFriend, false);
		for(final RoomButton rb: RoomButton.roomButtons) {
			// cellar rooms are skipped
			if(rb.rd.isCellarRoom())continue; 
			// The scene change is posted so it runs on the engine's update thread instead of the
			// calling thread.
			scene.postRunnable(new Runnable() {
				@Override
				public void run() {
					// A shape left in an earlier layer is taken off before it joins the rooms
					// layer.
					if(rb.shape.hasParent())
						rb.shape.detachSelf();
					getLayerRooms().attachChild(rb.shape);
					scene.registerTouchArea(rb.shape);
				}
			});
		}
	}
	
	@Override
	public void onResume(){
		MapArtefactData.MapArtefactStorage.updateAllMapArtefactModeClips();
		for (RoomButton roomButton : RoomButton.roomButtons) {
			// Only the last-used room, once its user room holds no phenomenon (id 0), has its
			// phenomenon clip removed; every other button just refreshes.
			if(roomButton.rd.id.intValue()==RoomButton.lastUsedroomButton && roomButton._userRoom!=null && roomButton._userRoom.phenomenonId==0){
				roomButton.onRemoveFenomen(null);
			}else
			roomButton.update();
		}
	}
	
	@Override
	public void processDropFinishRoom()
	{
		// Returns with no effect until a finish-room result is stored.
		if(LiquidStorage.finishRoomCommandResult==null)return;
		
		Map<String,Object> responce = LiquidStorage.finishRoomCommandResult;
		
		LevelUpCommand.LevelUpData levelUpData = (LevelUpCommand.LevelUpData)responce.get("levelup");
		// Money defaults to 0 when the key is absent, which skips the money drop.
		int moneyAdd = (Integer) (responce.containsKey("money_add") ? responce.get("money_add"): 0);		

		int expAdd = levelUpData.add_exp;
		
		// All drops start at the screen centre in scene coordinates.
		android.graphics.Point positionDrop = new android.graphics.Point((int)mCamera.getCenterX(),(int) mCamera.getCenterY());	
		
		HashMap<String,Object> options = new HashMap<String, Object>();
		options.put("time", 3000);
		
		// A cellar round's money is silver, paid by the round itself, so it drops no gold coin.
		if(moneyAdd>0 && !levelUpData.isEnlight)
		{					
			MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), positionDrop, MapDropItemManager.TYPE_MONEY, moneyAdd, options, true);
		}
		if(expAdd>0)
		{
			// Enlight experience uses its own drop type, so the two kinds never mix.
			if(levelUpData.isEnlight)
			{
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), positionDrop, MapDropItemManager.TYPE_EXP_ENLIGHT, expAdd, options, true);
			}
			else
			{			
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), positionDrop, MapDropItemManager.TYPE_EXP, expAdd, options, true);
			}
			
		}
		
		final int lenghtArtikulList =LiquidStorage.finishRoomArtikul.size(); 

		// Each artikul id becomes a separate collection drop of quantity 1, shown for 2000 ms
		// instead of the 3000 ms used for money and experience.
		for(int i = 0;i<lenghtArtikulList;i++){
			
			// A new map per item leaves the map already given to the money and experience drops
			// untouched.
			options = new HashMap<String, Object>();
			
			options.put("artikulID", LiquidStorage.finishRoomArtikul.get(i));
			options.put("notAdded", false);
			options.put("time", 2000);
			
			
			MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), positionDrop, MapDropItemManager.TYPE_COLLECTION, 1, options, true);
			
		}

		if(responce.containsKey("energy"))
			UserStorage.setEnergy(((Integer)responce.get("energy")).intValue());	
	

		String finishRoomResult = null;
		
		if(responce.containsKey("finish_room_result")){
			// The value is turned into text, so only an exact "fin_room_win" counts as a win.
			finishRoomResult = String.valueOf(responce.get("finish_room_result"));
		}
	
		if(finishRoomResult!=null && finishRoomResult.equals("fin_room_win"))
		{
			responce.get("mode_id");
			
			if(responce.containsKey("user_room_ml_changed"))
			if((Boolean)responce.get("user_room_ml_changed"))
			{
			}
				
			
			if(responce.containsKey("current_room_pheno") && responce.get("current_room_pheno")!=null)
			{				
			}
			
			if( (responce.containsKey("free_friend_id") && (Integer)responce.get("free_friend_id")!=0) ||
					(responce.containsKey("deal_friend_id") && (Integer)responce.get("deal_friend_id")!=0) )
			{			
				
			}
			
		}

		// The level-up check runs after the drops are queued.
		UserStorage.checkLevelUp(levelUpData);
		
		LiquidStorage.finishRoomArtikul.clear();			
		// The map is emptied and then dropped, so the next call returns at the top until a new
		// result is stored.
		LiquidStorage.finishRoomCommandResult.clear(); 
		LiquidStorage.finishRoomCommandResult = null;
	}
 
}

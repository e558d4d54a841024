/*
 * Runs the main map screen on an AndEngine gesture scene. It builds a container, loads textures,
 * creates and wires the scene, bounds the camera to the container, and sets up UI panels, monster
 * data and listeners. init runs that one-time chain on its first call and a lighter resume on
 * later calls, while reset and hide show or hide the scene together with its Android panels. Scene
 * touches go to a pinch/zoom manager unless a tutorial is running, a double-tap toggles the camera
 * zoom, and quest or level events re-place monsters on the map.
 */
package com.elravo.mmandroid.game;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.MapContainer;
import com.elravo.mmandroid.MenuController;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.StatusPanelController;
import com.elravo.mmandroid.andengine.extension.GestureDetector;
import com.elravo.mmandroid.andengine.extension.GestureScene;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ContentGroupManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.graph.FriendWalkerManager;
import com.elravo.mmandroid.graph.Graph;
import com.elravo.mmandroid.graph.WalkerManager;
import com.elravo.mmandroid.graph.WalkerSpriteFactory;
import com.elravo.mmandroid.initializers.InitAmuletPanel;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.initializers.miniactions.InitMiniActionsPanel;
import com.elravo.mmandroid.integration.screenshot.Screenshot;
import com.elravo.mmandroid.managers.AdsManager;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.managers.MapArtefactItemManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.MapNeedArtikulManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.TextureManagerMH;
import com.elravo.mmandroid.monsters.MonsterTextureManager;
import com.elravo.mmandroid.monsters.MonsterXmlDataManager;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.AssetImageDecoder;
import com.elravo.mmandroid.utils.CameraController;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.ITexture;

public class MapGameObject extends BaseGameObject implements
		Scene.IOnSceneTouchListener, IGameEvent, Screenshot.ButtonListener {
	/**
	 * Passed to the image loader's LruMemoryCache in onLoadGameObjectComplete, which measures its
	 * limit in bytes.
	 */
	public static final int IMAGE_CACHE_SIZE = 200000; 
	public GestureScene mScene;
	public MenuController mc;
	public StatusPanelController status;
	
	/**
	 * Assigned in onLoadGameObjectComplete on each first init; being static, the latest assignment
	 * is seen by every instance.
	 */
	public static MonsterTextureManager monsterTextureManager;
	public static MonsterXmlDataManager monsterXmlDataManager;
	public static WalkerSpriteFactory walkerSpriteFactory;
	
	/**
	 * friendWalkerManager is not assigned in this class but is dereferenced in
	 * onLoadGameObjectComplete, so it must be set before the first init when not on a room.
	 */
	public WalkerManager walkerManager;
	public FriendWalkerManager friendWalkerManager;
	public Graph graph=null; 
	
	/**
	 * Cached by onLoadGameObjectCamera and reused by reset, which restores the camera bounds
	 * without reading the container again.
	 */
	protected float mapX=0;
	protected float mapY=0;
	protected float mapWidth=0;
	protected float mapHeight=0;
	
	/**
	 * Re-initialised with the camera on every onLoadGameObjectCamera call, so each resume rebinds
	 * it.
	 */
	protected BaseGamePinchZoomManager zoomScrollManager=new BaseGamePinchZoomManager();
	/**
	 * Maximum camera size from dimension resources, read in onLoadGameObjectCamera and reapplied
	 * in reset.
	 */
	protected float cameraWidth;
	protected float cameraHeight;
	
	
	/**
	 * Both handled events do the same re-placement, and any other event is ignored; registration
	 * happens in onLoadGameObjectComplete only when not on a room.
	 */
	public void onGameEvent(com.elravo.mmandroid.data.events.GameEvents.Events eventType){
		if (eventType.equals(GameEvents.Events.UPDATE_USER_QUESTS)){
			MonsterStorage.putMonstersOnMap(false);
		}else if (eventType.equals(GameEvents.Events.UPDATE_LEVEL)){
			MonsterStorage.putMonstersOnMap(false);
		}
	}
	
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		// Returns true even while a tutorial blocks zooming, so the scene always consumes the
		// touch.
		if (!TutorialManager.getInstance().inTutorial()) zoomScrollManager.processScrollAndZoom(pSceneTouchEvent);
		return true;
	}

	/**
	 * isZoomed starts false. The first double-tap sets zoom 1.0 and flips it to true, and the
	 * second zooms to 1.5 centred on the tap. Taps during a tutorial change neither the camera nor
	 * the flag.
	 */
	protected GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		private boolean isZoomed=false;
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (TutorialManager.getInstance().inTutorial()) return true;
			if (isZoomed) {
				// The pooled event is converted in place from surface pixels to scene coordinates
				// using the render surface size; after recycle it goes back to the pool and must
				// not be read.
				TouchEvent event=TouchEvent.obtain(e.getX(), e.getY(), e.getAction(),0,e);
				GameObjectManager.get().getCamera().convertSurfaceToSceneTouchEvent(event,
                        GameObjectManager.get().getRenderSurface().getWidth(), GameObjectManager.get().getRenderSurface().getHeight());

				GameObjectManager.get().getCamera().setZoomFactor(1.5f);
				
				GameObjectManager.get().getCamera().setCenter(event.getX(), event.getY());
				
				event.recycle();
			}else {
				GameObjectManager.get().getCamera().setZoomFactor(1.0f);
			}
			isZoomed=!isZoomed;
			return true;
			

		}
	};

	
	/**
	 * The first call runs the full load sequence, whose order matters. The container must exist
	 * before resources and scene, since both use mapContainer. The scene must exist before the
	 * container is initialised with it. Camera bounds are read only after the container is
	 * initialised. Later calls resume and hand the drop manager this map's scene. Quest updates
	 * are dispatched on every call.
	 */
	public void init(){
		if (!inited){
			onCreateGameObjectContainer();
			onLoadGameObjectResources();
			onLoadGameObjectScene();
			onLoadGameObjectContainer();
			onLoadGameObjectCamera();
			onLoadGameObjectUI();
			onLoadGameObjectComplete();
			inited=true;
		}else{
			onResume();
			MapDropItemManager.get().init(mScene);
		}
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
	}
	
	@Override
	protected void onResume() {
		GameObjectManager.get().getEngine().setScene(mScene);
		mScene.setVisible(true);
		MapActivity.centerCamera();
		onLoadGameObjectCamera();
		GameObjectManager.get().getCamera().setZoomFactor(1f);
		
		Screenshot.INSTANCE.clearListeners();
		Screenshot.INSTANCE.addListener(this);
	}
	
	@Override
	public void onLoadGameObjectScene() {
		mScene=new GestureScene(LiquidStorage.getCurrentActivity(),GameObjectManager.get().getRenderSurface());
		ContentGroupManager.init();
		
		mScene.setTouchAreaBindingEnabled(true);
		mScene.setOnAreaTouchTraversalFrontToBack();
		mScene.setOnSceneTouchListener(this);
		mScene.setOnDoubleTapListener(onDoubleTapListener);
		GameObjectManager.get().getEngine().onLoadComplete(mScene);
		
		BonusManager.init();
		MapDropItemManager.get().init(mScene);
		MapArtefactItemManager.getInstance().init(mScene, mapContainer.getLayerArtItems(), mapContainer.getLayerArtItemsGround());
	}
	
	
	@Override
	protected void onLoadGameObjectContainer() {
		RoomButton.roomParametersParse();
		mapContainer.init(mScene);
	}
	
	@Override
	protected void onLoadGameObjectCamera() {
      mapX=mapContainer.getBounds().getX();
      mapY=mapContainer.getBounds().getY();
      
      mapWidth=mapContainer.getBounds().getWidth();
      mapHeight=mapContainer.getBounds().getHeight();
      
      // Arguments are passed in the order x, width, y, height.
      GameObjectManager.get().getCamera().setBounds(mapX, mapWidth, mapY, mapHeight);
      GameObjectManager.get().getCamera().setBoundsEnabled(true);
      
      cameraWidth=LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_house_width_max);
      cameraHeight=LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_house_height_max);
      CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 0);
      // Runs after setBounds, so the zoom manager is bound to a camera that already has this map's
      // bounds.
      zoomScrollManager.init(GameObjectManager.get().getCamera());
	}
	@Override
	protected void onLoadGameObjectUI() {
		// showUI dereferences mc and status when TEST_ANDENGINE_UI is false, so it must not run
		// before this step.
		status=new StatusPanelController(LiquidStorage.getActivity());
	    mc=new MenuController(LiquidStorage.getActivity());
	    InitQuestPanel.getInstance().init();
	}
	
	@Override
	public void onLoadGameObjectComplete() {
		// The XML data is loaded before the walker factory is built from it and the texture
		// manager.
		monsterXmlDataManager=new MonsterXmlDataManager(LiquidStorage.getActivity());
 		monsterXmlDataManager.load();
 		monsterTextureManager=new MonsterTextureManager(LiquidStorage.getActivity(),LiquidStorage.getActivity().getTextureManager());
 		walkerSpriteFactory=new WalkerSpriteFactory(monsterXmlDataManager,monsterTextureManager,LiquidStorage.getActivity().mFont);
 		
 		ContentManager.initHome();
 		InitAmuletPanel.init();
		InitMiniActionsPanel.init();
		// Everything below runs only when not on a room at first init, so in that case there are
		// no event listeners, image loader setup, ads, stats or friend update.
		if (!LiquidStorage.isOnRoom()) {
			Log.i("MapActivity|onLoadComplete", "Start init room activity.");
			Log.d("NoneTexture","onLoadComplete");
			// Only when the default display reports a height of exactly 600 pixels does the right
			// background use a different drawable.
			if(LiquidStorage.getActivity().getWindowManager().getDefaultDisplay().getHeight() == 600 ){
				ImageView image = (ImageView)LiquidStorage.getActivity().findViewById(R.id.map_bkg_right_image);
				image.setImageResource(R.drawable.map_bkg_right_600);
			}
			
			MiscFuncs.scaleMenu(LiquidStorage.getActivity().findViewById(R.id.map_bkg_right_image));
			// Margins are fixed pixel values set after scaleMenu, and setLayoutParams is needed
			// for the view to lay out with them.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) LiquidStorage.getActivity().findViewById(R.id.map_bkg_right_image).getLayoutParams();
			lp.leftMargin = 2300;
			lp.topMargin = 450;
			LiquidStorage.getActivity().findViewById(R.id.map_bkg_right_image).setLayoutParams(lp);
			// A single decoding thread at minimum priority reads images through the asset decoder
			// into the bounded LRU cache.
			ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(LiquidStorage.getCurrentActivity())
			.imageDecoder(new AssetImageDecoder())
			.memoryCache(new LruMemoryCache(IMAGE_CACHE_SIZE))
			.threadPoolSize(1)
			.threadPriority(Thread.MIN_PRIORITY)
			.build();
			ImageLoader.getInstance().init(configuration);
			
			// These registrations are made once here and delivered to onGameEvent.
			GameEvents.addListener(GameEvents.Events.UPDATE_USER_QUESTS, this);
			GameEvents.addListener(GameEvents.Events.UPDATE_LEVEL, this);
           
   			SoundManager.play(0);
   			Screenshot.INSTANCE.clearListeners();
   			Screenshot.INSTANCE.addListener(this);
   			
   			// screenGrabber is attached only on this path, so it is absent from the scene when the
   			// first init happens on a room.
   			mScene.attachChild(screenGrabber);

   			// Ads start only outside a tutorial and only when the idle time setting is positive.
   			if (!TutorialManager.getInstance().inTutorial()&&SettingStorage.idleTimeForAds>0) AdsManager.getInstance().init();
   			StatProtocol.getInstance().start(true);
   			
   			friendWalkerManager.updateFriends();
        }
	}
	@Override
	protected void onCreateGameObjectContainer() {
		// Created first because resources, scene and artefact manager all read mapContainer.
		mapContainer= new MapContainer(LiquidStorage.getActivity());
	}
	@Override
	public void onLoadGameObjectResources() {
		Log.d("vvv","onLoadGameObjectResources");
		mapContainer.loadResources(GameObjectManager.get().getCamera());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getMapTextTexture());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getMapTileTexture());
		
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getPhenomenonFlareTexture());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getPhenomenonUfoTexture());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getPhenomenonSmokeTexture());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getPhenomenonIdolTexture());
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getAtlasMapObjectByCode("ufo"));
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getAtlasMapObjectByCode("newmagnifer"));
		GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getAtlasDropTexture());
		
		// Loads one atlas per image name listed by MapNeedArtikulManager; an empty list loads
		// none.
		for (String image : MapNeedArtikulManager.needArtikulImages){
			GameObjectManager.get().getEngine().getTextureManager().loadTexture(TextureManagerMH.getInstance().getAtlasNeedArtikulByImage(image));
		}
		SoundManager.init(GameObjectManager.get().getEngine());
	}
	@Override
	public void onUnloadGameObjectResources() {
		Log.d("vvv","onUnloadGameObjectResources");
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getMapTextTexture());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getMapTileTexture());
		
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getPhenomenonFlareTexture());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getPhenomenonUfoTexture());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getPhenomenonSmokeTexture());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getPhenomenonIdolTexture());
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getAtlasMapObjectByCode("ufo"));
		GameObjectManager.get().getEngine().getTextureManager().unloadTexture(TextureManagerMH.getInstance().getAtlasDropTexture());
		for (String image : MapNeedArtikulManager.needArtikulImages){
			// The lookup may return null here, and null textures are skipped rather than passed to
			// unloadTexture.
			ITexture needArtikulTexture=TextureManagerMH.getInstance().getAtlasNeedArtikulByImage(image,true);
			if (needArtikulTexture!=null) GameObjectManager.get().getEngine().getTextureManager().unloadTexture(needArtikulTexture);
		}
	}
	
	/**
	 * Uses the mapX, mapY, mapWidth, mapHeight and camera size cached by onLoadGameObjectCamera,
	 * so that step must have run at least once. It also restores the ON_MAP state and points the
	 * screenshot button at the status controller.
	 */
	public void reset() {
		GameObjectManager.get().getEngine().onLoadComplete(mScene);
		mScene.setVisible(true);
		showUI(true);
		LiquidStorage.currentState=LiquidStorage.STATES.ON_MAP;
		
		CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 0);
		GameObjectManager.get().getCamera().setWidth(cameraWidth);
		GameObjectManager.get().getCamera().setHeight(cameraHeight);
		GameObjectManager.get().getCamera().setBounds(mapX, mapWidth, mapY, mapHeight);
		LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setOnClickListener(status);
		MapDropItemManager.get().init(mScene);
	}
	
	/**
	 * Counterpart of reset: hides the scene and, through showUI(false), every panel.
	 */
	public void hide(){
		mScene.setVisible(false);
		showUI(false);
	}
	
	/**
	 * TEST_ANDENGINE_UI chooses between the AndEngine HUD and the Android menu and status
	 * controllers. The quest, amulet and mini-action panels and both right-side views are toggled
	 * in either case, and GONE also removes their layout space.
	 */
	public void showUI(boolean visible){
		if (LiquidStorage.TEST_ANDENGINE_UI){
			mapContainer.hud.setVisible(visible);
		}else{
			mc.showMC(visible);
			status.showPanel(visible);
		}
		InitQuestPanel.getInstance().showQuestPanel(visible);
		InitAmuletPanel.showAmuletPanel(visible);
		InitMiniActionsPanel.showMiniActionPanel(visible);
		LiquidStorage.getActivity().findViewById(R.id.map_bkg_right_image).setVisibility(visible?View.VISIBLE:View.GONE);
		LiquidStorage.getActivity().findViewById(R.id.right_panel).setVisibility(visible?View.VISIBLE:View.GONE);
		MiscFuncs.scaleMenu(LiquidStorage.getActivity().findViewById(R.id.right_panel));
	}

	/**
	 * Screenshot callback that forwards the mode flag to setScreenshot.
	 */
	@Override
	public void enabled(boolean isScreenshot) {
		setScreenshot(isScreenshot);
	}

	
	public GestureScene getScene() {
		return mScene;
	}
}

/*
 * Runs one hidden-item room round by combining an AndEngine scene (room layers, drop layer,
 * camera) with Android overlay views (find list, tools list, progress ring, exit and screenshot
 * buttons). The hooks build the RoomContainer, load its texture atlases, assemble the scene, size
 * the bounded camera from the container's room bounds and then show and scale the overlay views;
 * the camera hook reads bounds that only the container hook fills in. A round ends through
 * finishRoom, reached from the exit dialog or the room-timer event; it stops timers and listeners,
 * then either sends the result form at once or first waits, once per second, until dropped items
 * have left the map. release and onUnloadGameObjectResources undo the loading: views are hidden,
 * atlases unloaded and the scene torn down on the engine's update thread.
 */
package com.elravo.mmandroid.game;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.andengine.extension.CustomScene;
import com.elravo.mmandroid.commands.FinishRoomCommand;
import com.elravo.mmandroid.components.ExitRoomDialog;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.roomui.RoomItemFindList;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.integration.screenshot.Screenshot;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.PauseScreenBlockManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.particles.ParticleManager;
import com.elravo.mmandroid.ui.widgets.InstrumentsList;
import com.elravo.mmandroid.ui.widgets.RoundProgress;
import com.elravo.mmandroid.ui.widgets.ZoomableFrameLayout;
import com.elravo.mmandroid.utils.CameraController;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

/**
 * Acts as its own listener for scene touches (passed to the pinch-zoom manager), game events
 * (timer completion and the per-second wait), button clicks and screenshot availability.
 */
public class RoomGameObject extends BaseGameObject implements Scene.IOnSceneTouchListener, IGameEvent, View.OnClickListener, Screenshot.ButtonListener {
	private int roomId;
  /**
   * Created with no Looper argument, so it posts to the Looper of the thread that constructs this
   * object; the delayed bubble stop and tutorial start run there.
   */
  private Handler handler = new Handler();
	/**
	 * Static, so it outlives one room: once it is true, initMagnetView no longer reads the skill,
	 * and later rooms show the magnet image as well.
	 */
	public static boolean isMagnetEffect = false;
	public ImageView magnetImage = null;	

	public RoomContainer roomContainer;
	
	
	public boolean pointerActivated = false;
	public RoomItemFindList roomItemFindList;
	public InstrumentsList instrumentList;
  public RoundProgress room_progress;
  private TextView findInroom;
  public ZoomableFrameLayout find_panel;
	
	/**
	 * Receives every scene touch; it is bound to the engine camera in onLoadGameObjectCamera,
	 * after the camera has been sized and bounded.
	 */
	public RoomGameObjectPinchZoomManager pinchZoomManager = new RoomGameObjectPinchZoomManager();
	
	
	/**
	 * Copied from RoomContainer.boundMap after roomContainer.init; they stay 0 until the container
	 * hook has run, and the camera hook uses them for its bounds and centre.
	 */
	private float roomX = 0, roomY = 0, roomWidth = 0, roomHeight = 0;
	/**
	 * Not changed here; it is sent as "sq_click_money" in the finish form.
	 */
	public int _clickSeriesBonusSum = 0;
	
	/**
	 * Empty means the round is still running. The exit dialog finishes only while it is empty, so
	 * a round already ended by the timer is not finished twice. This class sets "fin_room_exit"
	 * and "fin_room_timer" and checks for "fin_room_win".
	 */
	public String finishRoomResult = "";
	/**
	 * Time used, computed in finishRoom as repeatCount minus the repeats the find list has left;
	 * it is sent as at least 1.
	 */
	public int exec_time = 0;
	
	public boolean userRoomMLChanged = false;
	/**
	 * Starts as true, so an onResumeGame call with no onPauseGame before it does not call
	 * switchPauseMode; onPauseGame stores the pause state it found.
	 */
	private boolean isPaused = true;
	/**
	 * Read from the user room in finishRoom and sent as "current_room_pheno".
	 */
	public FenomenData currentRoomPheno;
	/**
	 * Copied from FriendStorage when the finish form is built; the form itself reads FriendStorage
	 * directly.
	 */
	public int takenFriendId;
	public int freeFriendId;
	

  /**
   * Only stores the id; the container, scene and views are built later by the load hooks.
   */
  public RoomGameObject(int roomId) {
    super();
    this.roomId = roomId;
  }
  
  @Override
  protected void onCreateGameObjectContainer() {
    roomContainer = new RoomContainer(LiquidStorage.getActivity(), this.roomId, false);
  }

  @Override
  protected void onLoadGameObjectResources() {

    Log.d("GameObject|onLoadResources", "onLoadResources");

    // Each atlas in the container's texture map is loaded, followed by the light, icon-list and
    // font atlases. The night and zodiac atlases are loaded only when present; the unload hook
    // mirrors these null checks.
    for(BitmapTextureAtlas textureAtlas : roomContainer.textures.values()) {
      GameObjectManager.get().getEngine().getTextureManager().loadTexture(textureAtlas);
    }
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.atlasLight);
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.atlasIconList);
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.mFontTexture);
    
    if(roomContainer.atlasNightHole != null)
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.atlasNightHole);
    if(roomContainer.atlasNightBkg != null)
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.atlasNightBkg);
    if(roomContainer.atlasZodiacHole != null)
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.atlasZodiacHole);
    if(roomContainer.atlasZodiacBkg != null)
    GameObjectManager.get().getEngine().getTextureManager().loadTexture(roomContainer.atlasZodiacBkg);
    
  }

	
	@Override
  protected void onLoadGameObjectScene() {

    mScene = new CustomScene(1);
	    
    // layers in z-order
    mScene.attachChild(roomContainer.background, 1);
    mScene.attachChild(roomContainer.lighted_objects, 2);
    mScene.attachChild(roomContainer.objects_is_room, 3);
    mScene.attachChild(roomContainer.night_mode, 4);
    mScene.attachChild(roomContainer.special_mode, 5);
    mScene.attachChild(roomContainer.misclick_red_blink, 6);
    
    // The drop layer is attached after the numbered layers, and showDrop adds dropped items to it.
    LAYER_DROP = new Entity(0,0);
    mScene.attachChild(LAYER_DROP);   
    
    // Hands the finished scene to the engine; the touch setup below is applied to that same scene
    // object.
    GameObjectManager.get().getEngine().onLoadComplete(mScene);
    
    
    // init touch handlers
    mScene.setTouchAreaBindingEnabled(true);
    // Touch areas are checked from the front to the back, so the topmost touched object gets the
    // event first.
    mScene.setOnAreaTouchTraversalFrontToBack();
    mScene.setOnSceneTouchListener(this);
    mScene.setVisible(true);
    // Gives the drop manager this scene before any drop is shown.
    MapDropItemManager.get().initScene(mScene);
    
		Log.d("act", "bkgX = "+roomContainer.background.getX()+" bkgY = "+roomContainer.background.getY());
    
  }

	@Override
  protected void onLoadGameObjectContainer() {
    // Taken from the activity's layout rather than created, so release must hide it again and drop
    // the reference.
    roomItemFindList = (RoomItemFindList)LiquidStorage.getActivity().findViewById(R.id.room_item_find_list);
    roomItemFindList.setVisibility(View.VISIBLE);

		if(LiquidStorage.isFullHD()) {
			((RelativeLayout.LayoutParams)roomItemFindList.getLayoutParams()).width = 250;
		}
		

  	// Must run before boundMap is read below, because the room bounds are static fields that init
  	// fills in.
  	roomContainer.init(false);
  	
  	roomX = RoomContainer.boundMap.getX();
  	roomY = RoomContainer.boundMap.getY();
		roomWidth = RoomContainer.boundMap.getWidth();
		roomHeight = RoomContainer.boundMap.getHeight();
  	
  	// The icon atlas is decoded as RGB_565 (2 bytes per pixel, no alpha) and handed to the find
  	// list together with the item list and the silhouette and kadabra mode flags.
  	roomItemFindList.initData(roomContainer.atlasAssetIconList.onLoadBitmap(Bitmap.Config.RGB_565), roomContainer.listRoomItem, RoomContainer.siluetMode, RoomContainer.kadabraMode);
  }

  @Override
  protected void onLoadGameObjectCamera() {

    // Validates the render surface inside scrollHouseImageLayout before the camera is sized.
    CameraController.validateRenderSurface(LiquidStorage.getActivity(), R.id.scrollHouseImageLayout, 1);

    // getDimension returns pixels already scaled for the screen density, so the camera size
    // follows the device.
    float sw = LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_room_width_max);
    float sh = LiquidStorage.getActivity().getResources().getDimension(R.dimen.camera_room_height_max);
    
    GameObjectManager.get().getCamera().setWidth(sw);
    GameObjectManager.get().getCamera().setHeight(sh);
    // The camera is limited to roomX..roomWidth horizontally and roomY..roomHeight vertically,
    // then centred; for example, a 2000 by 1200 room is centred at (1000, 600).
    GameObjectManager.get().getCamera().setBounds(roomX, roomWidth, roomY, roomHeight);
    GameObjectManager.get().getCamera().setBoundsEnabled(true);
    GameObjectManager.get().getCamera().setCenterDirect(roomWidth/2, roomHeight/2);

    pinchZoomManager.init(GameObjectManager.get().getCamera());

  }	
	
	@Override
  protected void onLoadGameObjectUI() {
		instrumentList = (InstrumentsList)LiquidStorage.getActivity().findViewById(R.id.instruments_list);		
		instrumentList.setVisibility(View.VISIBLE);		
		instrumentList.initData(roomContainer.roomData.floor_id);
    ((LinearLayout)LiquidStorage.getActivity().findViewById(R.id.room_button_exit_container)).setVisibility(View.VISIBLE);

    room_progress = (RoundProgress) LiquidStorage.getActivity().findViewById(R.id.room_find_progress_bar);
    room_progress.init();
    
    // Cast to double before dividing so integer division does not truncate: 3 of 12 found gives
    // 25.0. With 0 total items the double division gives NaN instead of throwing.
    room_progress.setProgress((double) RoomContainer.findingItem / RoomContainer.totalItem * 100);
    
    findInroom = (TextView) LiquidStorage.getActivity().findViewById(R.id.room_finded_items);
    findInroom.setText(Lang.text("room.found"));
    findInroom.setTypeface(MapActivity.fgDemiCond);
    
    find_panel = (ZoomableFrameLayout) LiquidStorage.getActivity().findViewById(R.id.room_find_layout);
    find_panel.setVisibility(View.VISIBLE);

    LiquidStorage.getActivity().findViewById(R.id.room_bkg_left).setVisibility(View.VISIBLE);
    LiquidStorage.getActivity().findViewById(R.id.room_bkg_right).setVisibility(View.VISIBLE);

    
    
    // Full-HD screens get scaled views and fixed margins. The tools list top margin is 140 for
    // exactly 1836x1080, 150 for normal full HD and 315 otherwise.
    if(LiquidStorage.isFullHD()) {

      MiscFuncs.scaleAll(instrumentList);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) instrumentList.getLayoutParams();
      if(LiquidStorage.SCR_HEIGHT == 1080 && LiquidStorage.SCR_WIDTH == 1836) {
        params.topMargin = 140;
      } else if (LiquidStorage.isNormalFullHD()) {
        params.topMargin = 150;
      } else {
        params.topMargin = 315;
      }
      params.width = 250;

      MiscFuncs.scaleAll((LinearLayout)LiquidStorage.getActivity().findViewById(R.id.room_button_exit_container));
      params = (RelativeLayout.LayoutParams) ((LinearLayout)LiquidStorage.getActivity().findViewById(R.id.room_button_exit_container)).getLayoutParams();
      // The exit button container's right margin is 60 on extra full HD and 42 on the other
      // full-HD screens.
      if(LiquidStorage.isExtraFullHD()) {
        params.rightMargin = 60;    
      } else {
        params.rightMargin = 42;
      }

      // The find panel is scaled only after its first layout pass, once it has real sizes. The
      // listener removes itself so the scaling runs once. removeOnGlobalLayoutListener exists from
      // API 16; older versions use the deprecated name.
      find_panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            find_panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            find_panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }

          
          MiscFuncs.scaleAll(find_panel, 0.5f, 1);
          MiscFuncs.scaleAll(room_progress, 0, 0);

          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) room_progress.getLayoutParams();
          // Margins follow the global scale; with SCALE 1.5 the ring gets left 177 and top 30.
          params.leftMargin = Math.round(118 * LiquidStorage.SCALE);
          params.topMargin = Math.round(20 * LiquidStorage.SCALE);
        }
      });

      MiscFuncs.scalePanel(findInroom);
      ((FrameLayout.LayoutParams) findInroom.getLayoutParams()).topMargin = 17;
      
      MiscFuncs.scaleAll(LiquidStorage.getActivity().findViewById(R.id.room_bkg_left));
      MiscFuncs.scaleAll(LiquidStorage.getActivity().findViewById(R.id.room_bkg_right));
      
      
    }
    
    // Runs last so the magnet image is shown over the UI set up above.
    initMagnetView();
  }
  
  @Override
  protected void onLoadGameObjectComplete() {
    
    // The activity's bubble widget is stopped half a second after loading completes, on this
    // handler's thread.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        LiquidStorage.getActivity().bubbleWidget.stop();
      }
    }, 500);
    
    // Lets the room timer end the round; removed either when the event fires or in finishRoom.
    GameEvents.addListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
    
    // Paired with stopProcessInRoom in finishRoom.
    PauseScreenBlockManager.getInstance().startProcessInRoom();
    
    LiquidStorage.getActivity().findViewById(R.id.room_button_exit).setOnClickListener(this);
    LiquidStorage.getActivity().findViewById(R.id.button_screenshot).setOnClickListener(this);
    // The listener and the screen grabber added here are removed and detached again in
    // onUnloadGameObjectResources.
    Screenshot.INSTANCE.addListener(this);
    mScene.attachChild(screenGrabber);
    // The screenshot button is enabled only while Screenshot is not loading; later changes arrive
    // through enabled().
    setScreenshot(!Screenshot.INSTANCE.isLoading());  
    
    // In the tutorial, the tutorial view is set up after a short delay and the room time is
    // frozen.
    if(TutorialManager.getInstance().inTutorial()) {
      initTutorial();
      //disable time
      roomContainer.freezeTime(true);
    }
  }
  
	
	@Override
  protected void onUnloadGameObjectResources() {

    Log.d("GameObject|onLoadResources", "onUnloadResources");
    
    // Each atlas is unloaded, then the map is emptied and replaced by a new empty one, so the
    // container keeps a non-null map that holds none of the unloaded atlases.
    for(BitmapTextureAtlas textureAtlas : roomContainer.textures.values()) {
      GameObjectManager.get().getEngine().getTextureManager().unloadTexture(textureAtlas);
    }
    roomContainer.textures.clear();
    roomContainer.textures = null;
    roomContainer.textures = new HashMap<>();
    
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.atlasLight);
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.atlasIconList);  
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.mFontTexture);
    
    if(roomContainer.atlasNightHole != null)
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.atlasNightHole);
    if(roomContainer.atlasNightBkg != null)
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.atlasNightBkg);
    if(roomContainer.atlasZodiacHole != null)
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.atlasZodiacHole);
    if(roomContainer.atlasZodiacBkg != null)
    GameObjectManager.get().getEngine().getTextureManager().unloadTexture(roomContainer.atlasZodiacBkg);
    
    
    Screenshot.INSTANCE.removeListener(this);
    // Posted to the scene so the grabber is detached on the update thread and not while the scene
    // may be iterating its children.
    mScene.postRunnable(new Runnable() {
      @Override
      public void run() {
        screenGrabber.detachSelf();
      }
    });
  }
		
	
	/**
	 * Looks up the magnet image and shows it when the magnet effect is on.
	 */
	private void initMagnetView() {
		magnetImage = (ImageView) LiquidStorage.getActivity().findViewById(R.id.magnet_image);
		
    if (!isMagnetEffect) {
      // Only a skill value of exactly 1, artifacts included, turns the effect on; any other value
      // turns it off.
      long magnetth = UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MAGNET_EFFECT");
      if (magnetth == 1)
        isMagnetEffect = true;
      else isMagnetEffect = false;
    }

    // Both checks are needed: a layout without magnet_image, or the effect being off, leaves the
    // view untouched.
    if (magnetImage != null && isMagnetEffect) {
      magnetImage.setImageResource(R.drawable.magnet_cables);
      magnetImage.setVisibility(View.VISIBLE);
    }		
	}
	
	/**
	 * Only stores the flag; this class does not read it.
	 */
	public void activatePointer(boolean activate) {
		pointerActivated = activate;
	}
	

	// finish room handlers
  public void finishRoom() {

    // Ends the round: stops the timer, the pause handling and drop collection, removes listeners,
    // records results, then sends the finish command at once or waits for drops.
    Log.i("RoomActivity|finishRoom", "finish room");
    roomItemFindList.setWorkTimer(false);
    PauseScreenBlockManager.getInstance().stopProcessInRoom();

    // Collects every drop still on the map before the room's remaining drops are checked below.
    MapDropItemManager.takeAllDrop();
    

    GameEvents.removeListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
    // The container stops reacting to dialog show and hide once the round is over.
    GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, roomContainer);
    GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, roomContainer);

    currentRoomPheno = RoomDataStorage.getUserRoom(roomContainer.roomData.id.intValue()).fenomen;   
    // Example: repeatCount 300 with 120 repeats left on the find list gives exec_time 180.
    exec_time = RoomContainer.repeatCount - roomItemFindList.getCurrentCountRepeatTimeRoom();
    
    SoundManager.stopClock();

    // On a win with items still on the map, UPDATE_SECOND_TIMER checks each second and sends the
    // command once the map is empty. Any other result flies the items, adds up their values and
    // sends the command now.
    if (finishRoomResult.equals("fin_room_win") && MapDropItemManager.areItemsOnMap(-1)) {
      GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    } else {
      MapDropItemManager.flyItems(-1);
      MapDropItemManager.addUpValues(-1);
      startFinishRoomCommand();
    }    
  }
  

	/**
	 * Builds the finish form from the round's counters, bonus totals and friend ids, settles the
	 * pending money and runs FinishRoomCommand.
	 */
	private void startFinishRoomCommand() {
	  
	  SoundManager.stop(true);
	  
    Log.v("startFinishroomCommand", "finishRoom: "+ finishRoomResult);
    Log.v("startFinishroomCommand", "Sum of bonuses for click series = "+ _clickSeriesBonusSum);

		takenFriendId = FriendStorage.takenFriendId;
		freeFriendId  = FriendStorage.freeFriendId;
		
    HashMap<String, Object> form = new HashMap<String, Object>();
    form.put("finish_room_result", finishRoomResult);
    form.put("user_room_ml_changed", userRoomMLChanged);
    form.put("current_room_pheno", currentRoomPheno);
    form.put("free_friend_id", FriendStorage.freeFriendId);
    form.put("deal_friend_id", FriendStorage.takenFriendId);

    form.put("room_id", roomContainer.roomData);
    // The next mode id is sent as at least 1; a _nextModeId of 0 becomes 1.
    form.put("mode_id", Math.max(1,RoomDataStorage.getUserRoom(roomContainer.roomData.id.intValue())._nextModeId));
    form.put("total_items", RoomContainer.totalItem);
    form.put("finding_items", RoomContainer.findingItem);
    // Example: 12 total and 9 found sends missing_items 3.
    form.put("missing_items", RoomContainer.totalItem - RoomContainer.findingItem);
    form.put("exec_time", Math.max(1,exec_time));

    
    // Click bonus totals are read from BonusManager's static counters as they stand when the form
    // is built.
    form.put("click_exp", BonusManager.expTotal);
    form.put("click_energy", BonusManager.energyTotal);
    form.put("click_money", BonusManager.moneyTotal);
    form.put("sq_click_money", _clickSeriesBonusSum);

    form.put("used_items", InventoryStorage.usedItems);
    
    // The pending money difference is folded into the balance and reset to zero, so it cannot be
    // applied twice. A cellar round's coins are silver, which the finish command pays.
    if (!roomContainer.roomData.isCellarRoom()) UserStorage.setMoney(UserStorage.getMoney() + UserStorage.moneyDiff);
    UserStorage.moneyDiff = 0;
    
    Log.d("startFinishRoomCommand", "FinishRoomCommand send");
    // Runs the command with the activity and the completed form; nothing in the form is changed
    // after this.
    new FinishRoomCommand().execute(LiquidStorage.getActivity(), form, true);
  }
	
	
  @Override
  protected void onResume() {
  }  

  /**
   * Removes the pause manager's DIALOG_HIDE listener, records whether the round was already paused
   * and, if it was not, calls switchPauseMode.
   */
  public void onPauseGame() {
    Log.i("RoomGameObject|onPauseGame", "onPauseGame");
    GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, PauseScreenBlockManager.getInstance());
    isPaused = PauseScreenBlockManager.getInstance().isPaused();
    if (!isPaused) {PauseScreenBlockManager.getInstance().switchPauseMode(null);}
  }


  
  /**
   * Adds the DIALOG_HIDE listener back and repeats the switchPauseMode call only when onPauseGame
   * found the round not paused, so a round the player paused keeps its state.
   */
  public void onResumeGame() {
    Log.i("RoomGameObject|onResumeGame", "onResumeGame");
    GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, PauseScreenBlockManager.getInstance());

    if (!isPaused) {PauseScreenBlockManager.getInstance().switchPauseMode(null);}
  }

  
	@Override
	public void release() {
			
		// Calls the base release first, then clears particles, unloads and drops the container,
		// hides the overlay views and clears their references.
		super.release();
		
		ParticleManager.get().clearAll();
	  
		roomContainer.unloadResources();
		roomContainer = null;
	  roomItemFindList.clearAll();
	  roomItemFindList.setVisibility(View.GONE);
    roomItemFindList = null;


    instrumentList.clearInstrumentList();
    instrumentList.setVisibility(View.GONE);
    instrumentList = null;
    
    room_progress.release();
    room_progress = null;
    
    LiquidStorage.getActivity().findViewById(R.id.room_bkg_left).setVisibility(View.GONE);
    LiquidStorage.getActivity().findViewById(R.id.room_bkg_right).setVisibility(View.GONE);
    LiquidStorage.getActivity().findViewById(R.id.room_find_layout).setVisibility(View.GONE);
    
    LiquidStorage.getActivity().findViewById(R.id.room_button_exit_container).setVisibility(View.GONE);

    pinchZoomManager = null;

    
    // Scene teardown runs on the engine's update thread so children are not detached while the
    // engine walks them; mScene is set to null only after it has been detached.
    LiquidStorage.getActivity().runOnUpdateThread(new Runnable() {
      @Override
      public void run() {
        // Only direct children have their modifiers cleared here; the scene's own modifiers are
        // cleared next.
        for (int i = 0; i < mScene.getChildCount(); i++) mScene.getChild(i).clearEntityModifiers();
        mScene.setOnSceneTouchListener(null);
        mScene.clearEntityModifiers();
        mScene.clearTouchAreas();
        mScene.detachChildren();
        mScene.setVisible(false);
        mScene.detachSelf();
        
        mScene = null;
        
      }
    });
  }

  /**
   * Created in onLoadGameObjectScene; showDrop adds dropped items to it.
   */
  public Entity LAYER_DROP = null;
  
  /**
   * listDrop holds pairs: a type at each even index and the amount after it. When the first entry
   * is a String, the recognised server type names are replaced in the list with numbers: energy 4,
   * exp 5 and money in room 3.
   */
  public void showDrop(ArrayList<Object> listDrop, int ax, int ay) {

    // server drop type names are converted to numeric drop types
    if(listDrop.size() > 0 && listDrop.get(0) instanceof String) {
      for( int i=0; i<listDrop.size(); i+=2) {
          String dropType = (String) listDrop.get(i);
          if(dropType.equals("map_drop_item_type_energy")) {
            listDrop.set(i,4);
          }
          else if(dropType.equals("map_drop_item_type_exp")) {
            listDrop.set(i,5);
          }
          else if(dropType.equals("map_drop_item_type_money_in_room")) {
            listDrop.set(i,3);
          }          
      }
    }

    // The drop point is kept 120 pixels inside the camera edges. For example, with a camera
    // spanning 0 to 1000, ax 950 becomes 880 and ax 50 becomes 120. Every drop in the list starts
    // from this one point.
    if(ax > GameObjectManager.get().getCamera().getMaxX()-120) ax = (int) GameObjectManager.get().getCamera().getMaxX()-120;
    if(ax < GameObjectManager.get().getCamera().getMinX()+120) ax = (int) GameObjectManager.get().getCamera().getMinX()+120;
    if(ay > GameObjectManager.get().getCamera().getMaxY()-120) ay = (int) GameObjectManager.get().getCamera().getMaxY()-120;
    if(ay < GameObjectManager.get().getCamera().getMinY()+120) ay = (int) GameObjectManager.get().getCamera().getMinY()+120;
    
    // One drop item is added per pair, using the numeric type and the amount after it.
    for( int i=0; i<listDrop.size(); i+=2) {
        Log.d("RoomDrop",String.format("rect (%f,%f,%f,%f) x (%d,%d)", GameObjectManager.get().getCamera().getMinX(), GameObjectManager.get().getCamera().getMinY(), GameObjectManager.get().getCamera().getMaxX(), GameObjectManager.get().getCamera().getMaxY(),ax,ay));
        MapDropItemManager.add(LAYER_DROP, new Point(ax, ay), (Integer) listDrop.get(i), (Integer) listDrop.get(i+1), null, false);
    }               
  }
 


  /**
   * Every touch goes to scrolling and zooming. An IllegalArgumentException is logged instead of
   * being thrown, and true is always returned, so the scene counts the touch as handled.
   */
  @Override
  public boolean onSceneTouchEvent(Scene pScene, TouchEvent pTouchEvent) {
    
    try {
        pinchZoomManager.processScrollAndZoom(pTouchEvent);
    } catch(IllegalArgumentException error) {
      Log.e("RoomGameObject|onSceneTouchEvent", "Error scroll or zoom. "+error.toString());
    }
   return true;
  }
  

  /**
   * Asks the player to confirm leaving the room. Close type 1 ends the round as "fin_room_exit",
   * but only if no result is set yet; any other close calls startTimeRoom(true).
   */
  public void exit() {

    ExitRoomDialog erd = new ExitRoomDialog(LiquidStorage.getActivity(), new ExitRoomDialog.IOnExitRoomDialogListener() {

      @Override
      public void onClose(int event_type) {
        if (event_type == 1) {
          if (finishRoomResult.length() == 0) {
            if (roomItemFindList != null) roomItemFindList.startTimeRoom(false);
            finishRoomResult = "fin_room_exit";
            finishRoom();
          }
        } else {
          if (roomItemFindList != null) {roomItemFindList.startTimeRoom(true);}
        }
        
      }
    });
    
    erd.setCanceledOnTouchOutside(true);    
    
    // The dialog is shown through runOnUiThread, so the view work happens on the UI thread
    // whichever thread calls exit.
    LiquidStorage.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        DialogManager.getInstance().showDialog(erd, DialogManager.ShowPolicy.getDefaultTouchPolicy());
      }
    });
  }

    


  /**
   * Each second tick, the waiting win checks whether drops remain and sends the finish once none
   * do. The room timer ends the round as "fin_room_timer"; its listener is removed first, so it
   * fires once.
   */
  @Override
  public void onGameEvent(GameEvents.Events eventType) {
    
    if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
      if (!MapDropItemManager.areItemsOnMap(-1)) {
        GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        startFinishRoomCommand();
      }
    } else if (eventType == GameEvents.Events.TIMER_IN_ROOM_COMPLETE) {
      GameEvents.removeListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
      finishRoomResult = "fin_room_timer";
      finishRoom();
    }
  }


  /**
   * Screenshot availability callback; it only enables or disables the screenshot button.
   */
  @Override
  public void enabled(boolean enabled) {
    setScreenshot(enabled);
  }


  /**
   * All three buttons are ignored while the tutorial runs. A screenshot hides the pause overlay
   * before taking the shot.
   */
  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.room_button_exit)
    {
      if (!TutorialManager.getInstance().inTutorial()) {exit();}
    }
    
    if (v.getId() == R.id.pause_blocker)
    {
      if (!TutorialManager.getInstance().inTutorial()) {PauseScreenBlockManager.getInstance().switchPauseMode(this);}  
    }
    
    if(v.getId() == R.id.button_screenshot)
    {
      if (!TutorialManager.getInstance().inTutorial()) {
        PauseScreenBlockManager.getInstance().makePauseInvisible();
        makeScreenshot();
      }  
    }
  }
  
  
  /**
   * After a 20 ms delay, removes the current tutorial step's view, starts the tutorial manager on
   * the activity root and moves the activity to its tutorial step.
   */
  private void initTutorial() {
    
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        TutorialManager.getInstance().getCurrentStep().removeTutorailView();
        TutorialManager.getInstance().init((ViewGroup) LiquidStorage.getActivity().findViewById(R.id.root));
        LiquidStorage.getActivity().onTutorialStep();
      }
    }, 20); 
    
  }


}

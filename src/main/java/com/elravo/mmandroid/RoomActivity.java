/*
 * Runs one hidden-object room as an AndEngine game activity laid over an Android view layout.
 * onLoadEngine builds a RoomContainer from the intent extras. The later load callbacks upload its
 * textures, stack its layers on a CustomScene, and wire up the overlay widgets, camera bounds and
 * find-help button. Scene touches go to an inner pinch and scroll manager that moves and zooms the
 * static KineticCamera. A room ends through finishRoom, reached from the exit dialog or the
 * room-timer event. finishRoom may wait on per-second timer events for drops to clear before it
 * sends a result form through FinishRoomCommand.
 */
package com.elravo.mmandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity.OnLowMemoryListener;
import com.elravo.mmandroid.andengine.extension.CustomScene;
import com.elravo.mmandroid.andengine.extension.KineticCamera;
import com.elravo.mmandroid.commands.FinishRoomCommand;
import com.elravo.mmandroid.components.ExitRoomDialog;
import com.elravo.mmandroid.components.clickcount.RoomClickCountManager;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.roomui.RoomItemFindList;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.roomui.RoomTimer;
import com.elravo.mmandroid.components.tutorial.LayoutGameActivityTutorial;
import com.elravo.mmandroid.components.tutorial.TutorStep;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.screenshot.Screenshot;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.GridRoomManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.MobileWindowManager;
import com.elravo.mmandroid.managers.PauseScreenBlockManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.TextureManagerMH;
import com.elravo.mmandroid.notifications.MHNotificationManager;
import com.elravo.mmandroid.social.vk.VkontakteConnector;
import com.elravo.mmandroid.ui.widgets.BubbleWidget;
import com.elravo.mmandroid.ui.widgets.InstrumentAction;
import com.elravo.mmandroid.ui.widgets.InstrumentsList;
import com.elravo.mmandroid.ui.widgets.RoundProgress;
import com.elravo.mmandroid.utils.CameraController;
import com.elravo.mmandroid.utils.MemoryStatistics;
import com.elravo.mmandroid.utils.TimeLine;
import com.elravo.mmandroid.utils.Timer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.WakeLockOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.util.ScreenGrabber;
import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.extension.input.touch.exception.MultiTouchException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.ScrollDetector;
import org.anddev.andengine.input.touch.detector.SurfaceScrollDetector;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.util.modifier.IModifier;

public class RoomActivity extends LayoutGameActivityTutorial implements View.OnClickListener, IGameEvent, Screenshot.ButtonListener, Scene.IOnSceneTouchListener, PinchZoomDetector.IPinchZoomDetectorListener, ScrollDetector.IScrollDetectorListener {

	/**
	 * Static camera created in onLoadEngine and set to null in onUnloadResources, so delayed
	 * callbacks test it for null before use.
	 */
	public static KineticCamera mCamera = null;
	public static CustomScene scene = null;
	/**
	 * Drop layer created in onLoadScene and attached after the six room layers, so it is drawn
	 * above them.
	 */
	public static Entity LAYER_DROP = null;
	/**
	 * Static, so once initMagnetView sets it to true it stays true for later RoomActivity
	 * instances; that method only re-reads the skill while the flag is false.
	 */
	public static boolean isMagnetEffect = false;
	public static RoomItemFindList roomItemFindList = null;
	public static RoomTimer roomTimer = null;
	/**
	 * Shows found items as a percentage of all items in the room; set once in onLoadComplete.
	 */
	public static RoundProgress room_progress;
	/**
	 * Starts true so the first onResume skips starting an analytics session, then is cleared.
	 * After that, each onPause stops a session and each onResume starts one.
	 */
	public boolean isChangeActivity = true;
	public RoomContainer roomContainer = null;
	public BubbleWidget bubbleWidget = null;
	public ImageView magnetImage = null;

	private Button findButton;
	private FrameLayout buttonHelpInclude;


	private Handler handler = new Handler();
	/**
	 * Created with the activity but inert until init runs in onLoadComplete, because init reads
	 * the camera's center and zoom as its base values.
	 */
	public RoomPinchZoomManager zoomScrollManager = new RoomPinchZoomManager();
	private float roomX = 0f;
	private float roomY = 0f;
	private float roomWidth = 0f;
	private float roomHeight = 0f;
	/**
	 * Number of timer repeats used in the room, filled in by finishRoom and sent as at least 1.
	 */
	public int exec_time = 0;
	public boolean userRoomMLChanged = false;
	private int _clickSeriesBonusSum = 0;
	public FenomenData currentRoomPheno;
	/**
	 * Holds the finish code once the room ends. exit and onDestroy test its length to tell whether
	 * a finish has already started.
	 */
	public String finishRoomResult = "";
	public int freeFriendId;
	public int takenFriendId;
	public InstrumentsList instrumentList = null;

	/**
	 * Cleared in onUnloadResources; onLowMemory iterates it.
	 */
	private ArrayList<OnLowMemoryListener> loMemListeners = new ArrayList<OnLowMemoryListener>();
	/**
	 * Read from the "restore" intent extra; passed to the container so it can rebuild a saved
	 * room, and makes onLoadComplete restore active bonuses.
	 */
	public boolean restoreMode = false;
	private ScreenGrabber screenGrabber = new ScreenGrabber();

	private GestureDetector gestureDetector;
	/**
	 * Pixel size of the game surface container, captured on READY_ROOM_ACTIVITY. onScroll divides
	 * by these values, so scrolling needs that event to have arrived first.
	 */
	private int layoutRoomWidth;
	private int layoutRoomHeight;
	private TextView findButtonText;
	private ProgressBar findButtonProgress;
	private TextView findButtonCount;
	/**
	 * Cooldown timer started by findButtonStartCallDown; stopped and dropped in onUnloadResources.
	 */
	private Timer findButtonTimer;
	private TimeLine findButtonTimeLine;
	/**
	 * Timer that triggers a blink series after the cooldown; it is recreated each time the
	 * previous one ends while the button is enabled.
	 */
	private Timer findButtonTimerForBlinkControl;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result to the connector singleton as well as to the base class.
		super.onActivityResult(requestCode, resultCode, data);
		VkontakteConnector.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Engine onLoadEngine() {
		Log.i("RoomActivity|onLoadEngine", "onLoadEngine");
		LiquidStorage.setCurrentActivity(this);
		// The camera must exist before the EngineOptions below, which take it as the engine's
		// camera.
		mCamera = CameraController.getKineticCamera(this, 1);


		gestureDetector = new GestureDetector(LiquidStorage.getCurrentActivity(), new GestureListener());


		// restoreMode must be read before the container is built, because the constructor receives
		// it. A missing "room_data" extra gives room id 0.
		try {
			restoreMode = getIntent().getBooleanExtra("restore", false);
			roomContainer = new RoomContainer(this, getIntent().getIntExtra("room_data", 0), restoreMode);
		} catch (Error e) {
			throw new Error("RoomActivity|onLoadEngine. Error create roomContainer. " + e.toString());
		}
		// Full-screen portrait engine whose surface fills the screen via FillResolutionPolicy.
		final EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.PORTRAIT, new FillResolutionPolicy(), mCamera);
		// Vertex buffer objects are turned off, so geometry is sent without the VBO extension.
		engineOptions.getRenderOptions().disableExtensionVertexBufferObjects();
		// The engine takes no wake lock, so the screen can sleep under the normal system rules
		// while a room is open.
		engineOptions.setWakeLockOptions(WakeLockOptions.DONT_ACQUIRE);

		return new Engine(engineOptions);
	}

	@Override
	public void onLoadResources() {
		Log.i("RoomActivity|onLoadResources", "onLoadResources");
		// Uploads every atlas the container prepared in onLoadEngine, then the fixed light,
		// icon-list and font atlases.
		for (BitmapTextureAtlas texture : roomContainer.textures.values()) {
			mEngine.getTextureManager().loadTexture(texture);
		}
		mEngine.getTextureManager().loadTexture(roomContainer.atlasLight);
		mEngine.getTextureManager().loadTexture(roomContainer.atlasIconList);
		mEngine.getTextureManager().loadTexture(roomContainer.mFontTexture);

		// Night and zodiac atlases are optional and stay null for rooms without that mode, so each
		// is loaded only when present.
		if (roomContainer.atlasNightHole != null)
			mEngine.getTextureManager().loadTexture(roomContainer.atlasNightHole);
		if (roomContainer.atlasNightBkg != null)
			mEngine.getTextureManager().loadTexture(roomContainer.atlasNightBkg);

		if (roomContainer.atlasZodiacHole != null)
			mEngine.getTextureManager().loadTexture(roomContainer.atlasZodiacHole);
		if (roomContainer.atlasZodiacBkg != null)
			mEngine.getTextureManager().loadTexture(roomContainer.atlasZodiacBkg);

		// The shared drop atlas comes from the texture singleton, not from this room's container.
		mEngine.getTextureManager().loadTexture(TextureManagerMH.getInstance().getAtlasDropTexture());
	}

	@Override
	public Scene onLoadScene() {
		Log.i("RoomActivity|onLoadScene", "onLoadScene");
		scene = new CustomScene(1);

		// Layers go on in draw order 1 to 6: background, lit objects, room objects, night overlay,
		// special mode, and the red misclick flash on top.
		scene.attachChild(roomContainer.background, 1);
		scene.attachChild(roomContainer.lighted_objects, 2);
		scene.attachChild(roomContainer.objects_is_room, 3);
		scene.attachChild(roomContainer.night_mode, 4);
		scene.attachChild(roomContainer.special_mode, 5);
		scene.attachChild(roomContainer.misclick_red_blink, 6);
		LAYER_DROP = new Entity(0, 0);
		scene.attachChild(LAYER_DROP);

		// Touch areas are checked from the front, so the topmost entity under a finger gets the
		// event first. Every scene touch also reaches onSceneTouchEvent for scroll and zoom.
		scene.setOnAreaTouchTraversalFrontToBack();
		scene.setOnSceneTouchListener(this);

		// The drop manager is bound to this scene so dropped items can be placed on it.
		MapDropItemManager.get().init(scene);
		SoundManager.play(1);
		return scene;
	}

	@Override
	public void onLoadComplete() {
		Log.i("RoomActivity|onLoadComplete", "Start init room activity.");
		try {
			// Overlay views are looked up here, after onSetContentView has inflated room_layout.
			roomItemFindList = (RoomItemFindList) findViewById(R.id.itemRoundProgress);
			roomTimer = (RoomTimer) findViewById(R.id.progressTime);
			instrumentList = (InstrumentsList) findViewById(R.id.instrument_list);

			// init must run before boundMap is read, because the bounds come from the initialised
			// container.
			roomContainer.init(restoreMode);
			roomX = RoomContainer.boundMap.getX();
			roomY = RoomContainer.boundMap.getY();
			roomWidth = RoomContainer.boundMap.getWidth();
			roomHeight = RoomContainer.boundMap.getHeight();

			// Camera movement is limited to the room's size, from 0 to width and 0 to height.
			mCamera.setBounds(0, roomWidth, 0, roomHeight);
			mCamera.setBoundsEnabled(true);

			// Refreshes the find-button count from the objects inside the camera rectangle on
			// every engine update.
			mEngine.registerUpdateHandler(cameraUpdateHandler);

			mEngine.getFontManager().loadFont(roomContainer.mFont);

			// The icon atlas is decoded as RGB_565 and handed to the find list with the item list
			// and the silhouette and kadabra flags.
			roomItemFindList.initData(
					roomContainer.atlasAssetIconList
							.onLoadBitmap(Bitmap.Config.RGB_565),
					roomContainer.listRoomItem, RoomContainer.siluetMode, RoomContainer.kadabraMode);
		} catch (Error e) {
			throw new Error("RoomActivity|onLoadComplete. Error init roomContainer. " + e.toString());
		}
		// Must run before backgroundFeature, which resizes findButton and findButtonProgress and
		// would fail on null fields.
		initFindingButton();
		instrumentList.initData();
		
		CameraController.validateRenderSurface(this, R.id.main_layout_game_activity, 1);
		// Called after the camera bounds and the initial zoom are in place, because the manager
		// stores the current zoom as its minimum and the current center as its home position.
		zoomScrollManager.init(this);

		PauseScreenBlockManager.getInstance().startProcessInRoom();

		findViewById(R.id.room_btn_close).setOnClickListener(this);
		findViewById(R.id.room_btn_sreen).setOnClickListener(this);
		Screenshot.INSTANCE.addListener(this);
		// The screenshot button starts enabled only when no screenshot is loading; later changes
		// arrive through enabled().
		setScreenshot(!Screenshot.INSTANCE.isLoading());

		TextView findInroom = (TextView) findViewById(R.id.findInRoomText);
		findInroom.setText(Lang.text("room.found"));
		findInroom.setTypeface(MapActivity.fgDemiCond);
		room_progress = (RoundProgress) findViewById(R.id.progressBar);
		// Double division keeps the fraction. With 3 of 12 found it gives 25.0, whereas int
		// division would give 0. A room with 0 items gives NaN rather than an exception.
		room_progress.setProgress(((double) RoomContainer.findingItem / (double) RoomContainer.totalItem) * 100);

		initMagnetView();
		backgroundFeature();

		GameEvents.addListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
	
		// In restore mode the instrument bonuses that were active when the room was saved are
		// reapplied.
		if (restoreMode)
			instrumentList.restoreBonuses();

		MemoryStatistics.traceMemoryInfo("ActivityRoom|onLoadComplete");
	}

    /**
     * Looks up the magnet icon and shows it when the magnet effect is on. A skill value of exactly
     * 1, artifacts included, switches the effect on; any other value leaves it off.
     */
    private void initMagnetView() {
	    magnetImage = (ImageView) findViewById(R.id.imageViewRoomMagnet);
        if (isMagnetEffect == false) {
            if (UserSkillData.UserSkillStorage.get().getSkillValueWithArtifacts("MAGNET_EFFECT") != 1) {
   				isMagnetEffect = false;
            } else
                isMagnetEffect = true;
        }

        // The view is tested for null, and only an active effect makes it visible; otherwise the
        // layout's default visibility stays.
        if (magnetImage != null && isMagnetEffect) {
            magnetImage.setImageResource(R.drawable.icon_gold_mini);
            magnetImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
	protected void onSetContentView() {
		// Replaces the base content setup so the room layout can host the render surface and extra
		// widgets.
		super.setContentView(getLayoutID());
		mRenderSurfaceView = (RenderSurfaceView) findViewById(getRenderSurfaceViewID());

		// Requests an 8-bit RGBA config with no depth or stencil buffer and a matching translucent
		// surface format. setRenderer needs mEngine, so onLoadEngine must have run first.
		mRenderSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		mRenderSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		mRenderSurfaceView.setRenderer(mEngine);

		// The bubble widget is added on top of the main fragment and started at once.
		bubbleWidget = new BubbleWidget(this);
		RelativeLayout r = (RelativeLayout) findViewById(R.id.main_fragment);
		r.addView(bubbleWidget);
		bubbleWidget.start();
		// The handler for this event picks the intro animation or the tutorial, then unregisters
		// itself, so it runs once.
		GameEvents.addListener(GameEvents.Events.READY_ROOM_ACTIVITY, this);
	}

	/**
	 * Freezes room time, then 50 ms later swaps the current tutorial step's view for a freshly
	 * initialised tutorial on the main fragment and runs the current step.
	 */
	private void initTutorial() {
		roomContainer.freezeTime(true);
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TutorialManager.getInstance().getCurrentStep().removeTutorailView();
				TutorialManager.getInstance().init((ViewGroup) findViewById(R.id.main_fragment));
				onTutorialStep();
			}
		}, 50);
	}

	/**
	 * Tears down in three try blocks, each with its own finally. A failure while detaching scene
	 * children or unloading textures still lets the later stages run, and still clears the fields
	 * each stage owns.
	 */
	@Override
	public void onUnloadResources() {
		Log.i("RoomActivity|onUnloadResources", "onUnloadResources");

		super.onUnloadResources();
		try {

			scene.detachChild(LAYER_DROP);
			scene.detachChild(roomContainer.background);
			scene.detachChild(roomContainer.lighted_objects);
			scene.detachChild(roomContainer.objects_is_room);
			scene.detachChild(roomContainer.special_mode);
			scene.detachChild(roomContainer.misclick_red_blink);
			// Touch areas and the scene listener are removed so the scene no longer routes touches
			// to this activity.
			scene.clearTouchAreas();
			scene.setOnSceneTouchListener(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// Cleared even if detaching failed, so no later room sees a stale static drop layer.
			LAYER_DROP = null;
		}

		try {
			mEngine.getTextureManager().unloadTexture(roomContainer.mFontTexture);
			for (BitmapTextureAtlas texture : roomContainer.textures.values()) {
				mEngine.getTextureManager().unloadTexture(texture);
			}
			mEngine.getTextureManager().unloadTexture(roomContainer.atlasLight);
			mEngine.getTextureManager().unloadTexture(roomContainer.atlasIconList);
			mEngine.getTextureManager().unloadTexture(roomContainer.atlasNightHole);
			mEngine.getTextureManager().unloadTexture(roomContainer.atlasNightBkg);
			magnetImage.setImageResource(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Set to null here so the dropped view can be collected; initMagnetView looks it up
			// again in the next room.
			magnetImage = null;
		}

		try {

			roomContainer.unloadResources();
			mEngine.getTextureManager().unloadTexture(TextureManagerMH.getInstance().getAtlasDropTexture());

			// Update handlers are removed before the update thread is interrupted and the engine
			// stopped, so cameraUpdateHandler cannot run against views being cleared below.
			mEngine.clearUpdateHandlers();
			mEngine.interruptUpdateThread();
			mEngine.stop();

			instrumentList.clearInstrumentList();
			GridRoomManager.clear();
			roomItemFindList.clearAll();

			room_progress.destroyDrawingCache();
			findButtonProgress.destroyDrawingCache();


			if (findButtonTimer != null) {
				findButtonTimer.stop();
				findButtonTimer = null;
			}

			roomTimer.clearAll();

			System.gc();

			MemoryStatistics.traceMemoryInfo("ActivityRoom|onUnloadResources");

			loMemListeners.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The finally block nulls the engine, the static scene, the camera and the widgets.
			// Callbacks still pending, such as the 500 ms runnable in createRoomEntityModifier,
			// check these fields for null.
			mEngine = null;
			scene = null;
			mCamera = null;
			handler = null;
			mRenderSurfaceView = null;
			roomContainer = null;
			room_progress = null;
			findButtonProgress = null;
			roomTimer = null;
		}

	}

	@Override
	protected int getLayoutID() {
		int screenHeight = LiquidStorage.SCR_HEIGHT;
		// The layout does not depend on screen size; size differences are handled later in
		// backgroundFeature.
		return R.layout.room_layout;

	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.surface_room_view;
	}

	/**
	 * Asks the player to confirm leaving. Status 1 stops the room timer and finishes with
	 * "fin_room_exit", but only when no finish code is set yet, so a room already finishing is not
	 * finished twice. Any other status restarts the timer.
	 */
	private void exit() {
		final ExitRoomDialog erd = new ExitRoomDialog(this, new ExitRoomDialog.IOnExitRoomDialogListener() {
			@Override
			public void onClose(int status) {
				if (status == 1) {
					if (finishRoomResult.length() == 0) {
						if (roomTimer != null)
							roomTimer.startTimeRoom(false);
						finishRoomResult = "fin_room_exit";
						finishRoom();
					}
				} else {
					if (roomTimer != null)
						roomTimer.startTimeRoom(true);
				}
			}
		});
		// Touching outside the dialog cancels it, which gives a non-1 status and restarts the
		// timer.
		erd.setCanceledOnTouchOutside(true);

		// The dialog is queued on the UI thread through the dialog manager's default touch policy,
		// so exit works from non-UI callers.
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogManager.getInstance().showDialog(erd, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back counts; key repeats are ignored. Back is consumed even
		// during the tutorial, where it does nothing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
			&& (event.getRepeatCount() == 0)) {
			if (!TutorialManager.getInstance().inTutorial())
				exit();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ends the room. It stops the find button, pause handling and drop collection, and unregisters
	 * listeners so neither the timer nor dialogs can re-enter. It then records the phenomenon and
	 * elapsed time before deciding whether to send the result now or later.
	 */
	public void finishRoom() {
		findButtonSwitchOff();
		PauseScreenBlockManager.getInstance().stopProcessInRoom();
		MapDropItemManager.takeAllDrop();
		GameEvents.removeListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
		GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, roomContainer);
		GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, roomContainer);
		currentRoomPheno = RoomDataStorage.getUserRoom(roomContainer.roomData.id).fenomen;
		// Elapsed repeats are the total minus those left: with repeatCount 120 and 45 remaining,
		// exec_time is 75.
		if (roomTimer != null)
			exec_time = RoomContainer.repeatCount - roomTimer.getCurrentCountRepeatTimeRoom();
		SoundManager.stopClock();

		// A win with drops still on the map waits for them. onGameEvent checks on each
		// UPDATE_SECOND_TIMER tick and sends the result once the map is empty. Every other case
		// flies the items in, adds their values and sends at once.
		if (finishRoomResult.equals("fin_room_win") && MapDropItemManager.areItemsOnMap(-1)) {
			GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);

		} else {
			MapDropItemManager.flyItems(-1);
			MapDropItemManager.addUpValues(-1);
			startFinishRoomCommand();
		}

	}

	/**
	 * Builds the result form from this room's fields and from the static stores: container
	 * counters, bonus totals, inventory use and friend ids. It then hands the form to
	 * FinishRoomCommand together with this activity.
	 */
	private void startFinishRoomCommand() {
		SoundManager.stop(true);
		String finishRoomLog = "finishRoom: " + finishRoomResult;
		String clickSeriesLog = "Sum of bonuses for click series = " + _clickSeriesBonusSum;
		takenFriendId = FriendStorage.takenFriendId;
		// The friend ids are copied into fields as well as put into the form, so they stay
		// readable on this activity after the command starts.
		freeFriendId = FriendStorage.freeFriendId;

		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("finish_room_result", finishRoomResult);
		form.put("user_room_ml_changed", userRoomMLChanged);
		form.put("current_room_pheno", currentRoomPheno);

		form.put("free_friend_id", FriendStorage.freeFriendId);
		form.put("deal_friend_id", FriendStorage.takenFriendId);

		form.put("room_id", roomContainer.roomData);
		// The mode id sent is never below 1, even when the user room's next mode id is 0 or
		// negative.
		form.put("mode_id", Math.max(1, RoomDataStorage.getUserRoom(roomContainer.roomData.id)._nextModeId));

		form.put("total_items", RoomContainer.totalItem);
		form.put("finding_items", RoomContainer.findingItem);
		// With 12 items in total and 9 found, "missing_items" is 3.
		form.put("missing_items", RoomContainer.totalItem - RoomContainer.findingItem);

		// A room closed within its first repeat reports 1 rather than 0.
		form.put("exec_time", Math.max(1, exec_time));
		form.put("click_exp", BonusManager.expTotal);
		form.put("click_energy", BonusManager.energyTotal);
		form.put("click_money", BonusManager.moneyTotal);
		form.put("sq_click_money", _clickSeriesBonusSum);
		form.put("used_items", InventoryStorage.usedItems);

		// The pending money difference is merged into the stored money and then zeroed, so it is
		// not added a second time.
		UserStorage.setMoney(UserStorage.getMoney() +
				UserStorage.moneyDiff);
		UserStorage.moneyDiff = 0;

		new FinishRoomCommand().execute(this, form, true);
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		// An IllegalArgumentException from the scroll or zoom code is logged and dropped, so one
		// bad gesture does not end the room.
		try {
			zoomScrollManager.processScrollAndZoom(pSceneTouchEvent);
		} catch(IllegalArgumentException error) {
			Log.e("RoomActivity|onSceneTouchEvent", "Error scroll or zoom. " + error.toString());
		}
		// While paused, any touch on the scene acts like pressing the pause button, which toggles
		// pause outside the tutorial. The event is always reported as consumed.
		if (PauseScreenBlockManager.getInstance().isPaused())
			onClick(findViewById(R.id.pause_room_btn));
		return true;
	}

	@Override
	public void onScroll(ScrollDetector pScollDetector, TouchEvent pTouchEvent, final float pDistanceX, final float pDistanceY) {
		// Converts a drag in screen pixels into scene units. With a room 1600 wide, a layout 800
		// wide, a 10 px drag and zoom 2, the shift is -10 × 2 / 2 = -10. The same drag in night
		// mode stays at -20 and is then negated to 20.
		float zoomFactor = mCamera.getZoomFactor();
		float shiftX = -pDistanceX * (roomWidth / layoutRoomWidth);
		float shiftY = -pDistanceY * (roomHeight / layoutRoomHeight);

		// Only the normal mode divides by zoom. In night mode with instrument 5657 in use, the
		// shift is neither divided nor negated.
		if(!RoomContainer.nightMode && !RoomContainer.isSignsMode){
			shiftX = shiftX / zoomFactor;
			shiftY = shiftY / zoomFactor;
		}
		// In night and signs modes the camera moves against the finger
		if((RoomContainer.nightMode && !InstrumentAction.usingNow.contains(5657))
				|| RoomContainer.isSignsMode){
			shiftX = -shiftX;
			shiftY = -shiftY;
		}

		mCamera.setCenter(mCamera.getCenterX() + shiftX, mCamera.getCenterY() + shiftY);

	}

	@Override
	public void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector, TouchEvent pSceneTouchEvent) {
		// Records the zoom and center at pinch start. The zoom clamp and setMoveCameraZoom both
		// measure from these values.
		zoomScrollManager.mStartPinchZoomCameraZoomFactor = mCamera.getZoomFactor();
		zoomScrollManager.startPinchPosCamera.x = mCamera.getCenterX();
		zoomScrollManager.startPinchPosCamera.y = mCamera.getCenterY();
	}

	@Override
	public void onPinchZoom(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, final float pZoomFactor) {

		// New zoom is start zoom × pinch factor, clamped between the base zoom and 2.5 × base.
		// With base 1 and start 2, a factor of 0.3 gives 0.6, which is raised to 1; a factor of 2
		// gives 4, which is cut to 2.5.
		mCamera.setZoomFactorDirect(Math.min(zoomScrollManager.mPinchZoomMaxCameraZoomFactor, Math.max(zoomScrollManager.mPinchZoomStartCameraZoomFactor, zoomScrollManager.mStartPinchZoomCameraZoomFactor * pZoomFactor)));

		zoomScrollManager.setMoveCameraZoom();
	}

	@Override
	public void onPinchZoomFinished(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, final float pZoomFactor) {
		mCamera.setZoomFactorDirect(Math.min(zoomScrollManager.mPinchZoomMaxCameraZoomFactor, Math.max(zoomScrollManager.mPinchZoomStartCameraZoomFactor, zoomScrollManager.mStartPinchZoomCameraZoomFactor * pZoomFactor)));
		zoomScrollManager.setMoveCameraZoom();
	}

	/**
	 * Owns the scroll and pinch detectors. It also keeps the zoom and center taken at init, the
	 * lowest zoom and home position, and the zoom and center taken at each pinch start.
	 */
	public final class RoomPinchZoomManager {
		private SurfaceScrollDetector  mScrollDetector = null;
		private PinchZoomDetector      mPinchZoomDetector = null;
		private float                  mStartPinchZoomCameraZoomFactor = 0;
		private float                  mPinchZoomStartCameraZoomFactor = 0;
		private float                  mPinchZoomMaxCameraZoomFactor = 0;
		private PointF                 startPosCamera = new PointF();
		private PointF                 startPinchPosCamera = new PointF();

		public RoomPinchZoomManager() {}

		public void init(final RoomActivity context) {

			// With the multitouch setting off, neither detector is created and
			// processScrollAndZoom ignores every event.
			if (SettingStorage.isMultiTouch) {
				startPosCamera.x = mCamera.getCenterX();
				startPosCamera.y = mCamera.getCenterY();
				mPinchZoomStartCameraZoomFactor = mCamera.getZoomFactor();
				mPinchZoomMaxCameraZoomFactor = mPinchZoomStartCameraZoomFactor * 2.5f;

				mScrollDetector = new SurfaceScrollDetector(context);
				// A pinch detector exists only where the platform supports multitouch and
				// construction succeeds. Otherwise it stays null and only scrolling works.
				if(MultiTouch.isSupportedByAndroidVersion()) {
					try {
						mPinchZoomDetector = new PinchZoomDetector(context);
					} catch (final MultiTouchException e) {
						mPinchZoomDetector = null;
					}
				} else {
					mPinchZoomDetector = null;
				}
			}

		}

		/**
		 * While a pinch is active, the scroll detector is disabled so the two gestures do not
		 * fight. A new finger-down re-enables scrolling, marks the camera as scrolling and zeroes
		 * its distance fields. Finger-up clears the scrolling mark.
		 */
		public void processScrollAndZoom(TouchEvent pSceneTouchEvent) {
			if (SettingStorage.isMultiTouch) {
				if (mPinchZoomDetector != null) {
					mPinchZoomDetector.onTouchEvent(pSceneTouchEvent);

					if(mPinchZoomDetector.isZooming()) {
						mScrollDetector.setEnabled(false);
					} else {
						if(pSceneTouchEvent.isActionDown()) {
							mScrollDetector.setEnabled(true);
							mCamera.setScrolling(true);
							mCamera.distanceX=0;
							mCamera.distanceY=0;
						} else if(pSceneTouchEvent.isActionUp()) {
							mCamera.setScrolling(false);
						}
						mScrollDetector.onTouchEvent(pSceneTouchEvent);
					}
				} else {
					mScrollDetector.onTouchEvent(pSceneTouchEvent);
				}
			}
		}
		/**
		 * When zooming out from the pinch start, moves the center toward the home position in
		 * proportion to the zoom lost. With pinch-start zoom 2, minimum 1 and current 1.5, coeff
		 * is 0.5, so the center lands halfway. At zoom 1 it reaches home.
		 */
		public void setMoveCameraZoom() {
			float cameraCurrentZoomFactor = mCamera.getZoomFactor();
			// Zooming in keeps the center as it is. The equal-zoom case at the minimum returns
			// early because the divisor below would be 0.
			if (cameraCurrentZoomFactor > mStartPinchZoomCameraZoomFactor || (mStartPinchZoomCameraZoomFactor == cameraCurrentZoomFactor && mStartPinchZoomCameraZoomFactor == mPinchZoomStartCameraZoomFactor)) return;
			float coeffShiftPos = (cameraCurrentZoomFactor - mStartPinchZoomCameraZoomFactor) / (mPinchZoomStartCameraZoomFactor - mStartPinchZoomCameraZoomFactor);
			mCamera.setCenterDirect(startPinchPosCamera.x + (startPosCamera.x - startPinchPosCamera.x) * coeffShiftPos, startPinchPosCamera.y + (startPosCamera.y - startPinchPosCamera.y) * coeffShiftPos);
		}

	}

	@Override
	public void onClick(View v) {
		// Close and pause are ignored during the tutorial. The picture frame and the button both
		// run the same find-help action.
		switch (v.getId()) {

			case R.id.room_btn_close:
				if (!TutorialManager.getInstance().inTutorial()) exit();
				break;
			case R.id.pause_room_btn:
				if (!TutorialManager.getInstance().inTutorial()) PauseScreenBlockManager.getInstance().switchPauseMode(this);
				break;

			case R.id.room_pic:
				onFindButtonClick();
				break;
			case R.id.room_button:
				onFindButtonClick();
				break;
		}
	}

	/**
	 * Double tap alternates between zoom 2.5 and 1.0, starting at 2.5. Each double tap counts as a
	 * correct click and sets the container's double-tap flag.
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean zoom = true;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (zoom)
				mCamera.setZoomFactor(2.5f);
			else
				mCamera.setZoomFactor(1.0f);
			zoom = !zoom;

			RoomClickCountManager.countRightClick();
			RoomContainer.isDoubleTap = true;
			return true;
		}
	}

	/**
	 * Enabled and clickable state move together so a disabled screenshot button cannot receive
	 * clicks.
	 */
	public void setScreenshot(boolean value) {
		findViewById(R.id.room_btn_sreen).setEnabled(value);
		findViewById(R.id.room_btn_sreen).setClickable(value);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLowMemory() {
		for (OnLowMemoryListener o : loMemListeners) {
		}

		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Analytics sessions bracket only pauses and resumes after the first one; see
		// isChangeActivity.
		if (!isChangeActivity) {
			Analytics.getInstance().stopSession();		
		}
	
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (!isChangeActivity) {
			Analytics.getInstance().startSession();
		}
		isChangeActivity = false;
	}

	/**
	 * Starts true. onPauseGame records whether the pause screen was already on, and onResumeGame
	 * switches it back off only if the game turned it on itself, so a pause the player chose
	 * survives backgrounding.
	 */
	private boolean isPaused = true;

	@Override
	public void onPauseGame() {
		Log.i("RoomActivity|onPauseGame", "onPauseGame");
		isPaused = PauseScreenBlockManager.getInstance().isPaused();
		if (!PauseScreenBlockManager.getInstance().isPaused()) PauseScreenBlockManager.getInstance().switchPauseMode(null);
		super.onPauseGame();
	}

	@Override
	public void onResumeGame() {
		Log.i("RoomActivity|onResumeGame", "onResumeGame");
		if (!isPaused) PauseScreenBlockManager.getInstance().switchPauseMode(null);
		super.onResumeGame();
	}

	@Override
	protected void onStop() {
		Log.i("RoomActivity|onStop", "onStop");
		// Notifications are re-enabled only when the app state is still ON_ROOM; onRestart
		// disables them again.
		if (LiquidStorage.STATES.ON_ROOM == LiquidStorage.currentState) MHNotificationManager.get().enable();
		Screenshot.INSTANCE.removeListener(this);
		super.onStop();
		// Unless wasScreenOn is 2, music is switched off and stopAppKostil is set to 1 when it is
		// not 2. onWindowFocusChanged later sees the 1 on regaining focus, turns music back on and
		// resets the flag. When wasScreenOn is 2, it is set back to 1.
		if (ScreenReciever.wasScreenOn != 2){
			SoundManager.setMusicOn(false);
			if (SoundManager.stopAppKostil != 2){
				SoundManager.stopAppKostil = 1;
			}
		} else {
			ScreenReciever.wasScreenOn = 1;
		}

	}

	@Override
	protected void onRestart() {
		Log.i("RoomActivity|onRestart", "onRestart");
		super.onRestart();


		MHNotificationManager.get().disable();

	}

	@Override
	public void onWindowFocusChanged(boolean pHasWindowFocus) {
		// Re-registers this activity as current if that reference was cleared while focus was
		// away.
		if ( pHasWindowFocus && LiquidStorage.getCurrentActivity() == null ){
				LiquidStorage.setCurrentActivity(this);
		}
		super.onWindowFocusChanged(pHasWindowFocus);
		if (SoundManager.stopAppKostil == 1 && pHasWindowFocus){
			SoundManager.stopAppKostil = 0;
			SoundManager.setMusicOn(true);
		}

	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Polls each second until no drops remain, then stops polling and sends the deferred win
		// result.
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
			if (!MapDropItemManager.areItemsOnMap(-1)) {
				GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
				startFinishRoomCommand();
			}
		} else if (eventType == GameEvents.Events.TIMER_IN_ROOM_COMPLETE) {
			// The listener is removed before finishing, so a repeated timer event cannot start a
			// second finish.
			GameEvents.removeListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
			finishRoomResult = "fin_room_timer";
			finishRoom();
		} else if (eventType == GameEvents.Events.TUTORIAL_NEXT_STEP_ROOM)
			onTutorialStep();
		else if (eventType == GameEvents.Events.READY_ROOM_ACTIVITY) {
			// Outside the tutorial the room fades and scales in; inside it the tutorial takes over
			// with time frozen.
			if (!TutorialManager.getInstance().inTutorial())
				onReadyRoomActivity();
			else
				initTutorial();

			GameEvents.removeListener(GameEvents.Events.READY_ROOM_ACTIVITY, this);
			// The layout size is stored here for onScroll's pixel-to-scene conversion.
			layoutRoomWidth = findViewById(R.id.main_layout_game_activity).getWidth();
			layoutRoomHeight = findViewById(R.id.main_layout_game_activity).getHeight();

		}
	}

	/**
	 * Plays the room intro. Both the back layer and the objects layer scale from 0 to 1 around the
	 * room center while fading in. The objects' alpha is set to 0 first so they do not show at
	 * full opacity before the modifier's first frame.
	 */
	public void onReadyRoomActivity() {
		roomContainer.back.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		roomContainer.back.setScaleCenter(roomWidth / 2, roomHeight / 2);
		roomContainer.back.registerEntityModifier(createRoomEntityModifier());

		roomContainer.objects_is_room.setAlpha(0f);
		roomContainer.objects_is_room.setScaleCenter(roomWidth / 2, roomHeight / 2);
		roomContainer.objects_is_room.registerEntityModifier(createRoomEntityModifier());
	}

	/**
	 * Builds a half-second parallel scale and fade from 0 to 1. When the fade ends, a runnable
	 * posted 500 ms later makes the objects fully opaque, zooms the camera to 2.5 and starts the
	 * room timer. Each of the two layers gets its own modifier, so this runnable is posted once
	 * per layer.
	 */
	private IEntityModifier createRoomEntityModifier() {
		return new ParallelEntityModifier(
				new ScaleModifier(0.5f, 0, 1),
				new AlphaModifier(0.5f, 0, 1, new IEntityModifier.IEntityModifierListener() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Fields are tested for null because onUnloadResources may have
								// cleared them during the delay.
								if (roomContainer != null)
									roomContainer.objects_is_room.setAlpha(1f);
								if (mCamera != null)
									mCamera.setZoomFactor(2.5f);
								if (roomTimer != null)
									roomTimer.startTimeRoom(true);
							}
						}, 500);
					}
				}));
	}

	@Override
	public void onTutorialStep() {
		super.onTutorialStep();
		// After the base class handles the step, this activity stops listening for further
		// next-step events.
		GameEvents.removeListener(GameEvents.Events.TUTORIAL_NEXT_STEP_ROOM, this);
	}

	/**
	 * Runs on the engine's update thread each frame. onFindButtonUpdate posts to the view, so the
	 * text change happens on the UI thread.
	 */
	private IUpdateHandler cameraUpdateHandler = new IUpdateHandler() {
		public void onUpdate(float pSecondsElapsed) {
			onFindButtonUpdateViewCameraObj();
		};

		public void reset() {};
	};

	/**
	 * Binds the help button, its picture frame, label, counter and cooldown bar. It seeds the
	 * counter with the unfound count, for example 12 - 3 = 9, which camera updates then replace
	 * with the count inside the camera rectangle.
	 */
	private void initFindingButton() {
		findButton = (Button) findViewById(R.id.room_button);
		buttonHelpInclude = (FrameLayout) findViewById(R.id.room_pic);
		findButtonText = (TextView) findViewById(R.id.room_item_button_text);
		findButtonCount = (TextView) findViewById(R.id.count_text_view);
		findButtonText.setText(Lang.text("room.btn.help"));
		findButton.setOnClickListener(this);
		buttonHelpInclude.setOnClickListener(this);
		findButtonProgress = (ProgressBar) findViewById(R.id.text_progress);
		findButtonText.setTypeface(MapActivity.fgDemiCond);
		findButtonCount.setTypeface(MapActivity.fgDemiCond);

		onFindButtonUpdate(RoomContainer.totalItem - RoomContainer.findingItem);
	}

	/**
	 * A disabled button only plays the failure sound. Otherwise the camera zooms to 2.5 and
	 * centers on a random unfound item, with the night light moved there too in night mode.
	 * Outside the tutorial this also starts the cooldown.
	 */
	public void onFindButtonClick() {
		if (!findButton.isEnabled()) {
			SoundManager.playFX("Music_Charge_collection_fail");
		} else {
			SoundManager.playFX("Music_Clique");
			PointF position = GridRoomManager.getPositionRandomRoomItem();
			// A null position, as when no item is left, leaves the camera alone after the click
			// sound.
			if (position != null) {
				float x = position.x;
				float y = position.y;
				if(RoomContainer.nightMode)
					roomContainer.nightModeObj.centerNight(x, y);
				mCamera.setZoomFactor(2.5f);
				mCamera.setScrolling(true);
                mCamera.setCenter(x, y);
				if (!TutorialManager.getInstance().inTutorial()) {
					findButtonStopBlink();
					findButtonStartCallDown();
				}

				// Tutorial steps 18 and 19 advance through their bubble callback when the button
				// is used.
				if(TutorialManager.getInstance().inTutorial() && (TutorialManager.getInstance().getStepNumber() == 18 || TutorialManager.getInstance().getStepNumber() == 19)) {
					 TutorStep step = TutorialManager.getInstance().getCurrentStep();
					 if(step.bubbleCallback != null)
						 step.bubbleCallback.onTutorBubbleButtonClick();
				}
			}
		}
	}

	/**
	 * Updates the counter on the UI thread. Colour changes only while the button is enabled; 0
	 * gets the "ok" colour. During cooldown the colour set in findButtonStartCallDown stays.
	 */
	public void onFindButtonUpdate(final int amountItems) {
		if (findButtonCount != null){
			findButtonCount.post(new Runnable(){
				public void run(){
					findButtonCount.setText(Integer.toString(amountItems));
					if (findButton.isEnabled()) {
						if (amountItems == 0)
							findButtonCount.setTextColor(getResources().getColor(R.color.item_ok_text));
						else
							findButtonCount.setTextColor(getResources().getColor(R.color.item_found_text));
					}
				}
			});
		}
	}
	public void onFindButtonUpdateViewCameraObj() {
		onFindButtonUpdate(GridRoomManager.getAmountObjectInCameraRect());
	}


	/**
	 * Detaches the button's click listener and stops any blink timeline and blink-control timer.
	 */
	public void findButtonSwitchOff(){
		findButton.setOnClickListener(null);
		if(findButtonTimeLine != null) findButtonTimeLine.stop();
		if(findButtonTimerForBlinkControl != null) findButtonTimerForBlinkControl.stop();
	}

	/**
	 * Creates the timer that starts a blink series. When it ends it schedules, 3 s later, a fresh
	 * control timer that is started at once, but only if the button is still enabled; a cooldown
	 * therefore breaks the cycle.
	 */
	private void createFindButtonTimerBlinkControl(boolean start){
		findButtonTimerForBlinkControl = new Timer(5, true, new Timer.OnTimerTimeOutListener() {
			@Override
			public void onTimeOut(int second) {
				findButtonStartBlink();
			}

			@Override
			public void onTimeEnd(int second) {
				findButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(findButton.isEnabled()) createFindButtonTimerBlinkControl(true);
					}
				}, 3000);
			}

		});

		if(start) findButtonTimerForBlinkControl.start();
	}

	/**
	 * Puts the button into cooldown: disables it, dims its colours, fills the bar to 100 and
	 * starts a timer of the user's cooldown length. When that timer ends, the button returns to
	 * normal and the blink-control timer created here starts.
	 */
	public void findButtonStartCallDown() {
		createFindButtonTimerBlinkControl(false);
		findButtonTimer = new Timer(
				UserStorage.getTimeForCallDown(), true, new Timer.OnTimerTimeOutListener() {
                    // Every perSec onTimeOut calls remove 10 points from the bar. With a cooldown
                    // of 30, perSec is 3, so 30 calls take the bar from 100 to 0. Below 10, perSec
                    // is 0 and every call removes 10.
                    private int perSec = UserStorage.getTimeForCallDown() / 10;
                    private int currSec = 0;

					@Override
					public void onTimeOut(int second) {
                        currSec++;
                        if (currSec >= perSec) {
                            findButtonProgress.setProgress(findButtonProgress.getProgress()-10);
                            currSec = 0;
                        }
					}

					@Override
					public void onTimeEnd(int second) {
						findButton.setEnabled(true);
						findButton.setClickable(true);
						findButtonCount.setTextColor(getResources().getColor(R.color.item_found_text));
						findButtonText.setTextColor(getResources().getColor(R.color.item_help_search));
						findButtonProgress.setVisibility(View.GONE);
						findButtonTimerForBlinkControl.start();
					}

				});

		findButton.setEnabled(false);
		findButton.setClickable(false);
		findButtonCount.setTextColor(getResources().getColor(R.color.item_count_text));
		findButtonText.setTextColor(getResources().getColor(R.color.item_help_search_disable));
		findButtonProgress.setVisibility(View.VISIBLE);
		findButtonProgress.setProgress(100);
		findButtonTimer.start();
	}

	/**
	 * Builds a timeline with five flashes at offsets 0.2, 0.4, 0.6, 0.8 and 0.98 and restarts it.
	 * Each call replaces the previous timeline reference.
	 */
	public void findButtonStartBlink() {
		findButtonTimeLine = new TimeLine(1);
		findButtonTimeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				findbuttonOneBlink();

			}
		}, 0.2f);

		findButtonTimeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				findbuttonOneBlink();

			}
		}, 0.4f);

		findButtonTimeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				findbuttonOneBlink();

			}
		}, 0.6f);

		findButtonTimeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				findbuttonOneBlink();

			}
		}, 0.8f);

		findButtonTimeLine.addCallback(new TimeLine.TimeLineCallback() {
			@Override
			public void onTime() {
				findbuttonOneBlink();

			}
		}, 0.98f);
		findButtonTimeLine.restart();
	}

	public void findButtonStopBlink() {
		if(findButtonTimeLine != null) findButtonTimeLine.stop();
		if(findButtonTimerForBlinkControl != null) findButtonTimerForBlinkControl.stop();
    }

	/**
	 * Shows the active background for 100 ms, then the disabled one, choosing the wide or normal
	 * drawable for the screen.
	 */
	private void findbuttonOneBlink() {
		findButton.setBackgroundResource(MobileWindowManager.isWideScreen() ? R.drawable.room_button_active_wide : R.drawable.room_button_active);
		findButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				findButton.setBackgroundResource(MobileWindowManager.isWideScreen() ? R.drawable.room_button_disable_wide : R.drawable.room_button_disable);
			}
		}, 100);
	}

	@Override
	public void enabled(boolean b) {
		// Screenshot listener callback; it enables or disables the screenshot button through
		// setScreenshot.
		setScreenshot(b);
	}

	/**
	 * Fits the room overlay to the screen class. Wide screens get wide drawables and pixel margin
	 * changes for the timer, progress, instruments, find button and the close and screenshot
	 * buttons, plus a 70 px top margin on very tall screens. Other screens get the normal
	 * background, with small margin changes on tall ones.
	 */
	public void backgroundFeature() {
		 if (MobileWindowManager.isWideScreen()) {
				// The background is set on the view found by this numeric id, in both branches.
				findViewById(2131296329).setBackgroundResource(R.drawable.bg_room_wide);
				if(MobileWindowManager.isRealyHigeScreen())
		        {
					RelativeLayout.LayoutParams _roomParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_layout_game_activity).getLayoutParams();
					_roomParams.topMargin = 70;
					findViewById(R.id.main_layout_game_activity).setLayoutParams(_roomParams);
				}
				{
					RelativeLayout.LayoutParams _params = (RelativeLayout.LayoutParams) roomTimer.getLayoutParams();
					_params.leftMargin = 7;
					_params.bottomMargin = 14;
					roomTimer.setLayoutParams(_params);
					
					ImageView blackText = (ImageView) findViewById(R.id.time_text);
					blackText.setImageResource(R.drawable.line);
					FrameLayout.LayoutParams _paramsF =  (FrameLayout.LayoutParams) blackText.getLayoutParams();
					_paramsF.leftMargin += 12;
					blackText.setLayoutParams(_paramsF);
					
					_paramsF =  (FrameLayout.LayoutParams) room_progress.getLayoutParams();
					_paramsF.leftMargin += 9;
					room_progress.setLayoutParams(_paramsF);
					room_progress.setProgressDrawable(R.drawable.progress_button_drawable_wide);

					FrameLayout roomProgressBar = (FrameLayout) findViewById(R.id.room_progress_bar);
					RelativeLayout.LayoutParams _paramsR = (RelativeLayout.LayoutParams) roomProgressBar.getLayoutParams();
					_paramsR.leftMargin += 11;
					_paramsR.topMargin = 2;
					roomProgressBar.setLayoutParams(_paramsR);
				}
				{
					RelativeLayout.LayoutParams _params1 = (RelativeLayout.LayoutParams) instrumentList.getLayoutParams();
					_params1.topMargin = 0;
					instrumentList.setLayoutParams(_params1);
				}
				{
				        findButton.setBackgroundResource(R.drawable.room_button_disable_wide);
						findButtonProgress.setBackgroundResource(R.drawable.progess_back_wide);
						FrameLayout.LayoutParams _params = (FrameLayout.LayoutParams) findButtonProgress.getLayoutParams();
						_params.width = 171;
						_params.height = 59;
						_params.leftMargin+=5;
						_params.topMargin = 4;
						findButtonProgress.setLayoutParams(_params);

					    _params = (FrameLayout.LayoutParams) findButtonCount.getLayoutParams();
						_params.leftMargin+=8;
						_params.topMargin = -6;
						findButtonCount.setLayoutParams(_params);
						
						// Re-reads the picture frame by the same id initFindingButton used, then
						// gives it a fixed 178×75 size at a left margin of 181.
						buttonHelpInclude = (FrameLayout) findViewById(R.id.room_pic);
						RelativeLayout.LayoutParams _paramsR = (RelativeLayout.LayoutParams) buttonHelpInclude.getLayoutParams();
						_paramsR.leftMargin = 181;
						_paramsR.width = 178;
						_paramsR.height = 75;
						buttonHelpInclude.setLayoutParams(_paramsR);
				}

				{
					findViewById(R.id.room_btn_close).setBackgroundResource(R.drawable.room_btn_close_wide);
					RelativeLayout.LayoutParams _params = (RelativeLayout.LayoutParams) findViewById(R.id.room_btn_close).getLayoutParams();
					_params.rightMargin = 30;
					_params.bottomMargin = 11;
					findViewById(R.id.room_btn_close).setLayoutParams(_params);

				}
				{
					findViewById(R.id.room_btn_sreen).setBackgroundResource(R.drawable.room_btn_screen_wide);
					RelativeLayout.LayoutParams _params = (RelativeLayout.LayoutParams) findViewById(R.id.room_btn_sreen).getLayoutParams();
					_params.rightMargin = 100;
					_params.bottomMargin = 11;
					findViewById(R.id.room_btn_sreen).setLayoutParams(_params);

				}
		} else {
			findViewById(2131296329).setBackgroundResource(R.drawable.bg_room);

			if(MobileWindowManager.isHigeScreen())
			{
				{
					RelativeLayout.LayoutParams _params = (RelativeLayout.LayoutParams) roomItemFindList.getLayoutParams();
					_params.topMargin = 10;
					roomItemFindList.setLayoutParams(_params);
				}
				{
					RelativeLayout.LayoutParams _params1 = (RelativeLayout.LayoutParams) instrumentList.getLayoutParams();
					_params1.topMargin = -10;
					instrumentList.setLayoutParams(_params1);
				}
				{
					findViewById(R.id.time_fona).setVisibility(View.VISIBLE);
				    FrameLayout roomProgressBar = (FrameLayout) findViewById(R.id.room_progress_bar);
					RelativeLayout.LayoutParams _paramsR = (RelativeLayout.LayoutParams) roomProgressBar.getLayoutParams();
					_paramsR.topMargin += 11;
					roomProgressBar.setLayoutParams(_paramsR);
				}

			}
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the room's progress under "rr_" keys in the user settings store rather than in
		// the Bundle. The stored values are room id, mode, repeats left, items still to find,
		// totals, found count and active bonuses.
		UserSettingsData.UserSettingsStorage us = UserSettingsData.UserSettingsStorage.get();
		us.setIntValue("rr_room", roomContainer.roomData.id);
		us.setIntValue("rr_mode", RoomContainer.currentModeId);
		us.setIntValue("rr_time", roomTimer.getCurrentCountRepeatTimeRoom());
		us.setSetting("rr_items", String.valueOf(roomItemFindList.getItemsToFindString()));
		us.setIntValue("rr_total", RoomContainer.totalItem);
		us.setIntValue("rr_found", RoomContainer.findingItem);
		us.setSetting("rr_bonus", instrumentList.getActiveBonusesString());
	}

	@Override
	protected void onDestroy() {
		// An empty finish code means the activity is being destroyed mid-room. Queued dialogs are
		// dropped, the same listeners finishRoom would remove are removed, and restoreRoom is
		// called on a new RoomLauncher.
		if (finishRoomResult.length() == 0) {
			DialogManager.getInstance().clearQueue();

			GameEvents.removeListener(GameEvents.Events.TIMER_IN_ROOM_COMPLETE, this);
			GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, roomContainer);
			GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, roomContainer);


			new RoomLauncher().restoreRoom();
		}
		super.onDestroy();
	}
}

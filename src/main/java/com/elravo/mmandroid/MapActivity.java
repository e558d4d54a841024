package com.elravo.mmandroid;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.BaseCommandNew;
import com.elravo.mmandroid.commands.results.QuestCommandResult;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.VisitBonus;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dlc.BundleInfoStorage;
import com.elravo.mmandroid.game.CellarGameObject;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.game.OutdoorGameObject;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.TrackedActivity;
import com.elravo.mmandroid.integration.ads.SponsorpayAdManager;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.integration.gigam.GiGamManager;
import com.elravo.mmandroid.integration.gpgs.GPGSManager;
import com.elravo.mmandroid.integration.push.PushManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.MHouseExceptionHandler;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.UserInfoRestore;
import com.elravo.mmandroid.notifications.MHNotificationManager;
import com.elravo.mmandroid.notifications.gcm.GCMManager;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.ui.widgets.BubbleWidget;
import com.elravo.mmandroid.utils.CameraController;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.SmoothCamera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.WakeLockOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.json.JSONArray;

/**
 * Main screen. Hosts the AndEngine surface with the house, outdoor and cellar maps (and the room
 * played on top of them) through GameObjectManager, under the Android panels of its layout.
 */
public class MapActivity extends TrackedActivity implements IGameEvent {

	public interface OnLowMemoryListener {
		void onLowMemory();
	}

	/**
	 * Set by the preloader once the storages are loaded.
	 */
	public static boolean isDataInit = false;
	public static SmoothCamera mCamera = null;
	public static Typeface fgDemiCond = null;
	public static Typeface fgMediumCond = null;

	public Font mFont;
	public Font mFontBlack;
	public Font mFontSerif12;
	public Font mFontForHints;
	private BitmapTextureAtlas[] fontTextures = new BitmapTextureAtlas[4];

	public FacebookConnector facebook = null;
	public BubbleWidget bubbleWidget = null;
	public Handler handlerUIThread = new Handler();
	public boolean longBubble = true;
	public boolean isChangeActivity = true;

	private ArrayList<OnLowMemoryListener> loMemListeners = new ArrayList<OnLowMemoryListener>();
	private ScreenReciever screenReciever = new ScreenReciever();

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		// Registered before the engine and the layout are made: both reach the activity through
		// LiquidStorage, and the layout's views take these typefaces.
		LiquidStorage.setMapActivity(this);
		LiquidStorage.setCurrentActivity(this);
		LiquidStorage.initDeviceScrDimension();
		new MHouseExceptionHandler();
		fgDemiCond = Typeface.createFromAsset(getAssets(), "fonts/fradmcn.ttf");
		fgMediumCond = Typeface.createFromAsset(getAssets(), "fonts/framdcn.ttf");
		AchievCommand.ACHIEV_ON = LiquidStorage.isCheckAchiev();

		super.onCreate(pSavedInstanceState);

		facebook = new FacebookConnector(this);
		facebook.setLogger(AppEventsLogger.newLogger(this));
		facebook.logEventActivatedApp();

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReciever, screenFilter);

		GCMManager.getInstance().init(this);
		GPGSManager.get().init(this);
		PushManager.INSTANCE.onCreate(this);
		PushManager.INSTANCE.start(this);
		BillingManager.get().bindBillingService();
		NetworkProtocol.loadAdvertisingId(this);
		GiGamManager.checkGiGamLink();
		NetworkProtocol.getAppInfo(new IHTTPCallback() {
			@Override
			public void httpCallback(final HashMap<String, Object> response) {
				if (response.get("status").equals("OK")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BundleInfoStorage.checkContentPacks((JSONArray) response.get("response"));
						}
					});
				}
			}
		});
	}

	@Override
	public Engine onLoadEngine() {
		Log.i("MapActivity|onLoadEngine", "onLoadEngine");
		mCamera = CameraController.getSmoothCamera(this, CameraController.IN_MAP_STATE);

		final EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.PORTRAIT, new FillResolutionPolicy(), mCamera);
		engineOptions.getRenderOptions().disableExtensionVertexBufferObjects();
		engineOptions.setWakeLockOptions(WakeLockOptions.DONT_ACQUIRE);

		return new VariableFPSEngine(engineOptions);
	}

	@Override
	protected void onSetContentView() {
		super.onSetContentView();

		bubbleWidget = new BubbleWidget(this);
		((RelativeLayout) findViewById(R.id.root)).addView(bubbleWidget);
		bubbleWidget.start();
	}

	@Override
	public void onLoadResources() {
		Log.i("MapActivity|onLoadResources", "onLoadResources");
		mFont = createFont(0, fgDemiCond, 20, Color.WHITE);
		mFontBlack = createFont(1, fgDemiCond, 20, Color.BLACK);
		mFontSerif12 = createFont(2, Typeface.SERIF, 12, Color.WHITE);
		mFontForHints = createFont(3, fgMediumCond, 24, Color.WHITE);

		GameObjectManager.get().init(mEngine, mRenderSurfaceView);
	}

	private Font createFont(int index, Typeface typeface, float size, int color) {
		fontTextures[index] = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		Font font = new Font(fontTextures[index], typeface, size, true, color);
		mEngine.getTextureManager().loadTexture(fontTextures[index]);
		mEngine.getFontManager().loadFont(font);
		return font;
	}

	@Override
	public Scene onLoadScene() {
		Log.i("MapActivity|onLoadScene", "onLoadScene");
		GameObjectManager.get().setMapObject(new MapGameObject());
		GameObjectManager.get().setOutdoorGameObject(new OutdoorGameObject());
		GameObjectManager.get().setCellarGameObject(new CellarGameObject());
		// The start shows the house map, whatever map the last run in this process left on; that
		// run's room buttons, room names, monsters and imp go with its maps, and its GI page with its screen.
		LiquidStorage.currentState = LiquidStorage.STATES.ON_MAP;
		for (RoomButton rb : RoomButton.roomButtons)
			GameEvents.removeListener(GameEvents.Events.STATUS_EVENT, rb);
		RoomButton.roomButtons.clear();
		RoomButton.roomsOnMap.clear();
		MonsterStorage.clearMapMonsters();
		ImpManager.get().clearMapImp();
		GiCenterManager.getInstance().clearMapPage();
		GameObjectManager.get().initMapObject();
		return GameObjectManager.get().getMapObject().getScene();
	}

	@Override
	public void onLoadComplete() {
		Log.i("MapActivity|onLoadComplete", "onLoadComplete");
		LiquidStorage.isMapActivityReady = true;
		DialogManager.getInstance().mapReady();
		UserInfoRestore.showRestoreMessage();
		// The house map gets its monsters and map objects the way the yard and the cellar do
		// (ContentManager.initOutdoorMap), and the other floors may generate them from now on.
		GameObjectManager.get().getCellarGameObject().setCanGenMonsters(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersOnStart();
				Monster.removeDuplicateMonsters();
				MonsterStorage.loadSavedMonsters();
				MonsterStorage.updateMonsters(Monster.monster_generate(false, 0));
				MonsterStorage.putMonstersOnMap(false);
				ImpManager.get().addImpToMap();
			}
		}).start();

		if (TutorialManager.getInstance().inTutorial()) {
			// The tutorial's quests start with it, as the cellar's do (GameObjectManager.goToMapCellar).
			QuestCommandResult result = new QuestCommandResult();
			result.new_quests = Quest.check_quest_start();
			BaseCommandNew.success(result);
			// The tutorial view is laid over the root once the layout has its size.
			handlerUIThread.postDelayed(new Runnable() {
				@Override
				public void run() {
					TutorialManager.getInstance().init((ViewGroup) findViewById(R.id.root));
					onTutorialStep();
				}
			}, 50);
		} else {
			HashMap<String, Object> marathon = VisitBonus.visit_bonus_check();
			if (marathon != null)
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_MARATHON, marathon, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
			HashMap<String, Object> dailyBonus = VisitBonus.daily_bonus_check();
			if (dailyBonus != null)
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_DAILY_BONUS, dailyBonus, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
			VisitBonus.cool_meeting_check();
			// addTc at this start found the clock turned back.
			if (UserSettingsData.UserSettingsStorage.isNeedToShowTimeCheat) {
				UserSettingsData.UserSettingsStorage.isNeedToShowTimeCheat = false;
				MessageBox.showMessage(Lang.text("android.timecheat_text"), Lang.text("android.timecheat_title"));
			}
		}
	}

	public static Point getCenterCamera() {
		return new Point((int) mCamera.getCenterX(), (int) mCamera.getCenterY());
	}

	/**
	 * Centres on the house map's bounds, which the camera bounds are set from (x, right, y,
	 * bottom).
	 */
	public static void centerCamera() {
		Rectangle bounds = GameObjectManager.get().getMapBounds();
		mCamera.setCenterDirect((bounds.getX() + bounds.getWidth()) * 0.5f, (bounds.getY() + bounds.getHeight()) * 0.5f);
	}

	public static void centerCameraSmooth() {
		Rectangle bounds = GameObjectManager.get().getMapBounds();
		mCamera.setCenter((bounds.getX() + bounds.getWidth()) * 0.5f, (bounds.getY() + bounds.getHeight()) * 0.5f);
	}

	public void openURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * In a room Back asks to leave it, as the room's exit button does (nothing during the tutorial).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && LiquidStorage.isOnRoom() && GameObjectManager.get().getRoomGameObj() != null) {
			if (!TutorialManager.getInstance().inTutorial())
				GameObjectManager.get().getRoomGameObj().exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A round pauses with the game (its pause screen shows) and goes on when the game comes back.
	 */
	@Override
	public void onPauseGame() {
		super.onPauseGame();
		if (GameObjectManager.get().getRoomGameObj() != null)
			GameObjectManager.get().getRoomGameObj().onPauseGame();
	}

	@Override
	public void onResumeGame() {
		super.onResumeGame();
		if (GameObjectManager.get().getRoomGameObj() != null)
			GameObjectManager.get().getRoomGameObj().onResumeGame();
	}

	/**
	 * Counted achievements (level, energy) are checked once; the flag is kept in preferences.
	 */
	public void checkAllCountAchievs() {
		if (!LiquidStorage.isWasCheckAchiev()) {
			AchievCommand.checkAllCountAchieves();
			LiquidStorage.setWasCheckAchiev(true);
		}
	}

	public Rect getRectQuestForTutor() {
		View quests = findViewById(R.id.quests_list);
		int[] location = new int[2];
		quests.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + quests.getWidth(), location[1] + quests.getHeight());
	}

	public void addLowMemListener(OnLowMemoryListener listener) {
		loMemListeners.add(listener);
	}

	@Override
	public void onLowMemory() {
		for (OnLowMemoryListener o : loMemListeners) {
			o.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.TUTORIAL_NEXT_STEP_MAP || eventType == GameEvents.Events.TUTORIAL_NEXT_STEP_ROOM) {
			onTutorialStep();
		} else if (eventType == GameEvents.Events.UPDATE_AMULETS_LIST) {
			// Registered just before each dispatch; InitAmuletPanel refreshes the panel itself.
			GameEvents.removeListener(GameEvents.Events.UPDATE_AMULETS_LIST, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BillingManager.get().onActivityResult(requestCode, resultCode, data);
		VKManager.get().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isChangeActivity) {
			Analytics.getInstance().stopSession();
		}
	}

	/**
	 * Public: the room's end and the phenomenon commands call it to refresh the map screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!isChangeActivity) {
			Analytics.getInstance().startSession();
		}
		isChangeActivity = false;

		// Collection dialogs held back while in a room or before the map was ready.
		if (SetStorage.needToShowDialog && LiquidStorage.isMapActivityReady && !LiquidStorage.isOnRoom()) {
			SetStorage.showDialogColletionAssembled();
		}
		// Back from a room (ContentManager.backFromTheRoom resumes the activity): the round's rewards drop on the map,
		// and the room buttons show the rooms as the round left them (a phenomenon beaten in it gone).
		if (LiquidStorage.isMapActivityReady && !LiquidStorage.isOnRoom()) {
			GameObjectManager.get().getMapObject().getMapContainer().processDropFinishRoom();
			GameObjectManager.get().getMapObject().getMapContainer().onResume();
			// The quest panel drops the cellar's quests while a round runs (it is on no cellar map then):
			// rebuilt for the map the player is back on, they come back with their finish windows.
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
			InitQuestPanel.getInstance().showFinQuestsWindows();
			// A friend freed in the room walks the map from now on.
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_MAP_USER_FRIENDS);
		}
	}

	@Override
	protected void onStop() {
		// Reminders run while the game is in the background; onRestart turns them off again.
		MHNotificationManager.get().enable();
		super.onStop();
		if (ScreenReciever.wasScreenOn != 2) {
			SoundManager.setMusicOn(false);
			if (SoundManager.stopAppKostil != 2) {
				SoundManager.stopAppKostil = 1;
			}
		} else {
			ScreenReciever.wasScreenOn = 1;
		}
	}

	/**
	 * The system calls it after each resume; the room's end and the phenomenon commands call onResume alone to refresh
	 * the map, which is no coming back from the offer wall.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		SponsorpayAdManager.getInstance().checkRestartOnResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MHNotificationManager.get().disable();
	}

	@Override
	public void onWindowFocusChanged(boolean pHasWindowFocus) {
		if (pHasWindowFocus && LiquidStorage.getCurrentActivity() == null) {
			LiquidStorage.setCurrentActivity(this);
		}
		super.onWindowFocusChanged(pHasWindowFocus);
		if (!pHasWindowFocus && TutorialManager.getInstance().inTutorial()) {
			// A window shown over the map takes the tutorial's next step when that step is its own.
			GameEvents.dispatchEvent(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL);
			GameEvents.dispatchEvent(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL);
		}
		if (SoundManager.stopAppKostil == 1 && pHasWindowFocus) {
			SoundManager.stopAppKostil = 0;
			SoundManager.setMusicOn(true);
		}
	}

	@Override
	protected void onDestroy() {
		// A map activity started again over this one (CLEAR_TOP) is made before this one goes; the
		// ready flag and the billing service are then that one's.
		boolean current = LiquidStorage.getActivity() == this;
		if (current)
			LiquidStorage.isMapActivityReady = false;
		unregisterReceiver(screenReciever);
		GCMManager.getInstance().onDestroy(this);
		if (current)
			BillingManager.get().unbindBillingService();
		super.onDestroy();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.map_layout;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.surface_map_view;
	}
}

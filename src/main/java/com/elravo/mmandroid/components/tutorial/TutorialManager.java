/*
 * Drives the game's tutorial as one shared instance: the static setters below swap it for a
 * subclass per tutorial kind, and the constructor measures the visible screen into SCR_WIDTH and
 * SCR_HEIGHT, which other tutorial classes read. The first inTutorial() call restores progress
 * from the saved status by mapping it to a checkpoint and building the step list from the start
 * scenario. Steps then advance through toNextStep, which saves the checkpoint and broadcasts an
 * event. init records where the render container sits on screen and how it scales against the
 * camera's maximum size. stopTutorial ends a run: it either finishes with completion events or
 * saves the checkpoint to resume later, and in both cases drops the step list.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.devtodev.core.DevToDev;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.tutorial.bosswall.TutorialBossWallManager;
import com.elravo.mmandroid.components.tutorial.cellar.TutorialCellarManager;
import com.elravo.mmandroid.components.tutorial.imp.TutorialImpManager;
import com.elravo.mmandroid.components.tutorial.outdoor.TutorialOutdoorManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.social.SocialPost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class TutorialManager {

	/**
	 * Both stay 0 until the first manager is constructed; each construction measures them again in
	 * initScrParams.
	 */
	public static int                                      SCR_WIDTH             = 0;
	public static int                                      SCR_HEIGHT            = 0;
	public static final String                             TUTORIAL_BASE_PATH    = "gfx/tutorial/";
	public static final String                             TUTORIAL_SOURCE_BASE  = "Tutorial_";
	public static final String                             TUTORIAL_SOURCE_EXT   = ".png";
	public static final int                                TUTORIAL_ALPHA        = 170;									  // прозрачность фона
	/**
	 * Filled once by the static block below: four item names, each mapped to a slot value of 1.
	 */
	public static final ArrayList<String>                  LIVINGROOM_ITEM_NAMES = new ArrayList<String>();
	public static final HashMap<String, Integer>           LIVINGROOM_ITEM_SLOTS = new HashMap<String, Integer>();
	protected static TutorialManager                       _instance             = null;
	protected boolean                                      inTutorial            = false;
	/**
	 * False means the next inTutorial() call reloads both the step and the flag from the saved
	 * status.
	 */
	protected boolean                                      isInitStep            = false;
	protected ViewGroup                                    root;
	public static boolean                                  buttonBlocked         = false;

	/**
	 * Sets the shared flag true only for UnlockRoomWindow; every other class clears it.
	 */
	public void checkBlocked(TutorialParams.Class classId) {
		switch (classId) {
			case UnlockRoomWindow:
				buttonBlocked = true;
				break;
			default:
				buttonBlocked = false;
		}
	}

	/**
	 * A status of -1 is written when the tutorial is completed; any other value is the checkpoint
	 * to resume from.
	 */
	public void setStatus(int status) {
		Log.e("tutor|TutManager|setStatus", "saveStatus = " + status);
		UserStorage.setTutorialStatus(status);
	}

	public void setInTutorial(boolean inTutorial) {
		this.inTutorial = inTutorial;
	}

	/**
	 * Restores lazily on the first call, so callers never see the default false before saved
	 * progress is applied.
	 */
	public boolean inTutorial() {
		if (!isInitStep) {
			initStepFromBase();
		}
		return inTutorial;
	}

	/**
	 * Forces a fresh restore from the saved status, then has the map activity refresh its tutorial
	 * step.
	 */
	public void restartTutor() {
		isInitStep = false;
		inTutorial();
		LiquidStorage.getMapActivity().onTutorialStep();
	};

	protected int getTutorialStatus() {
		return UserStorage.getTutorialStatus();
	}

	public void initStepFromBase() {
		stepId = getInstance().getCheckPointByStep(getTutorialStatus());
		if (stepId == -1) {
			inTutorial = false;
		} else {
			inTutorial = true;
			// The analytics event fires only when the restored checkpoint is 0, the very start.
			if (stepId == 0) {
				DevToDev.customEvent("TutorStart");
			} // start track
		}
		// The index sits one below the checkpoint so that toNextStep's increment lands on it: a
		// restored checkpoint of 4 gives stepId 3, then step 4; a result of -1 leaves stepId at -2
		// and builds no scenario.
		stepId--;
		if (inTutorial) {
			getInstance().initTutorScenario();
		}
		isInitStep = true;
	}

	/**
	 * Index into steps of the step being shown; -1 before the first step.
	 */
	protected int                              stepId = -1;
	private boolean                            initMarginScreenParams = true;
	protected ArrayList<TutorStep>             steps  = new ArrayList<TutorStep>();

	public TutorialParams.Location currentLocation;
	
	/**
	 * Any failure to read the list, such as a negative stepId or a null list after stopTutorial,
	 * yields a blank TutorStep instead of an exception.
	 */
	public TutorStep getCurrentStep() {
		TutorStep step;
		try {
			step = getInstance().steps.get(stepId);
		} catch (Exception ex) {
			step = new TutorStep();
		}
		return step;
	}

	/**
	 * Looks ahead without advancing; reading past the end of the list ends the tutorial through
	 * stopTutorial and returns a blank step.
	 */
	public TutorStep getNextStep() {
		TutorStep step;
		try {
			Log.d("tutor|getNextStep", "start get next step (stepId + 1)=" + (stepId + 1));
			step = getInstance().steps.get(stepId + 1);
		} catch (Exception ex) {
			Log.d("tutor","get next step failed: " + ex.getMessage());
			getInstance().stopTutorial();
			step = new TutorStep();
		}
		return step;
	}

	/**
	 * The checkpoint is saved from the new stepId before TUTORIAL_NEXT_STEP listeners run, so they
	 * see a state that is already persisted.
	 */
	public void toNextStep() {
		stepId++;
		_instance.saveCheckPointStep();
		GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_NEXT_STEP);
	}

	/**
	 * One-based: stepId 0 reports step 1.
	 */
	public int getStepNumber() {
		return stepId + 1;
	}

	/**
	 * False only when the current stepId appears in start_wnd_focus_blocked; an empty list gives
	 * true.
	 */
	public boolean checkStepForWindowFocusChange() {

		boolean result = true;
		for (int i = 0; i < TutorialScenario.start_wnd_focus_blocked.length; i++) {
			if (TutorialScenario.start_wnd_focus_blocked[i] == stepId) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * The step is fetched now and rebuilt on the parent TUTOR_STEP_DELAY_ACTIVITY milliseconds
	 * later, so a stepId change in between does not change which step is shown.
	 */
	public void tryToReInitStepView(final Object parent) {
		if (getInstance().steps != null) {
			final TutorStep step = getInstance().steps.get(stepId);
			getInstance().handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					step.initTutorialView(parent);
					if (step.tutorialView != null) {
						step.tutorialView.setVisibility(TutorialView.VISIBLE);
					}
				}
			}, TutorialParams.TUTOR_STEP_DELAY_ACTIVITY);
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the manager; stopTutorial sets it to null.
	 */
	protected Handler                          handler                = new Handler();

	/**
	 * Ratio of the render container's on-screen size to the camera's maximum size, set by init; 1
	 * means no scaling.
	 */
	public float                     coeffSurfaceX          = 1;
	public float                     coeffSurfaceY          = 1;

	/**
	 * The two branches below exclude each other on currentState: a room screen fills the room
	 * margins and scales against the room camera maximums, any other state fills the map margins
	 * and scales against the house camera maximums. Example: a container 1080 px wide against a
	 * maximum of 1440 gives coeffSurfaceX 0.75.
	 */
	public void init(ViewGroup root) {
		this.root = root;
		if (root != null) {
			root.setLayoutParams(new FrameLayout.LayoutParams(SCR_WIDTH, SCR_HEIGHT));
		}

		coeffSurfaceX = 1;
		coeffSurfaceY = 1;



		View view = LiquidStorage.getActivity().findViewById(R.id.scrollHouseImageLayout);
		if (LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM) {
			Log.e("tutor|init|ROOM", "ROOM_RENDER_CANTAINER: WIDTH = " + view.getWidth() + " HEIGHT = " + view.getHeight());
			int[] locatScreen = new int[2];
			view.getLocationOnScreen(locatScreen);
			marginRoomLeft = locatScreen[0];
			marginRoomTop = locatScreen[1];

			coeffSurfaceX = (float) view.getWidth() / LiquidStorage.getMapActivity().getResources().getDimension(R.dimen.camera_room_width_max);
			coeffSurfaceY = (float) view.getHeight() / LiquidStorage.getMapActivity().getResources().getDimension(R.dimen.camera_room_height_max);
		}

		if (LiquidStorage.currentState != LiquidStorage.STATES.ON_ROOM) {
			Log.e("tutor|init|MAP", "MAP_RENDER_CANTAINER: WIDTH = " + view.getWidth() + " HEIGHT = " + view.getHeight());

			int[] locatScreen = new int[2];
			view.getLocationOnScreen(locatScreen);
			marginMapLeft = locatScreen[0];
			marginMapTop = locatScreen[1];

			coeffSurfaceX = (float) view.getWidth() / LiquidStorage.getMapActivity().getResources().getDimension(R.dimen.camera_house_width_max);
			coeffSurfaceY = (float) view.getHeight() / LiquidStorage.getMapActivity().getResources().getDimension(R.dimen.camera_house_height_max);
		}

		// The root's own screen offset, later returned by getRootMarginLeft and getRootMarginTop.
		if (root != null && initMarginScreenParams) {
			int[] locatScreen = new int[2];
			root.getLocationOnScreen(locatScreen);
			marginScreenLeft = locatScreen[0];
			marginScreenTop = locatScreen[1];
		}

	}

	/**
	 * Creates a plain manager only when none exists; an instance installed by one of the
	 * set…Tutorial methods is returned as it is.
	 */
	public static TutorialManager getInstance() {
		if (_instance == null)
			_instance = new TutorialManager();
		return _instance;
	}

	/**
	 * The next getInstance() then builds a fresh manager and measures the screen again.
	 */
	public static void setNullTutorial() {
		_instance = null;
	}

	/**
	 * Each setter replaces the instance only when it is not already of that kind, so calling it
	 * again keeps the current step state.
	 */
	public static void setOutdoorTutorial() {
		if (_instance == null || (!(_instance instanceof TutorialOutdoorManager))) {
			_instance = new TutorialOutdoorManager();
		} 
	}

	public static void setCellarTutorial() {
		if (_instance == null || (!(_instance instanceof TutorialCellarManager))) {
			_instance = new TutorialCellarManager();
		}
	}

	public static void setImpTutorial() {
		if (_instance == null || (!(_instance instanceof TutorialImpManager))) {
			_instance = new TutorialImpManager();
		}
	}

	public static void setBossWallTutorial() {
		if (_instance == null || (!(_instance instanceof TutorialBossWallManager))) {
			_instance = new TutorialBossWallManager();
		}
	}

	public static boolean isOutdoorTutorial() {
		return _instance instanceof TutorialOutdoorManager;
	}

	public static boolean isCellarTutorial() {
		return _instance instanceof TutorialCellarManager;
	}

	public static boolean isImpTutorial() {
		return _instance instanceof TutorialImpManager;
	}

	public static boolean isBossWallTutorial() {
		return _instance instanceof TutorialBossWallManager;
	}

	/**
	 * A null array gives false; the loop stops at the first rectangle that holds the point.
	 */
	public boolean containsForRectList(Rect[] rects, int x, int y) {
		boolean res = false;
		if (rects != null) {
			for (Rect rect : rects) {
				if (rect.contains(x, y)) {
					res = true;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Throws IOException when the asset cannot be opened; BitmapFactory returns null when the data
	 * cannot be decoded.
	 */
	public Bitmap loadBitmapFromAsset(Context context, String filePath, BitmapFactory.Options options) throws IOException {
		Bitmap bitmap;
		// Get the bitmap from assets
		AssetManager am = context.getAssets();
		InputStream is = am.open(filePath);
		bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		return bitmap;
	}

	private int marginMapLeft = 0;
	private int marginMapTop = 0;
	private int marginRoomLeft = 0;
	private int marginRoomTop = 0;
	private int marginScreenLeft = 0;
	private int marginScreenTop = 0;

	/**
	 * Prefers the visible frame of the root view, which leaves out the system bars, and falls back
	 * to the full default display when that view is absent.
	 */
	protected void initScrParams() {
		View viewRoot = LiquidStorage.getMapActivity().findViewById(R.id.root);

		if (viewRoot != null) {
			Rect rect = new Rect();
			viewRoot.getWindowVisibleDisplayFrame(rect);
			SCR_WIDTH = rect.right - rect.left;
			SCR_HEIGHT = rect.bottom - rect.top;
		} else {
			SCR_WIDTH = LiquidStorage.getCurrentActivity().getWindowManager().getDefaultDisplay().getWidth();
			SCR_HEIGHT = LiquidStorage.getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight();
		}
	}
	
	
	protected TutorialManager() {
		initScrParams();
	}

	/**
	 * Always replaces the list with a fresh start scenario.
	 */
	protected void initTutorScenario() {
		if (steps != null) {
			steps.clear();
		}
		steps = new TutorialScenario().getScenario(TutorialScenario.SCENARIO.START);
		
	}

	/**
	 * True once the last step is reached: with 20 steps, stepId 19 counts as completed.
	 */
	public boolean isTutorialCompleted() {
		return stepId >= steps.size() - 1;
	}

	public int getTotalStepsCount() {
		return steps == null ? 0 : steps.size();
	}

	/**
	 * The current step's view is removed even when no run is active. Only a completed run writes
	 * status -1 and fires the end events, social post, achievements and push permission. An
	 * unfinished run saves the checkpoint for stepId instead, so the next restore resumes there.
	 */
	public void stopTutorial() {
		getCurrentStep().removeTutorailView();
		if (inTutorial && steps != null) {
			inTutorial = false;
			if (isTutorialCompleted()) {
				setStatus(-1);
				InitQuestPanel.getInstance().showHintOnTutorFin();
				GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_PASSED);
				new SocialPost(LiquidStorage.getCurrentActivity()).postTutorPassed();
				Log.d("vvv", "TUTORIAL_PASSED!");
				AchievCommand.checkAchiev(AchievGoalData.GoalTypes.TUTORIAL_PASSED.value, "");
				LiquidStorage.getMapActivity().facebook.logEventTutorCompleted();

				LiquidStorage.getActivity().checkAllCountAchievs();
				// Push setup errors are only printed, so they never leave stopTutorial as
				// exceptions.
				try {
					if (GiCenterManager.isEnable() && GiCenterManager.getInstance().getFzView() != null) {
						GiCenterManager.getInstance().getFzView().getController().setPushesAllowed(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				saveCheckPointStep();
			}
			handler = null;
			steps.clear();
			steps = null;
		}
	}

	protected void saveCheckPointStep() {
		setStatus(getCheckPointByStep(stepId));
	}

	/**
	 * Outside the imp tutorial, a current stepId of 7, 8 or 9 maps to checkpoint 9 and an argument
	 * of 9 maps to 10; those checks read the stepId field, while the lookup below reads the
	 * argument. Otherwise the argument maps to the start of the checkpoint range that holds it:
	 * with neighbouring entries 4 and 9, steps 4 to 8 give 4. Anything below the first entry, or
	 * at or past the last, gives -1, which means no tutorial.
	 */
	protected int getCheckPointByStep(int step) {
		int[] points = TutorialScenario.start_checkpoints;
		if (!isImpTutorial()) {
			if (stepId == 7 || stepId == 8 || stepId == 9) {
				return 9;
			}
			if (step == 9) {
				return 10;
			}
		} 
		if(isImpTutorial() || (stepId != 7 && stepId != 8)) {
			for (int i = 0; i < points.length - 1; i++) {
				if (step >= points[i] && step < points[i + 1]) {
					return points[i];
				}
			}
			return -1;
		}
		return 9;
	}

	static {
		LIVINGROOM_ITEM_NAMES.add("tutorMagnifer");
		LIVINGROOM_ITEM_NAMES.add("tutorFlashlight");
		LIVINGROOM_ITEM_NAMES.add("tutorSuitcase");
		LIVINGROOM_ITEM_NAMES.add("tutorCasket");
		LIVINGROOM_ITEM_SLOTS.put(LIVINGROOM_ITEM_NAMES.get(0), 1);
		LIVINGROOM_ITEM_SLOTS.put(LIVINGROOM_ITEM_NAMES.get(1), 1);
		LIVINGROOM_ITEM_SLOTS.put(LIVINGROOM_ITEM_NAMES.get(2), 1);
		LIVINGROOM_ITEM_SLOTS.put(LIVINGROOM_ITEM_NAMES.get(3), 1);
	}

	/**
	 * Room and map margins hold the container's screen position from the latest init in that
	 * state; both stay 0 until then.
	 */
	public int getRootMarginLeftInRoom() {
		return marginRoomLeft;
	};

	public int getRootMarginTopInRoom() {
		return marginRoomTop;
	};

	public int getRootMarginLeftInMap() {
		return marginMapLeft;
	};

	public int getRootMarginTopInMap() {
		return marginMapTop;
	};

	public int getRootMarginLeft() {
		return marginScreenLeft;
	};

	public int getRootMarginTop() {
		return marginScreenTop;
	};

	public ViewGroup getRootElement() {
		return root;
	};

	/**
	 * Clears only the restore flag in effect: the next inTutorial() call reruns the restore, which
	 * overwrites the true set here.
	 */
	public void resetTutor() {
		isInitStep = false;
		inTutorial = true;
	}
	
	
};

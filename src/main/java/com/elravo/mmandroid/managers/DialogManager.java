/*
 * Decides when the game's dialogs appear and drives each one through showing and dismissal.
 * Callers ask for a dialog by integer id, which `createDialog` turns into a window, or they pass a
 * ready `Dialog`; either request goes through a `ShowPolicy` into the top `Layer` of a stack. A
 * layer keeps two parallel queues (dialogs and their requests) and a `showing` flag. Its dismiss
 * listener posts to `mHandler` to show the next queued dialog or pop the emptied layer. Requests
 * made before the map activity is ready wait in `queueToShow` until `mapReady` replays them, and
 * every show or hide updates the shared open-dialog count and dispatches a game event.
 */
package com.elravo.mmandroid.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.elravo.mmandroid.VariableFPSEngine;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseWindow;
import com.elravo.mmandroid.components.AdsWindow;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.BossRewardWindow;
import com.elravo.mmandroid.components.BuyPrerequisiteWindow;
import com.elravo.mmandroid.components.CollectionGatheredDialog;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.DailyBonusWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.FairWindow;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.components.FriendTakeWindow;
import com.elravo.mmandroid.components.FriendsGiftWindow;
import com.elravo.mmandroid.components.GiftsWindow;
import com.elravo.mmandroid.components.InformationWindow;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.components.ItemInfoDialog;
import com.elravo.mmandroid.components.MarathonWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.MiniStoreWindow;
import com.elravo.mmandroid.components.MonsterDialog;
import com.elravo.mmandroid.components.NeedEnergyStaminaWindow;
import com.elravo.mmandroid.components.NeedMoneyWindow;
import com.elravo.mmandroid.components.NewXmasTreeNeedsWindows;
import com.elravo.mmandroid.components.NewYearBonusWindow;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.RealChestWindow;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.RobRoomWindow;
import com.elravo.mmandroid.components.SelectAvatarDialog;
import com.elravo.mmandroid.components.SettingsWindow;
import com.elravo.mmandroid.components.SocialServiceWindow;
import com.elravo.mmandroid.components.SocialWindow;
import com.elravo.mmandroid.components.StoreWindow;
import com.elravo.mmandroid.components.StubWindowMessage;
import com.elravo.mmandroid.components.TopWindow;
import com.elravo.mmandroid.components.UnlockRoomConfirmWindow;
import com.elravo.mmandroid.components.achiev.AchievMapWindow;
import com.elravo.mmandroid.components.achiev.AchievWindow;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.managers.chestkey.ChestKeyInfoWindow;
import com.elravo.mmandroid.managers.contextsale.ContextSaleWindow;
import com.elravo.mmandroid.managers.contextsale.RealMoneyPrizeWindow;
import com.elravo.mmandroid.managers.contextsale.RememberWindow;
import com.elravo.mmandroid.net.WaitDialog;
import com.elravo.mmandroid.social.ConfirmWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.ui.activity.BaseGameActivity;

public class DialogManager {
	
	public static int ATTEMPT_THRESHOLD = 0;
	
	private static DialogManager instance;
	
	/**
	 * Created lazily on the first call. The constructor makes a plain `Handler`, which binds to
	 * the calling thread's `Looper`, so every dismiss follow-up later runs on the thread that
	 * first called this.
	 */
	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}
	
	/**
	 * Acts only on the map or another player's screen, and only when the current activity is a
	 * `BaseGameActivity` whose engine is a `VariableFPSEngine`; otherwise it does nothing. true
	 * requests 5 fps and false requests 50 fps.
	 */
	private static void setSlowEngine(boolean isSlow) {
		if (LiquidStorage.isOnMap() || LiquidStorage.isOtherPlayer()) {
			BaseGameActivity activity = LiquidStorage.getCurrentActivity() instanceof BaseGameActivity ? (BaseGameActivity)LiquidStorage.getCurrentActivity() : null;
			if (activity != null) {
				Engine engine = activity.getEngine();
				if (engine instanceof VariableFPSEngine) {
					if (isSlow) {
						((VariableFPSEngine)engine).setPreferredFPS(5);
					} else {
						((VariableFPSEngine)engine).setPreferredFPS(50);
					}
				}
			}
		}
	}

	/**
	 * Uses a fixed title key, the localized `admin_action_confirm` text and a fixed avatar image.
	 */
	public static void showConfirmDialog(ConfirmWindow.OnConfirmListener callback) {
		showConfirmDialog("soc_timecheatMessageTitle", 
				Lang.text("admin_action_confirm"), 
				"Monster_Catherina.png", 
				callback);
	}
	
	/**
	 * The four values travel in the options map that `createDialog` hands to `ConfirmWindow`. The
	 * touch policy makes `showDialog` push a layer named after the confirm id unless that layer is
	 * already on top.
	 */
	public static void showConfirmDialog(String title, String descr, String avatar, 
			ConfirmWindow.OnConfirmListener callback) {
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("listener", callback);
		options.put("title", title);
		options.put("descr", descr);
		options.put("avatar", avatar);
		getInstance().showDialog(DIALOG_CONFIRM, options, ShowPolicy.getDefaultTouchPolicy());
	}
	
	/**
	 * Writes the listener into the caller's own map, so `options` must not be null and keeps the
	 * listener afterwards.
	 */
	public static void showConfirmDialog(HashMap<String, Object> options, 
			ConfirmWindow.OnConfirmListener callback) {
		
		options.put("listener", callback);
		getInstance().showDialog(DIALOG_CONFIRM, options, ShowPolicy.getDefaultTouchPolicy());
	}
	
	/**
	 * The base layer made here stays at the bottom for good: `removeLayer` and the dismiss
	 * listener both leave the stack's first element in place.
	 */
	private DialogManager() {
		layers = new Stack<DialogManager.Layer>();
		layers.add(new Layer(BASE_LAYER_ID));
		this.mHandler = new Handler();
	}
	
	public Stack<Layer> getLayers() {
		return layers;
	}

	/**
	 * Holds the engine slow-down flag for one queued dialog; each request sits in `messageQueue`
	 * at the same position as its dialog in `dialogQueue`.
	 */
	private static class ShowRequest {
		public static enum Priority {HIGH, LOW};
		public boolean slowDownEngine;
		public static ShowRequest getEmbeddedDialogRequest(int dialogId, HashMap<String, Object>options, 
				boolean slowDownEngine) {
			return new ShowRequest(dialogId, DialogType.EMBEDDED, options, slowDownEngine);
		}
		
		public static ShowRequest getAddedDialogRequest(boolean slowDownEngine) {
			return new ShowRequest(DIALOG_ADDED, DialogType.ADDED, null, slowDownEngine);
		}
		
		
		public ShowRequest(int id, DialogType type, HashMap<String, Object> options, 
				boolean slowDownEngine) {
			this(id, type, options, Priority.LOW, slowDownEngine);
		}
		
		public ShowRequest(int id, DialogType type, HashMap<String, Object> options, 
				Priority priority, boolean slowDownEngine) {
			this.slowDownEngine = slowDownEngine;
		}
	}
	
	/**
	 * A layer's two queues are kept in step: every add, remove or rotation touches both, so the
	 * head request always belongs to the head dialog. `showing` is true from the moment a dialog
	 * is started or reserved until its dismiss follow-up runs.
	 */
	public class Layer {
		private Queue<Dialog> dialogQueue = new LinkedList<Dialog>();
		private Queue<ShowRequest> messageQueue = new LinkedList<ShowRequest>();
		private boolean showing = false;
		public String id;
		
		public void setShowing(boolean isShowing) {
			this.showing = isShowing;
		}
		
		public boolean isShowing() {
			return showing;
		}
		
		public Layer(String id) {
			this.id = id;
		}
		
		/**
		 * Order matters here: the layer is marked busy, the frame rate is set, and the layer's
		 * dismiss listener is attached so that closing the dialog advances the queue. The open
		 * count is raised and `DIALOG_SHOW` is dispatched before `show()`.
		 */
		private void showDialog(Dialog d, boolean slowDownEngine) {
			Log.i("DialogManager|showDialog", "Dialog class name = "+d.getClass().getName());
			setShowing(true);
			setSlowEngine(slowDownEngine);
			d.setOnDismissListener(dismissListener);
			dispatchShowEvent(GameEvents.Events.DIALOG_SHOW);
			try {
				// A `BadTokenException` means the window could not be added (for example, the
				// activity is no longer valid). The layer then drops everything it has waiting,
				// including the global already-showing set.
				d.show();
			} catch (WindowManager.BadTokenException ex) {
				setShowing(false);
				ex.printStackTrace();
				EventMessageWindow.alreadyShowingWindows.clear();
 				messageQueue.clear();
				dialogQueue.clear();
				// Runs the normal dismiss path by hand, so the count raised above is lowered
				// again, 50 fps is restored, and the now-empty layer is popped unless it is the
				// base.
				dismissListener.onDismiss(d);
			}
		}
		
		/**
		 * `remove()` throws `NoSuchElementException` on an empty queue; the catch only logs it, so
		 * calling this with nothing queued has no other effect.
		 */
		public void showDialogFromQueue() {
			try {
				ShowRequest r = messageQueue.remove();
				Dialog d = dialogQueue.remove();
				showDialog(d, r.slowDownEngine);
			} catch (Exception ex) {
				Log.e("DialogManager", "showDialogFromQueue|exception! ex="+ex.getMessage());
				ex.printStackTrace();
			}
		}

		/**
		 * With TOUCH, a request to a busy layer is dropped before any dialog is built, and an idle
		 * layer is reserved before the window is created. With ENQUEUE, the dialog is built at
		 * once and appended; it is shown now only if the layer is idle, otherwise a later dismiss
		 * reaches it.
		 */
		public void show(int id, HashMap<String, Object> options, ShowPolicy p) {
			switch(p.windowPolicy) {
				case TOUCH:
					if (!isShowing()) {
						setShowing(true);
						showDialog(getDialog(id, options), p.slowDownEngine);
					}
					break;
				case ENQUEUE:
					messageQueue.add(ShowRequest.getEmbeddedDialogRequest(id, options, 
							p.slowDownEngine));
					dialogQueue.add(getDialog(id, options));
					if (!isShowing()) {
						showDialogFromQueue();
					}
					break;
			}
		}
		
		/**
		 * Puts the dialog at the head by appending it and then rotating both queues until it comes
		 * first. Example: [A, B] plus X gives [A, B, X], then [B, X, A], then [X, A, B]. The
		 * rotation compares references, so if the same instance is already queued it stops at the
		 * earlier copy.
		 */
		public void insertDialog(Dialog dialog) {
			messageQueue.add(ShowRequest.getAddedDialogRequest(
					ShowPolicy.getDefaultEnqueuePolicy().slowDownEngine));
			dialogQueue.add(dialog);
			while(dialogQueue.peek() != dialog) {
				dialogQueue.add(dialogQueue.poll());
				messageQueue.add(messageQueue.poll());
			}
			if (!isShowing()) {
				showDialogFromQueue();
			}
			
		}
		
		/**
		 * Same policy handling as the id-based `show`, but the caller supplies the dialog. With
		 * TOUCH on a busy layer, that dialog is simply not shown.
		 */
		public void show(Dialog dialog, ShowPolicy p) {
			switch(p.windowPolicy) {
				case TOUCH:
					if (!isShowing()) {
						showDialog(dialog, p.slowDownEngine);
					}
					break;
				case ENQUEUE:
					messageQueue.add(ShowRequest.getAddedDialogRequest(p.slowDownEngine));
					dialogQueue.add(dialog);
					if (!isShowing()) {
						showDialogFromQueue();
					}
					break;
			}
		}
		
		/**
		 * The follow-up is posted rather than run inline, so it runs after the current dismiss
		 * callback has returned. Clearing the dialog's listener keeps a later dismiss of the same
		 * object from running this again.
		 */
		public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DialogManager.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Layer.this.setShowing(false);
						if (dialog != null) {
							((Dialog)dialog).setOnDismissListener(null);
						}
						
						dispatchShowEvent(GameEvents.Events.DIALOG_HIDE);
						// Restores 50 fps on every dismiss; a next dialog shown from the queue then
						// applies its own setting.
						setSlowEngine(false);
						if (messageQueue.size() == 0) {
							// The base layer, at index 0, is never removed.
							if (layers.indexOf(Layer.this) > 0) {
								// Removes this particular layer wherever it sits in the stack, not
								// only when it is on top.
								layers.remove(Layer.this);
							}
						} else {
							showDialogFromQueue();
						}	
					}
				});
				
			}
		};
	}
	
	/**
	 * ADDED marks requests for dialogs handed in by callers and EMBEDDED those built from an id;
	 * `DIALOG_ADDED` is the id given to ADDED requests, outside the range of the public ids.
	 */
	public enum DialogType {ADDED, EMBEDDED};
	private static final int DIALOG_ADDED = -1;
	
	/**
	 * Each id is a key for `createDialog` and, with the touch policy, also becomes a layer id
	 * through `String.valueOf`. Both `DIALOG_ROOM_CONFIRM` and `DIALOG_UNLOCK_ROOM_CONFIRM` build
	 * an `UnlockRoomConfirmWindow`.
	 */
	public static final int DIALOG_ENTER_ROOM = 1;
	public static final int DIALOG_FINISH_ROOM = 2;
	public static final int DIALOG_LEVEL_UP = 3;
	public static final int DIALOG_BANK = 4;
	public static final int DIALOG_STUB_MESSAGE = 5;
	public static final int DIALOG_INVENTORY = 6;
	public static final int DIALOG_COMPLIMENT = 7;
	public static final int DIALOG_STORE = 8;
	public static final int DIALOG_COLLECTIONS = 9;
	public static final int DIALOG_GIFTS = 10;
	public static final int DIALOG_SETTINGS = 11;
	public static final int DIALOG_MESSAGES = 12;
	public static final int DIALOG_MONSTER = 14;
	public static final int DIALOG_ITEM_INFO = 15;
	public static final int DIALOG_REGISTER = 16;
	public static final int DIALOG_ITEM_INFO_MORE = 17;
	public static final int DIALOG_FRIEND_CHOOSE = 18;
	public static final int DIALOG_MINI_STORE = 19;
	public static final int DIALOG_MESSAGE_BOX = 20;
	public static final int DIALOG_NEED_ENERGY = 21;
	public static final int DIALOG_NEED_STAMINA = 22;
	public static final int DIALOG_MARATHON = 23;
	public static final int DIALOG_AVATAR = 24;
	public static final int DIALOG_NEW_XMAS_TREE = 25;
	public static final int DIALOG_ADS = 26;
	public static final int DIALOG_FRIENDS = 27;
	public static final int DIALOG_TOP = 28;
	public static final int DIALOG_DAILY_BONUS = 29;
	public static final int DIALOG_UNLOCK_ROOM_CONFIRM = 30;
	public static final int DIALOG_NEED_MONEY = 31;
	public static final int DIALOG_FRIEND_TAKE = 32;
	public static final int DIALOG_FRIEND_FREE = 33;
	public static final int DIALOG_FRIEND_WAKEUP = 34;
	public static final int DIALOG_SOCIAL_SERVICE = 35;
	public static final int DIALOG_COLLECTION_GATHERED = 36;
	public static final int DIALOG_CONFIRM = 37;
	public static final int DIALOG_BUY_PREREQUISITE = 38;
	public static final int DIALOG_ROOM_CONFIRM = 39;
	public static final int DIALOG_BOSS_BATTLE = 40;
	public static final int DIALOG_BOSS_REWARD = 41;
	public static final int DIALOG_BONUS_NEW_YEAR = 42;
	public static final int DIALOG_ACHIEV = 43;
	public static final int DIALOG_ACHIEV_MAP = 44;
	public static final int DIALOG_INAPP_PURCHASE = 46;
	public static final int DIALOG_COFFER = 47;
	public static final int DIALOG_FAIR = 48;
	public static final int DIALOG_CONTEXT_SALE = 49;
	public static final int DIALOG_CONTEXT_SALE_REMEMBER = 50;
	public static final int DIALOG_REAL_MONEY_PRIZE = 51;
	public static final int DIALOG_ROB_ROOM = 52;
	public static final int DIALOG_CHEST_KEY_INFO = 53;
	
	/**
	 * Raised on every `DIALOG_SHOW` and lowered on every `DIALOG_HIDE` in `dispatchShowEvent`;
	 * `clearQueue` resets it to zero.
	 */
	private int amountOpenDialog = 0;
	
	 
	/**
	 * `BASE_LAYER_ID` names the bottom layer. Caller-supplied dialogs shown with the touch policy
	 * go to the layer named by `COMPATIBILITY_LAYER_ID`; because `addNewLayer` pushes only when
	 * the top id differs, back-to-back such dialogs share one layer.
	 */
	private static final String BASE_LAYER_ID = "";
	private static final String COMPATIBILITY_LAYER_ID = "compat_layer";

	/**
	 * Requests made while the map activity is not ready, kept in arrival order with their policy;
	 * dialogs for id requests are already built when stored here.
	 */
	private ArrayList<Pair> queueToShow = new ArrayList<Pair>();
	
	private class Pair{
		public Dialog d;
		public ShowPolicy p;
		
		public Pair(Dialog d, ShowPolicy p) {
			this.d = d;
			this.p = p;
		}
	}
	
	private Stack<Layer> layers;

	/**
	 * Set whenever a request is deferred; `mapReady` does nothing unless it is set.
	 */
	private boolean mapListener = false;
	private long lastShowTime = 0;
	
	
	/**
	 * Needs `isMapActivityReady` to be true, so each replayed `showDialog` goes straight to a
	 * layer instead of being deferred again into the list being iterated. Every pair is replayed
	 * through the `Dialog` overload, `WaitDialog` instances are skipped, and the list is cleared
	 * afterwards.
	 */
	public synchronized void mapReady() {
		if (mapListener && queueToShow != null && !queueToShow.isEmpty() && 
				LiquidStorage.isMapActivityReady) {
			mapListener = false;

			List<Pair> syncQueue = Collections.synchronizedList(queueToShow);
			synchronized(syncQueue) {
				for(Pair pair : syncQueue) {
					if (!(pair.d instanceof WaitDialog)) {
						showDialog(pair.d, pair.p);
					}
				}
			}
			queueToShow.clear();
		}
	}
	
	private Handler mHandler;

	/**
	 * One `StoreWindow` is reused for every `DIALOG_STORE` request: it is built with the first
	 * options and re-initialised through `initOptions` each time.
	 */
	private StoreWindow storeWindow = null;

	/**
	 * TOUCH shows only if the target layer is idle and otherwise drops the request; ENQUEUE
	 * appends to the top layer's queue.
	 */
	public static enum WindowOpenPolicy {TOUCH, ENQUEUE}

	/**
	 * Identity matters: `showDialog` pushes a layer only when `p` is the very instance returned by
	 * `getDefaultTouchPolicy()`. A TOUCH policy made with `Builder` is a different object, so it
	 * reuses the current top layer.
	 */
	public static class ShowPolicy {
		public WindowOpenPolicy windowPolicy;
		public boolean slowDownEngine;
		
		private ShowPolicy(WindowOpenPolicy windowPolicy, boolean slowDownEngine) {
			super();
			this.windowPolicy = windowPolicy;
			this.slowDownEngine = slowDownEngine;
		}

		/**
		 * When the class is initialised, `OVER`'s initialiser sees `OVER` still null, so
		 * `getDefaultTouchPolicy` creates and stores the instance. `TRYSHOW` then receives that
		 * same object, while `ENQUEUE` gets an enqueue policy of its own.
		 */
		@Deprecated
		public static ShowPolicy ENQUEUE = getDefaultEnqueuePolicy();
		@Deprecated
		public static ShowPolicy OVER = getDefaultTouchPolicy();
		@Deprecated
		public static ShowPolicy TRYSHOW = getDefaultTouchPolicy();
		
		/**
		 * Returns one shared instance, so writing its `slowDownEngine` (as the deprecated
		 * `showDialog` overloads do) affects every later user.
		 */
		public static ShowPolicy getDefaultTouchPolicy() {
			if (OVER == null) {
				OVER = new Builder(WindowOpenPolicy.TOUCH).
					setSlowDownEngine(false).build();
			}
			return OVER;
		}
		
		/**
		 * Builds a new object on every call, so it never matches the touch-policy identity check,
		 * and changing it affects only that caller.
		 */
		public static ShowPolicy getDefaultEnqueuePolicy() {
			return new Builder(WindowOpenPolicy.ENQUEUE).
				setSlowDownEngine(false).build();
		}
		
		public static class Builder {
			private WindowOpenPolicy windowPolicy;
			private boolean slowDownEngine = false;

			public Builder(WindowOpenPolicy windowPolicy) {
				this.windowPolicy = windowPolicy;
			}
			
			public Builder setSlowDownEngine(boolean yes) {
				this.slowDownEngine = yes;
				return this;
			}
			
			public ShowPolicy build() {
				return new ShowPolicy(windowPolicy, slowDownEngine);
			}
			
		}
	}
	

	/**
	 * Drops deferred requests, pops every layer above the base and resets the open count. Dialogs
	 * already on screen and the base layer's queues are left as they are.
	 */
	public void clearQueue() {
		queueToShow.clear();
		while (removeLayer()){}
		amountOpenDialog = 0;
	}
	
	public int getOpenDialogCount() {
		return amountOpenDialog;
	}
	
	
	@Deprecated
	public void showDialog(int dialogId, HashMap<String, Object> options, ShowPolicy p, boolean isStopAndEngine) {
		showDialog(dialogId, options, p, isStopAndEngine, false);
	}
	
	@Deprecated
	public void showDialog(int dialogId, HashMap<String, Object> options, ShowPolicy p, boolean isStopAndEngine, boolean isSlowDownEngine) {
		// p may be the shared touch-policy instance, so its previous slowDownEngine is put back
		// after the call.
		boolean wasSlowDownEngine = p.slowDownEngine;
		p.slowDownEngine = isSlowDownEngine;
		showDialog(dialogId, options, p);
		p.slowDownEngine = wasSlowDownEngine;
	}
	
	/**
	 * With the touch policy, the layer is pushed even if the request is then deferred. When the
	 * map is not ready, the dialog is built now and stored for `mapReady`.
	 */
	public void showDialog(int dialogId, HashMap<String, Object> options, ShowPolicy p) {

		//Don't show dialogs while the GI center is shown over the map
		if (LiquidStorage.getMapActivity() != null && GiCenterManager.isShow()) {
			return;
		}
		
		//Create all dialogs in touch or compatibility layers
		if (p == ShowPolicy.getDefaultTouchPolicy()) {
			addNewLayer(String.valueOf(dialogId));
		}
		
		if (LiquidStorage.isMapActivityReady) {
			layers.peek().show(dialogId, options, p);
		} else {
			queueToShow.add(new Pair(getDialog(dialogId, options), p));
			mapListener = true;
		}
	}
	
	private boolean canShow(int id) {
		boolean result = true;
		Log.d("qqq|showDialog|canShow", "dialogId="+id);
		
		if (id != DIALOG_MESSAGE_BOX) {
			result = isDelayShowTimeGood();
		}
		
		return result;
	}
	
	private boolean canShow(Dialog d) {
		boolean result = true;
		
		Log.d("qqq|showDialog|canShow", "d="+d.getClass().getName());
		
		if (!(d instanceof MessageBox) && !(d instanceof PreloaderBubble) && !(d instanceof WaitDialog)) {
			result = isDelayShowTimeGood();
		}
		
		return result;
	}
	
	private boolean isDelayShowTimeGood() {
		long tm = System.currentTimeMillis();
		long delay = tm - lastShowTime;
		boolean result = true;
		
		Log.d("qqq|showDialog|canShow", "delay="+delay+" now="+tm+" lastShowTime="+lastShowTime);
		
		if (lastShowTime != 0 && delay < ATTEMPT_THRESHOLD) {
			result = false;
			Log.d("qqq|showDialog|canShow", "RETURN lastShowTime="+lastShowTime+" now="+tm);
			EventMessageWindow.alreadyShowingWindows.clear();
		} else {
			lastShowTime = tm;
		}
		return result;
	}

	/**
	 * Dialogs can always be cancelled with Back; cancelling by touching outside is turned off
	 * while the tutorial runs.
	 */
	private Dialog getDialog(int dialogId, HashMap<String, Object> options) {
		Dialog dialog = createDialog(dialogId, options);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(!TutorialManager.getInstance().inTutorial());	
		return dialog;
	}

	private StoreWindow getStoreWindow(HashMap<String, Object> options) {
		if (storeWindow == null) {
			storeWindow = new StoreWindow(LiquidStorage.getCurrentActivity(), options);
		}
		storeWindow.initOptions(options);
		return storeWindow;
	}
	
	/**
	 * Closes the map's elevator panel first; any exception there, for example when no map object
	 * exists, is only logged so the dialog still opens. Every window is built on the current
	 * activity.
	 */
	private Dialog createDialog(int dialogId, HashMap<String, Object> options) {
		try 
		{
			GameObjectManager.get().getMapObject().status.getElevatorController().closePanel();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		Dialog dialog = null;
		Context context = LiquidStorage.getCurrentActivity();

		switch(dialogId) {
			case DialogManager.DIALOG_ENTER_ROOM:
				RoomLauncher rl = new RoomLauncher();
				dialog = rl.launchRoom(context, options);
				break;
			case DialogManager.DIALOG_FINISH_ROOM:
				dialog = new FinishRoomWindow(context, options);
				break;
			case DialogManager.DIALOG_BANK:
				dialog = new BankWindow(context, options);
				break ;
			case DialogManager.DIALOG_STUB_MESSAGE:
				dialog = new StubWindowMessage(context, options);
				break;
			case DialogManager.DIALOG_INVENTORY:
				dialog = new InventoryWindow(context, options);
				break ;
			case DialogManager.DIALOG_STORE:
				dialog = getStoreWindow(options);
				break;
			case DialogManager.DIALOG_COLLECTIONS:
				dialog = new CollectionsWindow(LiquidStorage.getCurrentActivity(), options);
				break;
			case DialogManager.DIALOG_GIFTS:
				dialog = new GiftsWindow(context, options);
				break;
			case DialogManager.DIALOG_SETTINGS:
				dialog = new SettingsWindow(context);
				break;
			case DialogManager.DIALOG_ITEM_INFO:
				dialog = new ItemInfoDialog(context, options);
				break;
			case DialogManager.DIALOG_MONSTER:
				if (MonsterDialog.isConsistentData(options)) {
					dialog = new MonsterDialog(context, options);
				} else {
					// Writes the error title and message into the caller's options map before
					// reusing it for the `MessageBox`.
					options.put("title", Lang.text("error_header"));
					options.put("message", "Error kill monster!!! ;-)");
					dialog = new MessageBox(context, options);
				}			
				break;
			case DialogManager.DIALOG_ITEM_INFO_MORE:
				dialog = new BonusItemInfoDialog(context, options);
				break;
			case DialogManager.DIALOG_MESSAGES:
				dialog = new InformationWindow(context);
				break;
			case DialogManager.DIALOG_REGISTER:
				dialog = new RegisterDialog(context, options);
				break;
			case DialogManager.DIALOG_FRIEND_CHOOSE:
				dialog = new FriendsGiftWindow(context, options);
				break;
			case DialogManager.DIALOG_MINI_STORE:
				dialog = new MiniStoreWindow(context, options);
				break;
			case DialogManager.DIALOG_MESSAGE_BOX:
					dialog = new MessageBox(context, options);
				break;
				
			case DialogManager.DIALOG_NEED_ENERGY:
				dialog = new NeedEnergyStaminaWindow(context, options, false);
				break;
			case DialogManager.DIALOG_NEED_STAMINA:
				dialog = new NeedEnergyStaminaWindow(context, options, true);
				break;
			case DialogManager.DIALOG_MARATHON:
				dialog = new MarathonWindow(context, options);
				break;
			case DialogManager.DIALOG_AVATAR:
				dialog = new SelectAvatarDialog(context, options);
				break;
			case DialogManager.DIALOG_NEW_XMAS_TREE:
				dialog = new NewXmasTreeNeedsWindows(context, options);
				break;
			case DIALOG_BONUS_NEW_YEAR:
				dialog = new NewYearBonusWindow(context, options);
				break;		
			case DIALOG_ADS:
				dialog = new AdsWindow(context, options);
				break;	
			case DIALOG_FRIENDS:
				dialog = new SocialWindow(context);
				break;
			case DIALOG_TOP:
				// Without the player's social info, a `RegisterDialog` is built with its own new
				// options map instead of the caller's options.
				if (FriendStorage.mySocialInfo == null) {
					HashMap<String, Object> opt = new HashMap<String, Object>();
					opt.put("mode", 1);
					dialog = new RegisterDialog(context, opt);
				} else {
					dialog = new TopWindow(context, options);
				}
				break;
			case DIALOG_DAILY_BONUS:
				dialog = new DailyBonusWindow(context, options);
				break;
			case DIALOG_UNLOCK_ROOM_CONFIRM:
				dialog = new UnlockRoomConfirmWindow(context, options);
				break;
			case DIALOG_NEED_MONEY:
				dialog = new NeedMoneyWindow(context, options);
				break;
			case DIALOG_FRIEND_TAKE:
				dialog = new FriendTakeWindow(context, options);
				break;
			case DIALOG_FRIEND_FREE:
				dialog = new FriendFreeWindow(context, options);
				break;
			case DIALOG_SOCIAL_SERVICE:
				dialog = new SocialServiceWindow(context, options);
				break;
			case DIALOG_COLLECTION_GATHERED:
				dialog = new CollectionGatheredDialog(context, options);
				break;
			case DIALOG_CONFIRM:
				dialog = new ConfirmWindow(context, options);
				break;
			case DIALOG_BUY_PREREQUISITE:
				dialog = new BuyPrerequisiteWindow(context, options);
				break;
			case DIALOG_ROOM_CONFIRM:
				dialog = new UnlockRoomConfirmWindow(context, options);
				break;
			case DIALOG_BOSS_BATTLE:
				dialog = new BossBattleWindow(context, options);
				break;
			case DIALOG_BOSS_REWARD:
				dialog = new BossRewardWindow(context, options);
				break;
			case DIALOG_ACHIEV:
				dialog = new AchievWindow(context, options);
				break;
			case DIALOG_ACHIEV_MAP:
				dialog = new AchievMapWindow(context, options);
				break;
			case DIALOG_INAPP_PURCHASE:
				dialog = new InAppPurchaseWindow(context, options);
				break;
			case DIALOG_COFFER:
				dialog = new RealChestWindow(context, options);
				break;
			case DIALOG_FAIR:
				dialog = new FairWindow(context, options);
				break;
			case DIALOG_CONTEXT_SALE:
				dialog = new ContextSaleWindow(context, options);
				break;
			case DIALOG_CONTEXT_SALE_REMEMBER:
				dialog = new RememberWindow(context, options);
				break;
			case DIALOG_REAL_MONEY_PRIZE:
				dialog = new RealMoneyPrizeWindow(context, options);
				break;
			case DIALOG_ROB_ROOM:
				dialog = new RobRoomWindow(context, options);
				break;
			case DIALOG_CHEST_KEY_INFO:
				dialog = new ChestKeyInfoWindow(context, options);
				break;
		}
		return dialog;
	}
	
	/**
	 * Looks only at dialogs still waiting in the top layer's queue, not at the one on screen or at
	 * other layers, and matches on the quest id's int value.
	 */
	public boolean isQuestAlreadyInQueue(int questId) {
		for (Dialog d : layers.peek().dialogQueue) {
			if (d instanceof QuestInfoWindow) {
				if (((QuestInfoWindow)d)._questData
						.id.intValue() == questId) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Works for any id: it is true when some showing layer carries that id as its name, which
	 * happens for dialogs requested by id with the touch policy.
	 */
	public boolean isCollectionsWindowShowedAlready(int dialogId) {
		boolean result = false;
		String requestedId = String.valueOf(dialogId);
		for (Layer l : layers) {
			if (l.isShowing() && l.id.equals(String.valueOf(requestedId))) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Deprecated
	public void showDialog(Dialog d, ShowPolicy p, boolean isStopAndEngine) {
		showDialog(d, p, isStopAndEngine, false);
	}
	
	@Deprecated
	public void showDialog(Dialog d, ShowPolicy p, boolean isStopAndEngine, boolean isSlowDownEngine) {
		p.slowDownEngine = isSlowDownEngine;
		showDialog(d, p);
	}
	
	/**
	 * When the map is not ready, the dialog goes to the front of the deferred list so that
	 * `mapReady` replays it first, using a new enqueue policy.
	 */
	public void insertDialog(Dialog d) {
		if (LiquidStorage.isMapActivityReady) {
			layers.peek().insertDialog(d);
		} else {
			queueToShow.add(0, new Pair(d, ShowPolicy.getDefaultEnqueuePolicy()));
			mapListener = true;
		}
	}
	
	/**
	 * Same flow as the id-based `showDialog`, but a touch-policy dialog goes to the compatibility
	 * layer rather than a layer named after an id.
	 */
	public void showDialog(Dialog d, ShowPolicy p) {
		Log.i("DialogManager|showDialog", "Dialog class name = "+d.getClass().getName());
		
		//Don't show dialogs while the GI center is shown over the map
		if (LiquidStorage.getMapActivity() != null && GiCenterManager.isShow()) {
			return;
		}
		
		if (p == ShowPolicy.getDefaultTouchPolicy()) {
			addNewLayer(COMPATIBILITY_LAYER_ID);
		}

		if (LiquidStorage.isMapActivityReady) {
			layers.peek().show(d, p);
		} else {
			queueToShow.add(new Pair(d, p));
			mapListener = true;
		}
	}

	/**
	 * Never pops the base layer; returning false there is what ends the loop in `clearQueue`.
	 */
	private boolean removeLayer() {
		if (layers.size() > 1) {
			layers.pop();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The count is not clamped: a value below zero is logged and kept, and the event is dispatched
	 * in every case.
	 */
	private void dispatchShowEvent(GameEvents.Events evtId) {
		if (evtId == GameEvents.Events.DIALOG_HIDE) {
			amountOpenDialog--;
		} else {
			amountOpenDialog++;
		}
		if (amountOpenDialog < 0) {
			Log.e("DialogManager|dispatchShowEvent", "Amount open dialog less nul = "+amountOpenDialog);
		}
		
		
		GameEvents.dispatchEvent(evtId);
	}

	/**
	 * Pushes a layer unless the top one already has this id. For a repeated confirm request, the
	 * top layer is instead marked idle so the TOUCH check lets the new dialog through. Example:
	 * while layer "37" shows a confirm, a second `showConfirmDialog` finds "37" on top, clears
	 * `showing` and shows on the same layer.
	 */
	public void addNewLayer(String id) {	
		if (!layers.peek().id.equals(id)) {
			layers.push(new Layer(id));
		} else if (id.equals(String.valueOf(DIALOG_CONFIRM))) {
			layers.peek().setShowing(false);
		}
	}
	
	/**
	 * Dismisses only dialogs still waiting in the top layer's queue; the one on screen left that
	 * queue when it was shown. Waiting dialogs have no dismiss listener attached yet, so the queue
	 * does not advance, and both queues are then cleared together to stay in step.
	 */
	public void dismissAllDialogs(){
		for(Dialog dialog : layers.peek().dialogQueue){
			dialog.dismiss();
		}
		layers.peek().dialogQueue.clear();
		layers.peek().messageQueue.clear();
	}
}

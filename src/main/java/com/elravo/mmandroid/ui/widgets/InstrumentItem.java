/*
 * Shows one tool slot in the room's tool panel. It inflates the slot layout, loads the artikul
 * icon, shows the owned count, and sends the "+" and use buttons to the buy, info and activation
 * flows. Using a tool calls InstrumentAction.startAction and takes one unit from the count and the
 * inventory; for timed tools it also starts a Timer whose ticks write the remaining seconds back
 * into the shared BonusItem. An engine TimerHandler, registered only for artikul 4950, makes the
 * slot blink after some idle seconds, and resetAnimation returns it to idle. Dialog show and hide
 * events pause and resume both the timer and the idle count, and clearSelf must be called when the
 * slot is dropped.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.ItemInfoDialog;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.roomui.BonusItem;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.BonusesConfig;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.social.OopsWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.HashMap;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

/**
 * Holds its BonusItem by reference, so changes to count, time, isTimerRun and isDisabled made here
 * are seen by InstrumentsList when it builds the saved bonus string.
 */
public class InstrumentItem extends RelativeLayout implements View.OnClickListener, IGameEvent {

	private TextView time;
	private LinearLayout timerLayout;
	private ImageView icon;
	private TextView count;
	private Button btnAdd;
	private Button btnUse;
	private InventoryData invData = null;
	private int artikulId;

	private BonusItem bonusItem;
	/**
	 * System time in milliseconds of the last accepted "+" click; 0 means none yet.
	 * onClickBonusAdd uses it to drop repeat clicks within one second.
	 */
	private long bonusAddClicked = 0;
	private InstrumentAction bonusAction; //действие инструмента, когда используем его. 
	private Timer timer; //таймер инструмента

	private TimerHandler animationCompass = null;
	/**
	 * True while idle time is being counted, false once the slot is blinking; guarded by this
	 * item's monitor, which the engine tick and resetAnimation share.
	 */
	private boolean animationStop = true;
	/**
	 * Set while a dialog is shown so idle seconds stop adding up; volatile because the engine tick
	 * reads it on the engine's update thread.
	 */
	private volatile boolean animationTimerPause = false;
	/**
	 * Idle seconds summed from 0.3 s ticks; once the sum is over 5, blinking starts.
	 */
	private float secondsSleep = 0.0f;
	/**
	 * Which of the two backgrounds the blink set last; flipped on each blink tick.
	 */
	private boolean btnUseHovered = false;

	public InstrumentItem(Context context, BonusItem bonus) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.instruments_item, this);

		time = (TextView) findViewById(R.id.instrumentTime);
		timerLayout = (LinearLayout) findViewById(R.id.instrumentTimeLayout);
		icon = (ImageView) findViewById(R.id.instrumentIcon);
		count = (TextView) findViewById(R.id.instrumentQuantity);
		btnAdd = (Button) findViewById(R.id.instrumentAdd);
		btnUse = (Button) findViewById(R.id.instrumentUse);

		timerLayout.setVisibility(View.INVISIBLE);

		btnAdd.setOnClickListener(this);
		btnUse.setOnClickListener(this);

		bonusItem = bonus;

		// On full-HD screens the "+" button is forced to 26 x 26 px.
		if (LiquidStorage.isFullHD()) {
			RelativeLayout.LayoutParams lp = (LayoutParams) btnAdd
					.getLayoutParams();
			lp.width = 26;
			lp.height = 26;
		}

		// initInstrument must run before runAnimationCompas, since it sets artikulId and
		// bonusItem.isDisabled, which the animation check reads.
		initInstrument();
		runAnimationCompas();
	}

	private void initInstrument() {
		updateCount();
		count.setTypeface(MapActivity.fgMediumCond);
		time.setTypeface(MapActivity.fgMediumCond);

		artikulId = bonusItem.getArtikulId();
		// invData may be null here; onClickBonusAdd and doInstrumentUse both check for that.
		invData = InventoryStorage.getItem(artikulId);
		bonusAction = new InstrumentAction(bonusItem);

		//выключать, если его можно использовать только ночью
		setDisabledInDay();

		// в этом месте не будет проверки существования артикула или нет
		LoaderImageView.LoaderImageViewToExist(icon,
				ArtikulStorage.getArtikul(artikulId).getFullFileName());

		// Dialog events pause and resume the tool timer and the idle animation; see onGameEvent.
		GameEvents.addListener(GameEvents.Events.DIALOG_SHOW, this);
		GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, this);

		// Only artikul 4950 reacts to found room items, by restarting its idle count.
		if (artikulId == 4950) {
			GameEvents.addListener(GameEvents.Events.ROOM_ITEM_WAS_FOUND, this);
		}
	}

	/**
	 * Must be called before the slot is discarded: it unregisters the engine handler, stops the
	 * timer and removes all three listeners, including ROOM_ITEM_WAS_FOUND for artikuls that never
	 * added it.
	 */
	public void clearSelf() {
		if (animationCompass != null) {
			GameObjectManager.get().getEngine()
					.unregisterUpdateHandler(animationCompass);
		}

		if (timer != null) {
			timer.stop();
		}

		GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, this);
		GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, this);
		GameEvents.removeListener(GameEvents.Events.ROOM_ITEM_WAS_FOUND, this);
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// While a dialog is open, the idle count is frozen and the tool timer paused; hiding the
		// dialog clears the idle count again and restarts the timer.
		if (eventType == GameEvents.Events.DIALOG_SHOW) {
			animationTimerPause = true;
			this.resetAnimation();

			if (timer != null) {
				timer.pause();
			}
		} else if (eventType == GameEvents.Events.DIALOG_HIDE) {
			animationTimerPause = false;
			resetAnimation();
			if (timer != null) {
				timer.start();
			}
		} else if (eventType == GameEvents.Events.ROOM_ITEM_WAS_FOUND) {
			resetAnimation();
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons do nothing once the room has a finish result.
		if (!GameObjectManager.get().getRoomGameObj().finishRoomResult
				.isEmpty()) {
			return;
		}

		switch (v.getId()) {
		// The "+" button is ignored during the tutorial and while the tool is disabled.
		case R.id.instrumentAdd: {
			// if is tutorial return
			if (!TutorialManager.getInstance().inTutorial()
					&& !bonusItem.isDisabled) {
				onClickBonusAdd();
			}
			break;
		}

		case R.id.instrumentUse: {
			if (LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM) {
				// In the tutorial only artikuls 4950 and 10061 can be used, even when disabled;
				// outside it any enabled tool can. The two conditions exclude each other, so
				// onClickBonusUse runs at most once per click.
				if (TutorialManager.getInstance().inTutorial()
						&& (artikulId == 4950 || artikulId == 10061)) {
					onClickBonusUse();
				}
				if (!TutorialManager.getInstance().inTutorial()
						&& !bonusItem.isDisabled) {
					onClickBonusUse();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows the countdown and starts a new Timer from bonusItem.time. Each tick stores the
	 * remaining seconds in bonusItem.time; at the end the timer stops, the tool action is stopped
	 * and the countdown is hidden.
	 */
	private void checkForEnableTimer() {
		// инструмент включили, запускаем таймер
		timerLayout.setVisibility(View.VISIBLE);
		bonusItem.isTimerRun = true;
		timer = new Timer(bonusItem.time, false, new Timer.OnTimerTimeOutListener() {

			@Override
			public void onTimeOut(int second) {
				// Keeping bonusItem.time current lets getActiveBonusesString save the remaining
				// time.
				bonusItem.time = second;
				updateTimer(second);
			}

			@Override
			public void onTimeEnd(int seconds) {
				bonusItem.isTimerRun = false;
				timer.stop();
				if (bonusAction != null)
					bonusAction.stopAction(); // окончание действия инструмента
				timerLayout.setVisibility(View.INVISIBLE);
			}
		});
		timer.start();
	}

	/**
	 * Update time in view
	 * 
	 * @param seconds
	 *            new value
	 */
	private void updateTimer(final int seconds) {
		// post runs the text change on the view's UI thread, so timer callbacks can call this
		// method.
		time.post(new Runnable() {

			@Override
			public void run() {
				time.setText(Integer.toString(seconds));
			}
		});
	}

	/**
	 * Update count in view
	 */
	private void updateCount() {
		count.post(new Runnable() {

			@Override
			public void run() {
				// Text is " x" followed by BonusItem.getCountForView().
				count.setText(" x" + bonusItem.getCountForView());
			}
		});
	}

	/**
	 * Когда нажимаем на "+"
	 */
	private void onClickBonusAdd() {
		long millis = MiscFuncs.getSystemTimeInMillis();
		// One-second debounce: with a click accepted at 10000 ms, a click at 10800 is ignored and
		// one at 11000 is accepted.
		if (bonusAddClicked <= 0 || ((millis - bonusAddClicked) >= 1000)) {
			bonusAddClicked = millis;
			resetAnimation();
			// With no inventory record, a zero-filled one for this artikul is built so the info
			// dialog always gets an item.
			if (invData == null) {
				invData = new InventoryData(0, artikulId, 0, 0, 0L,
						MiscFuncs.getSystemTime(), 0);
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("item", invData);
			// The use callback is offered only inside a room; it runs the same path as the use
			// button and reports success back to the dialog.
			if (LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM) {
				map.put("listener", new ItemInfoDialog.OnUseItemListener() {

					@Override
					public void onItemUse(ItemInfoDialog dialog,
							InventoryData item, ItemInfoDialog.OnUseItemListenerResult result) {
						onClickBonusUse();
						if (result != null) {
							result.onItemUseResult(true);
						}
					}
				});
			}
			map.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {

				@Override
				public boolean onItemBuy(BonusItemInfoDialog dialog,
						ArtikulData artikul) {
					// The purchase result comes through a callback that refreshes the count again;
					// the updateCount call here only reposts the current value.
					doInstrumentAddNew();
					updateCount();
					return true;
				}
			});

			map.put("listenerToInviteFriends", new BonusItemInfoDialog.OnInviteFriendsListener() {

				@Override
				public boolean onInviteFriends(BonusItemInfoDialog dialog,
						ArtikulData artikul) {
					doInviteFriends();
					return true;
				}
			});
			map.put("instrument", true);

			// A new dialog layer named after this class is opened before each dialog shown from
			// this slot.
			DialogManager.getInstance().addNewLayer(
					InstrumentItem.class.getName());
			DialogManager.getInstance().showDialog(
					DialogManager.DIALOG_ITEM_INFO_MORE, map,
					DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}

	/**
	 * Восстановление бонуса
	 * 
	 * @param artikul
	 * @param time
	 */
	public void restoreBonus(int artikul, int time) {
		// Every slot receives every saved entry, so only the slot whose artikul matches restores
		// it. The action is started directly, without the count, usingNow or withoutTimeBonus
		// checks of onClickBonusUse and without taking a unit, and the countdown resumes from the
		// saved seconds.
		if (bonusItem.getArtikulId() == artikul) {
			bonusAction.startAction();
			bonusItem.time = time;
			bonusItem.isTimerRun = true;
			// сделать видимым таймер и включить таймер
			checkForEnableTimer();
		}
	}

	/**
	 * Когда нажимаем на кнопку "Использовать" в панели инструментов
	 */
	private void onClickBonusUse() {
		// With no units left outside the tutorial, the "+" dialog opens instead; in the tutorial
		// with no units, nothing happens.
		if (bonusItem.getCount() <= 0
				&& TutorialManager.getInstance().inTutorial() == false) {
			onClickBonusAdd();
		} else if (bonusItem.getCount() > 0) {

			// An artikul already in InstrumentAction.usingNow is refused with the "alreadyUsed"
			// message.
			if (InstrumentAction.usingNow.contains(artikulId) == false) {
				int res = bonusAction.startAction();
				// A non-negative result counts as success; -2 shows "alreadyUsed", and any other
				// negative result is ignored.
				if (res >= 0) {
					// Artikuls listed in BonusesConfig.withoutTimeBonus get no countdown.
					if (BonusesConfig.withoutTimeBonus.contains(artikulId) == false) {
						checkForEnableTimer();
					}
					// прочие изменения вида один раз, что бы активировать
					// инструмент
					SoundManager.playFX("Music_Toolapplicationinaroom");
					doInstrumentUse();

					// учёт использованных бонусов
					if (InventoryStorage.usedItems.containsKey(String
							.valueOf(artikulId))) {
						// Per-artikul use counter keyed by the artikul id as a string: the first
						// use of artikul 7 stores "7" with 1, and the next raises it to 2.
						InventoryStorage.usedItems.put(
								String.valueOf(artikulId),
								InventoryStorage.usedItems.get(String
										.valueOf(artikulId)) + 1);
					} else {
						InventoryStorage.usedItems.put(
								String.valueOf(artikulId), 1);
					}
				}

				if (res == -2) {
					showOopsWindow(Lang.text("alreadyUsed"));
				}
			} else {
				showOopsWindow(Lang.text("alreadyUsed"));
			}
		}
	}

	private boolean doInstrumentAddNew() {
		// Requests one unit of this artikul. On result 1 the local count goes up by one and
		// invData is read again from the inventory; otherwise only the error is logged. The method
		// returns true in every case.
		BuyCommandData data = new BuyCommandData(artikulId, 1, true);
		BuyListCommand cmd = new BuyListCommand();
		cmd.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), data,
				new BuyListCommand.BuyResultNew() {
					@Override
					public void getBuyResult(
							BuyListCommand.BuyListCommandResult result) {
						if (result.result == 1) {
							bonusItem.addCount(1);
							invData = InventoryStorage.getItem(artikulId);
							updateCount();
						} else {
							if (result.error != null) {
								Log.w("BonusArrayAdapter", "Buy error:"
										+ result.error);
							}
						}
					}
				});

		return true;
	}

	/**
	 * Отжимаем инструмент
	 */
	public void doInstrumentUse() {
		// Takes one unit from the BonusItem. If an inventory record exists, it also removes one
		// from the inventory through an artifacts_del collection and reads invData again.
		bonusItem.addCount(-1);

		updateCount();

		if (invData != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("artifacts_del", Artifact.artifact_remove(
					invData.artikulId, 1, 0));

			if (params.get("artifacts_del") != null) {
				new InventoryCollection(params).addToInventory(true);
				invData = InventoryStorage.getItem(artikulId);
			}
		}
		// Resetting after use restarts the idle count before blinking.
		resetAnimation();
	}

	private void doInviteFriends() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		UserSocialInfoData socialInfo;
		socialInfo = UserStorage.getSocialInfo();

		// A user with a non-zero social id goes straight to the friends dialog; otherwise the
		// register dialog opens in mode 1 and queues the friends dialog once names change.
		if (socialInfo != null && socialInfo.id != 0) {
			DialogManager.getInstance().addNewLayer(
					InstrumentItem.class.getName());
			DialogManager.getInstance().showDialog(
					DialogManager.DIALOG_FRIENDS,
					map,
					DialogManager.ShowPolicy.getDefaultTouchPolicy());
		} else {
			map.put("mode", 1);
			map.put("listener", new RegisterDialog.OnNamesChangeListener() {
				@Override
				public void onNamesChanged() {
					DialogManager.getInstance().showDialog(
							DialogManager.DIALOG_FRIENDS,
							null,
							DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			});

			DialogManager.getInstance().addNewLayer(
					InstrumentItem.class.getName());
			DialogManager.getInstance().showDialog(
					DialogManager.DIALOG_REGISTER, map,
					DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}

	// Ошибка при использовании бонуса
	private void showOopsWindow(String text) {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("message", text);
		OopsWindow oopsWindow = new OopsWindow(getContext(), options);
		DialogManager.getInstance().addNewLayer(InstrumentItem.class.getName());
		DialogManager.getInstance().showDialog(oopsWindow,
				DialogManager.ShowPolicy.getDefaultTouchPolicy());
	}

	// выключать, в случае если есть проверки
	private void setDisabledInDay() {
		// Artikuls 4853, 4856 and 5657 are disabled when in a room outside night mode, showing the
		// disabled background and a transparent use button. Every other case keeps the normal
		// backgrounds. The result goes into bonusItem.isDisabled, which click handling and the
		// animation read.
		boolean isDisableInDay = false;
		switch (artikulId) {
		case 4853:
		case 4856:
		case 5657: {
			isDisableInDay = LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM
					&& !RoomContainer.nightMode;
			if (isDisableInDay) {
				// ставим фон disabled
				setBackgroundResource(R.drawable.instruments_item_disabled_background);
				findViewById(R.id.instrumentUse).setBackgroundColor(
						LiquidStorage.getActivity().getResources()
								.getColor(android.R.color.transparent));
			} else {
				// ставим фоновую картинку
				setBackgroundResource(R.drawable.instruments_item_background);
				findViewById(R.id.instrumentUse).setBackgroundResource(
						R.drawable.instruments_item_background_selector);
			}
			break;
		}
		default: {
			// ставим фоновую картинку
			setBackgroundResource(R.drawable.instruments_item_background);
			findViewById(R.id.instrumentUse).setBackgroundResource(
					R.drawable.instruments_item_background_selector);
			break;
		}
		}
		bonusItem.isDisabled = isDisableInDay;
	}

	/**
	 * Registers the blink handler with the engine only for artikul 4950, outside the tutorial and
	 * when the tool is not disabled.
	 */
	public void runAnimationCompas() {
		if (!TutorialManager.getInstance().inTutorial()) {
			if (!bonusItem.isDisabled) {
				if (artikulId == 4950) {
					GameObjectManager
							.get()
							.getEngine()
							.registerUpdateHandler(getAnimationCompass());
				}
			}
		}
	}

	// анимация для компаса
	private TimerHandler getAnimationCompass() {
		if (animationCompass == null) {
			Handler h = new Handler(Looper.getMainLooper());
			// Fires every 0.3 s and repeats. While idle and not paused, it sums elapsed seconds:
			// 16 ticks give 4.8 and 17 give 5.1, which is over 5, so the 18th tick starts
			// blinking, and each later tick flips the background.
			animationCompass = new TimerHandler(0.3f, true,
					new ITimerCallback() {

						@Override
						public void onTimePassed(
								final TimerHandler timerHandler) {
							synchronized (InstrumentItem.this) {
							if (animationStop) {
								if (!animationTimerPause) {
									secondsSleep += timerHandler
											.getTimerSeconds();
									if (secondsSleep > 5.0f) {
										animationStop = false;
									}
								}
							} else {
								// Background changes are posted to the main looper because the
								// tick runs on the engine's update thread.
								h.post(new Runnable() {
									@Override
									public void run() {
										btnUseHovered = !btnUseHovered;
										if (btnUseHovered) {
											setBackgroundResource(R.drawable.instruments_item_background2);
										} else {
											setBackgroundResource(R.drawable.instruments_item_background);
										}
									}
								});
							}
							}
						}
					});
		}
		return animationCompass;
	}

	// сбросить анимацию
	private void resetAnimation() {
		// Clearing under the same lock as the tick stops blinking and restarts the 5 s idle count.
		// The background is then set on the main thread to the disabled or normal image, which
		// undoes any blink frame.
		synchronized (this) {
			animationStop = true;
			secondsSleep = 0.0f;
		}
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				setBackgroundResource(bonusItem.isDisabled
						? R.drawable.instruments_item_disabled_background
						: R.drawable.instruments_item_background);
			}
		});
	}
}

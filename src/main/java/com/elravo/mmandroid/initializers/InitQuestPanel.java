/*
 * Keeps a scrollable side panel of quest icons in step with the user's unfinished quests. A single
 * shared instance is set up by init for each map activity and then rebuilt on every
 * UPDATE_USER_QUESTS event. Each rebuild runs on the single-thread executor: it prunes arr of
 * finished, expired, blocked, missing or wrong-location quests, adds icons for newly eligible
 * ones, and records the changes in a QuestPanelUpdater, which applies them to the views on the UI
 * thread. Each icon's marker, hint text and timer follow its item view type, and a quest ready to
 * finish raises a QuestInfoWindow, either queued at once or held until showFinQuestsWindows.
 */
package com.elravo.mmandroid.initializers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.ViewQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.ImagePreloader;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.roomui.QuestPanelIcon;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InitQuestPanel implements IGameEvent, View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Runs the panel rebuild passes one at a time, in submission order, off the UI thread; their
	 * view changes are posted back to the UI thread.
	 */
	public static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Activity the views were looked up in; init compares it with the current activity to detect a
	 * new map screen.
	 */
	private Context context = null;
	private ScrollView scroll = null;
	private ViewGroup holder = null;
	private LayoutInflater inflater = null;
	private LiquidStorage.STATES prevSate = LiquidStorage.STATES.ON_MAP;
	/**
	 * Marker kinds passed to setIcon; any value other than question or exclamation hides the
	 * marker.
	 */
	private static final int ICON_NONE = 0;
	private static final int ICON_QUESTION = 1;
	private static final int ICON_EXCLAMATION = 2;
	private static InitQuestPanel instance;
	/**
	 * Icons currently in the panel, newest first, because new icons are inserted at index 0;
	 * openQuestWindow indexes into this order.
	 */
	private ArrayList<QuestPanelIcon> arr;
	/**
	 * Set when an image reload is asked for while in a room; the next UPDATE_USER_QUESTS event
	 * performs the reload.
	 */
	private static boolean needToRedraw = false;

	/**
	 * Finish windows created while the player is neither on the map nor viewing a friend-visible
	 * quest on another player's map; showFinQuestsWindows enqueues and empties them.
	 */
	private ArrayList<QuestInfoWindow> questsFinishedWindows = new ArrayList<QuestInfoWindow>();

	/**
	 * Creates the shared instance on the first call; the constructor captures whichever activity
	 * is current at that moment.
	 */
	public static InitQuestPanel getInstance() {
		if (instance == null) {
			instance = new InitQuestPanel();
		}
		return instance;
	}

	private InitQuestPanel() {
		context = LiquidStorage.getActivity();
	}

	/**
	 * Runs once for each map activity, guarded by arr being null and by the activity it was built
	 * on. It only preloads icon images. Icons enter arr on the first UPDATE_USER_QUESTS event.
	 */
	public void init() {
		// A new activity means the held scroll, holder and inflater belong to an old screen, so
		// everything is rebuilt; the old icons are detached from the second timer and arr is
		// replaced by an empty list.
		if (arr == null || context != LiquidStorage.getActivity()) {
			context = LiquidStorage.getActivity();
			if (arr != null) {
				for (QuestPanelIcon old : arr) {
					GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, old);
				}
			}
			arr = new ArrayList<QuestPanelIcon>();
			QuestPanelIcon qpi;
			ArrayList<String> questImagesTmpArr = new ArrayList<String>();
			// Repeats the filtering used when icons are added, but only to collect icon names for
			// preloading; the icons built here are discarded.
			for (UserQuestData quest : UserQuestData.UserQuestDataStorage
					.getInstance().all()) {
				if (quest.status != Quest.QUEST_STATUS_FIN) {
					qpi = new QuestPanelIcon(quest);
					if (qpi._questData == null || qpi._userQuestData == null)
						continue;
					if (qpi.myQuestLimitedByTime() && qpi.getLeftSeconds() < 0)
						continue;
					if (qpi.isBlockGroupContent())
						continue;
					questImagesTmpArr.add(qpi.getQuestIconName());
				}
			}

			ImagePreloader.getInstance().preload(questImagesTmpArr);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			scroll = (ScrollView) (((Activity) context)
					.findViewById(R.id.quests_list));
			MiscFuncs.scaleAll(scroll);

			// Margins are in pixels: on full HD the panel is pulled 100 px up and kept 100 px from
			// the right, with a bottom margin of 850 on extra full HD and 410 otherwise.
			if (LiquidStorage.isFullHD()) {
				ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) scroll
						.getLayoutParams();
				if (LiquidStorage.isExtraFullHD()) {
					param.topMargin = -100;
					param.bottomMargin = 850;
					param.rightMargin = 100;
				} else {
					param.topMargin = -100;
					param.bottomMargin = 410;
					param.rightMargin = 100;
				}
				scroll.setLayoutParams(param);
			}
			holder = (ViewGroup) (((Activity) context)
					.findViewById(R.id.quest_holder));

			// two invisible placeholders; quest icons are inserted after them
			View invisQuestIcon = inflater.inflate(R.layout.quest_item, holder,
					false);
			invisQuestIcon.setVisibility(View.INVISIBLE);
			holder.addView(invisQuestIcon);

			invisQuestIcon = inflater.inflate(R.layout.quest_item, holder,
					false);
			invisQuestIcon.setVisibility(View.INVISIBLE);
			holder.addView(invisQuestIcon);

			(((Activity) context).findViewById(R.id.status_panel))
					.bringToFront();

			// onTouch consumes touches on the holder while the tutorial is active.
			holder.setOnTouchListener(this);

			// Only registers for UPDATE_USER_QUESTS; no icon exists until that event arrives.
			execute();
		}
	}

	/**
	 * True when the state changed, except for switches between ON_MAP and ON_OUTDOOR_MAP, which
	 * count as the same state.
	 */
	private boolean checkState() {
		return (LiquidStorage.currentState != prevSate
				&& !(LiquidStorage.currentState == LiquidStorage.STATES.ON_MAP && prevSate == LiquidStorage.STATES.ON_OUTDOOR_MAP) && !(LiquidStorage.currentState == LiquidStorage.STATES.ON_OUTDOOR_MAP && prevSate == LiquidStorage.STATES.ON_MAP));
	}

	public final void showOnlyFriendQuests() {
		if (LiquidStorage.getActivity() != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Runs on the executor, so it is ordered after any pending rebuild pass; icons
					// without QUEST_FLAG_SHOW_FRIEND leave arr here, and their views leave the
					// holder later on the UI thread.
					Iterator<QuestPanelIcon> iter = arr.iterator();

					QuestPanelUpdater updater = new QuestPanelUpdater();
					while (iter.hasNext()) {
						QuestPanelIcon qpi = iter.next();
						if ((qpi._questData.flags & Quest.QUEST_FLAG_SHOW_FRIEND) == 0) {
							GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, qpi);
							updater.listToRemove.add(qpi);
							iter.remove();
						}
					}
					updater.update(false);
				}
			});
		}
	}

	public final void showAllUserQuests() {
		if (LiquidStorage.getActivity() != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					QuestPanelUpdater updater = new QuestPanelUpdater();
					QuestPanelIcon qpi;
					for (UserQuestData quest : UserQuestData.UserQuestDataStorage
							.getInstance().all()) {
						if (quest.status != Quest.QUEST_STATUS_FIN) {
							boolean add = true;
							// Matches by object identity with the stored UserQuestData, so an icon
							// built from a different object for the same quest does not count as
							// present.
							for (QuestPanelIcon q : arr) {
								if (q != null && q._userQuestData == quest) {
									add = false;
									updater.listToUpdate.add(q);
								}
							}

							if (add) {
								qpi = new QuestPanelIcon(quest);
								// A time-limited quest with zero or fewer seconds left, or a
								// blocked quest, gets no icon.
								if (qpi.myQuestLimitedByTime()
										&& qpi.getLeftSeconds() <= 0
										|| qpi.isBlockGroupContent())
									continue;
								// Inserted at the front so arr stays newest first, matching the
								// holder order that addQuestIcon produces.
								arr.add(0, qpi);

								updater.listToAdd.add(qpi);
								Log.d("InitQuestPanel.onevent",
										"add quest "
												+ Lang.text(arr.get(0)._questData.title));
							}
						}
					}
					// Icons already shown stay attached and are refreshed; new icons are added.
					updater.update(false);
				}
			});
		}
	}

	private void execute() {
		GameEvents.addListener(GameEvents.Events.UPDATE_USER_QUESTS, this);
	}

	/**
	 * The index argument is not read; every view goes in at holder position 2, just after the two
	 * placeholders, so the latest add appears on top. Example: adding A then B leaves B at 2 and A
	 * at 3, the same order as arr after two add(0, ...) calls.
	 */
	private void addQuestIcon(final QuestPanelIcon icon, final int index) {
		if (icon.view == null)
			icon.view = inflater.inflate(R.layout.quest_item, holder, false);
		ImageView img = (ImageView) icon.view.findViewById(R.id.questIcon);
		ImageView bkg = (ImageView) icon.view
				.findViewById(R.id.quest_item_bkg_magnifier);

		Bitmap bitmap = ImagePreloader.getInstance().get(icon.getQuestIconName());
		if (bitmap != null) {
			// 160 is the baseline density, so the ImageView scales the bitmap to the screen
			// density.
			bitmap.setDensity(160);
			img.setImageBitmap(bitmap);
		}

		// onClick reads the icon back from this tag; the background view gets no tag here.
		img.setTag(icon);
		img.setOnClickListener(instance);
		bkg.setOnClickListener(instance);

		holder.addView(icon.view, 2);

		this.updateIcon(icon);
	}

	private void removeQuestIcon(final QuestPanelIcon icon) {
		holder.removeView(icon.view);
	}

	/**
	 * Sets the status line's text and color, then hideHint starts the exit animation straight
	 * away, and the line is made invisible when that animation ends.
	 */
	private void showHint(String text, QuestPanelIcon icon) {
		Log.d("QuestArrayAdapter", "Showing hint " + text);
		if (icon == null || icon.view == null)
			return;
		TextView stat = (TextView) icon.view.findViewById(R.id.quest_text_stat);
		stat.setTypeface(MapActivity.fgDemiCond);
		// The size is in raw pixels, so it is not scaled by screen density.
		stat.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
		stat.setText(text);
		// Only the completion hint is green; the start and update hints are yellow.
		if (text.equals(Lang.text("qsign_complete"))) {
			stat.setTextColor(Color.rgb(61, 251, 90));
		} else {
			stat.setTextColor(Color.rgb(255, 255, 93));
		}
		hideHint(icon);
	}

	private void hideHint(QuestPanelIcon icon) {
		final Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.quest_text_exit);
		final TextView stat = (TextView) icon.view
				.findViewById(R.id.quest_text_stat);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				stat.setVisibility(ImageView.INVISIBLE);
			}
		});
		stat.startAnimation(anim);
	}

	/**
	 * Only the question marker is animated; the exclamation marker is static.
	 */
	private void setIcon(final QuestPanelIcon icon, final int iconType) {
		final ImageView new_or_fin = (ImageView) icon.view
				.findViewById(R.id.quest_new_or_fin);

		switch (iconType) {
		case ICON_QUESTION:
			new_or_fin.setImageResource(R.drawable.quests_side_question);
			new_or_fin.setVisibility(ImageView.VISIBLE);

			final AnimationSet scaleAnim = (AnimationSet) AnimationUtils
					.loadAnimation(context, R.anim.quest_staticon_anim);
			scaleAnim.reset();

			// restart the animation each time it ends so it loops
			scaleAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					scaleAnim.reset();
					new_or_fin.startAnimation(scaleAnim);
				}
			});

			new_or_fin.startAnimation(scaleAnim);
			break;

		case ICON_EXCLAMATION:
			new_or_fin.setImageResource(R.drawable.quests_side_exclamation);
			new_or_fin.setVisibility(ImageView.VISIBLE);
			break;
		default:
			new_or_fin.setVisibility(ImageView.INVISIBLE);
			break;
		}
	}

	/**
	 * Drives an icon's look from getItemViewType: bit 0x8000 toggles the timer line and a
	 * second-timer listener, and the remaining bits pick the case. Example: 0x8004 shows the timer
	 * and, masked to 4, the question marker and finish window; 2 hides the timer and shows the
	 * exclamation marker.
	 */
	private void updateIcon(final QuestPanelIcon icon) {
		int type;
		boolean hinting = false;

		// Icons without a view are skipped; the status line starts hidden on each call, and only a
		// hint writes to it.
		if (icon.view != null) {
			icon.view.findViewById(R.id.quest_text_stat).setVisibility(View.INVISIBLE);
		} else {
			return;
		}

		type = icon.getItemViewType();

		// 0x8000 marks a time-limited quest
		if ((type & 0x8000) != 0) {
			icon.view.findViewById(R.id.quest_item_timer_text).setVisibility(View.VISIBLE);

			GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, icon);
		} else {
			icon.view.findViewById(R.id.quest_item_timer_text).setVisibility(View.GONE);
		}

		// prevState stores the full type, timer bit included, so any change, even of that bit
		// alone, triggers a hint; the removal pass resets it to -1, so a re-added icon hints
		// again.
		if (icon._userQuestData.prevState != type) {
			Log.d("InitQuestPanel", String.format(
					"changed quest %s type = %d (was %d)",
					Lang.text(icon._questData.title), type,
					icon._userQuestData.prevState));
			hinting = true;
			icon._userQuestData.prevState = type;
		}

		boolean hasAlready;
		switch (type & ~0x8000) {
		case 1:
			setIcon(icon, ICON_EXCLAMATION);
			// show tipa "start quest now!"
			if (hinting)
				showHint(Lang.text("qsign_start"), icon);
			break;
		case 2:
			setIcon(icon, ICON_EXCLAMATION);
			// show tipa "update your progress"
			if (hinting)
				showHint(Lang.text("qsign_update"), icon);
			break;
		case 4:
			setIcon(icon, ICON_QUESTION);
			// show tipa "finish quest now!"

			hasAlready = QuestInfoWindow.finishQuestIds
					.contains(icon._questData.id);
			// updateIcon runs on every rebuild for each refreshed icon, so a finish window is made
			// only if the quest id is neither in QuestInfoWindow.finishQuestIds nor matched by a
			// window held in questsFinishedWindows.
			for (QuestInfoWindow qiw : questsFinishedWindows) {
				if (qiw._questData.id.intValue() == icon._userQuestData.questId) {
					hasAlready = true;
					break;
				}
			}

			if (!hasAlready) {
				QuestInfoWindow questInfoWindow = new QuestInfoWindow(
						LiquidStorage.getActivity(), icon._userQuestData);
				questInfoWindow.setCanceledOnTouchOutside(true);

				// Shown through the dialog queue on the map, or on another player's map for
				// friend-visible quests, unless DialogManager already queues this quest; anywhere
				// else the window is held for showFinQuestsWindows.
				if (LiquidStorage.isOnMap()
						|| (LiquidStorage.isOtherPlayer() && (icon._questData.flags & Quest.QUEST_FLAG_SHOW_FRIEND) != 0)) {
					if (!DialogManager.getInstance().isQuestAlreadyInQueue(
							icon._questData.id.intValue())) {
						DialogManager.getInstance().showDialog(
								questInfoWindow,
								DialogManager.ShowPolicy
										.getDefaultEnqueuePolicy());
					}
				} else {
					questsFinishedWindows.add(questInfoWindow);
				}
			}
			if (hinting)
				showHint(Lang.text("qsign_complete"), icon);
			break;
		default:
			setIcon(icon, ICON_NONE);
			icon.view.findViewById(R.id.quest_text_stat).setVisibility(
					View.INVISIBLE);
			break;
		}
	}

	/**
	 * Enqueues every held finish window with the default enqueue policy and then starts a fresh
	 * empty list; with nothing held it does nothing.
	 */
	public void showFinQuestsWindows() {
		if (!questsFinishedWindows.isEmpty()) {
			for (QuestInfoWindow quest_info_window : questsFinishedWindows) {
				DialogManager.getInstance().showDialog(quest_info_window,
						DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
			}
			questsFinishedWindows.clear();
			questsFinishedWindows = null;
			questsFinishedWindows = new ArrayList<QuestInfoWindow>();
		}
	}

	/**
	 * Set before a rebuild pass is submitted and cleared in that pass's finally block; events
	 * arriving in between are dropped rather than queued, so at most one pass is pending.
	 */
	private boolean onGameEventUpdateUserQuests = false;

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		Log.d("InitQuestPanel.Event", eventType.toString());

		if (eventType.equals(GameEvents.Events.UPDATE_USER_QUESTS)) {
			// Performs an image reload that onImagePackLoaded deferred while in a room.
			if (needToRedraw) {
				needToRedraw = false;
				onImagePackLoaded();
			}
			if (LiquidStorage.getCurrentActivity() == null
					|| onGameEventUpdateUserQuests) {
				return;
			}

			onGameEventUpdateUserQuests = true;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					QuestPanelUpdater updater = new QuestPanelUpdater();
					try {
						boolean finished, expired, blocked, missing;
						QuestPanelIcon q;

						boolean onCellar = LiquidStorage.isOnCellarMap();

						// Removal pass. After arr.remove the next icon shifts down to index i, so
						// i-- makes the loop look at it. Example: with [A, B, C] and A removed at
						// i=0, B moves to 0, i becomes -1 and then 0 again.
						for (int i = 0; i < arr.size(); i++) {
							q = arr.get(i);
							finished = (q._userQuestData.status == Quest.QUEST_STATUS_FIN);
							expired = (q.myQuestLimitedByTime() && q
									.getLeftSeconds() < 0);
							blocked = q.isBlockGroupContent();
							missing = UserQuestData.UserQuestDataStorage
									.getInstance().itemByUniqueIndex(
											Integer.valueOf(q._userQuestData.questId)) == null;
							boolean wrongLocation = false;

							boolean isCommonQuest = q._questData.isAll();
							boolean isCellarQuest = q._questData.isCellar();

							// Quests flagged for all locations always fit; others must match the
							// map kind. Example: on a cellar map a non-cellar, non-common quest is
							// in the wrong location; off the cellar map a cellar quest is.
							if (!isCommonQuest
									&& ((onCellar && !isCellarQuest) || (!onCellar && isCellarQuest))) {
								wrongLocation = true;
							}

							if (finished || expired || blocked || missing
									|| wrongLocation) {
								Log.d("InitQuestPanel.onevent",
										"remove quest "
												+ Lang.text(q._questData.title)
												+ q._userQuestData.status + " "
												+ q._userQuestData.id + " "
												+ finished + " " + expired
												+ " " + blocked + " " + missing
												+ " onCellar = " + onCellar
												+ " isCelalrQuest = "
												+ isCellarQuest);
								GameEvents
										.removeListener(
												GameEvents.Events.UPDATE_SECOND_TIMER,
												q);
								updater.listToRemove.add(q);
								arr.remove(q);
								i--;
								q._userQuestData.prevState = -1;
								continue;
							}
						}

						// Addition pass over all stored unfinished quests; a quest that is already
						// shown is matched by questId and queued for a refresh instead.
						for (UserQuestData quest : UserQuestData.UserQuestDataStorage
								.getInstance().all()) {
							if (quest.status != Quest.QUEST_STATUS_FIN) {
								QuestPanelIcon qpi;
								boolean add = true;
								for (QuestPanelIcon q1 : arr) {
									if (q1 != null
											&& q1._userQuestData.questId == quest.questId) {
										add = false;
										updater.listToUpdate.add(q1);
									}

									boolean isCommonQuest = q1._questData.isAll();
									boolean isCellarQuest = q1._questData.isCellar();

									if (!isCommonQuest && onCellar && !isCellarQuest
											|| !onCellar && isCellarQuest) {
										add = false;
									}
								}

								// While another player is being viewed, quests with no QuestData
								// or without QUEST_FLAG_SHOW_FRIEND get no new icon.
								if (LiquidStorage.isOtherPlayer()
										&& (QuestData.QuestDataStorage.getInstance().getData(
												Integer.valueOf(quest.questId)) == null
										|| ((QuestData.QuestDataStorage
												.getInstance().getData(
														Integer.valueOf(quest.questId))).flags & Quest.QUEST_FLAG_SHOW_FRIEND) == 0)) {
									add = false;
								}

								if (add) {
									qpi = new QuestPanelIcon(quest);
									if (qpi._questData == null)
										continue;

									boolean isCommonQuest = qpi._questData.isAll();
									boolean isCellarQuest = qpi._questData.isCellar();

									if (!isCommonQuest && onCellar && !isCellarQuest
											|| !onCellar && isCellarQuest) {
										continue;
									}

									// Uses <= 0 while the removal pass uses < 0, so a quest with
									// exactly 0 seconds left keeps an icon it already has but gets
									// no new one.
									if (qpi.myQuestLimitedByTime()
											&& qpi.getLeftSeconds() <= 0
											|| qpi.isBlockGroupContent()) {
										continue;
									}

									arr.add(0, qpi);

									Log.d("InitQuestPanel.onevent",
											"add quest "
													+ Lang.text(qpi._questData.title));

									updater.listToAdd.add(qpi);
								}
							}
						}

						updater.update(false);
					} catch (Exception e) {
						// After a failure the changes gathered so far are still pushed, so the
						// views of icons already taken out of arr leave the holder.
						e.printStackTrace();
						updater.update(false);
					} finally {
						onGameEventUpdateUserQuests = false;
					}
				}
			});
		}
	}

	/**
	 * Collects icon changes on the executor thread and replays them on the UI thread.
	 */
	public class QuestPanelUpdater {

		public ArrayList<QuestPanelIcon> listToAdd = new ArrayList<QuestPanelIcon>();
		public ArrayList<QuestPanelIcon> listToUpdate = new ArrayList<QuestPanelIcon>();
		public ArrayList<QuestPanelIcon> listToRemove = new ArrayList<QuestPanelIcon>();

		/**
		 * Copies arr before posting, so the clean option removes the icons present at that moment.
		 * On the UI thread it applies removals, then additions, then refreshes, and scrolls to the
		 * top when anything was added. Nothing happens without an activity; the calls in this
		 * class pass false.
		 */
		public void update(final boolean clean) {
			if (LiquidStorage.getActivity() != null) {
				final ArrayList<QuestPanelIcon> shown = new ArrayList<QuestPanelIcon>(arr);
				LiquidStorage.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (clean) {
							for (QuestPanelIcon icon : shown) {
								removeQuestIcon(icon);
							}
						}

						for (final QuestPanelIcon icon : listToRemove) {
							removeQuestIcon(icon);
						}

						for (QuestPanelIcon icon : listToAdd) {
							addQuestIcon(icon, 0);
						}

						for (final QuestPanelIcon icon : listToUpdate) {
							updateIcon(icon);
						}

						holder.invalidate();
						scroll.invalidate();

						// scrolling automatically up
						if (listToAdd.size() > 0) {
							scroll.scrollTo(0, 0);
						}
					}
				});
			}
		}
	}

	/**
	 * In the ON_ROOM state the reload is deferred through needToRedraw to the next
	 * UPDATE_USER_QUESTS event; the check sits inside the loop, so an empty arr defers nothing.
	 * Otherwise each icon's bitmap is fetched again from ImagePreloader on the UI thread.
	 */
	public void onImagePackLoaded() {
		for (final QuestPanelIcon qpi : arr) {
			if (LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM) {
				needToRedraw = true;
				break;
			}
			
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ImageView img = (ImageView) qpi.view.findViewById(R.id.questIcon);
					Bitmap bitmap = ImagePreloader.getInstance().get(qpi.getQuestIconName());
					if (bitmap != null) {
						bitmap.setDensity(160);
						img.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored during the tutorial. A view with no icon tag gives null, which
		// onClickExecute ignores.
		if (!TutorialManager.getInstance().inTutorial()) {
			QuestPanelIcon quest = (QuestPanelIcon) ((ImageView) v).getTag();
			onClickExecute(quest);
		}
	}

	public void onClickExecute(QuestPanelIcon quest) {

		if (quest != null) {
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			tmp.put("message", Lang.text(quest._questData.title));
			QuestInfoWindow questInfoWindow = new QuestInfoWindow(
					LiquidStorage.getCurrentActivity(), quest._userQuestData);
			// The window can be dismissed by touching outside it only when the tutorial is not
			// running.
			questInfoWindow
					.setCanceledOnTouchOutside(!TutorialManager.getInstance()
							.inTutorial());

			// For a started quest whose flag is 0 or whose goals changed,
			// ViewQuestCommand.behavior is sent with the quest's id and flag before the window is
			// shown.
			if (quest._userQuestData.status == Quest.QUEST_STATUS_START
					&& (quest._userQuestData.flag == 0 || quest._userQuestData
							.goalsChanged())) {
				ViewQuestCommand.behavior(
						quest._userQuestData.id.intValue(),
						quest._userQuestData.flag);
			}

			DialogManager.getInstance().showDialog(questInfoWindow,
					DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touches delivered to the holder while the tutorial is
		// active.
		return TutorialManager.getInstance().inTutorial();
	}

	// Hint for tutor
	public void showHintOnTutorFin() {
		if (arr != null) {
			for (QuestPanelIcon qpi : arr) {
				// Shows the start hint on every icon, whatever that icon's state.
				showHint(Lang.text("qsign_start"), qpi);
			}
		}
	}

	public void showQuestPanel(boolean show) {
		// GONE also frees the panel's layout space, unlike INVISIBLE.
		if (show)
			scroll.setVisibility(ScrollView.VISIBLE);
		else
			scroll.setVisibility(ScrollView.GONE);
	}

	public void openQuestWindow(int indexQuest) {

		// indexQuest counts from the newest icon because arr is newest first; an index outside arr
		// throws IndexOutOfBoundsException.
		instance.onClickExecute(arr.get(indexQuest));
	}
}

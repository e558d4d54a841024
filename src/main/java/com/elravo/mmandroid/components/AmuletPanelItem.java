/*
 * Builds one clickable icon for the map's event panel. The constructor maps a type to a layout,
 * inflates it, and picks a holder subclass that supplies the title, timer text and image and
 * handles clicks. updateView and updateTimer copy the holder's values into the views. A static
 * list of clicked action ids is saved as JSON in SharedPreferences and decides whether the "new"
 * badge shows, so initActionClickedList must run before any action item is built or clicked. Items
 * for download-pack actions subscribe to game events and attach a ContentManager listener that
 * shows download progress on the timer text and the progress bar.
 */
package com.elravo.mmandroid.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.fzmobile.Constants;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseWindow;
import com.elravo.mmandroid.billing.inapp.UserInAppPurchaseData;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.PriceDiscountCommand;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.managers.AdsManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.bonuspack.BonusPackEventsManager;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.managers.payconvertinnap.PayConvertInappManager;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class AmuletPanelItem implements IGameEvent {

	/**
	 * TYPE_TIME_ARTIFACT and TYPE_EVENT are small plain constants, while every other TYPE_ value
	 * is a layout resource id that the constructor inflates directly.
	 */
	public static final int TYPE_TIME_ARTIFACT 	= 1;
	public static final int TYPE_EVENT 			= 2;
	public static final int TYPE_AMULET 		= R.layout.event_panel_amulet;
	public static final int TYPE_ACTION 		= R.layout.event_panel_action;
	public static final int TYPE_ACTION_BIG 	= R.layout.event_panel_action_big;
	public static final int TYPE_FRIEND 		= R.layout.event_panel_friend;
	public static final int TYPE_BONUS_ICON 	= R.layout.event_panel_bonus;

	public static final int TYPE_FB 			= R.layout.event_panel_fb;
	public static final int TYPE_GIFT 			= R.layout.event_panel_gifts;
	public static final int TYPE_CHEST 			= R.layout.event_panel_chest;

	public static final int TYPE_GI				= R.layout.event_panel_gi;

	public static final int TYPE_NEW				= R.layout.event_panel_new;
	public static final int TYPE_INAPP				= R.layout.event_panel_inapp;

	/**
	 * Name of the preferences file and the key under which the clicked action ids are kept as a
	 * JSON array of integers.
	 */
	private static final String PREFS_CLICKED_ACTIONS = "actions";
	private static final String KEY_CLICKED_ACTIONS = "clicked";

	/**
	 * These are shared by all items and stay null until initActionClickedList runs.
	 */
	private static SharedPreferences prefs;
	private static ArrayList<Integer> clickedItems;

	/**
	 * A missing key defaults to "[]", which yields an empty list. The Gson result replaces the
	 * ArrayList created just before it. This needs a current activity to reach SharedPreferences.
	 */
	public static void initActionClickedList() {
		prefs = LiquidStorage.getCurrentActivity().getSharedPreferences(PREFS_CLICKED_ACTIONS, 0);
		String json = prefs.getString(KEY_CLICKED_ACTIONS, "[]");
		clickedItems = new ArrayList<Integer>();
		Type collectionType = new TypeToken<ArrayList<Integer>>() {}.getType();
		clickedItems = new Gson().fromJson(json, collectionType);
	}

	/**
	 * onClick passes -1 when the clicked object has no id, and that value is ignored here. Ids
	 * already present are skipped, so the stored list holds each id once. The whole list is
	 * rewritten synchronously with commit.
	 */
	private static void markActionClicked(int actionId) {
		if (actionId < 0) return;
		if (clickedItems.contains(actionId)) return;
		clickedItems.add(actionId);
		Gson gson = new Gson();
		prefs.edit().putString(KEY_CLICKED_ACTIONS, gson.toJson(clickedItems)).commit();
	}

	/**
	 * Stops at the first download-pack event whose button pack id equals packName, which therefore
	 * must not be null. The list is written back whether or not any event matched.
	 */
	public static void markActionUnclicked(String packName){

		for (EventMessageData emd : EventMessageData.EventMessageStorage.get().all()) {

			if (!emd.getIsDownloadPack()) continue;
			String bundle = emd.getDownloadTaskPackIdFromButton();

			if (packName.equals(bundle)) {
				clickedItems.remove(emd.id);
				break;
			}
		}
		Gson gson = new Gson();
		prefs.edit().putString(KEY_CLICKED_ACTIONS, gson.toJson(clickedItems)).commit();
	}

	
	/**
	 * type is one of the TYPE_ constants and decides both the layout and the holder class. item is
	 * the constructor's object, and the holder keeps its own reference to it.
	 */
	public int type;
	private Object item;

	public View view 	= null;
	private TextView	timer	= null;
	private TextView	title	= null;
	
	/**
	 * Set only for the types listed in the constructor's switch. addListeners reads holder.item,
	 * so any other type cannot be constructed.
	 */
	private AmuletPanelItemIcon	holder	= null;
	private ProgressBar scaleProgress;

	/**
	 * One count shared by every TYPE_GI item. updateNewsCount reads it to fill the news badge.
	 */
	public static int newsCount = 0;




	/**
	 * The holder must exist before addListeners and before it is set as the click listener,
	 * because both use it. The view is inflated with no parent, so the caller must attach it
	 * somewhere.
	 */
	public AmuletPanelItem(int type, Object object) {
		this.type = type;
		this.item = object;
		
		// time artifacts and events reuse the amulet and action layouts
		int layout = type;
		if (type == TYPE_TIME_ARTIFACT) layout = TYPE_AMULET;
		if (type == TYPE_EVENT)         layout = TYPE_ACTION;
		
		Activity activity = LiquidStorage.getCurrentActivity();
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.view = vi.inflate(layout, null);
		
		switch (type) {
		case TYPE_TIME_ARTIFACT:
		case TYPE_AMULET:	holder = new InventoryIcon(object);			break;
		case TYPE_FRIEND:	holder = new FriendIcon(object);			break;
		case TYPE_CHEST:	holder = new RealChestIcon(object);			break;
		case TYPE_ACTION:
		case TYPE_ACTION_BIG:	holder = new EventMessageIcon(object);	break;
		case TYPE_EVENT:	holder = new MapArtefactIcon(object);		break;
		case TYPE_FB:
		case TYPE_GIFT:
		case TYPE_BONUS_ICON: 
		case TYPE_GI:
		case TYPE_NEW:
		case TYPE_INAPP:
									holder = new TitledIcon(type);				break;
		}
		
		addListeners();
		
		this.view.setOnClickListener(holder);

		// For action items, the "new" badge is kept only for the listed codes and removed for all
		// others. It is then hidden again if this event id is already in the clicked list, which
		// must have been loaded by this point.
		if (holder instanceof EventMessageIcon){
			EventMessageData eventData = (EventMessageData) object;
			if (!eventData.code.equals("load_pack") && !eventData.code.equals("load_room_pack") && !eventData.code.equals("load_all") && !eventData.code.equals("month") && !eventData.code.equals("global") && !eventData.code.equals("bank_pos")) {
				view.findViewById(R.id.action_icon_is_new).setVisibility(View.GONE);
			}
			if (clickedItems.contains(eventData.id)) {
				holder.hideIconNew();
			}
		}

		this.timer = (TextView)this.view.findViewById(R.id.event_text_timer);

		if( this.timer != null )  {
			this.timer.setTypeface(MapActivity.fgMediumCond);
			this.timer.setText("");
		}

		// The title view is looked up only when the holder returns a title at construction time,
		// so updateFriendBonus does nothing for items that had no title then.
		if( this.holder.getTitle() != null ) {
			this.title = (TextView)this.view.findViewById(R.id.event_text_title);
			this.title.setTypeface(MapActivity.fgMediumCond);
		}

		if (type == TYPE_GIFT) {
			TextView count = (TextView)view.findViewById(R.id.event_text_count);
			count.setTypeface( MapActivity.fgDemiCond);
		}
		// This is null when the layout has no progress bar, which is why setProgress checks it.
		scaleProgress = (ProgressBar) view.findViewById(R.id.scale_progress);

		updateView();
	}
	
	private void setTitle(String title) {
		TextView titleView = (TextView)view.findViewById(R.id.event_text_title);
		titleView.setText(title);
	}

	/**
	 * Runs on the UI thread and does nothing when the layout lacks either view. For example,
	 * newsCount 3 shows "3" with the badge visible, while 0 or a negative count clears the text
	 * and hides the badge.
	 */
	private void updateNewsCount() {
		LiquidStorage.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Log.d("gicenter","updateNewsCount newsCount=" + newsCount);
				ImageView imageNews = (ImageView)view.findViewById(R.id.imageNews);
				TextView text = (TextView)view.findViewById(R.id.news_count);
				if (text != null && imageNews != null) {
					if (newsCount > 0) {
						text.setText(""+newsCount);
						imageNews.setVisibility(View.VISIBLE);
					} else {
						text.setText("");
						imageNews.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Posts to the main looper, so it may be called from any thread. Any failure while reading the
	 * friend title is ignored.
	 */
	public void updateFriendBonus() {
		if( this.title != null ) {
			Handler mainHandler = new Handler( Looper.getMainLooper() );
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try { title.setText( holder.getTitle() ); } catch (Exception e) { }
				}
			});
		}
	}
	
	/**
	 * A null time keeps the previous text. This is always the case for holders that do not
	 * override getTime, such as TitledIcon.
	 */
	private void setTimer() {
		if (timer != null) {
			String str = holder.getTime();
			if (str != null) {
				timer.setText(str);
			}
		}
	}
	
	private void setImage(String img) {
		ImageView icon = (ImageView)view.findViewById(R.id.event_image_icon);
		LoaderImageView.LoaderImageViewToExist(icon, img);
	}

	/**
	 * Runs at construction and on refresh. A null title or image leaves that view as it was, and
	 * any exception is logged rather than thrown.
	 */
	public void updateView() {
		try {
			String str = holder.getTitle();
			if (str != null) setTitle(str);
			setTimer();
			str = holder.getImage();
			if (str != null) setImage(str);
			if (type == TYPE_GIFT) {
				TextView count = (TextView)view.findViewById(R.id.event_text_count);
				count.setText(String.valueOf(GiftStorage.numGifts()));
			}
			if (type == TYPE_GI) {
				updateNewsCount();
			}
		} catch (Exception e) {
			Log.w("AmuletPanelItem.updateView", e.toString());
		}
	}
	public void updateTimer() {
		if (timer != null) {
			setTimer();
		}
	}
	/**
	 * Returns the holder's reference, which is the object passed to the constructor.
	 */
	public Object getObject() {
		return holder.item;
	}

	/**
	 * The pack-id check comes first, so a "load_all" event that also has a button pack id listens
	 * only to UPDATE_AMULETS_LIST. getDownloadTaskPackIdFromButton must not return null for event
	 * items.
	 */
	private void addListeners(){
		if (holder.item instanceof EventMessageData && ((EventMessageData)holder.item).getDownloadTaskPackIdFromButton().length() != 0){
			GameEvents.addListener(GameEvents.Events.UPDATE_AMULETS_LIST, this);
		}
		else if (holder.item instanceof EventMessageData && ((EventMessageData)holder.item).code.equals("load_all")){
			GameEvents.addListener(GameEvents.Events.FULL_GRAPHICS_PACK, this);
		}
	}

	@Override
	public void onGameEvent(GameEvents.Events typeEvent) {
		// UPDATE_AMULETS_LIST may attach a per-pack download listener. FULL_GRAPHICS_PACK redraws
		// from the static counters in EventMessageDownloadWindow and the shared
		// EventMessageData.state.
		if (typeEvent == GameEvents.Events.UPDATE_AMULETS_LIST){
			generateListenerForDTask();
		}
		else if (typeEvent == GameEvents.Events.FULL_GRAPHICS_PACK){
			final Activity activity = LiquidStorage.getCurrentActivity();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses integer division and guards against zero packs. For example, progress
					// 150 with 3 packs gives 50, and 0 packs gives 0.
					int progress = (EventMessageDownloadWindow.numOfPacksToDownload == 0) ? 0 : EventMessageDownloadWindow.progress / EventMessageDownloadWindow.numOfPacksToDownload;
					setProgress(progress);
					if (timer != null) {
						// FINISHED_OK forces the bar to 100 and shows the completed text.
						// FINISHED_ERROR resets the bar to 0 and shows the error header in red.
						// RUNNING restores white text with a percentage. Any other state leaves
						// the timer text unchanged.
						if (EventMessageData.state == ContentManager.StateTask.FINISHED_OK) {
							timer.setText(Lang.text("download_complete.title1"));
							setProgress(100);
						} else if (EventMessageData.state == ContentManager.StateTask.FINISHED_ERROR) {
							setProgress(0);
							timer.setTextColor(Color.RED);
							timer.setText(Lang.text("error_header"));
						}
						else if (EventMessageData.state == ContentManager.StateTask.RUNNING){
							timer.setTextColor(Color.WHITE);
							timer.setText(String.valueOf((EventMessageDownloadWindow.numOfPacksToDownload == 0) ? 0 : (EventMessageDownloadWindow.progress > 0) ? EventMessageDownloadWindow.progress / EventMessageDownloadWindow.numOfPacksToDownload : 0) + "%");
						}

					}
				}
			});
		}
	}

	/**
	 * Attaches at most one listener per icon. Nothing is attached when a listener already exists,
	 * when the bulk download pack count is non-zero, when the pack id is empty, when the task is
	 * not RUNNING, or when the code is "load_all".
	 */
	private void generateListenerForDTask(){
		if (!(holder.item instanceof EventMessageData)) return;
		if (((EventMessageIcon)holder).updateDTaskListener == null){
			if (EventMessageDownloadWindow.numOfPacksToDownload != 0) return;
			final String packId = ((EventMessageData)holder.item).getDownloadTaskPackIdFromButton();
			if (packId.length() != 0){
				if (ContentManager.getInstance().getDTaskState(packId) == ContentManager.StateTask.RUNNING && !((EventMessageData)holder.item).code.equals("load_all")){
					((EventMessageIcon)holder).updateDTaskListener = new ContentManager.UpdateListener() {
						@Override
						public void onUpdate(ContentManager.StateTask typeEvent, final int progressDTask, final String errorDTask) {
							// Once the task leaves RUNNING, the listener unregisters itself and
							// clears the field so a later UPDATE_AMULETS_LIST can attach a new
							// one. On FINISHED_OK it also stops listening for list updates, shows
							// the completed text, opens the action window if the map is showing,
							// and returns before the progress update. Other finished states fall
							// through to the error display below.
							if (typeEvent != ContentManager.StateTask.RUNNING) {
								ContentManager.getInstance().removeListenerDTask(packId, this);
								((EventMessageIcon)holder).updateDTaskListener = null;
								if (typeEvent == ContentManager.StateTask.FINISHED_OK) {
									GameEvents.removeListener(GameEvents.Events.UPDATE_AMULETS_LIST, AmuletPanelItem.this);
									final Activity activity = LiquidStorage.getCurrentActivity();
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (timer != null) {
												timer.setText(Lang.text("download_complete.title1"));
												if (LiquidStorage.isOnMap()) {
													EventMessageWindow.createAndOpenActionWindow(LiquidStorage.getCurrentActivity(), (EventMessageData) item);
												}
											}
										}
									});

									return;
								}
							}

							final Activity activity = LiquidStorage.getCurrentActivity();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A negative progress is shown as 0. Any non-empty error text
									// replaces the percentage with the red error header and a bar
									// at 0. errorDTask must not be null.
									setProgress((progressDTask > 0) ? progressDTask : 0);
									if (timer != null) {
										if (errorDTask.length() != 0) {
											setProgress(0);
											timer.setTextColor(Color.RED);
											timer.setText(Lang.text("error_header"));
										}
										else {
											timer.setTextColor(Color.WHITE);
											timer.setText(String.valueOf((progressDTask > 0) ? progressDTask : 0) + "%");
										}
									}
								}
							});
						}
					};
					ContentManager.getInstance().setListenerDTask(packId, ((EventMessageIcon)holder).updateDTaskListener);
				}
			}
		}
	}
	private void setProgress(int val){
		if (scaleProgress != null) scaleProgress.setProgress(val);
	}
	/**
	 * The base holder returns null for title, time and image, and handles clicks. Only a click
	 * that actually hides a visible "new" badge dispatches UPDATE_AMULETS_LIST and records the id.
	 * Items that are neither EventMessageData nor MapArtefactData pass -1, which markActionClicked
	 * ignores.
	 */
	private class AmuletPanelItemIcon implements View.OnClickListener {

		public Object item;

		public AmuletPanelItemIcon(Object object) {
			this.item = object;
		}

		@Override
		public void onClick(View view) {
			if (hideIconNew()) {
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				int actionId = -1;
				if (item instanceof EventMessageData) {
					actionId = ((EventMessageData) item).id;
				} else if (item instanceof MapArtefactData) {
					actionId = ((MapArtefactData) item).id;
				}
				markActionClicked(actionId);
			}
		}
		
		public String getTitle() {
			return null;
		}
		public String getTime() {
			return null;
		}
		public String getImage() {
			return null;
		}
		/**
		 * Returns true only when the badge exists and was not already GONE, so repeated clicks
		 * record the id once. The constructor also calls it to hide the badge for ids already
		 * clicked.
		 */
		public boolean hideIconNew(){
			View iconNew = view.findViewById(R.id.action_icon_is_new);
			if (iconNew != null){
				if (iconNew.getVisibility() != View.GONE){
					iconNew.setVisibility(View.GONE);
					return true;
				}
			}
			return false;
		}

	};

	/**
	 * The item must be an InventoryData. A click records it like the base class and then queues
	 * the item-info dialog for its artikul.
	 */
	private class InventoryIcon extends AmuletPanelItemIcon {
		public InventoryIcon(Object object) {
			super(object);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("artikul", ((InventoryData)item).getArtikul());
			DialogManager.getInstance().showDialog( DialogManager.DIALOG_ITEM_INFO, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy() );
		}

		/**
		 * A timeExpire of 0 shows "0". Otherwise the remaining time is expire minus now, so expire
		 * 1000 with now 940 formats 60. At 1 or less, an ads window is requested unless
		 * SubscriptionManager contains the artikul id, and this repeats on every timer refresh.
		 */
		@Override
		public String getTime() {

			InventoryData invData = (InventoryData)item;
			if (invData.timeExpire == 0) return "0";
			long time = invData.timeExpire - MiscFuncs.getSystemTime();
			if (time <= 1) {
				if (!SubscriptionManager.contains(invData.artikulId)) AdsManager.getInstance().showAdsWindow(12);
			}
			return StrFuncs.getTimeWithDaysString(time);
		}
		@Override
		public String getImage() {
			return ((InventoryData)this.item).getArtikul().getFullFileName();
		}
	}
	
	/**
	 * The helping friend is taken from the map object and falls back to the cellar object when the
	 * map has none.
	 */
	private class FriendIcon extends AmuletPanelItemIcon {
		public FriendIcon(Object object) {
			super(object);
		}

		public void onClick(View view) {
			super.onClick(view);
			UserSocialInfoData friendData = GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend();
			if (friendData == null) friendData = GameObjectManager.get().getCellarGameObject().friendWalkerManager.getHelpingFriend();
			String prof = friendData.getProfessionDescription();

			MessageBox.showMessage(prof, "", R.color.black, "", Lang.text("close_word"), null);
		}


		/**
		 * The title is the friend's profession value followed by a percent sign, so a value of 25
		 * shows "25%".
		 */
		@Override
		public String getTitle() {
			UserSocialInfoData friendData = null;

			if (GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend() != null) {
				friendData = GameObjectManager.get().getMapObject().friendWalkerManager.getHelpingFriend();
			} else {
				friendData = GameObjectManager.get().getCellarGameObject().friendWalkerManager.getHelpingFriend();
			}
			return (friendData.getProfession().getValue() + "%");
		}
	}

	/**
	 * chestData is set only when the object is an InventoryData. onClick does not call super, so
	 * clicks leave the "new" badge and the clicked list untouched.
	 */
	private class RealChestIcon extends AmuletPanelItemIcon {
		private InventoryData chestData = null;
		public RealChestIcon(Object object) {
			super(object);
			if (object != null && object instanceof InventoryData) {
				this.chestData = (InventoryData)object;
			}
		}

		public void onClick(View view) {
			if (chestData != null) {
				RealChestWindow.showCofferWindow(chestData.artikulId);
			}
		}
		@Override
		public String getTitle() {
			return Lang.text("map.action.label");
		}
		/**
		 * Remaining seconds are clamped at 0 and cast to int before formatting. Without chest data
		 * the timer becomes an empty string.
		 */
		@Override
		public String getTime() {
			String time = "";
			if (chestData != null) {
				long endTime = chestData.timeExpire;
				int  waitSec = (int)(endTime - MiscFuncs.getSystemTime());
				if (waitSec < 0) waitSec = 0;
				time = MiscFuncs.getTime2StringBig(waitSec);
			}
			return time;
		}
	}
	
	/**
	 * Here the item is the boxed type constant itself, passed in by the constructor. A click
	 * opens, according to that type, the Facebook page, the GI center, the sale in-app window, the
	 * gifts dialog, or the store, which shows the SPECIAL tab for TYPE_NEW and the CHARMS tab
	 * otherwise.
	 */
	private class TitledIcon extends AmuletPanelItemIcon {
		public TitledIcon(Object object) {
			super(object);
		}

		public void onClick(View view) {
			super.onClick(view);
			int tp = (Integer)item;
			if (tp == TYPE_FB) {
				LiquidStorage.getActivity().openURL("http://www.facebook.com/000000000000000");
			} else if (tp == TYPE_GI) {
				GiCenterManager.getInstance().showGIPage( Constants.Location.PAGE_EMPTY );
			} else if (tp == TYPE_INAPP) {
				if(InAppPurchaseManager.getInstance().isEnable() == false){
					Log.e("inapp","AmuletPanelItem|onClick InAppManager is disable!");
					return;
				}
				HashMap<String, Object> options = new HashMap<String, Object>();
				UserInAppPurchaseData userInappData = null;
				// Looks up the sale by its type id and by SALE.productID combined with the user's
				// current sale step. Nothing opens when the user has no sale record.
				userInappData = UserInAppPurchaseData.UserInAppPurchaseStorage.get().itemByUniqueIndex(InAppPurchaseManager.InAppPurchaseType.SALE.typeID);
				if(userInappData != null) {
					InAppPurchaseData inappData = null;
					inappData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(InAppPurchaseManager.InAppPurchaseType.SALE.typeID,InAppPurchaseManager.InAppPurchaseType.SALE.productID+userInappData.step);
					options.put("inapp_data", inappData);
					InAppPurchaseWindow.tryOpenInAppPurchaseWindow(options);
				}
			}  else if (tp == TYPE_GIFT) {
				DialogManager.getInstance().showDialog( DialogManager.DIALOG_GIFTS, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy() );
			} else {
				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("tab", tp == TYPE_NEW ? ItemTabView.ItemTab.SPECIAL : ItemTabView.ItemTab.CHARMS);
				DialogManager.getInstance().showDialog( DialogManager.DIALOG_STORE, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy() );
			}
		}
		
		/**
		 * TYPE_FB and TYPE_GI return null, so those items get no title view and updateView skips
		 * setTitle. TYPE_BONUS_ICON falls through to the amulets label.
		 */
		@Override
		public String getTitle() {
			int tp = (Integer)item;
			String result = null;
			if (tp == TYPE_FB) return result;
			if (tp == TYPE_GI) return result;
			if (tp == TYPE_INAPP) return Lang.text("mapIcon.sale.label");
			if (tp == TYPE_GIFT) return Lang.text("mapIcon.gifts.label");
			if (tp == TYPE_NEW) return  Lang.text("mapIcon.shopnew.label");
			return Lang.text("mapIcon.amulets.label");
		}
	}
	
	/**
	 * The empty onClick replaces the base behaviour, so clicks on map artefacts neither hide the
	 * badge nor record the id. The remaining time is expire minus now and is passed on even when
	 * negative.
	 */
	private class MapArtefactIcon extends AmuletPanelItemIcon {
		public MapArtefactIcon(Object object) {
			super(object);
		}
		public void onClick(View view) {
		}
		@Override
		public String getTitle() {
			return Lang.text("mapIcon.event.icon.label");
		}
		@Override
		public String getTime() {
			long endTime = ((MapArtefactData)item).expire;
			long waitSec = endTime - MiscFuncs.getSystemTime();
			return StrFuncs.getTimeWithDaysString(waitSec);
		}
		@Override
		public String getImage() {
			return ((MapArtefactData)this.item).getFullIconName();
		}
	}
	
	/**
	 * eventStartTime stays -1 unless the code is one of the two in-app event codes, whose start
	 * time is captured once at construction. For those codes the view is also tagged with the
	 * code.
	 */
	private class EventMessageIcon extends AmuletPanelItemIcon {

		/**
		 * Non-null while a download listener is attached. generateListenerForDTask relies on it to
		 * avoid attaching a second one.
		 */
		public ContentManager.UpdateListener updateDTaskListener = null;
		private long eventStartTime = -1;

		public EventMessageIcon(Object object) {
			super(object);
			EventMessageData emd = (EventMessageData)this.item;
			if (emd.code.equals("inapp_event")) {
				this.eventStartTime = BonusPackEventsManager.get().getEventTimeStart();
				view.setTag("inapp_event");
			} else if (emd.code.equals("inapp_event1")) {
				this.eventStartTime = PayConvertInappManager.get().getEventTimeStart();
				view.setTag("inapp_event1");
			}
		}

		public void onClick(View view) {
			super.onClick(view);
			Activity activity = LiquidStorage.getCurrentActivity();
			EventMessageData emd = (EventMessageData)this.item;

			EventMessageWindow.createAndOpenActionWindow(activity, emd);
			return;
		}

		@Override
		public String getImage() {
			return ((EventMessageData)this.item).getFullIcon2();
		}

		/**
		 * Download packs show the loading text. Big events with the codes "subscriptionVIP" or
		 * "month" show the action label. Other big events show the super label when needs is null
		 * or empty and the starter-pack label otherwise. Events that are not big show the action
		 * label.
		 */
		@Override
		public String getTitle() {
			EventMessageData emd = (EventMessageData)item;
			if (emd.getIsDownloadPack()) {
				return Lang.text("loading");
			} else if (emd.getIsBig()) {
				if (emd.code.equals("subscriptionVIP")) return Lang.text("map.action.label");
				if (emd.code.equals("month") && emd.getIsBig()) return Lang.text("map.action.label");

				boolean isPot = true;
				if (emd.needs != null && emd.needs.size() != 0) isPot = false;
				return isPot ? Lang.text("mapIcon.action.super") : Lang.text("mapIcon.action.starterpack");
			} else {
				return Lang.text("map.action.label");
			}
		}
		/**
		 * Runs on every timer refresh and returns null, leaving the text unchanged, when there is
		 * nothing to show. An expired exchange dispatches a list update and refreshes its clip.
		 * For inapp_event the time is start plus show time minus now, so 1000 + 3600 - 2000 gives
		 * 2600. An ended "sale" event turns its discount off. Each expiry branch dispatches
		 * UPDATE_AMULETS_LIST again on every tick until the list changes.
		 */
		@Override
		public String getTime() {
			EventMessageData emd = (EventMessageData)this.item;
			String time = null;

			if (emd.code.equals("exchange")) {
				long waitSec = ExchangeManager.get().getSecondsRemain();
				if( waitSec <= 0 ) {
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					ExchangeManager.get().getMapArtefactControllerExchange().updateClip();
				} else {
					time = StrFuncs.getTimeWithDaysString(waitSec);
				}

			} else if (emd.code.equals("inapp_event")) {
				if (this.eventStartTime == -1) {
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				} else {
					long waitSec = this.eventStartTime + emd.eventShowTime - MiscFuncs.getSystemTime();
					time = StrFuncs.getTimeWithDaysString(waitSec);
				}
			} else if (emd.code.equals("inapp_event1")) {
				if (this.eventStartTime == -1) {
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				} else {
					long waitSec = PayConvertInappManager.get().getEventTimeSecondsRemain(emd);
					if (waitSec <= 0){
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					}
					time = StrFuncs.getTimeWithDaysString(waitSec);
				}
			} else {
				int state = emd.getTimeLeftType();
				if (state != EventMessageData.EVENT_NO_TIME) {
					if (state == EventMessageData.EVENT_TIME_ENDED) {
						if (emd.code.equals("sale")){
							PriceDiscountCommand.eventSaleIsActive = false;
							PriceDiscountCommand.setDiscounts(PriceDiscountCommand.SALE_ON_ENERGETICS_ID, false);
						}
						GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
					}
					time = emd.getTimeLeft(true);
				}
			}
			return time;
		}
	}

}

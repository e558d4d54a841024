/*
 * Shows the player's collection sets in a dialog with four tabs: items and artifacts, each for the
 * floor and for the cellar. All four tabs share one ListView, and its SetAdapter reads from
 * mItems. The key it reads is the current tab tag, or "search" while search results are active.
 * Construction options can pick a tab, scroll to a given set, show a hint arrow, or mark the
 * window as opened from the lamp; in that last case onStop opens the inventory dialog. Game events
 * redraw or update the visible rows. Search runs on a worker thread and posts its results back to
 * the main looper.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.scroll.CommonScrollListener;
import com.elravo.mmandroid.components.scroll.SnapScrollListener;
import com.elravo.mmandroid.components.tutorial.TutorTargetView;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetData;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.design.components.WishList;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.managers.questhint.QuestHintManager;
import com.elravo.mmandroid.utils.CollectionFinder;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;

public class CollectionsWindow extends BaseWindow implements View.OnClickListener, IGameEvent {

	private static final String TAG = CollectionsWindow.class.getName();

	/**
	 * Each tag names a tab and is also the key of that tab's list in mItems.
	 */
	private static final String ITEMS = "items";
	private static final String ARTIFACTS = "artifacts";
	private static final String ITEMS_CELLAR = "items_cellar";
	private static final String ARTIFACTS_CELLAR = "artifacts_cellar";

	private ListView mItemsList;
	private TabHost mTabHost;
	private Button mClose;
	/**
	 * Row index to scroll to when the adapter is attached in initDialog; parseOptions sets it, and
	 * it falls back to 0 when the requested set is not found.
	 */
	private int currentPosition = 0;
	/**
	 * Holds one list per tab tag, plus a "search" entry that each successful search replaces; the
	 * adapter reads whichever entry getCurrentTag names.
	 */
	private Map<String, List<SetData>> mItems = new HashMap<String, List<SetData>>();
	private WishList wishList = null;
	private SetAdapter itemsAdapter;

	private EditText inputTextFind;

	/**
	 * Chain of listeners: CommonScrollListener wraps SnapScrollListener, which wraps
	 * CountingScrollListener; initDialog calls init() before installing it.
	 */
	private CommonScrollListener onScrollListener = new CommonScrollListener(this, new SnapScrollListener(new CountingScrollListener()));

	private class CountingScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Turns the zero-based first visible row into a one-based pair, e.g. firstVisibleItem
			// 4 passes 5 and 6 along with the current tab's list size.
			setTabText(firstVisibleItem + 1, firstVisibleItem + 2);
		}
	}
	
	/**
	 * While true the adapter reads the "search" list; any tab change resets it to false.
	 */
	public boolean searchOn = false;
	
	public String getCurrentTag(){
		
		if (searchOn)
			return "search";
		else 
			return mTabHost.getCurrentTabTag();
	}

	private boolean fromLampGenie = false;

	/**
	 * Tabs must exist before parseOptions runs, because it selects them by tag; the adapter is
	 * attached later, in initDialog, not here.
	 */
	public CollectionsWindow(Context context, HashMap<String, Object> options) {
		super(context, true);

		setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_collections, null);
		MiscFuncs.scaleAll(layout);
		setContentView(layout);

		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.collections_window_bg), "gfx/drawable_resources/collections_bg.jpg");

		if (LiquidStorage.SCR_HEIGHT == 552) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.content)).getLayoutParams();
			lp.topMargin = 38;
			findViewById(R.id.content).setLayoutParams(lp);
		}

		// The shelf bitmaps stay cached in statics: getShelfBitmap reuses any non-null value, and
		// onStop clears both.
		art_shelf = getShelfBitmap(true);
		subj_shelf = getShelfBitmap(false);

		mTabHost = (TabHost) layout.findViewById(R.id.tabhost);
		mItemsList = (ListView) layout.findViewById(R.id.items_list);
		mClose = (Button) layout.findViewById(R.id.bttn_close);
		mClose.setOnClickListener(this);
		
		wishList = new WishList(context, layout, null);

		TextView header = (TextView) layout.findViewById(R.id.collections_header);
		header.setText(Lang.text("collection.header"));
		header.setTypeface(MapActivity.fgDemiCond);

		GameEvents.addListener(GameEvents.Events.UPDATE_WISH_LIST, this);
		GameEvents.addListener(GameEvents.Events.ITEM_BUY, this);
		GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);

		// Each tab's list is fetched once here; the tab indicators below fetch the lists again
		// only to read their sizes.
		mItems.put(ARTIFACTS, SetStorage.getArtifactsList(false));
		mItems.put(ITEMS, SetStorage.getItemsList(false));
		mItems.put(ARTIFACTS_CELLAR, SetStorage.getArtifactsList(true));
		mItems.put(ITEMS_CELLAR, SetStorage.getItemsList(true));

		mTabHost.setup();
		TabHost.TabSpec spec = mTabHost.newTabSpec(ITEMS);
		// Each indicator starts out showing 1 and 2 as the visible pair, plus the size of its
		// list.
		spec.setIndicator(createTabView(context, Lang.text("collectiontabtext") + Lang.text("collectiontabtext.floor"), String.format(Lang.text("collectiontabtext.count"), new Object[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(SetStorage.getItemsList(false).size())}))).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// Every tab returns the same ListView, so switching tabs only changes which mItems
				// list the adapter reads.
				return mItemsList;
			}
		});
		mTabHost.addTab(spec);
		spec = mTabHost.newTabSpec(ARTIFACTS);
		spec.setIndicator(createTabView(context, Lang.text("artifactTabText") + Lang.text("collectiontabtext.floor"), String.format(Lang.text("artifactTabText.count"), new Object[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(SetStorage.getArtifactsList(false).size())}))).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return mItemsList;
			}
		});
		mTabHost.addTab(spec);
		spec = mTabHost.newTabSpec(ITEMS_CELLAR);
		spec.setIndicator(createTabView(context, Lang.text("collectiontabtext") + Lang.text("collectiontabtext.cellar"), String.format(Lang.text("collectiontabtext.count"), new Object[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(SetStorage.getItemsList(true).size())}))).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return mItemsList;
			}
		});
		mTabHost.addTab(spec);
		spec = mTabHost.newTabSpec(ARTIFACTS_CELLAR);
		spec.setIndicator(createTabView(context, Lang.text("artifactTabText") + Lang.text("collectiontabtext.cellar"), String.format(Lang.text("artifactTabText.count"), new Object[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(SetStorage.getArtifactsList(true).size())}))).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return mItemsList;
			}
		});
		mTabHost.addTab(spec);
		
		// Runs before the tab-change listener is installed, so a tab chosen from the options does
		// not trigger that listener's reset to row 0.
		parseOptions(options);
		
	    // The indicators already show 1 and 2, so the text is rewritten only for a start position
	    // past the first row.
	    if(currentPosition > 0) setTabText(currentPosition + 1, currentPosition + 2);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				searchOn = false;
				// Cancels any touch gesture in progress on the shared list so it does not carry
				// over to the new tab, then redraws the rows and scrolls to the top.
				mItemsList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
				mItemsList.invalidateViews();
				mItemsList.setSelection(0);
			}
		});
				
		itemsAdapter = new SetAdapter(context);
		
		inputTextFind = (EditText) this.findViewById(R.id.input_find_text);		
		Button find = (Button) this.findViewById(R.id.btn_find);
		find.setOnClickListener(new View.OnClickListener() {
											
			public void onClick(View v){ 
				PreloaderBubble.showBubble(true);
				// The tag is captured at click time so that results arriving after the user has
				// switched tabs are dropped at the check below.
				final String searchTag = mTabHost.getCurrentTabTag();
				// search runs off the UI thread, results are posted back to the main looper
				Thread  t = new Thread(new Runnable() {

					public void run() {
						try{																										
							final String textToFind = inputTextFind.getText().toString().toLowerCase();
							// Queries shorter than 3 characters show a message and run no search.
							if (textToFind.length() < 3){								
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {															
									@Override
									public void run() {
										new MessageBox.Builder(LiquidStorage.getCurrentActivity())
												.setMessage(Lang.text("shop.find.mess.few.descr"))
												.setMessageColor(R.color.black)
												.setTitle(Lang.text("shop.find.mess.few.title"))
												.show();									
									}
								});		
							}
							else{														
								// Searches only the list of the tab that was current when the
								// button was clicked.
								final ArrayList<SetData> list = CollectionFinder.get().find(textToFind, mItems.get(searchTag));
								if (list.size() > 0){
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {															
										@Override
										public void run() {
											// Results for a tab that is no longer current are
											// discarded.
											if (!searchTag.equals(mTabHost.getCurrentTabTag())) return;
											// The results replace any earlier "search" list;
											// notifyDataset refreshes the adapter and sets the
											// CollectionsSet flag.
											mItems.put("search", list);
											searchOn = true;
											callback.notifyDataset();	
										}
									});
								}
								else {
									Handler handler = new Handler(Looper.getMainLooper());
									handler.post(new Runnable() {															
										@Override
										public void run() {
											new MessageBox.Builder(LiquidStorage.getCurrentActivity())
													.setMessage(Lang.text("collection.search.noresult.heade"))
													.setMessageColor(R.color.black)
													.setTitle(Lang.text("shop.find.mess.not.title"))
													.show();									
										}
									});									
						        }
							}
						}	
						catch(Exception e){
							e.printStackTrace();
						}
						finally{
							// The bubble shown on click is hidden on every path, including after
							// an exception.
							PreloaderBubble.showBubble(false);
						}
					}
				});
				t.start();
			}
		});
	}
	
	
	@Override
	protected void initDialog() {
		// Attaches the adapter about 150 ms after the dialog initialises: a worker thread sleeps,
		// then posts to the UI thread, which scrolls to currentPosition and installs the scroll
		// listener.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mItemsList.setAdapter(itemsAdapter);
						mItemsList.setSelection(currentPosition);
						onScrollListener.init();
						mItemsList.setOnScrollListener(onScrollListener);
					}
				});
			}
		});
		t.start();
	}

	public static Bitmap art_shelf;
	public static Bitmap subj_shelf;

	/**
	 * Returns the cached static bitmap if there is one, otherwise loads the image; the result is
	 * not stored here, since the constructor does the assigning.
	 */
	public static Bitmap getShelfBitmap(boolean artShelf) {
		if (artShelf) {
			return art_shelf == null ? ContentManager.getBitmapForUI("gfx/drawable_resources/art_shelf.jpg") : art_shelf;
		} else {
			return subj_shelf == null ? ContentManager.getBitmapForUI("gfx/drawable_resources/subj_shelf.jpg") : subj_shelf;
		}
	}

	/**
	 * Writes the count text into the current tab's indicator, using the item or artifact format
	 * with first, second and that tab's full list size; the size stays that of the tab's list even
	 * during a search.
	 */
	private void setTabText(int first, int second) {
		View v = mTabHost.getCurrentTabView();
		if (v != null) {
			TextView tabCount = (TextView) v.findViewById(R.id.tab_name_count);
			if (mTabHost.getCurrentTabTag().equals(ITEMS)) {
				tabCount.setText(String.format(Lang.text("collectiontabtext.count"), new Object[]{Integer.valueOf(first), Integer.valueOf(second), Integer.valueOf(mItems.get(ITEMS).size())}));
			} else if (mTabHost.getCurrentTabTag().equals(ARTIFACTS)) {
				tabCount.setText(String.format(Lang.text("artifactTabText.count"), new Object[]{Integer.valueOf(first), Integer.valueOf(second), Integer.valueOf(mItems.get(ARTIFACTS).size())}));
			} else if (mTabHost.getCurrentTabTag().equals(ITEMS_CELLAR)) {
				tabCount.setText(String.format(Lang.text("collectiontabtext.count"), new Object[]{Integer.valueOf(first), Integer.valueOf(second), Integer.valueOf(mItems.get(ITEMS_CELLAR).size())}));
			} else if (mTabHost.getCurrentTabTag().equals(ARTIFACTS_CELLAR)) {
				tabCount.setText(String.format(Lang.text("artifactTabText.count"), new Object[]{Integer.valueOf(first), Integer.valueOf(second), Integer.valueOf(mItems.get(ARTIFACTS_CELLAR).size())}));
			}

		}
	}



	/**
	 * Recognised keys: "tab" (tag to select), "setId" (set to scroll to), "show_hint" (only read
	 * when "setId" is present) and "from_lamp".
	 */
	private void parseOptions(Map<String, Object> options) {
		if (options != null) {

			if (options.containsKey("tab")) {
				mTabHost.setCurrentTabByTag((String) options.get("tab"));
			}

			// When "setId" is given, its tab choice overrides any "tab" option.
			if (options.containsKey("setId")) {
				Integer setId = (Integer) options.get("setId");
				SetData setData = SetStorage.getSet(setId);
				// A floorId of 3 selects the cellar lists instead of the floor lists.
				boolean cellarCollection = setData.floorId == 3;
				// The artifacts list is searched first and the items list second; if the set is in
				// neither, the items tab is selected and the position becomes 0.
				currentPosition = SetStorage.getArtifactsList(cellarCollection).indexOf(setData);
				if (currentPosition != -1) {
					mTabHost.setCurrentTabByTag(cellarCollection ? ARTIFACTS_CELLAR : ARTIFACTS);
				} else {
					currentPosition = SetStorage.getItemsList(cellarCollection).indexOf(setData);
					mTabHost.setCurrentTabByTag(cellarCollection ? ITEMS_CELLAR : ITEMS);
				}
				if (currentPosition == -1) currentPosition = 0;

				if (options.containsKey("show_hint")) {
					// The hint arrow appears after a 1.0 second engine timer; it is posted to the
					// UI thread and placed at fixed fractions of the scaled screen width and
					// height.
					GameObjectManager.get().getEngine().registerUpdateHandler(new TimerHandler(1.0f, new ITimerCallback() {
						@Override
						public void onTimePassed(TimerHandler pTimerHandler) {
							LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									QuestHintManager.get().showArrowOn(
											new TutorTargetView(LiquidStorage.getWidthScaled() * 0.609f, LiquidStorage.getHeightScaled() * 0.298f),
											(FrameLayout) findViewById(R.id.root)
									);
								}
							});
						}
					}));
				}
			}

			if (options.containsKey("from_lamp")) {
				fromLampGenie = true;
				// Disables the wish list's share button, and makes onStop open the inventory
				// dialog with "fromLamp".
				wishList.setDisableShareButton(true);
			}
		}
	}

	/**
	 * Undoes the constructor's setup: it removes the three event listeners, releases the wish
	 * list, clears the image loader's memory cache, and nulls the shelf bitmaps so the next window
	 * reloads them.
	 */
	@Override
	protected void onStop() {
		GameEvents.removeListener(GameEvents.Events.UPDATE_WISH_LIST, this);
		GameEvents.removeListener(GameEvents.Events.ITEM_BUY, this);
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);

		wishList.remove();

		ImageLoader.getInstance().clearMemoryCache();

		SoundManager.playFX("Music_Closing_shop");

		art_shelf = null;
		subj_shelf = null;

		super.onStop();

		// Runs after super.onStop, queuing the inventory dialog with "fromLamp" under the default
		// enqueue policy.
		if (fromLampGenie) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("fromLamp", true);
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_INVENTORY, params, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
		}
	}

	/**
	 * Inflates the tab layout, with the title at 14 px bold and the count at 12 px, both in the
	 * map activity's font.
	 */
	private static View createTabView(Context context, String title, String countTitle) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_coll, null);

		TextView tv = (TextView) view.findViewById(R.id.tab_name);
		TextView tvc = (TextView) view.findViewById(R.id.tab_name_count);
		tv.setText(title);
		tv.setTypeface(MapActivity.fgDemiCond, Typeface.BOLD);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f);
		tvc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f);
		tvc.setText(countTitle);
		tvc.setTypeface(MapActivity.fgDemiCond);

		return view;
	}

	public class SetAdapter extends BaseAdapter {

		private Context mContext;
		public SetAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// In search mode the count comes from the "search" list, not from the tab's list.
			return mItems.get(getCurrentTag()).size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(getCurrentTag()).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CollectionsSet setView;
			if (convertView == null)
			{
				// New rows receive the shared callback and a fixed 611 by 177 size; recycled rows
				// are reused as they are and only re-unpacked.
				setView = new CollectionsSet(mContext);
				setView.setNotifyCallback(callback);
				setView.setLayoutParams(new AbsListView.LayoutParams(611, 177));
			}
			else
			{
				setView = (CollectionsSet)convertView;
			}
			
			List<SetData> itemsList = mItems.get(getCurrentTag());
			// Rows past the end of the current list keep their previous content instead of being
			// unpacked.
			if (position < itemsList.size())
			{
				setView.unpack(itemsList.get(position));
			}

			return setView;
		}
	}

	/**
	 * Wish list changes and purchases redraw the visible rows; the per-second timer calls update()
	 * on each visible child, cast to CollectionsSet.
	 */
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.UPDATE_WISH_LIST) {
			mItemsList.invalidateViews();
		} else if (eventType == GameEvents.Events.ITEM_BUY) {
			mItemsList.invalidateViews();
		} else if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
			for (int i = 0; i < mItemsList.getChildCount(); i++) {
				((CollectionsSet)mItemsList.getChildAt(i)).update();
			}
		}
	}

	/**
	 * Given to every row and used by the search flow to reach back into this window.
	 */
	public class NotifyCallback
	{
		public void notifyDataset()
		{
			itemsAdapter.notifyDataSetChanged();

			CollectionsSet.isEnableActivator = true;
		}

		/**
		 * Forwards the set id to each visible row; a failure on one row is logged and the loop
		 * goes on to the rest.
		 */
		public void chargeSet(int id) {
			for (int i = 0; i < mItemsList.getChildCount(); i++ ) {
				try {
					((CollectionsSet) mItemsList.getChildAt(i)).onChargeSet(id);
				} catch (Exception e) {
					Log.e(TAG, "error charging set " + id + ": " + e.toString());
				}
			}

			// If the imp tutorial status is not -1 and the inventory holds item 11382, the window
			// closes and the imp tutorial starts.
			if (LiquidStorage.getTutorImpStatus() != -1 && InventoryStorage.getItemCnt(11382) > 0) {
				dismiss();
				ImpManager.get().startTutorial(false);
			}
		}
	}

	private NotifyCallback callback = new NotifyCallback();
}

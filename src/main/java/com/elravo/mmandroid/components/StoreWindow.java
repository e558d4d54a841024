/*
 * Shows the shop dialog, in which items are grouped by shop tab, filtered, given an availability
 * state and shown two per row in a grid or paged slider. The constructor inflates the layout,
 * wires the widgets and event listeners, and builds mType2Tab. Each onStart clears mItems and
 * rebuilds it in a background task, then picks the starting tab. Tab changes, searches and the
 * free-item events then replace or read entries of mItems, keyed by each tab's storeTab, and
 * StoreAdapter reads the entry for currentCategory. fillItemMap and the search lookup both lock on
 * the window, so sourceListForSearch is not rebuilt during a lookup.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.StoreDiscountItemStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.ArtifactTypeData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mhnative.NativeCollection;
import com.elravo.mmandroid.ui.widgets.ItemSlider;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.utils.CollectionFinder;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StoreWindow extends BaseWindow implements View.OnClickListener, IGameEvent{

    /**
     * Availability codes that fillItemMap stores in each item's changeable().storeAvail. Items
     * that end as AVAIL_BROKEN are dropped from every list. AVAIL_OK sits at 1000, apart from the
     * small reason codes.
     */
    public static final int AVAIL_BROKEN = 0;
    public static final int AVAIL_NEED_LEVEL = 1;
    public static final int AVAIL_NEED_FRIENDS = 2;
    public static final int AVAIL_NEED_ITEM = 3;
    public static final int AVAIL_NEED_QUEST = 4;
    public static final int AVAIL_NEED_FB = 5;
	public static final int AVAIL_TAKE_FREE = 6;
    public static final int AVAIL_OK = 1000;

    private EditText inputTextFind;

    private ItemTabView  itvStoreTabs;
    private ItemSlider   itemSlider;
    private TextView txtCurrentCategory;
    protected TextView txtPageInfo;

    /**
     * Runs when a tab is selected. It switches currentCategory and resizes the slider to that
     * tab's item count. If the tab's list is not built yet, it returns before the category label
     * changes.
     */
    private ItemTabView.TabChangeListener onTabChanged = new ItemTabView.TabChangeListener() {
        @Override
        public void tabChanged(ItemTabView.ItemTab storeTab) {

            // Drops the image loader's memory-cached bitmaps before the new tab's items are drawn.
            ImageLoader.getInstance().clearMemoryCache();

            currentCategory = storeTab.storeTab;

            if (mItems.isEmpty() || mItems.get(currentCategory) == null ) return;

            itemSlider.invalidateContent(mItems.get(currentCategory).size());

            // Only the first tab change after opening sends the grid a synthetic ACTION_DOWN at
            // (0, 50), 100 ms later. justOpened is cleared first, so this happens once per window.
            if ( justOpened ) {
                justOpened = false;

                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                long downTime = SystemClock.uptimeMillis();
                                // The event time is set 100 ms after the down time.
                                long eventTime = SystemClock.uptimeMillis() + 100;
                                itemSlider.getGridView().onTouchEvent(MotionEvent.obtain(downTime, eventTime,
                                        MotionEvent.ACTION_DOWN, 0, 50, 0));
                            }

                        },
                        100
                );
            }

            txtCurrentCategory.setText(Lang.text(storeTab.textCode));
        }
    };

    /**
     * May carry a "tab" key holding the ItemTab to open first. It is read in the constructor and
     * again after each load in onStart.
     */
    private HashMap<String, Object> options;

    /**
     * mType2Tab maps a shop tab id to its artifact type ids and is filled once by fillTypesMap.
     * mItems maps a shop tab id to that tab's filtered items. mItems is a synchronized map because
     * the background task writes it while UI code reads it.
     */
    private Map<Integer, List<Integer>>      mType2Tab;
    private Map<Integer, List<ArtikulData>>  mItems;
    private Handler                          handler;
    
    private int currentCategory = 0;
    public boolean justOpened = true;

    /**
     * The two box drawables preloaded in the constructor, keyed by resource id and passed to every
     * StoreItem.unpack.
     */
    private Map<Integer, Drawable> itemsBackgrounds;

    /**
     * searchList is the empty SEARCH list set by each rebuild. sourceListForSearch collects every
     * item accepted on any tab, without duplicates, and is the input to the search.
     */
    private ArrayList<ArtikulData> searchList = new ArrayList<ArtikulData>();
    private ArrayList<ArtikulData> sourceListForSearch = new ArrayList<ArtikulData>();

    /**
     * itvStoreTabs is assigned only inside setupWidgets, so the "tab" option can be applied only
     * after that call.
     */
    public StoreWindow(Context context, HashMap<String, Object> options) {
        super(context, true);

        mItems     = Collections.synchronizedMap(new HashMap<Integer, List<ArtikulData>>());
        mType2Tab  = new HashMap<Integer, List<Integer>>();

        itemsBackgrounds = new HashMap<Integer, Drawable>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_store,null);
        MiscFuncs.scaleAll(layout);
        setContentView(layout);

        Bitmap bkg = ContentManager.getBitmapForUI("gfx/drawable_resources/shop_background.jpg");
        findViewById(R.id.content).setBackgroundDrawable(new BitmapDrawable(bkg));

        setupWidgets();
        this.options = options;

        if(options != null && options.containsKey("tab")) {
            ItemTabView.ItemTab tab = (ItemTabView.ItemTab) options.get("tab");
            itvStoreTabs.setFirstTab(tab);

        }

        // A screen height of exactly 552 gives the content view a 24-pixel top margin.
        if (LiquidStorage.SCR_HEIGHT == 552) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.content)).getLayoutParams();
            lp.topMargin = 24;
            findViewById(R.id.content).setLayoutParams(lp);
        }

        // Both backgrounds are loaded once here and shared by all rows.
        itemsBackgrounds.put(R.drawable.korobka_003, context.getResources().getDrawable( R.drawable.korobka_003 ));
        itemsBackgrounds.put(R.drawable.korobka_004, context.getResources().getDrawable( R.drawable.korobka_004 ));

        // Registers for the four events that onGameEvent handles.
        GameEvents.addListener(GameEvents.Events.ITEM_UNLOCKED, this);
        GameEvents.addListener(GameEvents.Events.ITEM_BUY, this);

		GameEvents.addListener(GameEvents.Events.TAKE_FREE, this);
		GameEvents.addListener(GameEvents.Events.TAKE_FREE_BACK, this);

        fillTypesMap();

        // mItems is still empty here; onStart fills it.
        itemSlider.getGridView().setAdapter( new StoreAdapter( mContext ) );

        itvStoreTabs.initialize();

        // The handler is bound to the looper of the thread that builds the window; onStart posts
        // to it.
        this.handler = new Handler();
    }

    public void initOptions( HashMap<String, Object> options ) {
        this.options = options;
    }

    protected void onStart() {
        super.onStart();

        // Clearing mItems makes the tab listener and the grid-mode getCount see no lists until the
        // background load finishes.
        mItems.clear();

        handler.postAtTime( new Runnable() {
            public void run() {

                // The preloader stays up until onPostExecute hides it.
                PreloaderBubble.showBubble(true, DialogManager.ShowPolicy.getDefaultTouchPolicy());

                LiquidStorage.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // fillItemMap runs off the UI thread. onPostExecute runs on it and selects
                        // the tab from options, or SPECIAL if none is given. initialize and
                        // updateTab then redraw the tabs with the new lists.
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                fillItemMap();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if(options != null && options.containsKey("tab")) {
                                    ItemTabView.ItemTab tab = (ItemTabView.ItemTab) options.get("tab");
                                    itvStoreTabs.setFirstTab(tab);

                                }
                                else{
                                    itvStoreTabs.setFirstTab(ItemTabView.ItemTab.SPECIAL);
                                }

                                itvStoreTabs.initialize();
                                itvStoreTabs.updateTab();

                                PreloaderBubble.showBubble(false);
                            }
                        };
                        // On API 11 and later, the task runs on the thread-pool executor; older
                        // versions use plain execute.
                        if (Build.VERSION.SDK_INT >= 11) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    }
                });
            }
        }, 50);
    }
    
    /**
     * Groups every artifact type id under its shopTab. For example, types 5 and 7, both with
     * shopTab 2, give {2: [5, 7]}. A tab with no types gets no key, and fillItemMap skips it.
     */
    private void fillTypesMap() {
        for(ArtifactTypeData typeData : ArtifactTypeData.ArtifactTypeStorage.get().all()) {
            if (!mType2Tab.containsKey(typeData.shopTab)) {
                mType2Tab.put(typeData.shopTab, new ArrayList<Integer>());
            }

            mType2Tab.get(typeData.shopTab).add(typeData.id);
        }
    }

    /**
     * For each tab, walks the store items of every type mapped to it, drops items that fail the
     * checks below, sets each item's availability, and stores the tab's list in mItems. Items
     * flagged special are also added to the SPECIAL list, which is stored after the loop. The
     * SEARCH entry is reset at the end.
     */
    private synchronized void fillItemMap() {
        sourceListForSearch.clear();
        final long now = MiscFuncs.getSystemTime();
        final int level = UserStorage.getLevel();
        List<ArtikulData> specials = null;

        for ( ItemTabView.ItemTab it : ItemTabView.ItemTab.values() ) {
            List<ArtikulData> list = new LinkedList<ArtikulData>();

            // SPECIAL has no types of its own; its list collects flagged items from the other
            // tabs.
            if (it == ItemTabView.ItemTab.SPECIAL) {
                specials = list;
                continue;
            }

            if (!mType2Tab.containsKey(it.storeTab)) continue;

            List<Integer> types = mType2Tab.get(it.storeTab);

            Iterator<Integer> itrTypes = types.iterator();

            if (!itrTypes.hasNext()) continue;

            Collection<ArtikulData> coll = null;
            NativeCollection.NativeIterator<ArtikulData> itrItems = null;

            // coll == null means the next type's collection must be fetched. An empty collection
            // or an exhausted iterator sets coll back to null to move on. For types [3, 8], with
            // two items of type 3, the loop fetches coll(3), creates the iterator, reads both
            // items, finds hasNext false, then fetches coll(8). It ends when coll is null and no
            // types remain.
            while (coll != null || itrTypes.hasNext()) {
                if (coll == null && itrTypes.hasNext()) {
                    coll = ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_STORE, itrTypes.next());
                    itrItems = null;
                    continue;
                }

                if (coll.isEmpty()) {
                    coll = null;
                    continue;
                }

                if (itrItems == null) {
                    itrItems = (NativeCollection.NativeIterator<ArtikulData>) coll.iterator();
                }
                else if (!itrItems.hasNext()) {
                    coll = null;
                    continue;
                }
                // A new ArtikulData is passed for each item read.
                ArtikulData item = itrItems.next(new ArtikulData());

                // Drops items that are not gift-visible, lack the store flag, have their store
                // content group blocked, or carry the store-invisible flag; admin-only items are
                // shown to admins alone.
                if (!item.getGiftVisible() || (item.flags & ArtikulStorage.ARTIFACT_FLAG_STORE) == 0 || item.changeable().blockStoreContentGroup || (item.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_INVISIBLE) != 0 ) continue;
                if ((item.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_ADMIN) != 0 && !UserStorage.isAdmin()) continue;

                // A storeExpire of zero or less means the item never expires from the store.
                if (item.storeExpire > 0 && now > item.storeExpire) continue;

                if (item.getPriceBuy() <= 0) continue;

                // A limit of 0 means unlimited. With a limit set, an item is dropped once the held
                // count reaches the limit or the level captured above reaches levelMax.
                if (item.artikulLimitBuy > 0 && item.cnt >= item.artikulLimitBuy) continue;

                if (item.artikulLimitBuy > 0 && level >= item.levelMax) continue;

                // On the cellar map only cellar items are listed; elsewhere only non-cellar items
                // are.
                if ( LiquidStorage.isOnCellarMap() ) {
                    if (!item.isCellar()) continue;
                }
                else {
                    if (item.isCellar()) continue;
                }

                // Each later check overwrites the result. The level check runs last, so it wins,
                // and enough friends resets an earlier result to OK unless it is NEED_ITEM or
                // BROKEN.
                int availability = AVAIL_OK;

                Integer needArtikulId = item.getSkillValue("BUY_ARTIKUL_NEED");


                // When this quest is finished and the item has a store discount, the item gets
                // NEED_FB if the Facebook session is invalid and the reward was not yet given. It
                // gets TAKE_FREE if the session is valid and the free_item setting is "1".
                UserQuestData questFb = UserQuestData.UserQuestDataStorage.getInstance().itemByUniqueIndex( Integer.valueOf(1619) );
                if( questFb != null &&  questFb.status == QuestData.QUEST_STATUS_FIN ) {
                    if( StoreDiscountItemStorage.checkDiscount(item.id) ) {
                        if ( !LiquidStorage.getMapActivity().facebook.isSessionValid() ) {
                            if( !isWasRewardFB() ) {
                                availability = AVAIL_NEED_FB;
                            }
                        }
                        else {
                            if(UserSettingsData.UserSettingsStorage.get().getSetting("free_item") != null && UserSettingsData.UserSettingsStorage.get().getSetting("free_item").equals("1")){
                                availability = AVAIL_TAKE_FREE;
                            }
                        }
                    }
                }



                // Lock checks run only for items not yet unlocked; unlocked items keep OK or the
                // Facebook result.
                if (!InventoryStorage.unlockedItems.contains(item.id)) {

                    if (needArtikulId != null && needArtikulId > 0) {
                        // A required item with no data record, or an open price of zero or less,
                        // makes the item BROKEN. Otherwise, if the player does not own the
                        // required item, the result is NEED_ITEM.
                        if(ArtikulStorage.get().getData(needArtikulId) == null || item.priceOpen <= 0 )
                            availability = AVAIL_BROKEN;
                        else if(InventoryStorage.getItem(needArtikulId) == null)
                            availability = AVAIL_NEED_ITEM;
                    }


                    // For example, an item with friends = 5 and a player with 3 friends gives
                    // NEED_FRIENDS if priceOpen is 10, or BROKEN if priceOpen is 0.
                    if (item.friends > 0) {
                        if (item.friends <= FriendStorage.getNumFriends()) {
                            if (availability != AVAIL_NEED_ITEM && availability != AVAIL_BROKEN) availability = AVAIL_OK;
                        }
                        else
                        if( item.priceOpen > 0 ) //платка есть
                            availability = AVAIL_NEED_FRIENDS;
                        else
                            availability = AVAIL_BROKEN;
                    }



                    // Compares against UserStorage.level read at this point, not the level
                    // captured at the start.
                    if (item.levelMin > UserStorage.level) {
                        if( item.priceOpen > 0 )   //платка есть
                            availability = AVAIL_NEED_LEVEL;
                        else
                            availability = AVAIL_BROKEN;
                    }

                }

                // Only non-BROKEN items get their state recorded and may reach a list.
                if (availability == AVAIL_BROKEN) continue;
                item.changeable().storeAvail = availability;


                // Items of type 34 that name a package are dropped while RoomDataStorage reports
                // that package's prerequisite unavailable.
                if ((item.typeId == 34  && item.pktArtikulId != 0  ) && ( !RoomDataStorage.isAvailPrereq( item.pktArtikulId )  ))
                    continue;

                if ((item.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_SPECIAL) != 0) specials.add(item);

                list.add(item);

                // An item that passes on more than one tab is added to the search source once.
                if( !sourceListForSearch.contains( item ) ) sourceListForSearch.add( item );
            }

            mItems.put(it.storeTab, list);
        }

        mItems.put(ItemTabView.ItemTab.SPECIAL.storeTab, specials);


        // Each rebuild gives the SEARCH tab a new empty list.
        searchList = new ArrayList<ArtikulData>();
        mItems.put(ItemTabView.ItemTab.SEARCH.storeTab, searchList );
    }

    /**
     * The page label is used only in slider mode. Otherwise txtPageInfo stays null and the label
     * is hidden; setPageInfo is called only from the slider's page listener.
     */
    public void setupWidgets() {

        setPadding(R.id.btn_goto_bank, -1, -2, null, null);
        setPadding(R.id.txt_current_category, null, -2, null, null);

        setTextToTextView(R.id.btn_goto_bank, Lang.text("shop.add_gems"), false);
        setTextToTextView(R.id.txt_store_title, Lang.text("shop.header"), false);

        setTextToTextView(R.id.txt_current_category, "", false);
        setTextToTextView(R.id.txt_page_info, "", false);
        
        findViewById(R.id.btn_goto_bank).setOnClickListener(this);

        itvStoreTabs = (ItemTabView) findViewById(R.id.store_tabs);
        itvStoreTabs.setTabChangeListener( onTabChanged );
        itvStoreTabs.setDimensions(77, 36, -13);

        txtCurrentCategory = (TextView) findViewById(R.id.txt_current_category);

        itemSlider = (ItemSlider)findViewById(R.id.item_slider);
        itemSlider.getGridView().setVerticalSpacing(-30);
        
        if (itemSlider.isSlider()) {
            itemSlider.setPageChangeListener( new ItemSlider.OnPageChangedListener(){
                @Override
                public void pageChanged(int pageNum, int pageCount) {
                    setPageInfo(pageNum, pageCount);
                }            
            });

            txtPageInfo = (TextView) findViewById(R.id.txt_page_info);
        } else {
            findViewById(R.id.txt_page_info).setVisibility(View.GONE);
        }

        onScrollListener.init();

        itemSlider.getGridView().setOnScrollListener( onScrollListener );


        inputTextFind = (EditText)findViewById(R.id.input_find_text);

        Button find = (Button)findViewById(R.id.btn_find);

        // The search runs on a new thread. Queries shorter than 3 characters show a message and
        // stop. A non-empty result replaces the SEARCH list and switches to that tab; an empty
        // result shows a not-found message. The finally block hides the preloader on every path,
        // including the early return.
        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreloaderBubble.showBubble(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Lower-cased before the lookup.
                            String textToFind = inputTextFind.getText().toString().toLowerCase();

                            if( textToFind.length() < 3 ) {
                                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MessageBox.Builder(LiquidStorage.getCurrentActivity())
                                                .setMessage(Lang.text("shop.find.mess.few.descr"))
                                                .setMessageColor(R.color.black)
                                                .setTitle( Lang.text("shop.find.mess.few.title") )
                                                .show();
                                    }
                                });

                                return;
                            }

                            ArrayList<ArtikulData> list;
                            // Locks on the window, like fillItemMap, so the source list cannot be
                            // rebuilt mid-lookup.
                            synchronized (StoreWindow.this) {
                                list = CollectionFinder.get().findArtikuls( textToFind, sourceListForSearch );
                            }

                            if( list.size() > 0 ) {
                                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Runs on the main thread and puts the result list itself
                                        // under SEARCH; the searchList field is left unchanged.
                                        mItems.put (ItemTabView.ItemTab.SEARCH.storeTab , list );
                                        itvStoreTabs.setFirstTab(ItemTabView.ItemTab.SEARCH);
                                        itvStoreTabs.updateTab();

                                    }
                                });
                            }
                            else {
                                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MessageBox.Builder(LiquidStorage.getCurrentActivity())
                                                .setMessage(Lang.text("shop.find.mess.not.descr"))
                                                .setMessageColor(R.color.black)
                                                .setTitle(Lang.text("shop.find.mess.not.title"))
                                                .show();
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finally {        PreloaderBubble.showBubble(false); }

                    }
                }).start();


            }
        });

    }

    /**
     * Fills the two %d placeholders in order with the 1-based page number and the page count, each
     * wrapped in big tags. For example, pageNum 0 of 4 inserts <big>1</big> and then <big>4</big>.
     */
    private void setPageInfo ( int pageNum, int pagesCount ) {
        String html = Lang.text("shop.page").replaceFirst("%d", "<big>" + String.valueOf(pageNum + 1) + "</big>");
        html = html.replaceFirst("%d", "<big>" + String.valueOf(pagesCount) + "</big>");
        txtPageInfo.setText(Html.fromHtml(html));    
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored. The bank button closes the store before the bank window is
        // opened.
        if( v != null ) {
            super.onClick(v);
            
            if (v.getId() == R.id.btn_goto_bank) {
                dismiss();
                BankWindow.tryShowBankWindow(null);
            }
        }
    }

    @Override
    public void onGameEvent(GameEvents.Events event) {
        // Buying or unlocking only redraws the visible cells. TAKE_FREE and TAKE_FREE_BACK set
        // free_item to "1" or "0" and rebuild the lists, so TAKE_FREE availability is recomputed,
        // on the thread that raised the event.
        if (event == GameEvents.Events.ITEM_BUY || event == GameEvents.Events.ITEM_UNLOCKED) {
			itemSlider.invalidateViews();
		}
		else if(event == GameEvents.Events.TAKE_FREE) {
			UserSettingsData.UserSettingsStorage.get().setSetting("free_item", "1");
			fillItemMap();
			itemSlider.invalidateViews();
		}
		else if(event == GameEvents.Events.TAKE_FREE_BACK) {
			UserSettingsData.UserSettingsStorage.get().setSetting("free_item", "0");
			fillItemMap();
			itemSlider.invalidateViews();
		}
    }
    
    /**
     * Feeds the grid rows, each row showing two items of the current category.
     */
    public class StoreAdapter extends BaseAdapter {
        private Context mContext;
        
        public StoreAdapter(Context c) {
            mContext = c;
        }

        /**
         * In grid mode the row count is the item count halved and rounded up, so 5 items give 3
         * rows. In slider mode it is the slider's items per page.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (itemSlider.isSlider()) {
                count = itemSlider.getItemsPerPage();
            } else {
                if (mItems.isEmpty() || mItems.get(currentCategory) == null ) return 0;

                int all = mItems.get(currentCategory).size();
                count = all / 2;
                if ( all % 2 == 1 ) count++;
            }
            
            return count;
        }

        @Override
        public Object getItem(int position) {

            // In slider mode the position is offset by the page. For example, page 2 with 6 per
            // page turns position 1 into 13. Positions past the end are clamped to the last item.
            if ( itemSlider.isSlider() ) position += itemSlider.getCurrentPage() * this.getCount();

            if( position >= mItems.get( currentCategory ).size() ) position = mItems.get( currentCategory ).size() - 1;

            return mItems.get(currentCategory).get( position );
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given; new rows are inflated with 600 x 197 layout parameters.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout row;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                row = (FrameLayout)View.inflate(mContext, R.layout.store_item_row, null);
                row.setLayoutParams(new AbsListView.LayoutParams(600, 197));
            } else {
                row = (FrameLayout) convertView;
            }

            StoreItem item1 = (StoreItem)row.findViewById(R.id.item_1);
            StoreItem item2 = (StoreItem)row.findViewById(R.id.item_2);

            // Row n shows items 2n and 2n+1. Only the last row checks bounds: with 5 items, row 2
            // shows item 4 and hides the second slot.
            int all = mItems.get(currentCategory).size();
            int pos = position * 2; 
            if (position + 1 == getCount() ) {
                if (pos < all ) {
                    item1.setVisibility(View.VISIBLE);
                    item1.unpack( (ArtikulData)getItem( pos ) , itemsBackgrounds);
                } else
                {
                    item1.setVisibility(View.GONE);
                }
               
                if (pos + 1 < all ) {
                    item2.setVisibility(View.VISIBLE);
                    item2.unpack( (ArtikulData)getItem( pos + 1 ), itemsBackgrounds );
                } else 
                {
                    item2.setVisibility(View.GONE);
                }
            }
            else {
                // Rows before the last fill both slots without a bounds check.
                item1.setVisibility(View.VISIBLE);
                item2.setVisibility(View.VISIBLE);
                item1.unpack( (ArtikulData)getItem( pos ), itemsBackgrounds );
                item2.unpack( (ArtikulData)getItem( pos + 1 ), itemsBackgrounds );
            }

            return row;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * True once the reward skill record exists, whatever value it holds; setRewardFB saves it with
     * 1.
     */
    public static boolean isWasRewardFB() {
        UserSkillData skillData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex("register_reward_free_item_fb");
        return skillData != null;
    }

    public static void setRewardFB() {
        UserSkillData.UserSkillStorage.get().saveSkill("register_reward_free_item_fb", 1L);
    }
}

/*
 * Shows the gifts window, a grid with three tabs: received gifts (0), artikul ids that can be sent
 * (1) and gift items from the bag inventory (2). MyGridAdapter reads straight from the static
 * GiftStorage and InventoryStorage lists, keyed by _currentGridTab. changeTab and updateTabTexts
 * switch tabs, refresh labels and limits, and re-bind the grid. Cell clicks arrive through
 * GiftItem's listener. Sends go through sendGift, which checks price and giftability, then calls
 * NetworkProtocol.giftAdd followed by giftCommit. friendId is the shared recipient: it comes from
 * the options, the map owner or the friend chooser, and is reset after each send on the player's
 * own map.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.GiftsCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.GiftData;
import com.elravo.mmandroid.data.GiftSendsData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.design.components.WishList;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONObject;

public class GiftsWindow extends BaseWindow implements GiftItem.OnItemClickListener, WishList.OnWishClickListener {
    /**
     * Inner adapter with no copy of the data: each call reads the outer window's _currentGridTab
     * and the matching static list, so changing the tab and invalidating the grid views is enough
     * to show another list.
     */
    public class MyGridAdapter extends BaseAdapter {

        private Context _context;
        private GiftsWindow _parent;

        public MyGridAdapter(Context context, GiftsWindow parent) {
            super();
            _context = context;
            _parent = parent;
        }


        @Override
        public int getCount() {
            // Tab 0 counts GiftStorage.giftsList and tab 1 GiftStorage.giftSendList. Every other
            // value, including the initial -1, counts InventoryStorage.giftList. For -1, getItem
            // matches no case and returns null, so those cells are hidden.
            return _currentGridTab == 0 ? GiftStorage.giftsList.size() : _currentGridTab == 1 ? GiftStorage.giftSendList.size() : InventoryStorage.giftList.size();
        }

        @Override
        public Object getItem(int position) {
            // Any exception from a list's get, such as a position past the end after the list
            // shrank, is printed and null is returned; getView turns that null into a hidden cell
            // instead of a crash.
            Object obj = null;
            try {
                switch (_currentGridTab) {
                    case 0:
                        obj = GiftStorage.giftsList.get(position);
                        break;
                    case 1:
                        obj = GiftStorage.giftSendList.get(position);
                        break;
                    case 2:
                        obj = InventoryStorage.giftList.get(position);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            // Every position reports id 0, so the grid cannot tell items apart by id; clicks are
            // resolved by position through getItemAtPosition.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GiftItem item;
            if (convertView == null) {
                item = new GiftItem(_context, _parent);
            } else {
                // The cast holds because this adapter only ever creates GiftItem views, so any
                // recycled convertView is one of them.
                item = (GiftItem) convertView;
            }
            // Visibility is reset first because a recycled cell may have been hidden (GONE) for an
            // earlier position; without this it would stay hidden for a valid item.
            item.setVisibility(View.VISIBLE);
            Object obj = getItem(position);
            if (obj == null) {
                item.setVisibility(View.GONE);
            } else {
                if (_currentGridTab == 0) {
                    GiftData gift = (GiftData) obj;
                    // On the received tab, a gift already taken whose artikul is an egg is hidden.
                    // setData still runs on the hidden cell.
                    if (gift != null && gift.state==GiftData.STATE_TOOK){
                        ArtikulData artikulData = ArtikulStorage.getArtikul(((GiftData)obj).artikulId);
                        if (artikulData != null && artikulData.isEgg()) {
                            item.setVisibility(View.GONE);
                        }
                    }
                }
                // bagLimitReached is the value last computed by updateTabTexts for tab 2, passed
                // so each cell can reflect whether bag gifts may still be sent.
                item.setData(position, _currentGridTab, obj, bagLimitReached);
            }
            return item;
        }
    }

    /**
     * Minimum player level for cleanGifts; also formatted into the refusal message.
     */
    private static final int LEVEL_CLEAN = 20;
    /**
     * Real-money cost of cleanGifts, shown in the clean button's label and subtracted locally
     * after a successful payment.
     */
    private static final int PRICE_CLEAN = 10;

    /**
     * -1 until a tab is chosen; otherwise 0, 1 or 2 as described for the adapter. The constructor
     * may preset it from the "openTab" option, which initDialog then converts into a changeTab
     * call.
     */
    private int _currentGridTab = -1;
    private GridView _grid = null;

    /**
     * Recomputed only in the tab 2 branch of updateTabTexts and kept as is while other tabs are
     * shown. It is read by getView and by makeDescription's bag branch.
     */
    private boolean bagLimitReached = false;

    /**
     * 0 means no recipient chosen yet. It is set from the "friendId" option, from
     * OtherUserStorage.id on a friend's map, or by the friend-chooser callback. sendGift resets it
     * to 0 afterwards unless this is a friend's map.
     */
    private int friendId = 0;


    private WishList wishList = null;

    /**
     * True when the window opens on another player's map. Tab 1 is then hidden, wish-list clicks
     * offer gifts, and every send targets the map owner.
     */
    private boolean friendsMap = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GiftsWindow(Context context, HashMap<String, Object> options) {
        super(context, R.layout.dialog_gifts, true);


        // The background image is loaded by path into the gifts_window_bg view before the layout
        // is scaled.
        LoaderImageView.loadDownloadableBitmapToUi((ImageView) findViewById(R.id.gifts_window_bg), "gfx/drawable_resources/gifts_bg.jpg");

        MiscFuncs.scaleAll(view);
        // Only an exact screen height of 552 triggers the extra 90% shrink of the content view on
        // top of MiscFuncs.scaleAll.
        if(LiquidStorage.SCR_HEIGHT == 552) {
            findViewById(R.id.content).setScaleX(0.9f);
            findViewById(R.id.content).setScaleY(0.9f);
        }


        // Both option values are cast to Integer; a value of another type would throw
        // ClassCastException here.
        if (options != null) {
            if (options.containsKey("friendId")) {
                friendId = (Integer) options.get("friendId");
            }
            if (options.containsKey("openTab")) {
                _currentGridTab = (Integer) options.get("openTab");
            }
        }


        // A gift refresh command is started once the window is built; the argument is passed
        // through unchanged.
        new GiftsCommand().execute(false);
    }


    private TextView emptyDescription = null;

	@Override
	protected void initDialog() {
        // On another player's map, friendId is overwritten with that player's id, so any
        // "friendId" option is ignored there.
        friendsMap = LiquidStorage.isOtherPlayer();
        if(friendsMap) {
            friendId = OtherUserStorage.id;
        }

        wishList = new WishList(mContext, view, this);

        initGiftsList();

        // Translates a preset openTab index into a click on the matching tab view. Resetting
        // _currentGridTab to 0 first makes changeTab treat tab 0 as the previous tab, so for
        // openTab 1 or 2 it switches tab 0's background off. For openTab 0, prev equals the new
        // index and changeTab does nothing.
        if(_currentGridTab != -1) {
            switch (_currentGridTab) {
                case 0:
                    _currentGridTab = 0;
                    changeTab(findViewById(R.id.gifts_tab_1));
                    break;
                case 1:
                    _currentGridTab = 0;
                    changeTab(findViewById(R.id.gifts_tab_2));
                    break;
                case 2:
                    _currentGridTab = 0;
                    changeTab(findViewById(R.id.gifts_tab_3));
                    break;
            }
        } else {
            // With no openTab option, the player's own map opens the first tab when
            // GiftStorage.giftsList has entries. A friend's map, or an empty list, opens the
            // second tab.
            if(!friendsMap && GiftStorage.giftsList.size() != 0) {
                // Here _currentGridTab is still -1, so changeTab marks tab 0 as the active tab
                // without switching any background off.
                changeTab(findViewById(R.id.gifts_tab_1));
            } else {
                // Setting 0 first makes changeTab switch tab 0's background off when it activates
                // tab 1.
                _currentGridTab = 0;
                changeTab(findViewById(R.id.gifts_tab_2));
            }
        }
        if (friendsMap) {
            // INVISIBLE keeps the tab's place in the layout while hiding it, and an invisible view
            // does not receive touches.
            findViewById(R.id.gifts_tab_1).setVisibility(View.INVISIBLE);
        }

        // Assigned after the tab was chosen, so the updateTabTexts run from changeTab above
        // skipped the null-guarded empty-note block; the call at the end of this method fills it
        // in.
        emptyDescription = (TextView) findViewById(R.id.empty_description);

		//Header
        TextView text = (TextView) findViewById(R.id.gifts_text_title);
        text.setText(Lang.text("gifts.header"));
        text.setTypeface(MapActivity.fgDemiCond);

        text =(TextView)findViewById(R.id.gifts_text_tab1);
        text.setText(Lang.text("gifts.tab_my"));
        text.setTypeface(MapActivity.fgDemiCond);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f);

        text =(TextView)findViewById(R.id.gifts_text_tab2);
        text.setText(Lang.text("gifts.tab_send"));
        text.setTypeface(MapActivity.fgDemiCond);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f);

        text =(TextView)findViewById(R.id.gifts_text_tab3);
        text.setText(Lang.text("gifts.tab_coll"));
        text.setTypeface(MapActivity.fgDemiCond);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f);

        Button button =(Button)findViewById(R.id.gifts_button_clean);
        // PRICE_CLEAN is formatted into the localized label, so the shown price always matches the
        // amount charged in cleanGifts.
        button.setText(String.format(Lang.text("gifts.clean"), PRICE_CLEAN));
        button.setTypeface(MapActivity.fgDemiCond);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.7f);
        button.setLineSpacing(0, 0.9f);

        emptyDescription.setTypeface(MapActivity.fgMediumCond);

        // Final refresh, now that emptyDescription exists, so the empty-list note matches the
        // chosen tab.
        updateTabTexts();
	}
	
	@Override
	protected void initListeners() {
		// All four views send clicks to this window's onClick, which the base class also handles
		// first.
		super.initListeners();
        findViewById(R.id.gifts_tab_1).setOnClickListener(this);
		findViewById(R.id.gifts_tab_2).setOnClickListener(this);
		findViewById(R.id.gifts_tab_3).setOnClickListener(this);
        findViewById(R.id.gifts_button_clean).setOnClickListener(this);
	}

    /**
     * Asks the artikul of every id in the sendable list to recompute its gift state. Called from
     * the tab 1 branch of updateTabTexts, so the free-gift limit is re-applied each time that tab
     * is refreshed.
     */
    private void recalcGiftStates() {
        for (Integer artiId : GiftStorage.giftSendList) {
            ArtikulStorage.getArtikul(artiId).recalcGiftStates();
        }
    }

    /**
     * Each branch picks the counter, caption and bottom texts for the active tab and gives the
     * selected tab label a white shadow. Tab 1 also re-applies the free-gift limit and tab 2
     * recomputes bagLimitReached. The shared tail then writes the four labels, cancels any touch
     * on the grid, re-binds the cells and toggles the empty-list note. For -1 or an unknown tab
     * every text is empty.
     */
    private void updateTabTexts() {
        String counterText = "";
        String bottomLeftText = "";
        String bottomRightText = "";
        String topCenterText = "";
    	switch (_currentGridTab) {
		case 0:
            ((TextView) findViewById(R.id.gifts_text_tab1)).setShadowLayer(0.5f, 1.f, 1.f, 0xFFFFFFFF);
            ((TextView) findViewById(R.id.gifts_text_tab2)).setShadowLayer(0.5f, 1.f, 1.f, 0x764528);
            ((TextView) findViewById(R.id.gifts_text_tab3)).setShadowLayer(0.5f, 1.f, 1.f, 0x764528);

            counterText = String.valueOf(GiftStorage.giftsList.size());
            bottomLeftText = Lang.text("gifts.bottom0.left");
			bottomRightText = Lang.text("gifts.bottom0.right");
            topCenterText = Lang.text("gifts.bottom0.counter");
			break;
		case 1:
            ((TextView) findViewById(R.id.gifts_text_tab1)).setShadowLayer(0.5f, 1.f, 1.f, 0x764528);
            ((TextView) findViewById(R.id.gifts_text_tab2)).setShadowLayer(0.5f, 1.f, 1.f, 0xFFFFFFFF);
            ((TextView) findViewById(R.id.gifts_text_tab3)).setShadowLayer(0.5f, 1.f, 1.f, 0x764528);

            int freeGiftsSentTodayCount = GiftStorage.freeGiftsSentToday(0);
            // Shows sent-today over the daily free allowance; for example 3 sent with
            // giftFreeCount 5 gives "3/5".
            counterText = String.format("%d/%d", freeGiftsSentTodayCount, SettingStorage.giftFreeCount);
            bottomLeftText = Lang.text("gifts.bottom1.left");
			bottomRightText = String.format(Lang.text("gifts.bottom1.right"), SettingStorage.giftFreeCount);

            topCenterText = Lang.text("gifts.bottom1.counter");
            // Пересчитываем ограничение на отправку бесплатных подарков
            recalcGiftStates();
			break;
		case 2:
            ((TextView) findViewById(R.id.gifts_text_tab1)).setShadowLayer(0.5f, 1.f, 1.f, 0x764528);
            ((TextView) findViewById(R.id.gifts_text_tab2)).setShadowLayer(0.5f, 1.f, 1.f, 0x764528);
            ((TextView) findViewById(R.id.gifts_text_tab3)).setShadowLayer(0.5f, 1.f, 1.f, 0xFFFFFFFF);

            // Same layout for bag gifts; for example 1 sent today with giftBagCount 2 gives "1/2".
            counterText = String.format("%d/%d", GiftStorage.bagGiftsSentToday(), SettingStorage.giftBagCount);
			bottomLeftText = String.format(Lang.text("gifts.bottom2.left"), GiftStorage.bagGiftsSentToday());
			bottomRightText = String.format(Lang.text("gifts.bottom2.right"), SettingStorage.giftBagCount);
            topCenterText = Lang.text("gifts.bottom2.counter");

            // The daily limit is reached when sent-today is at least giftBagCount; with
            // giftBagCount 2, a second bag gift sent today sets this to true.
            bagLimitReached = GiftStorage.bagGiftsSentToday() >= SettingStorage.giftBagCount;

            // Below the daily limit, a known recipient still blocks bag gifts if any entry in
            // giftSendsList already went to that user with the bag type.
            if (!bagLimitReached) {
                //Проверяем ограничение - может уже есть такой подарок у друга
                if (friendId != 0) {
                    for (GiftSendsData gift : GiftStorage.giftSendsList) {
                        if (friendId == gift.toUserId) {
                            if (gift.type == GiftStorage.GIFT_TYPE_BAG) {
                                bagLimitReached = true;
                                break;
                            }
                        }
                    }
                }
            }
			break;
		default:
			break;
		}
        ((Button) findViewById(R.id.gifts_button_clean)).setEnabled(_currentGridTab != 0);

        TextView text = ((TextView)findViewById(R.id.gifts_text_bottom_left));
        text.setText(bottomLeftText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f);
        text.setTypeface(MapActivity.fgDemiCond);
        text.setLineSpacing(0, 0.8f);

        text = ((TextView)findViewById(R.id.gifts_text_bottom_right));
        text.setText(bottomRightText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f);
        text.setTypeface(MapActivity.fgDemiCond);
        text.setLineSpacing(0, 0.8f);

        text = ((TextView)findViewById(R.id.gifts_text_center));
        text.setText(topCenterText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f);
        text.setTypeface(MapActivity.fgDemiCond);
        text.setLineSpacing(0, 0.8f);

        text = ((TextView)findViewById(R.id.gifts_text_counter));
        text.setText(counterText);
        text.setTypeface(MapActivity.fgDemiCond);
		
        // A synthetic ACTION_CANCEL at (0,0) ends any press still under way on the grid, so a
        // touch begun on a cell of the previous tab is not completed against the newly bound data.
        _grid.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),  
                SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
        // Forces every visible cell through getView again, which reads the new _currentGridTab and
        // bagLimitReached.
        _grid.invalidateViews();

        // Null during the updateTabTexts calls made before initDialog assigns it; the note is then
        // skipped.
        if (emptyDescription != null) {
            if (_currentGridTab == 0) {
                emptyDescription.setText(Lang.text("gifts.no_items"));
                // The note shows only when the tab's list is empty. Tab 1 never shows it.
                if (GiftStorage.giftsList.size() <= 0) {
                    emptyDescription.setVisibility(View.VISIBLE);
                } else {
                    emptyDescription.setVisibility(View.INVISIBLE);
                }
            } else if (_currentGridTab == 2) {
                emptyDescription.setText(Lang.text("gifts.no_collections"));
                if (InventoryStorage.giftList.size() <= 0) {
                    emptyDescription.setVisibility(View.VISIBLE);
                } else {
                    emptyDescription.setVisibility(View.INVISIBLE);
                }
            } else {
                emptyDescription.setVisibility(View.INVISIBLE);
            }
        }

	}
	
	/**
	 * The grid gets a new adapter bound to this window. The scroll listener is initialised before
	 * it is attached.
	 */
	private void initGiftsList() {
		_grid = (GridView) findViewById(R.id.gifts_grid);
		_grid.setAdapter(new MyGridAdapter(mContext, this));
        onScrollListener.init();
        _grid.setOnScrollListener(onScrollListener);

	}
	
	/**
	 * Finds the clicked view's index by comparing its id with the three tab ids; an unknown id
	 * leaves the index unchanged, and nothing else happens.
	 */
	private void changeTab(View v) {
		int	tabs[] = {R.id.gifts_tab_1, R.id.gifts_tab_2, R.id.gifts_tab_3};
		
		int prev = _currentGridTab;
		
		for (int i = 0; i < 3; i++) {
			if (tabs[i] == v.getId()) {
				_currentGridTab = i;
			} 
		}
		// Work happens only on a real change: the old tab's background is switched off (skipped
		// when prev is -1), the new one is switched on and drawn above its overlapping neighbours.
		// The grid uses 4 columns for received gifts and 5 for the others, then the texts are
		// refreshed.
		if(prev != _currentGridTab) {
			if (prev >= 0) {
				findViewById(tabs[prev]).setBackgroundResource(R.drawable.gifttab_01_off);
			}
			View curView = findViewById(tabs[_currentGridTab]);
            curView.setBackgroundResource(R.drawable.gifttab_01_on);
			curView.bringToFront();
			_grid.setNumColumns(_currentGridTab == 0 ? 4 : 5);
			updateTabTexts();
		}
	}

	@Override
	public void onClick(View v) {
		// The base window handles the click first, then tab and clean clicks are dispatched here.
		super.onClick(v);
		
		switch (v.getId()) {
        case R.id.gifts_tab_1:
		case R.id.gifts_tab_2:
		case R.id.gifts_tab_3:
			changeTab(v);
			
			
			break;
        case R.id.gifts_button_clean:
            cleanGifts();
            break;
		}
	}

    /**
	 * game coins = false
	 * real coins = true
	 * @param realCoins
	 * @return true if enough money false if need money
	 */
	private boolean checkMoney(boolean realCoins, int money) {
		int curMoney;
		boolean result = true;
		if (realCoins) {
			curMoney = UserStorage.getRealMoney();
		} else {
			curMoney = UserStorage.getMoney();
		}
		if (curMoney < money) {
			// Show MoneyDialog
			DialogManager.getInstance().addNewLayer("giftsNeedMoney");
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null,
                    DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
			result = false;
		}
		return result;
	}

    /**
     * Вызывается, когда нажали на кнопку отдать подарок/покупки за реалы/отдать подарок
     * @param position
     * @param action
     */

    @Override
	public void onItemSendClick(int position, int action) {
		// Resolves the clicked position through the grid's adapter, so the object's type follows
		// the current tab: GiftData, Integer id or InventoryData.
		Object obj = _grid.getItemAtPosition(position);
		
		if (obj != null) {
			if (_currentGridTab == 0) {
                GiftData gift = (GiftData) obj;
                // A received gift already taken gets a mystery gift sent back to its giver. An
                // untaken one first has its egg contents applied, then is marked taken and counted
                // toward the gift-received achievement.
                if (gift.state==GiftData.STATE_TOOK) {
                    sendBackGift(gift);
                } else {
                    checkTheChestEgg(gift);
                    GiftStorage.takeGift(gift);
                    AchievCommand.checkAchiev(AchievGoalData.GoalTypes.GIFT_GET.value, "", 1);
                }
			} else if (_currentGridTab == 1 && action==2) {
                ArtikulData artikul = objectArtikulData(obj);
                if (checkMoney(true, artikul.giftPriceOpen)) {
                    new GiftsCommand().giftOpenForReal(artikul.id);
                    SoundManager.playFX("Music_Purchase");
                }

            } else {
				// With no recipient on the player's own map, the friend chooser opens and its
				// callback stores the chosen id in friendId before sending. The window stays open.
				// The callback reads _currentGridTab when the friend is chosen, not at click time.
				if (friendId == 0 && !friendsMap) {
					HashMap<String, Object> options = new HashMap<String, Object>();
					boolean isBag = _currentGridTab == 2;
					ArtikulData artikul = isBag ? ((InventoryData)obj).getArtikul() : objectArtikulData(obj);
					options.put("artikulId", artikul.id);
					FriendGiftItem.OnChooseFriend callback = new FriendGiftItem.OnChooseFriend() {
						public boolean onChoose(int user_id) {
							friendId = user_id;
							sendGift(obj, _currentGridTab == 2);
							return true;
						}
					};
					options.put("callback", callback);
					options.put("isBag", _currentGridTab == 2);
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIEND_CHOOSE, 
							options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
					return;
				} else {
					// With a recipient already known, the gift is sent and the window closed. Both
					// send branches return early, so only the received tab and the purchase branch
					// reach the updateTabTexts below.
					sendGift(obj, _currentGridTab == 2);
					dismiss();
					return;
                }
			}
			updateTabTexts();
		}
	}

    /**
     * Only for an artikul that is an egg: applies its action bonus, adds the resulting items to
     * the inventory and drops them on the map. Returns true in that case, false otherwise or when
     * the artikul is unknown.
     */
    private boolean checkTheChestEgg(GiftData gift) {
        boolean eggPresent = false;
        ArtikulData art = ArtikulStorage.getArtikul(gift.artikulId);
        if (art != null && art.isEgg()) {
            HashMap<String, Object> bonus_result = Bonus.bonus_apply(art.actionBonusId);
            InventoryCollection inventory = new InventoryCollection(bonus_result);
            inventory.addToInventory(false);
            MapDropItemManager.addInvAddedOnMap(inventory.getAdded());
            eggPresent = true;
        }
        return eggPresent;
    }

    /**
     * The artikul is resolved by tab, since each tab holds a different object type. It is shown in
     * the item-info dialog above the current one, with text from makeDescription.
     */
    @Override
	public void onItemDescriptionClick(int position) {
		Object obj = _grid.getItemAtPosition(position);
		if (obj != null) {
			ArtikulData artikul = null;
			if (_currentGridTab == 2) {
				artikul = ((InventoryData)obj).getArtikul();
            } else if (_currentGridTab == 0) {
                artikul = ((GiftData)obj).getArtikul();
			} else {
				artikul = objectArtikulData(obj);
			}
			
			
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("artikul", artikul);
			options.put("add_description", makeDescription(obj));
			
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, options, DialogManager.ShowPolicy.OVER, true);
		}
	}

	/**
	 * Builds the extra tooltip for the clicked object. Tab 1 uses the artikul's giftability
	 * checked with no recipient. Tab 0 names the giver and collection. Any other tab shows the bag
	 * limit or the collection.
	 */
	private String makeDescription(Object obj) {
		String addDesc = "";
		if (_currentGridTab == 1) {
			ArtikulData artikul = objectArtikulData(obj);
			// For available or near-available states the text is built line by line. Example: a
			// paid gift with giftLevel 5 and giftFriends 0 gives the price line plus one
			// "\n"-separated level line and no friends line.
			switch (artikul.isGiftable(null, true)) {
			case ArtikulData.GIFTS_AVAILABLE: 
			case ArtikulData.UNAVAILABLE_FRIENDS:
			case ArtikulData.UNAVAILABLE_LEVEL: 
            case ArtikulData.NOT_YOUR_FRIEND:
            case ArtikulData.UNAVAILABLE_LEVEL_ENLIGHT_MIN:
            case ArtikulData.UNAVAILABLE_LEVEL_ENLIGHT_MAX:
			{
				if (artikul.getGiftType() == GiftStorage.GIFT_TYPE_FREE) {
					addDesc += Lang.text("gifts.freeGiftToolTipElem");
				} else {
					addDesc += String.format(Lang.text("gifts.moneyGiftToolTipElem"), StrFuncs.getPrice(artikul.giftPrice, artikul.giftPriceType));
				}
				if (artikul.giftLevel > 1) {
					addDesc += "\n" + String.format(Lang.text("gifts.needLevelToolTipElem"), artikul.giftLevel);
				}
				if (artikul.giftFriends !=0) {
					addDesc += "\n" + String.format(Lang.text("gifts.needFriendsToolTipElem"), artikul.giftFriends);
				}
				break;
			}
			// Each of these blocking states replaces the text with one message instead of the line
			// list.
			case ArtikulData.LIMIT_GIFTS_REACHED: {
				addDesc = String.format(Lang.text("gifts.freeGiftsLimit"), SettingStorage.giftFreeCount);
				break;
			}
			case ArtikulData.NO_FRIENDS: {
				addDesc = Lang.text("gifts.freeGiftsLimitNoFriends");
				break;
			}
            case ArtikulData.NOT_AVAILABLE_ARTEFACT_INVENT: {
                addDesc = String.format(Lang.text("gifts.bagGiftsCount"), 0);
                break;
            }
            case ArtikulData.NOT_AVAILABLE_ARTEFACT_GIFTS_COUNT: {
                int freeGiftsSentTodayCount = GiftStorage.freeGiftsSentToday(0);
                addDesc = String.format(Lang.text("gifts.freeGiftLimit"), freeGiftsSentTodayCount);
                break;
            }
            case ArtikulData.ALREADY_PRESENTED: {
                addDesc = Lang.text("gifts.bottom1.left");
                break;
            }
            case ArtikulData.TYPE_IS_NOT_GIFT: {
                addDesc = Lang.text("gifts.isNotGift");
                break;
            }
            case ArtikulData.ARTIKUL_LIMIT_GIFTS_REACHED:
                addDesc = String.format(Lang.text("gifts.freeGiftsLimit"), artikul.giftCount);
                break;

            default:
				break;
			}

		} else if (_currentGridTab == 0) {
            ArtikulData artikul = ((GiftData) obj).getArtikul();
            // A giver who is not in FriendStorage gives a null entry, and an empty nickname is
            // formatted in its place.
            UserSocialInfoData user_sosial = FriendStorage.getFriendUserSocialInfo(((GiftData) obj).fromUserId);
            // The collection variant needs both a nonzero setId and a set found in SetStorage;
            // otherwise the text without collection is used.
            if (artikul.setId != 0 && SetStorage.getSet(artikul.setId) != null) {
                addDesc = String.format(Lang.text("gifts.tooltip.getBox"), user_sosial!=null?user_sosial.nickname:"" , Lang.text(artikul.title), Lang.text(SetStorage.getSet(artikul.setId).title));
            } else {
                addDesc = String.format(Lang.text("gifts.tooltip.getBoxNoColl"), user_sosial!=null?user_sosial.nickname:"" , Lang.text(artikul.title));
            }
        } else {
            // The bag limit from the last updateTabTexts overrides the item text; with
            // giftBagCount 2 the message shows 2.
            if (bagLimitReached) {
                addDesc = String.format(Lang.text("gifts.bagGiftsLimit"), SettingStorage.giftBagCount);
            } else {
                ArtikulData artikul = ((InventoryData)obj).getArtikul();
                if (artikul.setId != 0 && SetStorage.getSet(artikul.setId) != null) {
                    addDesc = String.format(Lang.text("gifts.tooltip.sendInv"), Lang.text(artikul.title), Lang.text(SetStorage.getSet(artikul.setId).title));
                } else {
                    addDesc = String.format(Lang.text("gifts.tooltip.sendInvNoColl"), Lang.text(artikul.title));
                }
            }
        }
		
		return addDesc;
	}

    /**
     * Maps an isGiftable error code to a user message for callers outside this window too.
     * GIFTS_AVAILABLE and unlisted codes give an empty string. Unlike makeDescription, the friend,
     * level and enlightenment states each give a single explanatory message here.
     */
    public static String notGiftableDescription(int err_code, ArtikulData artikul) {
        String  addDesc = "";
        switch (err_code) {
            case ArtikulData.LIMIT_GIFTS_REACHED: {
                addDesc = String.format(Lang.text("gifts.freeGiftsLimit"), SettingStorage.giftFreeCount);
                break;
            }
            case ArtikulData.NO_FRIENDS: {
                addDesc = Lang.text("gifts.freeGiftsLimitNoFriends");
                break;
            }
            case ArtikulData.NOT_AVAILABLE_ARTEFACT_INVENT: {
                addDesc = String.format(Lang.text("gifts.bagGiftsCount"), 0);
                break;
            }
            case ArtikulData.NOT_AVAILABLE_ARTEFACT_GIFTS_COUNT: {
                int freeGiftsSentTodayCount = GiftStorage.freeGiftsSentToday(0);
                addDesc = String.format(Lang.text("gifts.freeGiftLimit"), freeGiftsSentTodayCount);
                break;
            }
            case ArtikulData.ALREADY_PRESENTED: {
                addDesc = Lang.text("gifts.bottom1.left");
                break;
            }
            case ArtikulData.TYPE_IS_NOT_GIFT: {
                addDesc = Lang.text("gifts.isNotGift");
                break;
            }
            case ArtikulData.ARTIKUL_LIMIT_GIFTS_REACHED:
                addDesc = String.format(Lang.text("gifts.freeGiftsLimit"), artikul.giftCount);
                break;
            case ArtikulData.NOT_YOUR_FRIEND:
                addDesc = Lang.text("gifts.not_friend");
                break;
            case ArtikulData.UNAVAILABLE_FRIENDS: {
                // The friend count is formatted as a string here, while the level cases pass the
                // number itself.
                addDesc = String.format(Lang.text("gifts.needFriendsToolTipElem"), String.valueOf(artikul.giftFriends));
                break;
            }
            case ArtikulData.UNAVAILABLE_LEVEL: {
                addDesc = String.format(Lang.text("gifts.needLevelToolTipElem"), artikul.giftLevel);
                break;
            }

            case ArtikulData.UNAVAILABLE_LEVEL_ENLIGHT_MIN: {
                addDesc = String.format(Lang.text("gifts.ndLvToolTipElm.enlightMin"), artikul.giftLevel);
                break;
            }
            case ArtikulData.UNAVAILABLE_LEVEL_ENLIGHT_MAX: {
                addDesc = String.format(Lang.text("gifts.ndLvToolTipElm.enlightMax"), artikul.giftLevel);
                break;
            }

            default:
                break;
        }

        return  addDesc;
    }

    /**
     * On close, removes the wish list, frees the image loader's memory cache and starts a
     * takeGifts command, before the base class stops.
     */
    @Override
    protected void onStop() {
		wishList.remove();
		ImageLoader.getInstance().clearMemoryCache();
        new GiftsCommand().takeGifts();

        super.onStop();

    }

    /**
     * Posts updateTabTexts to the current activity's UI thread when updateTabs is true, so view
     * updates run there whichever thread calls this.
     */
    private void makeWallPost(final int sentItemId, final boolean updateTabs, final int friend) {
        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateTabs) {
                    updateTabTexts();
                }
            }
        });
    }

    /**
     * The gift is marked taken locally and the sound plays before the network round trip. giftAdd
     * then sends MYSTERY_GIFT to the original giver, and on "OK" the returned id is committed with
     * giftCommit. Any failure, whether a non-OK status, a missing field, an exception or a commit
     * "error", calls mysteryNotSended for that giver; only a successful commit refreshes the tabs.
     */
    private void sendBackGift(final GiftData gift) {
        GiftStorage.takeGift(gift);
        SoundManager.playFX("Music_Purchase");
        NetworkProtocol.giftAdd(gift.fromUserId, String.valueOf(SettingStorage.MYSTERY_GIFT), true, new IHTTPCallback() {
            @Override
            public void httpCallback(HashMap<String, Object> response) {
                try {
                    if (response.get("status").equals("OK")) {
                        int giftId = ((JSONObject) response.get("response")).getInt("id");
                        NetworkProtocol.giftCommit(new int[]{giftId}, true, new IHTTPCallback() {
                            @Override
                            public void httpCallback(HashMap<String, Object> response) {
                                RequestManager.RequestManagerImpl.get().hideDialog();
                                if (response.get("status").equals("error")) {
                                    GiftStorage.mysteryNotSended(gift.fromUserId);
                                } else {
                                    makeWallPost(SettingStorage.MYSTERY_GIFT, true, gift.fromUserId);
                                }
                            }
                        });
                    } else {
                        // Throwing routes a non-OK status into the same catch that reports the
                        // failure to GiftStorage.
                        throw new Exception((String) response.get("textError"));
                    }
                } catch (Exception e) {
                    GiftStorage.mysteryNotSended(gift.fromUserId);
                }
           }
        });

    }

    /**
     * Entry point for wish-list sends. A bag-type artikul is sent as the player's inventory record
     * only if InventoryStorage holds one; otherwise nothing is sent. Any other type is sent by its
     * artikul id.
     */
    private void sendGift(ArtikulData artikul) {
        int giftType = artikul.getGiftType();
        if (giftType == GiftStorage.GIFT_TYPE_BAG) {
            InventoryData inv = InventoryStorage.getItem(artikul.id);
            if (inv != null) {
                sendGift(inv, true);
            }
        } else {
            sendGift(artikul.id, false);
        }

    }

    /**
     * Expects the Integer artikul id held by the sendable list; any other object type throws
     * ClassCastException.
     */
    private ArtikulData objectArtikulData(Object obj) {
        return ArtikulStorage.getArtikul((Integer)obj);
	}

	private void sendGift(final Object obj, boolean bag) {
        sendGift(obj, bag, true);
	}

    /**
     * On the first pass (withCheck true), a gift with type 3, price type 2 and a positive price
     * asks for confirmation. The blue button re-enters with withCheck false and the red button
     * clears the recipient on the own map. Next, a type-3 gift must pass checkMoney, and the gift
     * must pass isGiftable for the recipient. Only then does giftAdd run, followed by giftCommit.
     */
    private void sendGift(final Object obj, final boolean bag, boolean withCheck) {
        ArtikulData artikul = bag!=true ? objectArtikulData(obj) : ((InventoryData)obj).getArtikul();
        if (withCheck && artikul.getGiftType() == 3 && artikul.giftPriceType == 2) {
            final int priceReal = artikul.giftPrice;
            if (priceReal > 0) {
                String message = String.format(Lang.text("gift_item_query_coints.descr"), priceReal);
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("title", "soc_timecheatMessageTitle");
                options.put("descr", message);
                options.put("avatar", "Monster_Catherina.png");
                options.put("with_listener_on_dismiss", true);
                DialogManager.showConfirmDialog(options, new ConfirmWindow.OnConfirmListener() {

                    @Override
                    public void onRedButtonClick() {
                        if (!friendsMap) {
                            friendId = 0;
                        }
                    }

                    @Override
                    public void onBlueButtonClick() {
                        sendGift(obj, bag, false);
                    }

                });
                // Returning here skips the recipient reset at the end, so friendId survives until
                // one of the confirmation buttons runs.
                return;
            }
        }
        if(artikul.getGiftType() != 3 || checkMoney(artikul.giftPriceType==2, artikul.giftPrice)) {
            int err_code = artikul.isGiftable(FriendStorage.getFriendUserSocialInfo(friendId), true);
            if (err_code != ArtikulData.GIFTS_AVAILABLE) {
                MessageBox.showMessage(notGiftableDescription(err_code, artikul));
            } else {
                // The recipient is copied because the callbacks run after the reset at the end of
                // this method has already cleared friendId.
                final int friendId2 = friendId;
                final ArtikulData data = artikul;

                NetworkProtocol.giftAdd(friendId, String.valueOf(artikul.id), false, new IHTTPCallback() {
                    @Override
                    public void httpCallback(HashMap<String, Object> response) {
                        try {
                            if (response.get("status").equals("OK")) {
                                int giftId = ((JSONObject) response.get("response")).getInt("id");
                                NetworkProtocol.giftCommit(new int[]{giftId}, false, new IHTTPCallback() {
                                    @Override
                                    public void httpCallback(HashMap<String, Object> response) {
                                        RequestManager.RequestManagerImpl.get().hideDialog();
                                        if (!response.get("status").equals("error")) {
                                            // Only a commit without "error" records the sent gift,
                                            // counts collection items toward the send achievement,
                                            // plays the sound and refreshes the tabs; an error
                                            // shows the server's textError.
                                            new GiftsCommand().giftSent(obj, bag, friendId2);
                                            if (data.isCollectionItem()) {
                                                AchievCommand.checkAchiev(AchievGoalData.GoalTypes.GIFT_SEND.value, "3", 1);
                                            }
                                            SoundManager.playFX("Music_Purchase");
                                            makeWallPost(data.id, true, friendId2);
                                        } else {
                                            MessageBox.showMessage((String) response.get("textError"));
                                        }
                                    }
                                });
                            } else {
                                throw new Exception((String) response.get("textError"));
                            }
                        } catch (Exception e) {
                            // Both a non-OK add status (via the thrown textError) and a parse
                            // exception end up in a message box.
                            MessageBox.showMessage(e.getMessage());
                        }
                    }
                });
            }
        }
        // Sent, refused or unaffordable, the recipient is cleared right after, not on the request's
        // result, so the next send asks for a friend again. On a friend's map friendId stays the
        // map owner.
        if (!friendsMap) {
            friendId = 0;
        }
    }

    @Override
    public void onWishClick(int pos, int artikulId) {
       if(friendsMap) {
           final ArtikulData art = ArtikulStorage.getArtikul(artikulId);
           if(art!=null) {
               int err_code = art.isGiftable(FriendStorage.getFriendUserSocialInfo(friendId), true);
               if (err_code != ArtikulData.GIFTS_AVAILABLE) {
                   MessageBox.showMessage(notGiftableDescription(err_code, art));
               } else {
                   MessageBox.showMessage(String.format(Lang.text("gifts.send.message"), Lang.text(art.title)),
                           Lang.text("gifts.send.title"),
                           R.color.black,
                           Lang.text("yes_word"),
                           Lang.text("no_word"),
                           new MessageBox.MessageBoxListener() {
                               @Override
                               public void onClose(int status) {
                                   if (status == MessageBox.STATUS_OK) {
                                       sendGift(art);
                                   }
                               }
                           });
               }
           }

       }
    }

    /**
     * Clearing works only off the received tab and needs level LEVEL_CLEAN; at level 19 the
     * message asks for 20. After checkMoney passes, the local balance is lowered by PRICE_CLEAN
     * only if user_make_payment returns true. The gifts are cleared (true when on tab 2), the
     * texts refreshed and a purchase report sent.
     */
    public void cleanGifts() {
        if (_currentGridTab != 0) {
            if (UserStorage.getLevel() < LEVEL_CLEAN) {
                MessageBox.showMessage(String.format(Lang.text("gifts.needLevelToolTipElem"), String.valueOf(LEVEL_CLEAN)));
            } else {
                if (checkMoney(true, PRICE_CLEAN)) {
                    if (User.user_make_payment(2, -10)) {
                        UserStorage.setRealMoney(UserStorage.getRealMoney()-PRICE_CLEAN);
                        GiftStorage.clearAllGifts(_currentGridTab == 2);
                        updateTabTexts();

                        UserStorage.sendDevToDevItemPurchase("clear_gifts", "clear_gifts", 1, PRICE_CLEAN, 2);
                    }
                }
            }
        }
    }


}

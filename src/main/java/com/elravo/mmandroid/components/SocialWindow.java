/*
 * Shows a dialog with four tabs of social data: community, friends, invitations and services. All
 * four share one ListView, whose adapter is refilled from FriendStorage lists according to
 * currentTab. The constructor inflates the layout and registers for bonus-code events, onCreate
 * wires views, listeners and the adapter and starts a friends check, and the first focus gain
 * loads the community list. Network callbacks from FriendStorage and NetworkProtocol lead into
 * updateData, which posts to the map activity's UI thread to refresh rows, hint and tab counters.
 * A countdown Timer reloads the community when it ends, and closing or cancelling resets the
 * static showed flag and stops that timer.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.UserSocialInfoCommand.OnSocialConnectionListener;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.components.SocialFriendItem.OnButtonsClickListener;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.FriendWakeUpStore;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager.RequestManagerImpl;
import com.elravo.mmandroid.social.ConfirmWindow.OnConfirmListener;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One listener object serves many roles: it handles every button click (service rows use it too,
 * through the adapter), closes itself on a bonus-code event, and resets its state when cancelled
 * with Back.
 */
public class SocialWindow extends BaseWindow
        implements OnClickListener, IGameEvent, OnCancelListener {

    /**
     * Holds an index from 0 to 3, in the order of COMMUNITY_TAB..SERVICES_TAB and of the tab id
     * array in changeCurrentTab. The adapter and the row listeners read it at each call, so
     * switching tabs changes what they return without rebuilding them.
     */
    private int currentTab = 0;

    /**
     * These are instance fields, but they are final and set from constants, so they are constant
     * variables and can still serve as switch case labels.
     */
    public final int COMMUNITY_TAB = 0;
    public final int FRIENDS_TAB = 1;
    public final int INVITE_TAB = 2;
    public final int SERVICES_TAB = 3;
    /**
     * The same value is compared with UserStorage.getRealMoney(), subtracted after a paid refresh,
     * formatted into the community hint and shown on the price label.
     */
    public final int PRICE_TO_UPDATE_COMMUNITY = 5;
    /**
     * Static, so it outlives a single window: the first focus gain after a close or cancel
     * triggers one community load. closeSocWind and onCancel set it back to false.
     */
    private static boolean showed = false;
    /**
     * Also static: after one successful community load, later windows show the update bar on the
     * community tab and skip reloading. Nothing in this class sets it back to false.
     */
    private static boolean communityUpdated = false;
    private ListView _friends;
    private TextView textTab1;
    private TextView textTab2;
    private TextView textTab3;
    private TextView textTab4;
    private TextView hint;
    private LinearLayout stat;
    private SocialAdapter adapter;
    private Button toCommunity;
    private Context context;
    private View root;
    /**
     * Kept so it can be stopped before a new one starts, and when the window is closed or
     * cancelled; otherwise its end would reload the community after the dialog is gone.
     */
    private Timer timerCommunity = null;
    private TextView timer = null;
    /**
     * Set by the success branch of noErrorAction and simpleAction. Once true, opening the friends
     * tab no longer triggers a new fetch.
     */
    private boolean friendListUpdated = false;

    public SocialWindow(Context context) {
        super(context);

        // Kept for building SocialFriendItem rows in the adapter.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and scaled by MiscFuncs.scaleAll before it becomes the content
        // view. The fields below look up their views in this root.
        root = inflater.inflate(R.layout.dialog_social, null);
        MiscFuncs.scaleAll(root);
        setContentView(root);
        LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.social_window_bkg),
                "gfx/drawable_resources/social_window.png");
        // Back-button cancellation goes to onCancel, which clears showed and stops the timer
        // without playing the close sound.
        setOnCancelListener(this);

        // The listener registered here is removed in onStop.
        GameEvents.addListener(GameEvents.Events.BONUS_CODE_APPLIED, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. initData fills the view fields that setHint, showBottom and
        // updateTabText use. initFriendList needs _friends set. The checkFriends success path
        // calls updateData, which only fills rows once the adapter exists. updateTabText runs
        // after initData so the tab labels are not null.
        super.onCreate(savedInstanceState);
        initData();
        initSizes();
        initListener();
        initFriendList();
        FriendStorage.checkFriends(noErrorAction);
        updateTabText(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once per open: showed blocks repeats until the window is closed or cancelled.
        // firstTime is true, so a failed load shows an error message.
        if(!showed && hasFocus) {
            showed = true;
            initCommunity(true, false);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * When show is true, community mode formats the price into the soc.hlp.comm text and hides the
     * to-community button. Friends mode shows the soc.hlp.friends text with that button visible,
     * so an empty list offers a jump to the community tab. Hiding the hint hides the button too.
     */
    private void setHint(boolean show, boolean should_show_community) {
        hint.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if ( show ) {
            hint.setText(
                    should_show_community ?
                            String.format(Lang.text("soc.hlp.comm"), PRICE_TO_UPDATE_COMMUNITY) :
                            Lang.text("soc.hlp.friends")
            );
            toCommunity.setVisibility( should_show_community ?  View.INVISIBLE : View.VISIBLE );
        }
        else {
            toCommunity.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted to the map activity's UI thread because it is also called from network callbacks.
     * GONE, unlike INVISIBLE, also frees the bar's space in the layout.
     */
    private void showBottom(final boolean show) {
        LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stat.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Ends with the community hint shown and the update bar hidden; the bar only appears after a
     * community load succeeds.
     */
    private void initData() {
        _friends = (ListView) findViewById(R.id.social_list);

        hint = (TextView)root.findViewById(R.id.social_text_hint);
        hint.setTypeface(MapActivity.fgDemiCond);

        toCommunity = (Button) root.findViewById(R.id.social_btn_to_community);
        setTextToTextView(R.id.social_btn_to_community, root, Lang.text("soc.hlp.btn_add_friends"),
                true);
        toCommunity.setOnClickListener(this);

        // The title uses the same localized key as the second tab label.
        setTextToTextView(R.id.social_text_title, root, Lang.text("soc.tab2"), true);

        textTab1 = (TextView)root.findViewById(R.id.social_text_tab1);
        textTab2 = (TextView)root.findViewById(R.id.social_text_tab2);
        textTab3 = (TextView)root.findViewById(R.id.social_text_tab3);
        textTab4 = (TextView)root.findViewById(R.id.social_text_tab4);

        textTab1.setTypeface(MapActivity.fgDemiCond);
        textTab2.setTypeface(MapActivity.fgDemiCond);
        textTab3.setTypeface(MapActivity.fgDemiCond);
        textTab4.setTypeface(MapActivity.fgDemiCond);

        textTab1.setText(Lang.text("soc.tab1"));
        textTab2.setText(Lang.text("soc.tab2"));
        textTab3.setText(Lang.text("soc.tab3"));
        textTab4.setText(Lang.text("soc.tab4"));

        setTextToTextView(R.id.social_text_bottom, root, Lang.text("soc.comm.update"), true);

        ((TextView)findViewById(R.id.social_timer_bottom)).setTypeface(MapActivity.fgDemiCond);
        setTextToTextView(R.id.social_button_text_bottom, root, Lang.text("soc.btn.update"), false);
        setTextToTextView(R.id.social_button_text_price, root,
                String.valueOf(PRICE_TO_UPDATE_COMMUNITY), false);

        // stat is the bottom bar that holds the refresh timer and the paid update button.
        stat = (LinearLayout)root.findViewById(R.id.social_bottom_stat);
        timer = (TextView)root.findViewById(R.id.social_timer_bottom);
        setHint(true, true);
        showBottom(false);
    }

    /**
     * reset is passed on to checkCommunityList. On success the list is marked loaded, the rows are
     * refreshed, the countdown restarts from the new FriendStorage.timeBeforeUpdateCommunity and
     * the bar is shown. On failure the bar is hidden, and a message appears only when firstTime is
     * true.
     */
    private void initCommunity(final boolean firstTime, boolean reset) {
        FriendStorage.checkCommunityList(reset, new OnSocialConnectionListener() {
            @Override
            public void onSuccess() {
                communityUpdated = true;
                updateData();
                initTimer();
                showBottom(true);
            }

            @Override
            public void onFailure(String textError) {
                if(firstTime) {
                    MessageBox.showMessage(Lang.text("soc.err"));
                }
                showBottom(false);
            }
        });
    }

    /**
     * Runs on the UI thread. The adapter is created and attached only once; later calls just
     * notify it. Any exception is logged and not rethrown.
     */
    private void initFriendList() {
        final SocialWindow window = this;
        LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if(adapter == null) {
                        adapter = new SocialAdapter(window);
                        _friends.setAdapter(adapter);
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Log.e("SocialWindow|initFriendList", e.getMessage());
                }

            }
        });
    }

    private void initTimer() {
        // No timer starts while the remaining time is zero. Each call stops any previous Timer,
        // creates a new one and keeps it in timerCommunity.
        if( FriendStorage.timeBeforeUpdateCommunity != 0 ) {
            // A second running Timer would also reload the community when it ends, so the old one
            // is stopped first.
            if(timerCommunity != null) {
                timerCommunity.stop();
            }
            // Each tick sets the label through timer.post so the text changes on the view's
            // thread. It shows timerCommunity.getRepeatCount() formatted by getTime2StringBig.
            // When the countdown ends, the community is reloaded with reset true and firstTime
            // true, so a failure is reported.
            timerCommunity = new Timer(
                    1000,
                    FriendStorage.timeBeforeUpdateCommunity,
                    false,
                    new Timer.OnTimerTimeOutListener() {
                        @Override
                        public void onTimeOut(int second) {
                            timer.post(new Runnable() {
                                @Override
                                public void run() {
                                    timer.setText(MiscFuncs.getTime2StringBig(timerCommunity.getRepeatCount()));
                                }
                            });
                        }

                        @Override
                        public void onTimeEnd(int second) {
                            initCommunity(true, true);
                        }
                    }
            );
        }
    }

    /**
     * Cuts the text at its first colon, or returns it whole if there is none. Example: "Friends:
     * 12" becomes "Friends", and updateTabText then appends ": 7" to give "Friends: 7".
     */
    private String getSubString(String str) {
        return str.contains(":") ? str.substring(0,str.indexOf(":")) : str;
    }

    /**
     * Only the first three tabs show counts; textTab4 (services) is never changed here. With
     * updateAll false, only the current tab's label is rewritten, and the services tab rewrites
     * nothing. The null guard covers calls made before initData.
     */
    private void updateTabText(boolean updateAll) {
        if(textTab1 == null || textTab2 == null || textTab3 == null) {
            return;
        }
        if(updateAll) {
            textTab1.setText(getSubString(textTab1.getText().toString()) + ": " +
                    FriendStorage.getNumCommunity());
            textTab2.setText(getSubString(textTab2.getText().toString()) + ": " +
                    FriendStorage.getNumFriends());
            textTab3.setText(getSubString(textTab3.getText().toString()) + ": " +
                    FriendStorage.getNumFriendsToInvite());
        }
        else {
            switch (currentTab) {
                case COMMUNITY_TAB:
                    textTab1.setText(getSubString(textTab1.getText().toString()) + ": " +
                            FriendStorage.getNumCommunity());
                break;
                case FRIENDS_TAB:
                    textTab2.setText(getSubString(textTab2.getText().toString()) + ": " +
                            FriendStorage.getNumFriends());
                break;
                case INVITE_TAB:
                    textTab3.setText(getSubString(textTab3.getText().toString()) + ": " +
                            FriendStorage.getNumFriendsToInvite());
                break;
            }
        }
    }

    /**
     * For fr, it and de, fixed widths replace the layout widths of the four tab buttons; other
     * locales keep the layout values. These widths are set after the constructor's
     * MiscFuncs.scaleAll call. The outer try also catches a failure from Lang.getLocale().
     */
    private void initSizes() {
        Log.d("SocialWindow|initSizes", "Lang.getLocale()=" + Lang.getLocale());
        try {
            View[] btns = {
                findViewById(R.id.social_tab1),
                findViewById(R.id.social_tab2),
                findViewById(R.id.social_tab3),
                findViewById(R.id.social_tab4)
            };

            if(Lang.getLocale().equals("fr") || Lang.getLocale().equals("it")) {
                try {
                    LinearLayout.LayoutParams param1 =
                            (LinearLayout.LayoutParams)btns[0].getLayoutParams();
                    param1.width = 200;
                    LinearLayout.LayoutParams param2 =
                            (LinearLayout.LayoutParams)btns[1].getLayoutParams();
                    param2.width = 110;
                    LinearLayout.LayoutParams param3 =
                            (LinearLayout.LayoutParams)btns[2].getLayoutParams();
                    param3.width = 155;
                    LinearLayout.LayoutParams param4 =
                            (LinearLayout.LayoutParams)btns[3].getLayoutParams();
                    param4.width = 110;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (Lang.getLocale().equals("de")) {
                try {
                    LinearLayout.LayoutParams param1 =
                            (LinearLayout.LayoutParams)btns[0].getLayoutParams();
                    param1.width = 200;
                    LinearLayout.LayoutParams param2 =
                            (LinearLayout.LayoutParams)btns[1].getLayoutParams();
                    param2.width = 125;
                    LinearLayout.LayoutParams param3 =
                            (LinearLayout.LayoutParams)btns[2].getLayoutParams();
                    param3.width = 140;
                    LinearLayout.LayoutParams param4 =
                            (LinearLayout.LayoutParams)btns[3].getLayoutParams();
                    param4.width = 100;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every listener set here is this window, so all of these clicks go to onClick. The three
     * views of the update bar all lead to the same paid-refresh confirmation.
     */
    private void initListener() {
        findViewById(R.id.bttn_close).setOnClickListener(this);

        findViewById(R.id.social_tab1).setOnClickListener(this);
        findViewById(R.id.social_tab2).setOnClickListener(this);
        findViewById(R.id.social_tab3).setOnClickListener(this);
        findViewById(R.id.social_tab4).setOnClickListener(this);

        findViewById(R.id.social_bottom_button_update).setOnClickListener(this);
        findViewById(R.id.social_button_text_bottom).setOnClickListener(this);
        findViewById(R.id.social_button_icon_bottom).setOnClickListener(this);
    }

    private void updateCommunityByReal() {
        // The check is strict: a balance equal to the price (5 against 5) is allowed through. A
        // short balance opens the need-money dialog on a new layer named after this class.
        if( PRICE_TO_UPDATE_COMMUNITY > UserStorage.getRealMoney() ) {
            DialogManager.getInstance().addNewLayer(SocialWindow.class.getName());
            DialogManager.getInstance().showDialog(
                    DialogManager.DIALOG_NEED_MONEY,
                    null,
                    DialogManager.ShowPolicy.getDefaultTouchPolicy()
            );
        }
        else {
            // reset is true, so the list is fetched again. The price is charged only in onSuccess,
            // so a failed fetch costs nothing and just shows the server's error text.
            FriendStorage.checkCommunityList(true, new OnSocialConnectionListener() {
                @Override
                public void onSuccess() {
                    communityUpdated = true;
                    onUpdateByReal(PRICE_TO_UPDATE_COMMUNITY);
                    MessageBox.showMessage(
                            Lang.text("soc.updated"),
                            Lang.text("update.btn.ok")
                    );
                }

                @Override
                public void onFailure(String textError) {
                    MessageBox.showMessage(textError);
                }
            });
        }
    }

    /**
     * Passes the negated price to UserStorage.doAddMoney to take it from the balance, then
     * refreshes the rows and restarts the countdown from the new time left.
     */
    private void onUpdateByReal(int price) {
        UserStorage.doAddMoney(2, -price);
        SoundManager.playFX("Music_Purchase");
        updateData();
        initTimer();
    }

    /**
     * Always runs on the UI thread, because it is called from network callbacks. setObjects copies
     * whichever list it gets into the adapter's own list.
     */
    private void updateData() {
        LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adapter != null) {

                    if(currentTab == COMMUNITY_TAB) {
                        adapter.setObjects(FriendStorage.socialCommunityList);
                    }
                    else if(currentTab == FRIENDS_TAB) {
                        // The friends list is copied before sorting, so the order in
                        // FriendStorage.socialInfoList stays as it is.
                        ArrayList<UserSocialInfoData> tempList =
                                new ArrayList<UserSocialInfoData>(FriendStorage.socialInfoList);

                        // Active friends come first; within the same activity state, higher level
                        // comes first. Example: levels 12 and 7 give 7 - 12 = -5, so the level-12
                        // friend sorts ahead. Collections.sort is stable, so equal levels keep
                        // their storage order.
                        Collections.sort(tempList, new Comparator<UserSocialInfoData>() {
                           @SuppressWarnings("static-access")
                           @Override
                            public int compare(UserSocialInfoData data1, UserSocialInfoData data2) {
                               int i = 0;
                                if (data1.isActive() && !data2.isActive()) i = -1;
                                else if (!data1.isActive() && data2.isActive()) i = 1;
                                else {
                                    int lvl1 = LevelData.levelOnExp(data1.exp);
                                    int lvl2 = LevelData.levelOnExp(data2.exp);
                                    i = lvl2 - lvl1;
                                }
                                return i;
                            }
                        });
                        adapter.setObjects(tempList);
                    }
                    else if(currentTab == INVITE_TAB) {
                        adapter.setObjects(FriendStorage.socialToInviteList);
                    }
                    else  {
                        // The services tab takes no list data; getCount returns 3 for it, so a
                        // notify is enough.
                        adapter.notifyDataSetChanged();
                    }
                    // The hint shows only when a list tab has no rows. Its text depends on whether
                    // the community tab is current.
                    setHint(
                            adapter.getCount() == 0 && currentTab != SERVICES_TAB,
                            currentTab == COMMUNITY_TAB ? true : false
                    );
                }
                else {
                    // With no adapter yet, every tab except services shows the hint.
                    setHint(
                            currentTab != SERVICES_TAB,
                            currentTab == COMMUNITY_TAB ? true : false
                    );
                }

                updateTabText(true);
            }
        });
    }

    /**
     * The clicked view's id is matched to its index in tabs. A view that matches no tab leaves
     * currentTab unchanged. updateData runs at once, and again after the switch once any fetch has
     * started.
     */
    private void changeCurrentTab(View view) {
        int prev_tab = currentTab;
        int[] tabs = new int[] {
                R.id.social_tab1,
                R.id.social_tab2,
                R.id.social_tab3,
                R.id.social_tab4
        };

        for(int i = 0; i < 4; i++) {
            if(tabs[i] == view.getId()) {
                currentTab = i;
            }
        }
        updateData();

        // Only a real change of tab restyles the tabs, sets the bar, starts fetches and scrolls to
        // the top. The bar shows only on the community tab after a successful load.
        if(prev_tab != currentTab) {
            if(prev_tab >= 0) {
                findViewById(tabs[prev_tab]).setBackgroundResource(R.drawable.normal_tab_social_window);
            }
            stat.setVisibility(currentTab == COMMUNITY_TAB && communityUpdated ? View.VISIBLE : View.GONE);

            // The community and friends tabs are fetched only until they load once. The
            // invitations tab is fetched on every switch, and the services tab fetches nothing.
            if(currentTab == COMMUNITY_TAB) {
                if(!communityUpdated) {
                    initCommunity(false, false);
                }
            }
            else if(currentTab == FRIENDS_TAB) {
                if(!friendListUpdated) {
                    FriendStorage.checkFriends(noErrorAction);
                }
            }
            else if(currentTab != SERVICES_TAB) {
                FriendStorage.checkFriends(noErrorAction);
            }

            findViewById(tabs[currentTab]).setBackgroundResource(R.drawable.social_window_active_tab_new_name);
            updateData();
            _friends.smoothScrollToPosition(0);
        }
    }

    /**
     * Used for background checks. Success marks the friend list as loaded and refreshes the rows;
     * failure is silently ignored.
     */
    private final OnSocialConnectionListener noErrorAction = new OnSocialConnectionListener() {

        @Override
        public void onSuccess() {
            friendListUpdated = true;
            updateData();
        }

        @Override
        public void onFailure(String textError) {
        }
    };

    /**
     * Same success path as noErrorAction, but it shows the error text. It is used after the user's
     * own reject, confirm and delete actions.
     */
    private final OnSocialConnectionListener simpleAction = new OnSocialConnectionListener() {

        @Override
        public void onSuccess() {
            friendListUpdated = true;
            updateData();
        }

        @Override
        public void onFailure(String textError) {
            MessageBox.showMessage(textError);
        }
    };

    /**
     * A new listener is made for each SocialFriendItem created. Its handlers read currentTab when
     * clicked, not when the row was built. Every handler returns true.
     */
    private OnButtonsClickListener getListener() {
        return new OnButtonsClickListener() {

            @Override
            public boolean onRedButtonClick(int user_id) {
                HashMap<String, Object> options = new HashMap<String, Object>();
                switch(currentTab) {
                    case COMMUNITY_TAB:
                        FriendStorage.addFriendTry(user_id, new OnSocialConnectionListener() {

                            @Override
                            public void onSuccess() {
                                updateData();
                            }

                            @Override
                            public void onFailure(String textError) {
                                // The rows are refreshed even on failure. The error is shown
                                // localized when Lang.text gives a non-empty result for it, and
                                // raw otherwise.
                                updateData();
								String localized_error = Lang.text(textError);
                                MessageBox.showMessage(
                                		(!localized_error.equals("") ? localized_error : textError),
                                        Lang.text("android.timecheat_title")
                                );
                            }
                        });

                        break;
                    case FRIENDS_TAB:
                        options.put("friendId", user_id);
                        DialogManager.getInstance().addNewLayer("GiftFromSocial");
                        DialogManager.getInstance().showDialog(
                                DialogManager.DIALOG_GIFTS,
                                options,
                                DialogManager.ShowPolicy.getDefaultEnqueuePolicy()
                        );

                        break;
                    case INVITE_TAB:
                        FriendStorage.rejectAddFriend(user_id, simpleAction);

                        break;
                    default:
                        break;
                }

                return true;
            }

            @Override
            public boolean onGreenButtonClick(int user_id) {
                // Community and invitation rows go to that user's map only while the map is
                // showing, closing this window first. Friends rows wake an inactive friend, or
                // visit an active one with the flag set to true.
                switch(currentTab) {
                    case COMMUNITY_TAB:
                    case INVITE_TAB:
                        if( LiquidStorage.isOnMap() ) {
                            closeSocWind();
                            ContentManager.goToFriend(user_id, false);
                        }
                        break;
                    case FRIENDS_TAB:
                        final UserSocialInfoData friend =
                        FriendStorage.getFriendSocialInfoData(user_id);

                        if( !friend.isActive() ) { // wake up!
                            // If a wake-up is not available, a notice is shown and the switch ends
                            // without a request.
                            if(!FriendWakeUpStore.isWakeUpAvailable(LiquidStorage.getCurrentActivity())) {
                                MessageBox.Builder builder =
                                        new MessageBox.Builder(LiquidStorage.getCurrentActivity());
                                builder.setMessageColor(R.color.black);
                                builder.setTitle(Lang.text("friend.wakeup.title"));
                                builder.setMessage(Lang.text("friend.wakeup.nonavailable"));
                                builder.show();
                                break;
                            }

                            NetworkProtocol.wakeUpFriend(user_id, new IHTTPCallback() {

                                @Override
                                public void httpCallback(HashMap<String, Object> httpResponse) {
                                    // The request dialog is hidden before the status is checked.
                                    // An "error" status shows the server text and leaves the
                                    // friend unchanged. Otherwise the friend is marked awake and
                                    // the rows are redrawn on the UI thread.
                                    RequestManagerImpl.get().hideDialog();
                                    if ( httpResponse.get("status").equals("error") ) {
                                        MessageBox.showMessage((String)httpResponse.get("textError"));
                                        return;
                                    }

                                    LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            friend.wakeUp();
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            break;
                        }
                         else { // go to friend
                             if( LiquidStorage.isOnMap() ) {
                                 closeSocWind();
                                 ContentManager.goToFriend(user_id, true);
                              }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public boolean onBlueButtonClick(int user_id) {
                // Only invitation rows act: they accept the request.
                switch(currentTab) {
                    case INVITE_TAB:
                        FriendStorage.confirmAddFriend(user_id, simpleAction);

                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public boolean onDeleteButtonClick(int user_id) {
                // Friends and invitation rows both delete through the same call and then refresh
                // through simpleAction.
                switch(currentTab) {
                    case FRIENDS_TAB:
                    case INVITE_TAB:
                        FriendStorage.deleteFriend(user_id, simpleAction);

                        break;
                    default:
                        break;
                }
                return true;
            }
        };
    }

    @Override
    public void onClick(View button) {
        // super.onClick runs first for every click, then the view id picks the action.
        super.onClick(button);

        switch (button.getId()) {
            case R.id.bttn_close:
                closeSocWind();
                break;
            case R.id.social_tab1:
                changeCurrentTab(button);
                break;
            case R.id.social_tab2:
            	changeCurrentTab(button);
                break;
            case R.id.social_tab3:
            	changeCurrentTab(button);
                break;
            case R.id.social_tab4:
                changeCurrentTab(button);
                break;
            // The hint's button is handled like a click on the first tab.
            case R.id.social_btn_to_community:
                changeCurrentTab(findViewById(R.id.social_tab1));
                break;
            case R.id.social_bottom_button_update:
            case R.id.social_button_text_bottom:
            case R.id.social_button_icon_bottom:
                // Only the blue button goes on to the money check and purchase; the red button
                // just dismisses.
                DialogManager.showConfirmDialog(new OnConfirmListener() {

                                @Override
                                public void onRedButtonClick() {
                                }

                                @Override
                                public void onBlueButtonClick() {
                                    updateCommunityByReal();
                                }
                            }
                );
                break;
            case R.id.social_item_button_green: {
                Log.d("SocialWindow", "service button clicked " + button.getTag());
                // The tag is the row position set in SocialAdapter.getView. Values 0 and 1 stay as
                // they are and anything else becomes 2, so rows 0, 1 and 2 pass their own
                // position.
                int mode = (Integer)button.getTag();

                if(mode == 0) {
                    mode = 0;
                }
                else if(mode == 1) {
                    mode = 1;
                }
                else {
                    mode = 2;
                }
                processReferral(mode);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Every mode opens the social-service dialog on the same layer name, with options holding the
     * mode.
     */
    private void processReferral( final int mode ) {
        final HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("mode", mode);

        // only mode 0 needs a referral code from the server first
        if( mode != SocialServiceWindow.MODE_GET_CODE ) {
            DialogManager.getInstance().addNewLayer("SocialSecvice");
            DialogManager.getInstance().showDialog(
                    DialogManager.DIALOG_SOCIAL_SERVICE,
                    options,
                    DialogManager.ShowPolicy.getDefaultEnqueuePolicy()
            );

            return;
        }

        // On "OK", the response JSONObject's "code" is added to options and the dialog is opened
        // on the map activity's UI thread. A missing key or a failed cast is caught and shown as
        // its localized message. Any other status shows textError.
        NetworkProtocol.getReferralCode(new IHTTPCallback() {

            @Override
            public void httpCallback(HashMap<String, Object> data) {
                RequestManagerImpl.get().hideDialog();
                if ( data.get("status").equals("OK") ) {
                    try {
                        JSONObject res = (JSONObject)data.get("response");
                        options.put("code", res.getString("code"));

                        LiquidStorage.getMapActivity().runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        DialogManager.getInstance().addNewLayer("SocialSecvice");
                                        DialogManager.getInstance().showDialog(
                                                DialogManager.DIALOG_SOCIAL_SERVICE,
                                                options,
                                                DialogManager.ShowPolicy.getDefaultEnqueuePolicy()
                                        );
                                    }
                                }
                        );
                    } catch (Exception e) {
                        MessageBox.showMessage(e.getLocalizedMessage());
                    }
                }
                else {
                    MessageBox.showMessage((String)data.get("textError"));
                }
            }
        });
    }

    /**
     * showed is cleared so that the next window loads the community on its first focus gain. The
     * timer is stopped so that its end cannot reload the community after the dialog has closed.
     */
    private void closeSocWind() {
        showed = false;
        dismiss();
        SoundManager.playFX("Music_Information_window");

        if(timerCommunity != null) {
            timerCommunity.stop();
        }
    }

    /**
     * Holds its own copy of the current rows. The services tab ignores them and builds three fixed
     * rows from localized keys.
     */
    private class SocialAdapter extends BaseAdapter {
        private SocialWindow window = null;

        ArrayList<Object> objects = new ArrayList<Object>();

        public SocialAdapter(SocialWindow wnd) {
            window = wnd;
        }

        public void setObjects(ArrayList<? extends Object> data) {
            objects.clear();
            objects.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The services tab always reports 3 rows, whatever objects holds.
            return currentTab != SERVICES_TAB ? objects.size() : 3;
        }

        @Override
        public Object getItem(int position) {
            // Returns null on the services tab and for any position past the list, which getView
            // shows as an empty row.
            return (position < objects.size() && currentTab != SERVICES_TAB) ? objects.get(
                    position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;

            final Object item = getItem(position);
            if(currentTab == SERVICES_TAB) {
                result = View.inflate(getContext(), R.layout.social_service_item, null);
                String nm = "soc.service" + Integer.toString(position + 1);
                setTextToTextView(R.id.social_item_name, result, Lang.text(nm), false);
                setTextToTextView(R.id.social_text_description, result, Lang.text(nm + ".descr"), false);
                setTextToTextView(R.id.social_item_button_green, result, Lang.text(nm + ".btn"), false);
                result.findViewById(R.id.social_item_button_green).setTag(position);
                result.findViewById(R.id.social_item_button_green).setOnClickListener(window);
            }
            else if(item == null) {
                result = View.inflate(getContext(), R.layout.empty_view_lol, null);
            }
            else {
                // A recycled view is reused only if it is a SocialFriendItem and has no service
                // description view inside. In every other case a new row with its own button
                // listener is built, and setData then fills it for the current tab.
                boolean creation = false;
                if ( convertView == null ) {
                    creation = true;
                } else if ( convertView.findViewById(R.id.social_text_description) != null ) {
                    creation = true;
                } else if ( !(convertView instanceof SocialFriendItem) ) {
                    creation = true;
                }

                if (creation) {
                    result = new SocialFriendItem(context, getListener());
                } else {
                    result = convertView;
                }
                ((SocialFriendItem)result).setData(position, currentTab, item);
            }
            return result;
        }
    }

    /**
     * Does the same reset as closeSocWind, but the dialog is already being cancelled, so there is
     * no dismiss and no sound.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        showed = false;

        if(timerCommunity != null) {
            timerCommunity.stop();
        }
    }

    @Override
    public void onGameEvent(Events eventType) {
        // When a bonus code is applied, the window closes the same way as the close button.
        if(eventType == Events.BONUS_CODE_APPLIED) {
            closeSocWind();
        }
    }

    @Override
    protected void onStop() {
        // Removes the listener that the constructor added for BONUS_CODE_APPLIED.
        GameEvents.removeListener(GameEvents.Events.BONUS_CODE_APPLIED, this);
        super.onStop();
    }
}

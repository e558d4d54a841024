/*
 * Builds and drives the dialog shown before entering a secret room: it shows the room's required
 * item, its rewards with skill bonuses and its possible finds, and can add a boss or crypt
 * countdown. The constructor scales the layout, fits it to short screens and registers the dialog
 * as its own cancel and show listener. initData works out the required item id and count, and
 * fills currMLData. onShow, onClick and the buy flow all read these values, so initData has to run
 * before the dialog is shown or clicked. The item button closes the dialog, buys any missing items
 * and starts the room through the launcher. The boss countdown's Timer is stopped by both cancel
 * and dismiss.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.data.FenomenData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.RoomNeedData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserBossRoomData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.contextsale.ContextSaleManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A room-entry dialog that is both the click handler for its own buttons and its own cancel
 * listener.
 */
public class SecretRoomWindow extends BaseRoomWindow  implements View.OnClickListener, DialogInterface.OnCancelListener {

    @TargetApi(11)
    public SecretRoomWindow(Context context, RoomData rdata, RoomLauncher rl) {
        // userRoom may be null; initData then falls back to master level 0 and mode 1 for this
        // room.
        super(context, rl, R.layout.dialog_enter_room_secret);

        userRoom = RoomDataStorage.getUserRoom(rdata.id);
        // The text sizes set below come after this call, so they are the final sizes for those
        // views.
        MiscFuncs.scaleAll(this.view);

        // On screens shorter than the threshold, the listed labels are set to 15 raw pixels
        // (COMPLEX_UNIT_PX, so no density scaling is applied), the blocks lose their top margins
        // so they move up, and the content gets a 45 px top margin.
        if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS) {
            ((TextView) this.findViewById(R.id.room_descibe_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_items2_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_needs_energy)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_needs_energy_val)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_needs_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((Button) this.findViewById(R.id.user_items2_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_reward_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_reward_coins_val)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_reward_coins)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_reward_exp_val)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.user_reward_exp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);
            ((TextView) this.findViewById(R.id.room_items_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)15);

            // The params object is changed in place and then handed back through setLayoutParams,
            // which makes the view apply the new margin.
            RelativeLayout.LayoutParams roomDescrLP = (RelativeLayout.LayoutParams) this.findViewById(R.id.room_descibe).getLayoutParams();
            roomDescrLP.topMargin = 0;
            this.findViewById(R.id.room_descibe).setLayoutParams(roomDescrLP);

            RelativeLayout.LayoutParams roomRewardLP = (RelativeLayout.LayoutParams) this.findViewById(R.id.user_reward).getLayoutParams();
            roomRewardLP.topMargin = 0;
            this.findViewById(R.id.user_reward).setLayoutParams(roomRewardLP);

            RelativeLayout.LayoutParams roomNeedsLP = (RelativeLayout.LayoutParams) this.findViewById(R.id.user_needs).getLayoutParams();
            roomNeedsLP.topMargin = 0;
            this.findViewById(R.id.user_needs).setLayoutParams(roomNeedsLP);

            RelativeLayout.LayoutParams roomItemsLP = (RelativeLayout.LayoutParams) this.findViewById(R.id.room_items).getLayoutParams();
            roomItemsLP.topMargin = 0;
            this.findViewById(R.id.room_items).setLayoutParams(roomItemsLP);

            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) this.findViewById(R.id.content).getLayoutParams();
            contentParams.topMargin = 45;
            this.findViewById(R.id.content).setLayoutParams(contentParams);
        }
        // Only this one exact height matches. setScaleX/Y shrink the content around its pivot to
        // 92%. These calls need API 11, which the constructor's TargetApi marks.
        if (LiquidStorage.SCR_HEIGHT == 552) {
            this.findViewById(R.id.content).setScaleX(0.92f);
            this.findViewById(R.id.content).setScaleY(0.92f);
        }


        // Registering here gives onShow and onCancel their calls. onCancel removes both listeners
        // again.
        setOnCancelListener(this);
        setOnShowListener(this);

        // A gravity of 0 clears the content's alignment inside its FrameLayout on full-HD screens.
        if(LiquidStorage.isFullHD()) {
            ((FrameLayout.LayoutParams)findViewById(R.id.content).getLayoutParams()).gravity = 0;
        }

        // roomData is only assigned here, at the end of the constructor. initData and
        // initBossState both read it, so they must be called after construction.
        this.roomData = rdata;
        this.context = context;
    }

    /**
     * The master level data initData picks for this room. onShow reads its masterLevel for the
     * in-app offer.
     */
    public MasterLevelData currMLData;

    /**
     * Shows the boss panel and its countdown only for a crypt, or for a non-crypt map object whose
     * ttl is still positive. Otherwise the method returns and changes nothing. A non-crypt object
     * gets no skip button. The deadline is stored per room, so reopening the window carries on the
     * same countdown instead of starting over.
     */
    public void initBossState() {
        if (roomLauncher.mapArtData == null || (!roomLauncher.mapArtData.isCrypt() && roomLauncher.mapArtData.ttl <= 0)) {
            return;
        }
        time = (TextView)findViewById(R.id.timer);
        titleTime = (TextView) findViewById(R.id.timer_text);

        bossBtnText1 = ((TextView) findViewById(R.id.boss_back_btn_text1));
        bossBtnText2 = ((TextView) findViewById(R.id.boss_back_btn_text2));
        bossBtn = (Button) findViewById(R.id.boss_back_btn);

        time.setTypeface(MapActivity.fgDemiCond);
        titleTime.setTypeface(MapActivity.fgDemiCond);
        bossBtnText1.setTypeface(MapActivity.fgDemiCond);
        bossBtnText2.setTypeface(MapActivity.fgDemiCond);

        bossBtn.setOnClickListener(this);

        findViewById(R.id.room_boss).setVisibility(View.VISIBLE);

        if (!roomLauncher.mapArtData.isCrypt()) {
            this.findViewById(R.id.boss_btn_container).setVisibility(View.GONE);
            this.findViewById(R.id.boss_btn_bg).setVisibility(View.GONE);
        }

        priceToDelete = roomLauncher.mapArtData.deletePrice;
        titleTime.setText(Lang.text("bossAttackWnd.time_rest_txt"));
        bossBtnText1.setText(Lang.text("orw.skip_text")+" "+Lang.text("bank.for"));
        bossBtnText2.setText(Integer.toString(priceToDelete));

        ttl = roomLauncher.mapArtData.ttl;
        // Looks up the stored record for this room id. If none exists, one is created below with
        // the current deadline.
        UserBossRoomData bossRoom = UserBossRoomData.UserBossRoomStorage.get().itemByUniqueIndex(0, roomData.id);

        if(bossRoom != null) {
            // The remaining time is the stored deadline minus now, clamped at 0. For example,
            // saved with ttl 600 and reopened 200 units later, this gives 400.
            ttl = (int) ((bossRoom.dTime - MiscFuncs.getSystemTime()));
            if (ttl < 0)
                ttl = 0;
        } else {
            bossRoom = new UserBossRoomData();
            bossRoom.price = priceToDelete;
            bossRoom.roomId = roomData.id;
            bossRoom.ttl = ttl;
            // The deadline is saved as now plus ttl, in the same unit as MiscFuncs.getSystemTime.
            // Later opens read it back above.
            bossRoom.dTime = MiscFuncs.getSystemTime() + ttl;
            UserBossRoomData.UserBossRoomStorage.get().save(bossRoom);
        }

        time.setText(MiscFuncs.getTime2StringBig(ttl));

        // Each tick rewrites the label with the remaining seconds. When the countdown ends,
        // restoreBossBattle runs, and that also closes the window.
        timer = new Timer(ttl, false, new Timer.OnTimerTimeOutListener() {
            @Override
            public void onTimeOut(int remainsSec) {
                time.setText(MiscFuncs.getTime2StringBig(remainsSec));
            }

            @Override
            public void onTimeEnd(int reaminsSec) {
                restoreBossBattle();
            }
        });


    }

    /**
     * A non-crypt object with time left, or a crypt's vault not held (its room stays open after the
     * first win, so a later win's crypt shows the vault's card at once), is put back on the map.
     * Every other case restores the boss battle. The window always closes afterwards.
     */
    private void restoreBossBattle() {
        // Because && binds tighter than ||, this reads as (non-crypt and ttl > 0) or (no stored
        // artefact with this id). For example, a crypt whose artefact is stored goes to the boss
        // battle, and a non-crypt with ttl 30 goes back to the map.
        if (!roomLauncher.mapArtData.isCrypt() && roomLauncher.mapArtData.ttl > 0 || UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, roomLauncher.mapArtData.id) == null) {
            BossUtils.restoreMapObject(roomLauncher.mapArtData, roomData.id);
        } else {
            BossUtils.restoreBossBattle(roomLauncher.mapArtData, roomData.id, false);
        }

        dismiss();
    }


    /**
     * Created only by initBossState. It stays null when no boss panel is shown, which is why
     * onCancel and dismiss check it before stopping it.
     */
    private Timer timer;

	public FenomenData fenomen;
	public ArrayList<RoomNeedData> needItems = new ArrayList<RoomNeedData>();


    private TextView time;
    private TextView titleTime;
    private TextView bossBtnText1;
    private TextView bossBtnText2;
    private Button bossBtn;
    /**
     * Starting length of the boss countdown, taken from the map object or from the stored
     * deadline.
     */
    private int ttl;
    /**
     * Price of the skip button, copied from the map object's deletePrice. onClick compares it with
     * the user's real money.
     */
    private int priceToDelete;
    /**
     * Required item count set by initData. onBuyPrereq, the buy callback's log and the reward
     * checks read it.
     */
    private int needArtikulCnt;
    private int needArtikulId;

    @Override
    public void initData(){
        super.initData();

        // With no user progress in this room, the requirement and rewards come from master level
        // 0.
        currMLData = userRoom != null ? userRoom.getMasterLevelData() : roomData.getMasterLevelData(0);

        // The mode id is never below 1. A user room whose _nextModeId is 0 or negative uses mode
        // 1.
        int _currentModeId = userRoom != null ? Math.max(userRoom._nextModeId, 1) : 1;

        // The mode's requirement applies only when both its item id and its count are nonzero.
        // Otherwise the master level's item and count are used. For example, a mode with id 5 and
        // count 0 falls back to the master level.
        boolean isRoomModeNeed = roomData.getRoomModeData(_currentModeId).needArtikulId != 0 && roomData.getRoomModeData(_currentModeId).needArtikulCnt != 0;

        needArtikulId = isRoomModeNeed ? roomData.getRoomModeData(_currentModeId).needArtikulId : currMLData.getNeedArtikulId();
        needArtikulCnt = isRoomModeNeed ? roomData.getRoomModeData(_currentModeId).needArtikulCnt : currMLData.needArticulCnt;

        setTextToTextView(R.id.room_title, roomName, true);
        setTextToTextView(R.id.room_descibe_text, roomDescription.trim(), false);

        // Titles longer than 18 characters drop to 20 px so they fit.
        if (roomName.length() > 18)
            ((TextView)findViewById(R.id.room_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)20);
        // fenomen is public and set from outside, so the first item slot is filled only when a
        // caller has assigned it before initData.
        if(this.fenomen != null) {
            initGraphRWCISlot("items1_item1", needArtikulId, needArtikulCnt);

        }

        // Room 762 always gets its own key. For other rooms the code-based key is kept when it has
        // a translation. Otherwise the chain tries the room codes first and then the realIds, and
        // ends at "hall.descr".
        String descrKey = "roomDesc."+roomData.code;
        if (roomData.realId == 762) {
            descrKey = "roomDesc._hallny_";
        }else{
            // no own description text for this room: pick a known key
            if(Lang.text(descrKey).equals(descrKey)){
                if(roomData.code.equals("_fortune_teller_"))
                    descrKey = "secretRoom.descr";
                else if(roomData.code.equals("_mistery_2_"))
                    descrKey = "room51.descr";
                else if(roomData.code.equals("_library_"))
                    descrKey = "library.descr";
                else if(roomData.code.equals("_ufo_"))
                    descrKey = "ufo.descr";
                else if(roomData.realId == 797){
                    descrKey = "viplivingroom.descr";
                }
                else if(roomData.realId == 806){
                    descrKey = "roomDesc._hallaleman_";
                }
                else if(roomData.realId == 809){
                    descrKey = "roomDesc._ny13_room_";
                }
                else if(roomData.realId == 811){
                    descrKey = "roomDesc._evilschool_";
                }
                else if(roomData.realId == 812){
                    descrKey = "roomDesc._besedka_";
                }
                else if(roomData.realId == 814){
                    descrKey = "roomDesc._egypt_";
                }
                else if(roomData.realId == 815){
                    descrKey = "roomDesc._darklibrary_";
                }
                else if(roomData.realId == 817){
                    descrKey = "roomDesc._gingerHouse_";
                }
                else if(roomData.realId == 818){
                    descrKey = "roomDesc._nokiabeach_";
                }
                else if(roomData.realId == 820){
                    descrKey = "roomDesc._thief_room_";
                }
                else if(roomData.realId == 822){
                    descrKey = "roomDesc._saloon_room_";
                }
                else if(roomData.realId == 823){
                    descrKey = "roomDesc._mirror_room";
                }
                else if(roomData.realId == 824){
                    descrKey = "roomDesc._schoolhunters_";
                }
                else if(roomData.realId == 825){
                    descrKey = "roomDesc._cinema_room_";
                }
                else if(roomData.realId == 826){
                    descrKey = "roomDesc._gentleman_";
                }
                else if(roomData.realId == 827){
                    descrKey = "roomDesc._spring_";
                }
                else if(roomData.realId == 819){
                    descrKey = "roomDesc._santa_room_";
                }
                else if(roomData.realId == 842){
                    descrKey = "roomDesc._jukebox_";
                }
                else
                    descrKey = "hall.descr";
            }
        }

        // When the mode supplies the requirement, none of the description keys chosen above is
        // used.
        if(isRoomModeNeed) {
            descrKey = "";
        }

        // The translated text is used as a format pattern, and needArtikulCnt is filled into its
        // placeholder.
        setTextToTextView(R.id.user_items2_text, String.format(Lang.text(descrKey).trim(), needArtikulCnt), false);
        initGraphRWCISlot("items2_item1", needArtikulId, needArtikulCnt);

        // With enough items the button reads as explore. Otherwise it turns blue for buying and
        // the slot turns red. Example: needing 3 while holding 1 shows "youNeedMore", and holding
        // 0 shows "youHaveNo".
        if(InventoryStorage.getItemCnt(needArtikulId) >= needArtikulCnt)
        {
            setTextToTextView(R.id.user_items2_button, Lang.text("secretRoom.btnGreenExplore"), false);
            setTextToTextView(R.id.user_items2_item1_title, Lang.text("mw.youGot"), false);
        }
        else
        {
            int currentCnt = InventoryStorage.getItemCnt(needArtikulId);
            Button btn = (Button)setTextToTextViewAndGetIt(R.id.user_items2_button, Lang.text("secretRoom.btnGreenBuy"), false);
            btn.setBackgroundResource(R.drawable.blue_button_selector);
            TextView txt = setTextToTextViewAndGetIt(R.id.user_items2_item1_title, Lang.text(currentCnt > 0 ? "mw.youNeedMore" : "mw.youHaveNo"), false);
            txt.setTextColor(getContext().getResources().getColor(R.color.red));
            ((LinearLayout)findViewById(R.id.user_items2_item1_bkg)).setBackgroundResource(R.drawable.room_window_item_bkg_red);
            InAppPurchaseManager.getInstance().checkInApp(InAppPurchaseManager.InAppPurchaseType.PREREQUISITE);
        }

        // expVal and coinsVal are kept as fields because updateRewardText writes into them.
        // updateBonuses below therefore has to run after these two assignments.
        expVal = setTextToTextViewAndGetIt(R.id.user_reward_exp_val, expValue, false);
        setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp"), false);
        coinsVal = setTextToTextViewAndGetIt(R.id.user_reward_coins_val, moneyValue, false);
        setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money"), false);
        setTextToTextView(R.id.user_reward_title, Lang.text("frw.award"), false);
        setTextToTextView(R.id.room_items_title, Lang.text("orw.canFind"), false);
        setTextToTextView(R.id.user_needs_title, Lang.text("orw.demands"), false);

        // Cellar rooms swap the reward and energy labels and icons for their cellar variants.
        // Other rooms set the standard labels.
        if(roomData.isCellarRoom()) {
            setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money_silver"), false);
            setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp_enlight"), false);
            ((ImageView)findViewById(R.id.user_reward_exp_star)).setBackgroundResource(R.drawable.icon_exp_cellar);
            ((ImageView)findViewById(R.id.user_reward_coins_icon)).setBackgroundResource(R.drawable.icon_coins_cellar);
            ((ImageView)findViewById(R.id.user_needs_energy_icon)).setBackgroundResource(R.drawable.icon_energy_cellar);
        } else {
            setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money"), false);
            setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp"), false);
        }

        updateBonuses();

        ((TextView)findViewById(R.id.zero_loot_txt)).setVisibility(View.INVISIBLE);
        ((HorizontalScrollView)findViewById(R.id.room_items_scroll)).setVisibility(View.VISIBLE);

        // The mode image file name is looked up in modeFileNames by modeLabel.
        LoaderImageView.LoaderImageViewToExist(((ImageView)findViewById(R.id.window_mode)), "gfx/images/data/room_modes/"+modeFileNames.get(modeLabel)+".png");
        setRoomPic("gfx/images/data/rooms/"+roomPic+".jpg");

        showDropItems();
        setDialogControl(false, null, Lang.text("orw.closeBtn"));



        checkRobButtonStatus();
    }

    @Override
    public void setupWidgets(){

    }

    @Override
    public void setupTypefaces() {

    }

    /**
     * Sends the cancel, close and item buttons to onClick. The boss skip button is hooked up
     * separately in initBossState.
     */
    public void initListener(){
        ((Button)findViewById(R.id.cancel_bttn)).setOnClickListener(this);
        ((Button)findViewById(R.id.bttn_close)).setOnClickListener(this);
        ((Button)findViewById(R.id.user_items2_button)).setOnClickListener(this);
    }

    /**
     * Stops the countdown so its end cannot run restoreBossBattle after cancelling, then removes
     * this dialog's cancel and show listeners.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(timer != null) timer.stop();
        setOnCancelListener(null);
        setOnShowListener(null);
    }

    @Override
    public void dismiss() {
        // The timer is stopped before closing, so a running countdown cannot fire
        // restoreBossBattle afterwards.
        if(timer != null) timer.stop();
        super.dismiss();
    }


    @Override
    public void onClick(View v) {
        // The cancel button runs the rob command when the user room allows robbing. That path
        // skips the switch and super.onClick. Every other click goes through the switch and then
        // on to super.onClick.
        if ((v.getId() == R.id.cancel_bttn) && userRoom.isRobAvailable()) {

            startRobCommand();

        } else {
            switch (v.getId()) {
            case R.id.boss_back_btn:
                // If the skip price is higher than the user's real money, a money window opens and
                // nothing is charged. Otherwise the price is taken off the local balance, a
                // payment of minus the price is reported, the boss state is restored, and a
                // purchase event is recorded.
                if (priceToDelete > UserStorage.realMoneyControl()) {
                    NeedMoneyWindow nmw = new NeedMoneyWindow(mContext, null);
                    nmw.setCanceledOnTouchOutside(true);
                    DialogManager.getInstance().showDialog(nmw, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                } else {
                    UserStorage.setRealMoney(UserStorage.getRealMoney() - priceToDelete);
                    User.user_make_payment(2, -priceToDelete);
                    restoreBossBattle();

                    UserStorage.sendDevToDevItemPurchase("room_" + String.valueOf(((RoomData) roomData).id), "room_back_to_boss", 1, priceToDelete, 2);
                }

                break;
            case R.id.user_items2_button:
                Log.v("SecretRoomWindow", "Items2 Button!");
                // The dialog closes before the buy flow starts. The callback still reads this
                // object's needArtikulId, needArtikulCnt and friendId.
                dismiss();
                startCurrentRoom();
                break;
            default:
                break;
            }

            super.onClick(v);
        }
    }

    /**
     * Set by the first successful buy result, so the room launch through the remember window
     * happens at most once per window.
     */
    private boolean _isStartRoom = false;

    private void startCurrentRoom() {
        onBuyPrereq(new BuyListCommand.BuyResult(){

            @Override
            public void getBuyResult(HashMap<String, Object> data) {
                // A result counts as a failure only when data is non-null and either has a
                // "result" other than 1 or has an "error". A null result (items already owned) and
                // {"result":1} both go on to start the room. {"result":0} is only logged, and an
                // "error" is also shown in a message box.
                if(data != null && ((data.containsKey("result") && (Integer)data.get("result") != 1) || data.containsKey("error")))
                {
                    if(data.containsKey("error"))
                    {
                        MessageBox.showMessage(Lang.text("err.start_room") + "Error buy prereq. Error = " + (data.containsKey("error") ? data.get("error") : ""), "Error");
                    }

                    Log.e("SecretRoomWindow|onBuyPrereq", "Error buy. art = " + needArtikulId + " cnt = "+needArtikulCnt + " error = " + (data.containsKey("error") ? data.get("error") : ""));
                    return;
                }

                if(!_isStartRoom) {
                    _isStartRoom = true;
                    // The room is started only from onOpen, that is, after the context-sale
                    // remember window has been handled.
                    ContextSaleManager.get().showRememberWindow(new ContextSaleManager.IOpenWindow() {
                        @Override
                        public void onOpen() {
                            roomLauncher.startCurrentRoom(friendId);
                        }
                    });
                }
            }});
    }

    /**
     * With enough items, the callback is called right away with null, which startCurrentRoom
     * treats as success. Otherwise only the shortfall is bought. Example: needing 5 while holding
     * 2 orders 3, and with no inventory entry the full count is ordered.
     */
    private void onBuyPrereq(BuyListCommand.BuyResult buyResultCallback) {
        InventoryData art = InventoryStorage.getItem(needArtikulId);
        if(art != null && art.getCnt() >= needArtikulCnt) {
            buyResultCallback.getBuyResult(null);
        } else {
            HashMap<Integer, Integer> needCount = new HashMap<Integer, Integer>();
            HashMap<String, Object> options = new HashMap<String, Object>();
            needCount.put(needArtikulId, needArtikulCnt - (art == null ? 0: art.getCnt()));
            options.put("artikuls", needCount);

            (new BuyListCommand()).tryExecute(LiquidStorage.getCurrentActivity(), options, buyResultCallback);
        }
    }

    /**
     * Builds four reward suffixes from inventory skill totals, using the basement or enlightenment
     * skill keys for cellar rooms. Only the flat experience bonus adds the room's value to the
     * skill total. For example, room 10 plus skill 5 gives " + 15". For the percent and money
     * bonuses, a positive skill total replaces the room value: room 10 with skill 5 gives " + 5".
     * A skill total of zero or below falls back to the room value, and when that is not positive
     * the suffix is empty.
     */
    public void updateBonuses() {
        long expMod = 0;
        if(roomData.isCellarRoom()) {
            expMod = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0);
        } else {
            expMod = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MOD", 0);
        }
        if (expMod > 0)
            expModValue = " + " + (expModRoomValue + expMod);
        else if (expModRoomValue > 0)
            expModValue = " + " + (expModRoomValue);
        else
            expModValue = "";

        long expModP = 0;
        if(roomData.isCellarRoom()) {
            expModP = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP", 0);
        } else {
            expModP = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP", 0);
        }
        if (expModP > 0)
            expModPValue = " + " + (expModP) + "%";
        else if (expModPRoomValue > 0)
            expModPValue = " + " + (expModPRoomValue) + "%";
        else
            expModPValue = "";

        long moneyMod = 0;
        if(roomData.isCellarRoom()) {
            moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0);
        } else {
            moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD", 0);
        }
        if (moneyMod > 0)
            moneyModValue = " + " + (moneyMod);
        else if (moneyModRoomValue > 0)
            moneyModValue = " + " + (moneyModRoomValue);
        else
            moneyModValue = "";

        long moneyModP = 0;
        if(roomData.isCellarRoom()) {
            moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT", 0);
        } else {
            moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP", 0);
        }
        if (moneyModP > 0)
            moneyModPValue = " + " + (moneyModP) + "%";
        else if (moneyModPRoomValue > 0)
            moneyModPValue = " + " + (moneyModPRoomValue) + "%";
        else
            moneyModPValue = "";

        updateRewardText();
    }

    /**
     * Appends the flat and percent suffixes to the base reward texts. expVal and coinsVal must
     * already have been set by initData.
     */
    public void updateRewardText() {
        expVal.setText(expValue + expModValue + expModPValue);
        coinsVal.setText(moneyValue + moneyModValue + moneyModPValue);
    }

    /**
     * The launch button stays disabled while the prerequisite in-app window may be open. It is
     * enabled again when that window closes, or at once if no window was shown. needArtikulId and
     * currMLData must already be set by initData.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        final Button btLaunch = (Button)findViewById(R.id.user_items2_button);
        btLaunch.setEnabled(false);

        boolean show = InAppPurchaseManager.getInstance().tryToShowInAppWindow(InAppPurchaseManager.InAppPurchaseType.PREREQUISITE, needArtikulId , currMLData.masterLevel,new InAppPurchaseManager.IOnCloseInAppListener() {
            @Override
            public void onCloseWindow(boolean success) {
                // Posting to the main looper runs the enable on the UI thread, whichever thread
                // calls onCloseWindow.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        btLaunch.setEnabled(true);
                    }
                });
            }
        });
        if(!show) {
            btLaunch.setEnabled(true);
        }
    }

    public void setOnRemoveFenomenListener(RoomLauncher.OnRemoveFenomenListener onRemoveFenomenListener) {
    }
}

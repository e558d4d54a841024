/*
 * Shows one exchange event as a dialog. The offers of the current exchange are laid out in a
 * horizontal strip of columns, two offers per column, and the buttons below act on whichever offer
 * was passed to setSelectedColumn and setSelectedExchangeData. Every UPDATE_SECOND_TIMER tick
 * redraws the event countdown, lets each column refresh its own time, and switches between the
 * free exchange button, the gray button and the speed-up layout. A completed exchange debits the
 * given side, credits the received side, counts the exchange in UserExchangeData and records it
 * with UserEventStorage. A shortfall of items opens a purchase dialog instead, whose outcome comes
 * back through onItemBuy.
 */
package com.elravo.mmandroid.managers.exchange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ExchangeWindow extends BaseWindow implements IGameEvent, View.OnClickListener, BonusItemInfoDialog.OnBuyItemListener {

    private LayoutInflater inflater;
    private HorizontalScrollView scroll;
    private LinearLayout content;
    private Button btGreen;
    private Button scrollLeft;
    private Button scrollRight;
    private View speedUpLayout;
    private Button btGray;
    private Button btGold;
    private TextView bigArrowText;

    /**
     * End time copied from ExchangeManager when the window opens. It stays -1 when no exchange is
     * loaded, which makes the remainder negative, so onGameEvent then changes nothing.
     */
    private long timeEnd = -1;
    private ArrayList<ExchangeItemsColumn> columns = new ArrayList<ExchangeItemsColumn>();
    private ExchangeItemsColumn selectedColumn = null;
    private ExchangeData.ExchangeItemData selectedExchangeData = null;
    private RelativeLayout textLayout;
    private LinearLayout.LayoutParams miniContainerParams = new LinearLayout.LayoutParams(SLOT_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Time of the last accepted click, compared against CLICK_DELAY in the units of
     * MiscFuncs.getSystemTime.
     */
    private long timeClicked = 0;
    private int CLICK_DELAY = 2;
    private EventMessageData emData;
    /**
     * Column width, also used as the scroll step. It is shared by all instances, and
     * miniContainerParams takes whatever value it holds when a window is built.
     */
    private static int SLOT_WIDTH = 250;
    private static int SLOT_MARGIN_LEFT = 5;
    private static int DURATION = 350;

    public ExchangeWindow(Context context, EventMessageData emData) {
        super(context);
        this.emData = emData;
        inflater = (LayoutInflater) LiquidStorage.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View appearHiddenMenu = inflater.inflate(R.layout.exchange_window, null, true);
        setContentView(appearHiddenMenu);
        MiscFuncs.scaleAll(appearHiddenMenu);
        LoaderImageView.loadDownloadableBitmapToUi((ImageView) findViewById(R.id.dialog_event_bkg), "gfx/drawable_resources/event_bkg_top.jpg");
        LoaderImageView.LoaderImageViewToExistNeedStub((ImageView) findViewById(R.id.action_pic), emData.getFullHader(), R.drawable.stub_event_header);
        setTextToTextView(R.id.action_header, Lang.text(emData.title), true);

        scroll = (HorizontalScrollView) findViewById(R.id.exchange_scroll);
        content = (LinearLayout) findViewById(R.id.exchange_scroll_content);

        bigArrowText = (TextView) findViewById(R.id.big_arrow_text);

        speedUpLayout = findViewById(R.id.speed_up_layout);

        btGreen = (Button) findViewById(R.id.btn_green);
        btGray = (Button) findViewById(R.id.btn_gray);
        btGold = (Button) findViewById(R.id.btn_gold);
        textLayout = (RelativeLayout) findViewById(R.id.action_content_layout);

        btGreen.setText(Lang.text("free_exchange"));
        scrollLeft = (Button) findViewById(R.id.exchange_scroll_left);
        scrollRight = (Button) findViewById(R.id.exchange_scroll_right);

        ExchangeData data = ExchangeManager.get().getEnchangeData();
        if (data != null) {
            timeEnd = data.ftime;
        }

        // small screens: hide the description text to make room
        if (LiquidStorage.SCR_HEIGHT <= 700) {
            textLayout.setVisibility(View.INVISIBLE);
            ViewGroup.MarginLayoutParams textLayoutParams = (ViewGroup.MarginLayoutParams) textLayout.getLayoutParams();
            // With the text hidden, its block moves up by 40 and the bottom image down by 9. Both
            // changes act on the existing layout params objects in place.
            textLayoutParams.topMargin -= 40;
            ((TextView) findViewById(R.id.action_text)).setText("");
            ViewGroup.MarginLayoutParams bottomImageLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.event_window_bottom_image).getLayoutParams();
            bottomImageLayoutParams.topMargin += 9;
        } else {
            ((TextView) findViewById(R.id.action_text)).setText(Lang.text(emData.message));
        }

        // With no exchange loaded, addItems fails on the null data. The exception is caught here
        // and the window opens with an empty strip.
        try {
            addItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no exchange loaded or no enabled item there is no column, and nothing is selected.
        if (!columns.isEmpty()) {
            columns.get(0).selectPanel(1);
        }

        // dismiss removes this listener, so a closed window stops receiving ticks.
        GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    }

    @Override
    public void dismiss() {
        // Clearing the flag lets MapArtefactControllerExchange open the window again.
        ExchangeManager.get().dialogIsVisible = false;
        GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        super.dismiss();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        scrollLeft.setOnClickListener(this);
        scrollRight.setOnClickListener(this);
        btGreen.setOnClickListener(this);
        btGold.setOnClickListener(this);
    }

    /**
     * Rebuilds the strip: the item keys are sorted ascending, disabled offers are dropped, and the
     * rest are paired into columns. Example: enabled keys [2,5,7] give the columns (2,5) and
     * (7,null), no widening since there are three offers, and hidden arrows since there are fewer
     * than five.
     */
    private void addItems() {
        content.removeAllViews();

        ExchangeData data = ExchangeManager.get().getEnchangeData();

        Set<Integer> itemsSet = data.items.keySet();
        ArrayList<Integer> items = new ArrayList<Integer>(itemsSet);
        Collections.sort(items);
        // The list is a copy of the key set, so removing disabled keys through the iterator leaves
        // data.items untouched.
        Iterator<Integer> itemsIter = items.iterator();
        while (itemsIter.hasNext()) {
            int key = itemsIter.next();
            ExchangeData.ExchangeItemData edata = data.items.get(key);
            if (!edata.isEnabled()) {
                itemsIter.remove();
            }
        }

        // Fewer than three offers make at most one column, so the width is raised to 500 and the
        // layout params are rebuilt with it.
        if (items.size() < 3) {
            SLOT_WIDTH = 500;
            miniContainerParams = new LinearLayout.LayoutParams(SLOT_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Fewer than five offers make at most two columns, and the scroll arrows are hidden.
        if (items.size() < 5) {
            scrollLeft.setVisibility(View.INVISIBLE);
            scrollRight.setVisibility(View.INVISIBLE);
        }

        // each column holds two consecutive items
        for (int i = 0; i < items.size();) {
            // i advances once here and once at the end of the loop, so each pass takes a pair of
            // offers. With an odd count, the last column gets a null item2.
            int key1 = items.get(i++);
            ExchangeData.ExchangeItemData item1 = data.items.get(key1);
            ExchangeData.ExchangeItemData item2 = null;
            if (i < items.size()) {
                int key2 = items.get(i);
                item2 = data.items.get(key2);
            }
            if (item1.isEnabled() || item2 == null || item2.isEnabled()) {
                View column = inflater.inflate(R.layout.exchange_panel_items_column, null, true);
                content.addView(column, miniContainerParams);
                // Kept in columns for the first selection and for the per-second updateTime calls.
                columns.add(new ExchangeItemsColumn(ExchangeWindow.this, column, item1, item2));
            }
            i++;
        }
    }

    /**
     * Runs a timer pass at once, so the buttons match the new offer without waiting for the next
     * tick.
     */
    public void setSelectedExchangeData(ExchangeData.ExchangeItemData selectedExchangeData) {
        this.selectedExchangeData = selectedExchangeData;
        onGameEvent(GameEvents.Events.UPDATE_SECOND_TIMER);
    }

    public void setSelectedColumn(ExchangeItemsColumn selectedColumn) {
        this.selectedColumn = selectedColumn;
    }

    public void unselect() {
        if (selectedColumn != null) {
            selectedColumn.unselect();
        }
    }

    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (eventType.equals(GameEvents.Events.UPDATE_SECOND_TIMER)) {
            // The buttons follow selectedColumn and selectedExchangeData, and are left as they are
            // while no column is selected.
            long now = MiscFuncs.getSystemTime();
            long timeLeftLong = timeEnd - now;
            // A negative remainder means the exchange has ended or timeEnd is still -1. In that
            // case neither the countdown nor the buttons change.
            if (timeLeftLong >= 0) {
                String timeLeft = MiscFuncs.getTimeLeft(timeLeftLong);
                // Spaces in the formatted duration are removed before it is appended after the
                // colon.
                timeLeft = timeLeft.replace(" ", "");

                String text = Lang.text("event.untilEnd") + ":" + timeLeft;
                setTextToTextView(R.id.action_timer, text, false);

                for (int i = 0; i < columns.size();i++) {
                    columns.get(i).updateTime();
                }
                if (selectedColumn == null) {
                    return;
                }
                // A non-null cooldown string means the selected offer is waiting: both exchange
                // buttons are hidden and the speed-up button shows the offer's priceSpeedUp.
                // Otherwise the green button is shown, or the gray one once isChangeCountEnds
                // returns true.
                String cooldownStr = selectedColumn.getCooldownTime();
                if (cooldownStr != null) {
                    bigArrowText.setText(cooldownStr);
                    btGreen.setVisibility(View.INVISIBLE);
                    btGray.setVisibility(View.INVISIBLE);

                    speedUpLayout.setVisibility(View.VISIBLE);

                    btGold.setText(Lang.text("mapart.speedup") + " " + selectedExchangeData.priceSpeedUp);
                } else {
                    bigArrowText.setText(Lang.text("time_change"));
                    boolean changeEnds = selectedColumn.isChangeCountEnds();
                    btGray.setVisibility(changeEnds ? View.VISIBLE : View.INVISIBLE);
                    btGreen.setVisibility(changeEnds ? View.INVISIBLE : View.VISIBLE);

                    speedUpLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        long now = MiscFuncs.getSystemTime();
        // The first click always passes because timeClicked starts at 0; later clicks pass only
        // once CLICK_DELAY has elapsed. Example: after a click accepted at 100, a click at 101 is
        // dropped and one at 102 runs. Dropped clicks also skip super.onClick.
        if (timeClicked <= 0 || (now >= (timeClicked + CLICK_DELAY))) {
            timeClicked = now;
            switch (v.getId()) {
                case R.id.ok_button:
                    cancel();
                    break;
                case R.id.exchange_scroll_left:
                    // One step is a column width plus its margin: 255 at the default width, 505
                    // after widening.
                    scroll.smoothScrollBy(-SLOT_WIDTH - SLOT_MARGIN_LEFT, DURATION);
                    break;
                case R.id.exchange_scroll_right:
                    scroll.smoothScrollBy(SLOT_WIDTH + SLOT_MARGIN_LEFT, DURATION);
                    break;
                case R.id.btn_green:
                    exchange();
                    break;
                case R.id.btn_gold:
                    speedUp();
                    break;
            }
            super.onClick(v);
        }
    }

    /**
     * If real money is below priceSpeedUp, the need-money dialog is queued instead of the
     * confirmation. On the blue button, the cooldown is cleared in UserExchangeData first, and the
     * payment is posted to handler only if that succeeded. The local balance, the purchase report
     * and the event record follow only when user_make_payment returns true.
     */
    private void speedUp() {
        // Final because the confirm listener and the posted Runnable capture it.
        final int price = selectedExchangeData.priceSpeedUp;

        if (UserStorage.getRealMoney() < price) {
            DialogManager.getInstance().addNewLayer("registerNeedMoney");
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
        } else {
            DialogManager.showConfirmDialog(new ConfirmWindow.OnConfirmListener() {
                @Override
                public void onRedButtonClick() {
                }

                @Override public void onBlueButtonClick() {
                    if (UserExchangeData.UserExchangeDataStorage.get().speedUp(selectedExchangeData)) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (User.user_make_payment(2, -price)) {
                                    UserStorage.setRealMoney(UserStorage.getRealMoney() - price);
                                    UserStorage.sendDevToDevItemPurchaseForDiamonds("exchange_speed_up", "exchange", 1, price);

                                    UserEventData.UserEventStorage.get().exchangeCooldownSpeedUp(price, selectedExchangeData.exchangeId, selectedExchangeData.id);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only these two offer types are handled; any other type, or no selection, does nothing.
     */
    private void exchange() {
        if (selectedExchangeData != null) {
            if (selectedExchangeData.isTypeArtikul()) {
                exchangeArtikuls();
            } else if (selectedExchangeData.isTypeGoldsForDiamonds()) {
                exchangeGoldsForDiamonds();
            }
        }
    }

    /**
     * value1 and value3 are the item id and count given up; value2 and value4 are the item id and
     * count received. An unknown id returns without any change.
     */
    private void exchangeArtikuls() {
        ArtikulData artikul1Data = ArtikulStorage.getArtikul(selectedExchangeData.value1);
        int cnt1 = selectedExchangeData.value3;
        ArtikulData artikul2Data = ArtikulStorage.getArtikul(selectedExchangeData.value2);
        int cnt2 = selectedExchangeData.value4;

        if (artikul1Data == null || artikul2Data == null) {
            return;
        }
        int possessed = InventoryStorage.getItemCnt(artikul1Data.id);
        if (possessed < cnt1) {
            // not enough items: offer to buy the missing amount
            ArtikulData artikulData = ArtikulStorage.getArtikul(artikul1Data.id);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("artikul", artikulData);
            params.put("listenerToBuy", this);
            // Example: cnt1 of 5 with 2 held opens the dialog for 3.
            params.put("buy_cnt", cnt1 - possessed);

            BonusItemInfoDialog dialog = new BonusItemInfoDialog(mContext, params);
            DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // The removal is applied to the local inventory only when artifact_remove returns a
            // value, while the received item below is added in either case.
            data.put("artifacts_del", Artifact.artifact_remove(artikul1Data.id, cnt1, 0));
            if (data.get("artifacts_del") != null) {
                InventoryCollection invCollection = new InventoryCollection(data);
                invCollection.addToInventory(true);
            }

            selectedColumn.updateSelected();

            InventoryStorage.addItem(artikul2Data.id, cnt2, false);

            // startCooldown returns false once this offer's exchange count is used up, and the
            // strip is then rebuilt.
            if (!UserExchangeData.UserExchangeDataStorage.get().startCooldown(selectedExchangeData)) {
                addItems();
            }

            UserEventData.UserEventStorage.get().exchangeMake(selectedExchangeData.exchangeId, selectedExchangeData.id);
        }
    }

    /**
     * value1 is the money cost and value2 the real money received, matching the payment types
     * below: type 1 goes with UserStorage money and type 2 with real money. Nothing is credited or
     * counted if the debit payment fails.
     */
    private void exchangeGoldsForDiamonds() {
        int need = selectedExchangeData.value1;
        int add = selectedExchangeData.value2;

        if (UserStorage.getMoney() < need) {
            DialogManager.getInstance().addNewLayer("registerNeedMoney");
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
        } else {
            if (User.user_make_payment(1, -need)) {
                UserStorage.setMoney(UserStorage.getMoney() - need);
                User.user_make_payment(2, add);
                UserStorage.setRealMoney(UserStorage.getRealMoney() + add);

                if (!UserExchangeData.UserExchangeDataStorage.get().startCooldown(selectedExchangeData)) {
                    addItems();
                }

                UserEventData.UserEventStorage.get().exchangeMake(selectedExchangeData.exchangeId, selectedExchangeData.id);
            }
        }
    }

    /**
     * Notified when buy button has been pressed
     *
     * @param dialog Called dialog
     * @param item   completed artikul object
     * @return true, if event was consumed. Otherwise false.
     */
    @Override
    public boolean onItemBuy(final BonusItemInfoDialog dialog, ArtikulData item) {

        // Buys the dialog's buy count of the item. A result of 0 closes the dialog; any other
        // result re-runs exchangeArtikuls, which checks the inventory again before exchanging.
        BuyCommandData opts = new BuyCommandData(item.id, dialog.getBuyCnt(), false);

        BuyListCommand cmd = new BuyListCommand();
        cmd.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), opts, new BuyListCommand.BuyResultNew() {
            @Override
            public void getBuyResult(BuyListCommand.BuyListCommandResult result) {
                if (result.result == 0) {
                    dialog.dismiss();
                } else {
                    exchangeArtikuls();
                }
            }
        });

        // The dialog is dismissed as soon as the request is issued, independent of the result
        // callback.
        dialog.dismiss();

        return true;
    }
}

/*
 * Builds and runs the in-game event message dialog. The static createAndOpenActionWindow sends
 * each event either to a specialised window class or to this generic one. It records shown ids in
 * alreadyShowingWindows and blocks notifications and pushes while a window is open. The
 * constructor picks the bottom buttons from the event code and button string, then splits the
 * localised message on "#items#": even parts become text blocks and odd parts become rows of item
 * slots, stacked with RelativeLayout.BELOW rules that use generated ids. updateItems compares
 * inventory and goal progress with the event's needs to fill counters, the buy-all map and the
 * take button state, and runs again after purchases. Collecting (onCollect, created, giveBonus)
 * applies rewards, drops money and items on the map and may open the next event window; dismiss,
 * which Dialog.cancel also reaches, undoes every registration the constructor made.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.EventBonusCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.ViewQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.EventMessageData.EventMessageStorage;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.QuestData;
import com.elravo.mmandroid.data.QuestData.QuestDataStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserQuestData.UserQuestDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.EventGoalsData;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.MapArtefactData.MapArtefactStorage;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.dataex.UserEventGoalData.UserEventGoalStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.integration.ads.AdEventWindow;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.FairManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.bonuspack.EventMessageBonusPackWindow;
import com.elravo.mmandroid.managers.exchange.ExchangeWindow;
import com.elravo.mmandroid.managers.payconvertinnap.PayConvertWindow;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerUFO;
import com.elravo.mmandroid.net.BankBonusForPackListener;
import com.elravo.mmandroid.social.competition.CompetitionData;
import com.elravo.mmandroid.social.competition.FBCompetition;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.facebook.FacebookRewardWindow;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A BaseWindow dialog that also listens to game events for timer ticks, amulet-list refreshes and
 * game-time bonus charges. Close, take and extra close clicks all arrive in onClick.
 */
public class EventMessageWindow extends BaseWindow implements IGameEvent, View.OnClickListener {

    /**
     * Event code for the starter-pack layout. It uses big item slots whose pictures come from
     * bonusArtikulId, keeps rows at their natural height, ticks a per-second timer, and lets
     * satisfied needs set mustCollectReward.
     */
    public static final String STARTERPACK_WINDOW = "starterpack";

    /**
     * The event being shown. Every layout, button and reward decision reads it, and dismiss clears
     * its download-listener fields.
     */
    private EventMessageData eMData;
    /**
     * onCollect and created only apply rewards while this is null or empty.
     */
    private String link;

    /**
     * True when the button string names a target whose button should appear. Its click is wired
     * only for the bank, shop, gifts and collections targets.
     */
    private boolean withBankButton = false;
    /**
     * Fallback button that buys every missing priced need at once. It is only set when no bank
     * button applies; buyAllItems holds what it buys.
     */
    private boolean withBuyAllButton = false;
    /**
     * Only used by the "global" event: true when a progress bonus is ready to take.
     */
    private boolean withTakeProgressBonusesButton = false;
    /**
     * While true, any click in onClick only cancels, and dismiss then runs onCollect, so closing
     * the window collects the reward. It is set for event 251 and for starter packs whose needs
     * are met.
     */
    private boolean mustCollectReward = false;

    /**
     * The first buy click on a needed item opens the info dialog. Later clicks buy directly until
     * dismiss resets this flag.
     */
    private boolean alreadyShownDialog = false;
    /**
     * Need slots from "artikuls" rows, added in the order of eMData.needs. updateItems reads the
     * needs list by the same index, and updateItemsImgs reloads their pictures.
     */
    private ArrayList<View> needImgs = new ArrayList<View>();
    /**
     * Priced slots from numeric-id rows. Each slot's tag holds the artikul id whose inventory
     * count updateItems writes into its num text.
     */
    private ArrayList<View> itemImgs = new ArrayList<View>();
    /**
     * Maps artikul id to missing count for priced needs. updateItems rebuilds it on every call,
     * and it is handed to the quick-buy window.
     */
    private HashMap<Integer, Integer> buyAllItems = new HashMap<Integer, Integer>();
    /**
     * The text block placed most recently. New item rows anchor below it.
     */
    private TextView currentText;
    /**
     * Holds the generated rows and text blocks. updateRows later walks its LinearLayout children
     * to set row heights.
     */
    private RelativeLayout content_layout;
    private int nextViewId;
    /**
     * Slot index shared by the slot loops in the constructor and initRowWithArtikuls. Every sixth
     * index starts a new row.
     */
    private int imgInd;
    /**
     * Scratch artikul reused by each slot loop and by the bonus slot. Click handlers copy it into
     * a final local first, because the field changes as the loops continue.
     */
    private ArtikulData art;
    /**
     * Scratch slot view reused by each loop. Each new EventItemView replaces it before being added
     * to curRow.
     */
    private EventItemView img;

    /**
     * Set by onCollect so that created opens the window of nextWndEventId after applying the
     * reward.
     */
    private boolean _canJumpToNextWindow = false; //Jump to the next event window, if there is one.

    /**
     * Event code for the game-time bonus window. It keeps only the single back button, listens for
     * bonus-charge events, gives every slot the green ask style, and keeps slot_big visible.
     */
    public static final String GAME_TIME_BONUSE_WINDOW = "GameTimeBonuseWindow";

    /**
     * Private: windows of this class are built only by the runnable in createAndOpenActionWindow,
     * after the id has been recorded as shown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private EventMessageWindow(Context context, EventMessageData eMData) {
        super(context);
        // Inflates through the current activity's inflater rather than the dialog context, and
        // scales the whole tree before it becomes the content view.
        LayoutInflater inflater = (LayoutInflater) LiquidStorage.getCurrentActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_action_window, null, true);
        MiscFuncs.scaleAll(layout);
        setContentView(layout);
        LoaderImageView.loadDownloadableBitmapToUi((ImageView) findViewById(R.id.dialog_event_bkg), "gfx/drawable_resources/event_bkg_top.jpg");

        // Lets the window reload item pictures when the amulet list changes. dismiss removes this
        // listener.
        GameEvents.addListener(GameEvents.Events.UPDATE_AMULETS_LIST, this);

        this.eMData = eMData;
        // Button spec, either "target/label" or "target-label"; the slash form is used whenever a
        // slash is present. For example "shop/label" splits into ["shop", "label"]. An empty
        // string leaves butInfo null and withBankButton false.
        String[] butInfo = null;
        if (eMData.buttons.length() != 0) {

            if (eMData.buttons.indexOf("/") >= 0)
                butInfo = eMData.buttons.trim().split("/");
            else
                butInfo = eMData.buttons.trim().split("-");

            // Artefact targets show the button only while the artefact is not yet enabled and can
            // still be shown as not complete.
            if (butInfo[0].equals("magnifer")) {
                MapArtefactData magnifer = MapArtefactStorage.getMapArtefact("goth_magnifer", -1);
                if (!magnifer.isEnabled() && magnifer.canShowNotComplete(false)) {
                    withBankButton = true;
                }
            } else if (butInfo[0].equals("heart")) {
                MapArtefactData heart = MapArtefactStorage.getMapArtefact("heart", -1);
                if (!heart.isEnabled() && heart.canShowNotComplete(false)) {
                    withBankButton = true;
                }
            }
            //                          buildings events
            //===================================Crutch for ufo=====================================//
            else if (butInfo[0].indexOf("ufo") >= 0) {
                // Any target containing "ufo" checks the next ufo stage waiting to be built, not a
                // fixed artefact.
                MapArtefactData ufo = MapArtefactStorage.getMapArtefactNextToBuild("ufo");
                if (ufo.canShowNotComplete(false))
                    withBankButton = true;
            }
            //====================================Crutch for workshop=======================================================//
            else if (butInfo[0].indexOf("workshop") >= 0) {
                // Same rule as ufo, applied to the next workshop stage to build.
                if (MapArtefactStorage.getMapArtefactNextToBuild("workshop").canShowNotComplete(false))
                    withBankButton = true;
            }
            //=====================================End=====================================================================//
            else {
                // Every other target shows the button unconditionally, even where no click handler
                // is wired later.
                withBankButton = true;
            }
        }
        // Buy-all is only offered when no bank button was chosen and the event allows buying.
        if (!withBankButton) {
            if (eMData.getCanBuy()) {
                withBuyAllButton = true;
            }
        }
        // Monster goals can't be bought, so events that have them lose both buttons.
        if (eMData.hasGoalsMonster()) {
            withBankButton = false;
            withBuyAllButton = false;
        }
        // The second take button starts hidden; only the competition branch shows it again.
        findViewById(R.id.take_button2).setVisibility(View.GONE);
        // VIP subscription windows never show buy-all.
        if (eMData.code.equals("subscriptionVIP")) {
            withBuyAllButton = false;
        }

        setTextToButton(R.id.close_button, Lang.text("orw.closeBtn"), false);
        // The "global" event shows a vertical progress scale instead of a timer. If a progress
        // bonus can be taken, the double-button back replaces the single one.
        if (eMData.code.equals("global")) {
            ((ImageView) findViewById(R.id.scale)).setVisibility(View.VISIBLE);
            ProgressBar scaleProgress = (ProgressBar) findViewById(R.id.scale_progress);
            scaleProgress.setVisibility(View.VISIBLE);
            withTakeProgressBonusesButton = (eMData.nextProgressBonusToTake() > 0);
            if (withTakeProgressBonusesButton) {
                ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.VISIBLE);
                ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.GONE);
            } else {
                ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.GONE);
                ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
            }
            // Colour bands: below 33 percent red, below 66 yellow, otherwise blue.
            if (eMData.gProgress < 33) {
                scaleProgress.setBackgroundResource(R.drawable.event_scale_red);
            } else if (eMData.gProgress < 66) {
                scaleProgress.setBackgroundResource(R.drawable.event_scale_yellow);
            } else {
                scaleProgress.setBackgroundResource(R.drawable.event_scale_blue);
            }

            // Scale height is the progress percent of 333 px at a fixed 21 px width. For example,
            // gProgress 50 gives 50 * 333 / 100 = 166.5, truncated to 166.
            scaleProgress.setLayoutParams(new FrameLayout.LayoutParams(21, (int) (((int) eMData.gProgress) * 333 / 100d)));
            // The timer view is reused here to show the percentage.
            setTextToTextView(R.id.action_timer, eMData.gProgress + "%", true);
            ((TextView) findViewById(R.id.action_timer)).setTextColor(0xfffefefe);

            // Global events never use the bank or buy-all buttons, whatever the button string
            // said.
            withBankButton = false;
            withBuyAllButton = false;
        }
        else if (eMData.code.equals(STARTERPACK_WINDOW)) {
            ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
            // Starter-pack windows keep only the single back button and drop both bank and
            // buy-all.
            withBankButton = false;
            withBuyAllButton = false;
        }
        else if (eMData.code.equals(GAME_TIME_BONUSE_WINDOW)) {
            ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
            // This extra listener is removed in dismiss together with the others.
            GameEvents.addListener(GameEvents.Events.GAME_TIME_BONUSE_CHARGED, this);
            withBankButton = false;
            withBuyAllButton = false;
        }
        else if (withBuyAllButton) {
            ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
        } else if (withBankButton) {
            ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.GONE);
        } else {
            ((FrameLayout) findViewById(R.id.button2_back)).setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.button_back)).setVisibility(View.VISIBLE);
        }
        // Title and message are localisation keys resolved through Lang.text.
        setTextToTextView(R.id.action_header, Lang.text(eMData.title), true);
        String text = Lang.text(eMData.message);
        // Final windows put the global rating into the message with String.format, so that text
        // must hold a matching format specifier.
        if (eMData.finWindow) {
            text = String.format(text, eMData.gRating);
        } else if (eMData.code.equals("subscriptionVIP")) {
            // Holders of either VIP tier see "%S" replaced by SubscriptionManager's discount count
            // followed by a period.
            if (SubscriptionManager.isInventoryContainVIP() || SubscriptionManager.isInventoryContainSuperVIP()) {
                text = text.replace("%S", SubscriptionManager.getBuysDiscountCountExists() + ".");
            }
        }

        // Carriage returns are stripped for every other special type, so only "\n" breaks remain,
        // and those are dropped later.
        if (!eMData.specialType.equals("fb_competition")) { //Для окна с участием в турнире нельзя удалять
            text =
                    text.replace("\r", "");

        }
        // The #items# marker alternates text and item specs. For example
        // "A#items#artikuls#items#B" splits into ["A", "artikuls", "B"]: "A" fills the first text
        // view, "artikuls" builds the needs row, and "B" becomes a new text view below that row.
        String[] parts = text.split("#items#");



        // For bank_pos, the first item spec is replaced with the bonus artikul list. This requires
        // the message to contain at least one #items# marker.
        if (eMData.code.equals("bank_pos")) {
            parts[1] = BankBonusForPackListener.getBonusArtikulList();
        }

        // The layout's own text view is cleared and becomes the first text block; its id anchors
        // the first item row.
        setTextToTextView(R.id.action_text, "", false);
        currentText = (TextView) findViewById(R.id.action_text);
        // Generated text views later get the same typeface, so all blocks match.
        currentText.setTypeface(MapActivity.fgMediumCond);
        // Text blocks after the first are placed below curRow, or below lastElem while no item
        // row exists yet.
        curRow = null;

        // On screens shorter than the switch height, the scrolling content area is capped at 240
        // px.
        ScrollView content_scroll = (ScrollView) findViewById(R.id.action_content_scroll);
        RelativeLayout.LayoutParams scrollLp = (RelativeLayout.LayoutParams) content_scroll.getLayoutParams();
        if (LiquidStorage.SCR_HEIGHT < LiquidStorage.SCR_HEIGHT_FOR_CHANGE_VIEWS) {
            scrollLp.height = 240;
        }
        content_scroll.setLayoutParams(scrollLp);

        // The container that every generated row and text view is added to.
        content_layout = (RelativeLayout) findViewById(R.id.action_content_layout);
        // nextViewId is the running id for generated rows and text views. RelativeLayout.BELOW rules refer
        // to these ids, so every added view takes a fresh value.
        nextViewId = 1;
        // Bottom-most view so far. slot_big is anchored below it at the end, and the competition
        // setup may replace it.
        View lastElem = currentText;
        for (int i = 0; i < parts.length; i++) {
            // Odd parts are item specs and even parts are text.
            if (i % 2 == 1) {
                try {
                    // Item specs are dash-separated: either a keyword such as "artikuls", or
                    // artikul ids such as "101-102".
                    String[] imgIds = parts[i].trim().split("-");
                    if (imgIds.length == 0) continue;

                    boolean isStarterPack = eMData.code.equals(STARTERPACK_WINDOW);
                    View view = null;

                    // "artikuls" and "gartikuls" build rows from the event's needs, or from its
                    // goals when there are no needs. With neither, the spec is skipped and no row
                    // is added.
                    if (imgIds[0].equals("artikuls") || imgIds[0].equals("gartikuls")) {
                        if (eMData.needs.size() > 0) {
                            view = initRowWithArtikuls(imgIds);
                        } else if (eMData.goals != null && eMData.goals.size() > 0) {
                            view = initRowWithGoals();
                        } else {
                            continue;
                        }
                        if(view != null) {
                            lastElem = view;
                        }
                        continue;
                    }
                    //Draweble images
                    if (Integer.parseInt(imgIds[0]) > 0) {

                        // Each numeric spec starts a fresh row anchored below the current text
                        // block, 515 px wide and centred.
                        curRow = new LinearLayout(context);
                        curRow.setId(nextViewId++);
                        curRow.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(515, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.BELOW, currentText.getId());
                        content_layout.addView(curRow, lp);

                        for (imgInd = 0; imgInd < imgIds.length; imgInd++) {
                            // Unknown ids are skipped, but imgInd still counts them, so row breaks
                            // follow spec positions rather than shown slots.
                            art = ArtikulStorage.getArtikul(Integer.parseInt(imgIds[imgInd]));
                            if (art == null) continue;

                            // Sale events use the discount slot. Its sale panel is hidden when the
                            // discounted price equals the normal price; otherwise it shows both
                            // prices under the discount title.
                            if (eMData.code.equals("sale")) {
                                img = new EventItemView(R.layout.action_item_slot_discount);
                                int oldPrice = art.getPrice();
                                int salePrice = art.getPriceWithDiscount();
                                if (oldPrice == salePrice)
                                {
                                    img.findViewById(R.id.sale_panel).setVisibility(View.GONE);
                                } else {
                                    ((TextView) img.findViewById(R.id.old_price)).setText(Integer.toString(art.getPrice()));
                                    ((TextView) img.findViewById(R.id.new_price)).setText(Integer.toString(art.getPriceWithDiscount()));

                                    ((TextView) img.findViewById(R.id.text_title)).setText(Lang.text("discount.title"));
                                }
                            } else {
                                img = new EventItemView(R.layout.action_item_slot_copy);
                            }


                            // The tag holds the artikul id that updateItems uses for the inventory
                            // lookup.
                            img.setTag(art.id);
                            img.setNoneDescription(false);
                            img.setOnlyInfoState(true);
                            ((ImageView) img.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));
                            if (art.substrateCode.length() != 0) {

                                ((ImageView) img.findViewById(R.id.item_bkg)).setImageBitmap(ImagePreloader.getInstance().get("gfx/events/" + art.substrateCode + ".png"));
                            }
                            setTextToTextView(R.id.ask_buy_button_top, img, Lang.text("btn.buy"), false);
                            setTextToTextView(R.id.ask_button, img, Lang.text("btn.ask"), false);
                            img.findViewById(R.id.ask_button).setOnClickListener(ask_listener);


                            //Next row if need
                            int row_num = imgInd / 6;
                            // Six slots per row. For example, imgInd 7 gives row 1, position 1,
                            // while imgInd 6 (row 1, position 0) opens the second row below the
                            // previous one.
                            int pos_in_row = imgInd % 6;
                            // Advances the id counter once per slot, whether or not a new row is
                            // created here.
                            nextViewId++;
                            if (row_num > 0 && pos_in_row == 0) {
                                LinearLayout prevRow = curRow;
                                curRow = new LinearLayout(context);
                                curRow.setId(nextViewId++);
                                curRow.setGravity(Gravity.CENTER);
                                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(515, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp1.addRule(RelativeLayout.BELOW, prevRow.getId());
                                content_layout.addView(curRow, lp1);
                                lastElem = curRow;
                            }
                            // Free items, and all items in the game-time bonus window, get the
                            // green ask style and no counter. Priced items show how many the
                            // player holds and join itemImgs so updateItems can refresh that
                            // count.
                            if (art.getPrice() == 0 || eMData.code.equals(GAME_TIME_BONUSE_WINDOW)) {
                                img.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_g_n);
                                setTextToTextView(R.id.ask_buy_button_top, img, Lang.text("btn.ask"), false);
                            } else {
                                InventoryData invData = InventoryStorage.getItem(art.id);
                                int cntLeft;
                                if (invData != null) {
                                    cntLeft = invData.cntLeft();
                                } else {
                                    cntLeft = 0;
                                }
                                setTextToTextView(R.id.num, img, Integer.toString(cntLeft), false);
                                itemImgs.add(img);
                            }


                            // On sale windows the counter is hidden, and the buy button opens the
                            // detailed buy dialog for this slot's artikul.
                            if (eMData.code.equals("sale"))
                            {
                                img.findViewById(R.id.num).setVisibility(View.GONE);
                                // Final copy of the current artikul, because the field is
                                // overwritten by the next slot before any click happens.
                                final ArtikulData artikulData = art;
                                View buyButton = img.findViewById(R.id.ask_buy_button_top);
                                buyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showBuyDialog(artikulData);
                                    }
                                });
                            }

                            // Giftable items that have a price show both ask and buy buttons. Free
                            // giftable items turn the top button into a green ask button.
                            // Non-giftable items lose the ask button.
                            if (art.changeable().giftTypeState == GiftStorage.GIFT_TYPE_FREE) {
                                if (art.getPrice() > 0) {
                                    ((Button) img.findViewById(R.id.ask_button)).setVisibility(View.VISIBLE);

                                    // set Buy and Send mixture type
                                    img.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_r_n);
                                } else {
                                    img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);

                                    img.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_g_n);
                                    setTextToTextView(R.id.ask_buy_button_top, img, Lang.text("btn.ask"), false);

                                    img.findViewById(R.id.ask_buy_button_top).setOnClickListener(ask_listener);


                                }
                            } else {
                                img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                            }

                            // bank_pos slots are display only: both buttons and the counter are
                            // hidden.
                            if (eMData.code.equals("bank_pos")) {
                                img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                                img.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
                                ((TextView) img.findViewById(R.id.num)).setVisibility(View.GONE);
                            }

                            // Starter-pack slots keep the size from their layout file; all others
                            // wrap their content.
                            if (!isStarterPack) {
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                img.setLayoutParams(param);
                            }

                            // The slot receives the artikul data before it joins the current row,
                            // and that row becomes the latest bottom element.
                            img.setArtikulData(art);
                            curRow.addView(img);
                            lastElem = curRow;
                        }
                    } else {
                        // Reached when the first token of a numeric spec is zero or negative.
                        Log.e("how it got there?", "unpredictable");
                    }
                } catch (Exception e){
                    // Any failure while building one spec only logs, so later text and specs are
                    // still laid out.
                    e.printStackTrace();
                }
            } else {
                // The first text part fills the existing text view; later parts get new views
                // styled to match.
                if (i == 0) {
                    // Line breaks inside text parts are removed; wrapping alone breaks lines.
                    currentText.setText(parts[i].replaceAll("\n", ""));
                } else {
                    currentText = new TextView(context);
                    currentText.setTypeface(MapActivity.fgMediumCond);
                    currentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                    currentText.setGravity(Gravity.CENTER_HORIZONTAL);
                    currentText.setTextColor(0xff000000); // black
                    currentText.setText(parts[i].replaceAll("\n", ""));
                    currentText.setId(nextViewId++);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(515, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // A new text block goes below the last item row if one was ever created,
                    // otherwise below the previous element.
                    lp.addRule(RelativeLayout.BELOW, curRow != null ? curRow.getId() : lastElem.getId());
                    content_layout.addView(currentText, lp);
                    lastElem = currentText;
                }
            }
        }


        // The header picture loads from the event's header path, with the stub drawable shown
        // until or unless it is available.
        LoaderImageView.LoaderImageViewToExistNeedStub((ImageView) findViewById(R.id.action_pic), eMData.getFullHader(), R.drawable.stub_event_header);


        // The bank button uses the localised label when Lang.text returns non-empty, otherwise the
        // raw second token, so the spec must contain a separator and a label.
        if (withBankButton) {

            Button buy_button = (Button) setTextToTextViewAndGetIt(R.id.buy_button, !Lang.text(butInfo[1]).equals("") ? Lang.text(butInfo[1]) : butInfo[1], false);
            if (butInfo[0].equals("bank")) {
                buy_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBank();
                    }
                });
            } else if (butInfo[0].equals("shop")) {
                buy_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShop();
                    }
                });
            } else if (butInfo[0].equals("gifts")) {
                buy_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onGifts();
                    }
                });
            } else if (butInfo[0].equals("collections")) {
                buy_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCollections();
                    }
                });
            }

        } else if (withBuyAllButton) {
            // Buy-all relabels the buy button and opens the quick-buy flow with the current
            // shortfall map.
            setTextToTextView(R.id.buy_button, Lang.text("buyPrereq.buyAll"), false);
            setTextToTextView(R.id.close_button, Lang.text("orw.closeBtn"), false);
            Button buy_button = (Button) findViewById(R.id.buy_button);
            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyAllItems();
                }
            });
        } else if (withTakeProgressBonusesButton) {
            // With a progress bonus ready, the buy button carries the take label; no click handler
            // is attached here.
            setTextToTextView(R.id.buy_button, Lang.text("qinfownd_share"), false);
        }

        // The big bonus slot below the content; its visibility and height are settled further
        // down.
        FrameLayout slot_big = (FrameLayout) findViewById(R.id.slot_big);

        // With a bonus artikul, the big slot shows its picture, and tapping opens item info with
        // goto_collection set to true. updateItems(true) then fills the counters and wires the
        // need buttons.
        if (eMData.bonusArtikulId != 0) {
            setTextToTextView(R.id.take_button_text, Lang.text("qinfownd_share"), false);

            art = ArtikulStorage.getArtikul(eMData.bonusArtikulId);
            if (art != null) {
                ((ImageView) findViewById(R.id.img)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));

                final ArtikulData artFinal = art;//Именно таким образом, иначе изменится "параметр" и на клик придет Null
                findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (artFinal != null) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("artikul", artFinal);
                            params.put("listener", null);
                            params.put("goto_collection", true);
                            DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                        }
                    }
                });
            }
            // First call, so buy and ask buttons on need slots are wired as well as counted.
            updateItems(true);
            // Starter packs show their bonus through the big slots instead, so slot_big is hidden.
            if (eMData.code.equals(STARTERPACK_WINDOW)) {
                slot_big.setVisibility(View.GONE);
            }
        } else if (eMData.code.equals("subscriptionVIP"))
        {
            // VIP windows set their labels first and then the click actions for the current
            // subscription tier.
            subscriptionWindowInitUI();
            subscriptionWindowInitActions();
        }
        else {
            // Without a bonus artikul, only global, month and monsters events count needs.
            // slot_big is hidden except for starter-pack and game-time bonus windows.
            if (eMData.code.equals("global") || eMData.code.equals("month") || eMData.code.equals("monsters")) {

                updateItems(true);
            }
            if (!eMData.code.equals(STARTERPACK_WINDOW) && !eMData.code.equals(GAME_TIME_BONUSE_WINDOW)) {
                slot_big.setVisibility(View.GONE);
            }
        }

        // Competition windows configure their own buttons and may supply a new bottom element.
        if (eMData.specialType.equals("fb_competition")) {
            View elem = competitionFBWindowInit();
            if (elem != null) lastElem = elem;
        }

        // Big slot height starts at 160 px and loses 30 px for each hidden take button. For
        // example, with only take_button visible it becomes 160 - 30 = 130.
        if (slot_big.getVisibility() == View.VISIBLE) {
            int height = 160;
            if (!(findViewById(R.id.take_button2).getVisibility() == View.VISIBLE)) { //Компенсируем отсутствие в SlotBigLayout некоторых кнопок
                height = height - 30;
            }
            if (!(findViewById(R.id.take_button).getVisibility() == View.VISIBLE)) {
                height = height - 30;
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, height);
            // Anchored below the last row or text block so it follows the generated content.
            lp.addRule(RelativeLayout.BELOW, lastElem.getId());
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            slot_big.setLayoutParams(lp);
        }

        // Global and download-pack events have no countdown. Others render the timer once now and
        // then tick every second when timed.
        if (!eMData.code.equals("global") && !eMData.code.equals("load_pack") && !eMData.code.equals("load_room_pack")) {
            onTimerUpdate();
            // fair2 always ticks, because it counts down to the next fair rather than the event's
            // own time.
            if (eMData.code.equals("fair2")) {
                GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
            } else {
                if (eMData.getTimeLeftType() != EventMessageData.EVENT_NO_TIME) {
                    GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
                }
                if (eMData.code.equals(STARTERPACK_WINDOW)) {
                    GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
                }

                if (eMData.code.equals(GAME_TIME_BONUSE_WINDOW)) {
                }
            }
        }


        // A screen height of exactly 552 px shrinks the content to 0.93 scale and pulls it up with
        // a -31 px top margin.
        if (LiquidStorage.SCR_HEIGHT == 552) {
            findViewById(R.id.content).setScaleX(0.93f);
            findViewById(R.id.content).setScaleY(0.93f);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.content)).getLayoutParams();
            lp.topMargin = -31;
            findViewById(R.id.content).setLayoutParams(lp);
        }

        // Row heights are set last, after every slot's button visibility is final.
        updateRows();
        // Set buttons listeners
        ((Button) findViewById(R.id.close_button)).setOnClickListener(this);
        // Check and set button for event ID 251
        if (eMData.id == 251) {
            ((Button) findViewById(R.id.bttn_close)).setOnClickListener(this);
            // For event 251, the extra close button is wired, and every click closes the window
            // and collects the reward through dismiss.
            mustCollectReward = true;
        }

        // On sale windows the buy button leads to the shop.
        if (eMData.code.equals("sale")) {
            ((TextView)findViewById(R.id.buy_button)).setText(Lang.text("ads.toShopBtn"));
        }

        // On ads windows the take button reads as a buy button; onClick turns that click into a
        // purchase.
        if (eMData.code.equals("ads")) {
            ((TextView) findViewById(R.id.take_button_text)).setText(Lang.text("biw.buy"));
        }
    }


    // ids of the event windows currently shown
    public static ArrayList<Integer> alreadyShowingWindows = new ArrayList<Integer>();

    /**
     * Routes an event to its window. It returns at once if the id is already shown or
     * checkOtherEvents handled the code. Otherwise it records the id and blocks notifications;
     * dismiss of the opened window releases both. Some paths that end up showing nothing release
     * them here instead.
     */
    public static void createAndOpenActionWindow(final Context context, final EventMessageData eMData) {
        if (!alreadyShowingWindows.contains(eMData.id) && !checkOtherEvents(eMData, context)) {

            // Notifications and pushes stay blocked until a window's dismiss, or a no-window path
            // below, allows them again.
            ContentManager.setNotifAndPushesAllowed(false);
            alreadyShowingWindows.add(eMData.id);
            // Codes with dedicated dialogs are queued with the default enqueue policy, each
            // closable by touching outside.
            if (eMData.code.equals("giftfb")) {
                FacebookRewardWindow dialog = new FacebookRewardWindow(context, eMData);
                dialog.setCanceledOnTouchOutside(true);
                DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());

            } else if (eMData.code.equals("inapp_event1")) {
                PayConvertWindow dialog = new PayConvertWindow(context, eMData);
                dialog.setCanceledOnTouchOutside(true);
                DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());

            } else if (eMData.code.equals("inapp_event")) {
                EventMessageBonusPackWindow emsc = new EventMessageBonusPackWindow(context, eMData);
                emsc.setCanceledOnTouchOutside(true);
                DialogManager.getInstance().showDialog(emsc, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());

            }
            else if (!eMData.getIsDownloadPack() && !eMData.code.equals("load_all")) {
                // Non-download events: social chests, artefact or crypt windows, ad windows, and
                // otherwise an instance of this class.
                if (eMData.code.equals("social_fb") || eMData.code.equals("social_twitter") || eMData.code.equals("social_vk")) {
                    EventMessageSocialChest emsc = new EventMessageSocialChest(context, eMData);
                    emsc.setCanceledOnTouchOutside(true);
                    DialogManager.getInstance().showDialog(emsc, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                } else {
                    // Artefact events, and month events whose buttons mention ufo, use the map
                    // artefact named by the button. If that artefact is linked to a boss, the
                    // crypt window opens.
                    if (eMData.code.equals("artefact") || (eMData.code.equals("month") && eMData.buttons.indexOf("ufo") >= 0)) {
                        MapArtefactData mapArtData = eMData.getArtefactFromButton();
                        if (mapArtData != null && (MapArtefactStorage.mapArtWithBoss.containsKey(mapArtData.event_id))){
                            EventMessageCryptWindow cryptWnd = new EventMessageCryptWindow(context, eMData, mapArtData);
                            cryptWnd.setCanceledOnTouchOutside(true);
                            DialogManager.getInstance().showDialog(cryptWnd, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                        } else {
                            // When doCheckForZeroOverJump returns true, no window opens, so the id
                            // and the notification block are released right here.
                            boolean ret = MapArtefactControllerUFO.doCheckForZeroOverJump(mapArtData);
                            if (!ret) {
                                EventMessageArtefactWindow emaw = new EventMessageArtefactWindow(context, eMData, null);
                                emaw.setCanceledOnTouchOutside(true);
                                DialogManager.getInstance().showDialog(emaw, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                            } else {
                                alreadyShowingWindows.remove(alreadyShowingWindows.indexOf(eMData.id));
                                ContentManager.setNotifAndPushesAllowed(true);
                            }
                        }
                    } else if (eMData.code.equals("ad_sponsorpay") ||
                            eMData.code.equals("ad_adcolony")
                            ) {
                        AdEventWindow window = new AdEventWindow(context, eMData);
                        window.setCanceledOnTouchOutside(true);
                        DialogManager.getInstance().showDialog(window, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                    } else {
                        // The generic window is built only while the map activity is current.
                        // Elsewhere it waits for the next UPDATE_CONTEXT event, runs once and
                        // unregisters itself.
                        Runnable runnable =  new Runnable() {
                            @Override
                            public void run() {
                                EventMessageWindow emw = new EventMessageWindow(context, eMData);
                                emw.setCanceledOnTouchOutside(true);
                                DialogManager.getInstance().showDialog(emw, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                            }
                        };
                        if (LiquidStorage.getCurrentActivity() instanceof MapActivity){
                            runnable.run();
                        } else {
                            GameEvents.addListener(GameEvents.Events.UPDATE_CONTEXT, new IGameEvent() {
                                @Override
                                public void onGameEvent(GameEvents.Events eventType) {
                                    runnable.run();
                                    GameEvents.removeListener(GameEvents.Events.UPDATE_CONTEXT, this);
                                }
                            });
                        }
                    }
                }

            } else if (!com.elravo.mmandroid.dlc.ContentManager.isAnythingToDownload()) {
                //Nothing left to download, no download window
                alreadyShowingWindows.remove(alreadyShowingWindows.indexOf(eMData.id));
                // With nothing left to download, the notification block is lifted along with the
                // id, since no window will do it.
                ContentManager.setNotifAndPushesAllowed(true);
            } else {
                // For download events: if the download-all window is already showing, a different
                // download event is dropped and only its id is removed. Otherwise a download
                // window is queued.
                EventMessageData downloadAllEvent = EventMessageData.EventMessageStorage.getEventForDownloadAll();
                if (eMData.id != downloadAllEvent.id && alreadyShowingWindows.contains((downloadAllEvent.id))) {
                    alreadyShowingWindows.remove(alreadyShowingWindows.indexOf(eMData.id));
                } else {
                    EventMessageDownloadWindow emdw = new EventMessageDownloadWindow(context, eMData);
                    emdw.setCanceledOnTouchOutside(true);
                    boolean showDialog = true;
                    if (eMData.id == downloadAllEvent.id) {
                    }
                    if (showDialog) {
                        DialogManager.getInstance().showDialog(emdw, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                    }
                }
            }
        }
    }

    /**
     * Handles codes that have their own flows and returns true so the caller stops. These codes
     * are never added to alreadyShowingWindows and never block notifications. "getjar" is claimed
     * without showing anything.
     */
    private static boolean checkOtherEvents(EventMessageData eMData, Context context) {
        //Other event windows processing
        boolean ret = false;
        if (eMData.code.equals("exchange")) {
            ExchangeWindow exchangeWindow = new ExchangeWindow(context, eMData);
            exchangeWindow.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(exchangeWindow, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            ret = true;
        } else if (eMData.code.equals("map_adventure")) {
            AchievCommand.showAdventureMap();
            ret = true;
        } else if (eMData.code.equals("getjar")) {
            ret = true;
        } else if (eMData.code.equals("easter")) {
            EventEaster eventEaster = new EventEaster(context, eMData);
            eventEaster.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(eventEaster, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            ret = true;
        } else if (eMData.code.equals("boss_fight")) {
            EventMessageWindowBossWall cryptWnd = new EventMessageWindowBossWall(context, eMData);
            cryptWnd.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(cryptWnd, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
            ret = true;
        } else if (eMData.code.equals("fair")) {
            // Before the fair is built, the next tent to build decides, and the stamina window
            // opens only if that tent's event is also a fair. Once the fair is built, its dialog
            // opens only while the fair is open.
            if (!FairManager.get().wasBuilded()) {
                MapArtefactData _mapArtData = MapArtefactStorage.getMapArtefactNextToBuild("tent");
                EventMessageData event = EventMessageStorage.get().getData(_mapArtData.event_id);
                if (event.code.equals("fair")) {
                    EventTentNeedStaminaWindow dialog = new EventTentNeedStaminaWindow(LiquidStorage.getMapActivity(), _mapArtData, event);
                    DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            } else {
                if (FairManager.get().isFairOpen()) {
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_FAIR, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Builds goal slots for monsters or artefacts, six per row, with "have/need" counters. Goals
     * of any other kind, or with unknown data, are skipped. Returns the last row, or null when no
     * goal produced a slot.
     */
    private View initRowWithGoals() {
        View lastElem = null;
        // Iterates over a copy of the goals list.
        ArrayList<EventGoalsData> goals = new ArrayList<EventGoalsData>(eMData.goals);
        curRow = new LinearLayout(getContext());
        curRow.setId(nextViewId++);
        curRow.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500
                + 15, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, currentText.getId());
        lp.setMargins(lp.leftMargin, 5, //tweak 5 just to make spacing between items and description
                lp.rightMargin, lp.bottomMargin);
        content_layout.addView(curRow, lp);
        int goalIndex = 0;
        for (EventGoalsData goalsData : goals)
        {
            //1. Find artifact img
            if (goalsData.isGoalMonster())
            {
                // Monster goals store the monster id in value1; an unknown monster skips the goal.
                MonsterData monsterData = MonsterStorage.getMonsterDataById(goalsData.value1);
                if (monsterData == null) continue;

                img = new EventItemView(R.layout.action_item_slot_copy);

                img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                img.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
                // The monster picture path swaps the extension for png: "wolf.gif" becomes
                // "wolf.png".
                String filePath = "gfx/images/data/monsters/" + replaceExt(monsterData.picture, "png");
                ((ImageView) img.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(filePath));
            }
            else if (goalsData.isGoalArtefact()){
                // Artefact goals store the artikul id in value1 and show its picture and
                // substrate, with both buttons hidden.
                art = ArtikulStorage.getArtikul(goalsData.value1);
                if (art == null) continue;

                img = new EventItemView(R.layout.action_item_slot_copy);

                img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                img.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
                ((ImageView) img.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));
                if (art.substrateCode.length() != 0) {

                    ((ImageView) img.findViewById(R.id.item_bkg)).setImageBitmap(ImagePreloader.getInstance().get("gfx/events/" + art.substrateCode + ".png"));
                }
                img.setArtikulData(art);
            }
            else {
                continue;
            }

            // The count is capped at the need, so progress 7 against a need of 5 shows "5/5". A
            // goal with no user record shows "0/5".
            int count = 0;
            UserEventGoalData userGoalData = UserEventGoalStorage.get().itemByUniqueIndex(goalsData.id);
            if (userGoalData != null)
            {
                count = Math.min(userGoalData.count, goalsData.cnt);
            }
            String countInfo = new StringBuilder().append(count).append("/").append(goalsData.cnt).toString();
            setTextToTextView(R.id.num, img, countInfo, false);

            // goalIndex counts only shown goals, so skipped ones leave no gaps in the rows.
            int row_num = goalIndex / 6;
            int pos_in_row = goalIndex % 6;
            if (row_num > 0 && pos_in_row == 0) {
                LinearLayout prevRow = curRow;
                curRow = new LinearLayout(getContext());
                curRow.setId(nextViewId++);
                curRow.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(515, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.BELOW, prevRow.getId());
                content_layout.addView(curRow, lp1);
                lastElem = curRow;
            }
            {
                curRow.addView(img);
                lastElem = curRow;
            }
            goalIndex++;
        }
        return lastElem;
    }

    /**
     * Replaces the text after the last dot. A path without a dot is replaced as a whole: "wolf"
     * becomes "png".
     */
    private static String replaceExt(String path, String newExt)
    {
        return path.replaceAll("([^.]+)$", newExt);
    }

    /**
     * Builds need slots in rows of six below the current text, using the global layout for
     * "gartikuls", the big layout for starter packs, and the standard one otherwise. "artikuls"
     * slots get buy and ask labels and join needImgs for updateItems; "gartikuls" slots show the
     * global count text. Returns the last row, or null when no need had a known artikul.
     */
    private View initRowWithArtikuls(String[] imgIds){
        View lastElem = null;
        ArrayList<EventNoticeArtikulsData> eMDataNeeds = new ArrayList<EventNoticeArtikulsData>(eMData.needs);
        boolean isStarterPack = eMData.code.equals(STARTERPACK_WINDOW);

        curRow = new LinearLayout(getContext());
        curRow.setId(nextViewId++);
        curRow.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500
                + 15, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, currentText.getId());
        lp.setMargins(lp.leftMargin, 5, //tweak 5 just to make spacing between items and description
                lp.rightMargin, lp.bottomMargin);
        content_layout.addView(curRow, lp);

        // Needs with unknown artikuls are skipped but still count in imgInd, so later slots keep
        // their row positions.
        for (imgInd = 0; imgInd < eMData.needs.size(); imgInd++) {
            EventNoticeArtikulsData needItem = eMDataNeeds.get(imgInd);
            art = ArtikulStorage.getArtikul(needItem.artikul_id);
            if (art == null) continue;

            if (imgIds[0].equals("gartikuls"))
            {
                img = new EventItemView(R.layout.action_item_slot_global);
            }
            else if(isStarterPack)
            {
                img = new EventItemView(R.layout.action_item_slot_copy_big);
            }
            else {
                img = new EventItemView(R.layout.action_item_slot_copy);
            }

            img.setTag(art.id);
            // Starter-pack slots take their picture from bonusArtikulId further down, not from the
            // need.
            if (!isStarterPack) {
                ((ImageView) img.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));
            }
            if (art.substrateCode.length() != 0) {

                ((ImageView) img.findViewById(R.id.item_bkg)).setImageBitmap(ImagePreloader.getInstance().get("gfx/events/" + art.substrateCode + ".png"));
            }
            //Next row if need
            int row_num = imgInd / 6;
            int pos_in_row = imgInd % 6;
            if (row_num > 0 && pos_in_row == 0) {
                LinearLayout prevRow = curRow;
                curRow = new LinearLayout(getContext());
                curRow.setId(nextViewId++);
                curRow.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(515, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.BELOW, prevRow.getId());
                content_layout.addView(curRow, lp1);
                lastElem = curRow;
            }
            // Only "artikuls" slots are tracked in needImgs, which keeps updateItems' index-based
            // lookup aligned with needs that use this spec.
            if (imgIds[0].equals("artikuls")) {

                setTextToTextView(R.id.ask_buy_button_top, img, Lang.text("btn.buy"), true);
                setTextToTextView(R.id.ask_button, img, Lang.text("btn.ask"), true);
                img.findViewById(R.id.ask_button).setOnClickListener(ask_listener);

                needImgs.add(img);

            }
            else
            if (imgIds[0].equals("gartikuls"))
            {
                setTextToTextView(R.id.num, img, needItem.getGCountText(), false);
            }

            // Outside month and global events, items that can't be bought lose the buy button;
            // giftable ones keep a green ask button instead.
            if (!eMData.code.equals("month") && !eMData.code.equals("global")) {
                boolean isBuy = art.isArtifactBuy();
                if (art.changeable().giftTypeState == GiftStorage.GIFT_TYPE_FREE && !isBuy) {
                    img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);

                    img.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.btn_green);
                    setTextToTextView(R.id.ask_buy_button_top, img, Lang.text("btn.ask"), false);
                    img.findViewById(R.id.ask_buy_button_top).setOnClickListener(ask_listener);
                    img.findViewById(R.id.ask_buy_button_top).setTag(art.id);
                } else if (!isBuy) {
                    img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                    img.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
                }
            }
            // Event 390 hides both buttons on every slot; updateItems also never shows its ask
            // button.
            if (eMData.id == 390) { // Золото каина - только подарки
                img.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                img.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
            }
            //If STARTERPACK_WINDOW
            if (!isStarterPack) {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        icon_size_in_pack,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                img.setLayoutParams(param);
            }
            else {
                // For starter packs, art is replaced by the bonus artikul, so setArtikulData below
                // receives the bonus rather than the need.
                art = ArtikulStorage.getArtikul(eMData.bonusArtikulId);
                if (art != null) {
                    ((ImageView) img.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));
                }

            }
            img.setArtikulData(art);
            curRow.addView(img);
            lastElem = curRow;

        }
        return lastElem;
    }

    /**
     * Sets each LinearLayout row's height from its slots' buttons. Sale rows get 95 px. Rows whose
     * slots show only the buy button get 75 px. Rows with no visible buttons get 60 px. Rows with
     * a visible ask button, and all starter-pack rows, keep their height.
     */
    private void updateRows(){
        for (int i = 0; i < content_layout.getChildCount(); i++)
        {
            View view = content_layout.getChildAt(i);
            if (view == null) continue;
            if (!(view instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) view;
            int count = row.getChildCount();
            boolean max = false;
            boolean middle = false;
            for (int j = 0; j < count; j++)
            {
                if (row.getChildAt(j) instanceof EventItemView){

                    EventItemView item = (EventItemView) row.getChildAt(j);
                    if (item == null) continue;
                    View askButton = item.findViewById(R.id.ask_button_layout);
                    if (askButton != null && askButton.getVisibility() == View.VISIBLE)
                    {
                        max = true;
                        // One visible ask button already decides the row height, so the scan
                        // stops.
                        break;
                    }
                    View askBuyButton = item.findViewById(R.id.ask_buy_button_top_layout);
                    if (askBuyButton != null && askBuyButton.getVisibility() == View.VISIBLE)
                    {
                        middle = true;
                    }
                }
            }
            if (eMData.code.equals("sale"))
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
                params.height = 95;
                row.setLayoutParams(params);
            } else if (max || middle || eMData.code.equals(STARTERPACK_WINDOW))
            {
                if (!max && middle && !eMData.code.equals(STARTERPACK_WINDOW))//Just middle
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
                    params.height = 75;
                    row.setLayoutParams(params);
                }
                //save like it is
            }
            else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
                params.height = 60;
                row.setLayoutParams(params);
            }
        }
    }

    /**
     * Buys one unit; a non-zero result refreshes counters and the buy-all map without re-wiring
     * buttons.
     */
    private final void buyArt(int artikulId) {
        BuyCommandData options = new BuyCommandData(artikulId, 1, false);
        new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResultNew() {
            @Override
            public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) {

                if (buyResult.result != 0) {
                    updateItems(false);
                }
            }
        });
    }

    /**
     * The info dialog opened by buy_listener, kept so a showing one is reused instead of rebuilt.
     */
    private Dialog buyDialog = null;

    /**
     * Opens the detailed item dialog for a sale slot. Its buy callback buys one unit but doesn't
     * refresh this window's counters.
     */
    private final void showBuyDialog(final ArtikulData artikulData) {
        HashMap<String, Object> options = new HashMap<String, Object>();
        InventoryData item = InventoryStorage.getItem(artikulData.id);
        if (item != null) {
            options.put("item", item);
        }
        options.put("artikul", artikulData);
        options.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {
            @Override
            public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) {
                BuyCommandData options = new BuyCommandData(artikul.id, 1, false);
                new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, null);
                return true;
            }
        });
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO_MORE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
    }

    /**
     * Buy handler for priced need slots. The clicked view's tag must hold the artikul id, as
     * updateItems sets it.
     */
    private View.OnClickListener buy_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int artikulId = (Integer) v.getTag();
                // The first click opens the info dialog, whose buy action dismisses it and calls
                // buyArt. Later clicks call buyArt directly until dismiss resets the flag.
                if (!alreadyShownDialog) {
                    alreadyShownDialog = true;
                    ArtikulData artData = ArtikulStorage.getArtikul(artikulId);
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("artikul", artData);
                    options.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {

                        @Override
                        public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) {
                            dialog.dismiss();
                            buyArt(artikul.id);
                            return true;
                        }
                    });
                    // A new dialog is created only when none is showing; a showing one is passed
                    // to showDialog again.
                    if (buyDialog == null || !buyDialog.isShowing()) {

                        buyDialog = new BonusItemInfoDialog(LiquidStorage.getCurrentActivity(), options);
                    }
                    DialogManager.getInstance().showDialog(buyDialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                } else {
                    buyArt(artikulId);
                }
        }
    };

    /**
     * The current item row, set by every row builder; later text blocks anchor below it.
     */
    private LinearLayout curRow = null;
    /**
     * Width in px of each non-starter-pack need slot.
     */
    private final static int icon_size_in_pack = 68;
    /**
     * Opens the ask-for-gift window for the artikul id in the clicked view's tag, so every view
     * using it needs an Integer tag.
     */
    private View.OnClickListener ask_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new WallMessagePost(LiquidStorage.getMapActivity()).showAskGiftWindow((Integer) v.getTag());
        }

    };

    /**
     * Recounts each need slot from inventory (or from the compliment count) and writes "have
     * /need", or just "have" for global events. Priced shortfalls go into buyAllItems, and the
     * itemImgs counters are refreshed. The take button is enabled only when nothing is missing. On
     * the first call it also wires the buy and ask buttons; later calls only update text and
     * visibility.
     */
    private void updateItems(boolean initCall) {
        boolean needMoreItem = false;
        buyAllItems.clear();
        buyAllItems = null;
        buyAllItems = new HashMap<Integer, Integer>();

        for (int i = 0; i < needImgs.size(); i++) {
            View item = needImgs.get(i);

            // needImgs index i is read as needs index i, so the two lists must stay in the same
            // order and length.
            ArrayList<EventNoticeArtikulsData> eMdataNeeds = new ArrayList<EventNoticeArtikulsData>(eMData.needs);
            EventNoticeArtikulsData needItem = eMdataNeeds.get(i);
            ArtikulData artData = ArtikulStorage.getArtikul(needItem.artikul_id);
            int artCnt;

            InventoryData invData = InventoryStorage.getItem(needItem.artikul_id);

            if (invData != null) {
                artCnt = invData.cntLeft();
            } else {
                artCnt = 0;
            }
            // Compliment items are counted through GiftStorage rather than the inventory entry.
            if (artData.typeId == ArtikulStorage.ARTIFACT_TYPE_COMPLIMENT) {
                artCnt = GiftStorage.complimentsArtsCnt(artData.id);
            }

            TextView numText = (TextView) item.findViewById(R.id.num);
            numText.setTypeface(MapActivity.fgMediumCond);

            if (eMData.code.equals("global")) {
                numText.setText(Integer.toString(artCnt));
            } else
            {
                // For example, 3 held of 5 needed shows "3 /5".
                numText.setText(new StringBuilder().append(artCnt).append(" /").append(needItem.cnt).toString());
            }
            // Met needs hide both buttons, except on global events; final windows hide them for
            // every need. For starter packs this also sets mustCollectReward, so closing collects
            // the reward.
            if ((artCnt >= needItem.cnt && !eMData.code.equals("global")) || eMData.finWindow) {
                item.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                item.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
                if (eMData.code.equals(STARTERPACK_WINDOW)) {
                    mustCollectReward = true;
                }
            } else {
                needMoreItem = true;
                if (artData.getPrice() > 0) {
                    // A need of 5 with 2 held adds 3 units of that artikul to the buy-all map.
                    // Free items are never added.
                    buyAllItems.put(artData.id, needItem.cnt - artCnt);
                }
                if (initCall) {
                    if (artData.getPrice() > 0) {
                        item.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_r_n);
                        item.findViewById(R.id.ask_buy_button_top).setOnClickListener(buy_listener);
                        item.findViewById(R.id.ask_buy_button_top).setTag(artData.id);
                    } else {
                        item.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.GONE);
                    }
                    if (artData.changeable().giftTypeState == GiftStorage.GIFT_TYPE_FREE && eMData.id != 390) {
                        if (artData.getPrice() > 0) {
                            item.findViewById(R.id.ask_button_layout).setVisibility(View.VISIBLE);
                            item.findViewById(R.id.ask_button).setOnClickListener(ask_listener);
                            item.findViewById(R.id.ask_button).setTag(artData.id);
                        } else {
                            item.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);

                            item.findViewById(R.id.ask_buy_button_top_layout).setVisibility(View.VISIBLE);
                            item.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_g_n);
                            item.findViewById(R.id.ask_buy_button_top).setOnClickListener(ask_listener);
                            item.findViewById(R.id.ask_buy_button_top).setTag(artData.id);
                        }

                    } else {
                        item.findViewById(R.id.ask_button_layout).setVisibility(View.GONE);
                    }

                }
            }
        }

        for (int i = 0; i < itemImgs.size(); i++) {
            View buyItem = itemImgs.get(i);
            InventoryData invBuyData = InventoryStorage.getItem((Integer) buyItem.getTag());
            setTextToTextView(R.id.num, buyItem, Integer.toString(invBuyData != null ? invBuyData.cntLeft() : 0), false);

        }

        // With goals, needs no longer decide: the take button waits until every goal's user count
        // reaches its target.
        if (eMData.goals.size() > 0) {
            needMoreItem = false;
            ArrayList<EventGoalsData> goals = new ArrayList<>(eMData.goals);
            for (EventGoalsData goalsData : goals)
            {
                UserEventGoalData userGoalData = UserEventGoalStorage.get().itemByUniqueIndex(goalsData.id);
                int count = 0;
                if (userGoalData != null)
                {
                    count = userGoalData.count;
                }
                if (count < goalsData.cnt) {
                    needMoreItem = true;
                    break;
                }
            }
        }

        // Disabled rather than hidden, so the take button stays visible while items are missing.
        if (needMoreItem) {
            ((LinearLayout) findViewById(R.id.take_button)).setEnabled(false);
        } else {
            // Completed monster events turn the buy button into a close button that runs
            // onFinishClicked before cancelling, instead of collecting through onCollect.
            if(eMData.code.equals("monsters")){
                findViewById(R.id.button2_back).setVisibility(View.VISIBLE);
                findViewById(R.id.buy_button).setVisibility(View.VISIBLE);
                findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        onFinishClicked();//otherwise onCollect is called
                        cancel();
                    }
                });
                ((Button)findViewById(R.id.buy_button)).setText(Lang.text("lu.closeBtn"));
            }
            ((LinearLayout) findViewById(R.id.take_button)).setEnabled(true);
            ((LinearLayout) findViewById(R.id.take_button)).setOnClickListener(this);
        }

        // Buy-all is visible only while at least one priced need is short.
        if (withBuyAllButton) {
            findViewById(R.id.button2_back).setVisibility(buyAllItems.size() != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the map object named by the event's artefact button and applies the bonus in
     * onCreatingDone. Without such an artefact, it applies the bonus directly.
     */
    private void onFinishClicked(){
        MapArtefactData artfData = eMData.getArtefactFromButton();
        if(artfData != null){
            artfData.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {
                @Override
                public boolean onSuccessCommand(HashMap<String, Object> result) {
                    onCreatingDone(result);
                    return false;
                }
            });
        } else {
            giveBonus();
        }
    }

    /**
     * Looks up the created map artefact by the result's map_object_id and applies the bonus. If
     * the artefact was found, it passes the result to it, opens the next build stage's event
     * window when FLAG_AUTO_NEXT_WND is set, and sends freshly generated monsters through
     * BaseCommand.success.
     */
    private void onCreatingDone(HashMap<String, Object> result) {
        MapArtefactData mapArtData = null;
        if (result.containsKey("map_object_id")) {
            Integer mapObjectId = (Integer) result.get("map_object_id");
            mapArtData = MapArtefactStorage.get().getData(mapObjectId);
        }
        giveBonus();
        if (mapArtData != null) {
            mapArtData.onSuccessMapObjectCreateCommand(result);
            if ((eMData.flags & EventMessageData.FLAG_AUTO_NEXT_WND) != 0) {
                MapArtefactData nextMapArt = MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code);
                if (nextMapArt != null) {
                    EventMessageData nextEMData = EventMessageStorage.get().getData(nextMapArt.event_id);
                    if (nextEMData != null) {
                        createAndOpenActionWindow(getContext(), nextEMData);
                    }
                }
            }

            HashMap<String, Object> out = new HashMap<String, Object>();
            out.put("monsters_update", Monster.monster_generate(false, 0));
            BaseCommand.success(out);
        }

    }

    /**
     * Does nothing unless bonusId is positive. Otherwise it applies the bonus locally, adds any
     * items, refreshes amulet listeners, and opens the window for nextWndEventId if that event
     * exists.
     */
    private void giveBonus() {
        if (eMData.bonusId > 0) {
            HashMap<String, Object> outBonus = Bonus.bonus_apply(eMData.bonusId);
            if (outBonus != null && !outBonus.isEmpty()) {
                new InventoryCollection(outBonus).addToInventory(false);
            }
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
            EventMessageData next = EventMessageStorage.getEvent(eMData.nextWndEventId);
            if (next != null)
            {
                createAndOpenActionWindow(getContext(), next);
            }
        }

    }

    /**
     * Clears the whole preloader cache, then posts each need slot's picture load to the UI thread,
     * so bitmaps are fetched again.
     */
    private final void updateItemsImgs() {
        if (needImgs != null) {
            ImagePreloader.getInstance().clear(); //refresh
            Log.v("EventMW|imageUpdate", "it's here");
            for (final View item : needImgs) {
                int artikulId = (Integer) item.getTag();
                final ArtikulData art = ArtikulStorage.getArtikul(artikulId);
                LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ((ImageView) item.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));
                    }
                });
            }
        }
    }

    /**
     * fair2 counts down to the next fair start and stops ticking if that lookup throws. Other
     * non-global events show "until start" or "until end" plus the time left, and blank the text
     * and stop ticking once the event has no time.
     */
    private void onTimerUpdate() {

        if (eMData.code.equals("fair2"))
        {
            findViewById(R.id.action_timer).setVisibility(View.VISIBLE);
            try {
                setTextToTextView(R.id.action_timer, " " + MiscFuncs.getTimeLeft(FairManager.get().getTimeForStartNextFair()), false);
            } catch (Exception ex) {
                ex.printStackTrace();
                setTextToTextView(R.id.action_timer, " ", false);
                GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
            }
        } else if (!eMData.code.equals("global")) {
            setTextToTextView(R.id.action_timer,
                    new StringBuilder()
                            .append(Lang.text(eMData.getTimeLeftType() == EventMessageData.EVENT_TIME_UNTIL_START ? "event.untilStart" : "event.untilEnd")).append(" ")
                            .append(eMData.getTimeLeft(false)).toString(), false);

            if (eMData.getTimeLeftType() == EventMessageData.EVENT_NO_TIME) {
                GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
                setTextToTextView(R.id.action_timer, "", false);
            }
        }

    }

    /**
     * Timer ticks redraw the countdown, and amulet-list updates reload need pictures.
     */
    public void onGameEvent(GameEvents.Events eventType) {
        if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
            onTimerUpdate();
        } else if (eventType == GameEvents.Events.GAME_TIME_BONUSE_CHARGED) {
        }
        else if (eventType == GameEvents.Events.UPDATE_AMULETS_LIST) {
            updateItemsImgs();
        }
    }

    /**
     * Opens the quick-buy window over this dialog with the current buyAllItems map. A successful
     * purchase recounts through updateItems(false).
     */
    private void onBuyAllItems() {

        BuyPrerequisiteQuickWindow buyPreWind = new BuyPrerequisiteQuickWindow(mContext, buyAllItems, eMData.getFullIcon2(), false, new OnBuyCallback() {
            @Override
            public void onSuccessBuy() {
                buyResult();
            }
        });

        DialogManager.getInstance().showDialog(buyPreWind, DialogManager.ShowPolicy.OVER, false);

    }

    /**
     * Callback the quick-buy window uses to report a successful purchase.
     */
    public interface OnBuyCallback {
        void onSuccessBuy();
    }

    private void buyResult() {
        updateItems(false);
    }

    /**
     * Each navigation button opens its screen and then closes this window.
     */
    private void onBank() {
        BankWindow.tryShowBankWindow(null);
        cancel();
    }

    /**
     * Sale events open the store on the energy tab; other events open it with no parameters.
     */
    private void onShop() {
        HashMap<String, Object> params = null;
        if (eMData.code.equals("sale"))
        {
            params = new HashMap<>();
            params.put("tab", ItemTabView.ItemTab.ENERGY);
        }
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_STORE, params, DialogManager.ShowPolicy.ENQUEUE, false, true);
        cancel();
    }

    private void onGifts() {
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_GIFTS, null, DialogManager.ShowPolicy.ENQUEUE, false, true);
        cancel();
    }

    private void onCollections() {
        DialogManager.getInstance().showDialog(DialogManager.DIALOG_COLLECTIONS, null, DialogManager.ShowPolicy.ENQUEUE, false, true);
        cancel();
    }

    /**
     * Runs the event bonus command and hands its result to created, after marking that the next
     * window may open. The window is closed unless mustCollectReward is set; in that case this
     * call comes from dismiss. Event 251 also starts quests, resets quest 1618's counter and
     * queues that quest's info window.
     */
    private void onCollect() {
        if (link == null || link.length() == 0) {
            _canJumpToNextWindow = true;

            HashMap<String, Object> res = EventBonusCommand.behavior(eMData.id);

            if (!mustCollectReward) {
                cancel();
            }
            created(res);
            if (eMData.id == 251) {
                Quest.check_quest_start();
                QuestData quest = QuestDataStorage.getInstance().getData(1618);
                // The counter is reset before UPDATE_USER_QUESTS goes out, so listeners see the
                // reset value.
                quest.counter = 0;

                GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);

                UserQuestData userQuestData;
                try {
                    userQuestData = UserQuestDataStorage.getInstance().itemByUniqueIndex(quest.id);
                    QuestInfoWindow questInfoWindow = new QuestInfoWindow(LiquidStorage.getMapActivity(), userQuestData);
                    questInfoWindow.setCanceledOnTouchOutside(true);
                    /**
                     * show quest Window only on map or on other player's map
                     */
                    if (LiquidStorage.isOnMap() || (LiquidStorage.isOtherPlayer() && (quest.flags & 4) != 0)) {
                        /**
                         * Mark quest as viewed on server
                         */
                        if (userQuestData.status == QuestData.QUEST_STATUS_START && (userQuestData.flag == 0 || userQuestData.goalsChanged())) {
                            // Only quests that have just started and are unviewed (flag 0), or
                            // whose goals changed, are reported.
                            ViewQuestCommand.behavior(userQuestData.id, userQuestData.flag);
                        }
                        // Avoids queuing a second info window for a quest already waiting.
                        if (!DialogManager.getInstance().isQuestAlreadyInQueue(quest.id)) {
                            DialogManager.getInstance().showDialog(questInfoWindow, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies a bonus result. It sums money by type, takes the first new skill's change as
     * experience, checks for a level-up, and drops each positive amount and each added item at the
     * camera centre. It then refreshes amulets, opens the next window when allowed, and resets
     * every goal of the event.
     */
    private void created(HashMap<String, Object> result) {
        HashMap<String, Object> reward = null;
        if (link == null || link.length() == 0) {
            if (result.containsKey("bonus"))
                reward = (HashMap<String, Object>) result.get("bonus");
        }
        if (reward != null && !reward.isEmpty()) {
            int coins = 0;
            int gems = 0;
            int silver = 0;
            if (reward.containsKey("money")) {
                ArrayList<LevelUpCommand.MoneyData> resMoney = (ArrayList<LevelUpCommand.MoneyData>) reward.get("money");
                for (int i = 0; i < resMoney.size(); i++) {
                    // Type 1 counts as coins, 3 as silver, anything else as gems. For example,
                    // [1:100, 3:20, 2:5] gives 100 coins, 20 silver and 5 gems.
                    if (resMoney.get(i).moneyType == 1)
                        coins += resMoney.get(i).amount;
                    else if (resMoney.get(i).moneyType == 3)
                        silver += resMoney.get(i).amount;
                    else
                        gems += resMoney.get(i).amount;
                }
            }

            int valueChange = 0;
            // Only the first new skill's valueChange is used; it is dropped as experience when
            // positive.
            if (reward.containsKey("skill_new") && ((ArrayList<LevelUpCommand.SkillData>) reward.get("skill_new")).size() > 0) {
                valueChange = ((ArrayList<LevelUpCommand.SkillData>) reward.get("skill_new")).get(0).valueChange;
            }

            UserStorage.checkLevelUp(reward);

            //Added drop
            Point p = MapActivity.getCenterCamera();

            if (silver > 0)
                MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_MONEY_SEREBRO, silver, null, true);
            if (coins > 0)
                MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_MONEY, coins, null, true);
            if (gems > 0)
                MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_MONEY_REAL, gems, null, true);
            if (valueChange > 0)
                MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, MapDropItemManager.TYPE_EXP, valueChange, null, true);
            InventoryCollection invUpdate = new InventoryCollection(reward);
            invUpdate.addToInventory(false);
            MapDropItemManager.addInvAdded(invUpdate.pDrop, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
        }

        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
        // Set only by onCollect, so bonuses applied elsewhere don't chain to the next window here.
        if (_canJumpToNextWindow) {
            EventMessageData nextEMData = EventMessageStorage.get().getData(eMData.nextWndEventId);
            if (nextEMData != null) {
                createAndOpenActionWindow(mContext, nextEMData);
            }
        }

        // Goals are reset after the reward is granted, by goal type and value1.
        if (!eMData.goals.isEmpty()) {
            ArrayList<EventGoalsData> goals = new ArrayList<EventGoalsData>(eMData.goals);
            for (EventGoalsData goalsData : goals)
            {
                UserEventGoalStorage.get().resetGoal(goalsData.goal, goalsData.value1);
            }
        }
    }

    /**
     * With mustCollectReward set, any click just cancels and leaves collection to dismiss.
     * Otherwise the close buttons cancel and the take button collects.
     */
    public void onClick(View v) {
        if (mustCollectReward) {
            cancel();
        } else {
            switch (v.getId()) {
                case R.id.bttn_close:
                case R.id.close_button:
                    cancel();
                    break;
                case R.id.take_button:
                    // On ads events, take opens item info for bonusArtikulId. A single buy with
                    // result 1 closes the info dialog and this window, then collects.
                    if (eMData.code.equals("ads"))
                    {
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        options.put("artikul", ArtikulStorage.getArtikul(eMData.bonusArtikulId));
                        options.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {
                            @Override
                            public boolean onItemBuy(final BonusItemInfoDialog dialog, ArtikulData artikul)
                            {
                                BuyCommandData options = new BuyCommandData(artikul.id, 1, false);
                                new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResultNew() {
                                    @Override
                                    public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) {
                                        if(buyResult!=null && buyResult.result == 1) {
                                            dialog.dismiss();
                                            EventMessageWindow.this.cancel();
                                            EventMessageWindow.this.onCollect();
                                        }
                                    }
                                });

                                return true;
                            }
                        });
                        options.put("only_info", true);
                        options.put("hideRedButton", true);
                        DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO_MORE, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                        break;
                    }
                    // Regular take: collects the event reward.
                    onCollect();
                    break;
            }

        }
    }

    /**
     * Cleanup runs in order: super.dismiss, collection if required, download-task hooks, the
     * shown-id entry, listeners, and finally the notification block.
     */
    @Override
    public void dismiss() {

        super.dismiss();
        if (mustCollectReward) {
            // Closing a window that requires collection always grants the reward, whichever button
            // closed it.
            onCollect();
        }

        // Download hooks set on the event for this window are detached, the pack's task is
        // removed, and the event's progress view fields are cleared.
        if (eMData.updateListenerForEventMessageWindow != null) {
            String packName = eMData.getDownloadTaskPackIdFromButton();

            com.elravo.mmandroid.dlc.ContentManager.getInstance().removeListenerDTask(packName, eMData.updateListenerForEventMessageWindow);
            com.elravo.mmandroid.dlc.ContentManager.getInstance().removeDTask(packName);

            eMData.updateListenerForEventMessageWindow = null;
            eMData.scaleProgress = null;
            eMData.progressText = null;
        }
        // Need slots are dropped so a later window starts with an empty list.
        needImgs.clear();
        needImgs = null;
        needImgs = new ArrayList<View>();
        alreadyShownDialog = false;
        // The check prevents remove being called with index -1 when the id is already gone.
        if (alreadyShowingWindows.contains(eMData.id)) {
            alreadyShowingWindows.remove(alreadyShowingWindows.indexOf(eMData.id));
        }
        GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
        GameEvents.removeListener(GameEvents.Events.GAME_TIME_BONUSE_CHARGED, this);
        GameEvents.removeListener(GameEvents.Events.UPDATE_AMULETS_LIST, this);
        // Notifications and pushes are allowed again once this window is gone.
        com.elravo.mmandroid.ContentManager.setNotifAndPushesAllowed(true);

    }

    //====================================================== For FBCompetition =========================================================================//

    private View competitionFBWindowInit() {
        // Sets up the Facebook competition window by event id: registration shows a login button,
        // the competition shows a leaderboard button and prize image, and results list the top
        // three with the period and a claim button for winners. returnView is never assigned, so
        // the caller keeps its own lastElem.
        View returnView = null;

        FrameLayout slot_big = (FrameLayout) findViewById(R.id.slot_big);
        // Registration uses one handler for both the big image and the buy button, and hides the
        // take buttons and the big background.
        if (eMData.id.equals(FBCompetition.EVENT_REGISTRATION_ID)) {//"Must be logged into facebook to participate."
            View.OnClickListener clickListener =  new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LiquidStorage.getMapActivity().facebook.login( LiquidStorage.getMapActivity() ,new FacebookConnector.AuthListener() {
                        @Override
                        public void onAuthSucceed() {

                            // After a successful login the window closes and amulet listeners
                            // refresh.
                            dismiss();
                            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
                        }

                        @Override
                        public void onAuthFail(String error) {
                            Log.d("fb|EventMessageWindow", "onAuthFail error=" + error);
                        }
                    });
                }
            };
            initBigImageAction(R.drawable.facebook_icon_large1, clickListener);

            Button button = (Button) findViewById(R.id.buy_button);
            button.setOnClickListener(clickListener);
            button.setText(Lang.text("fb.top.register"));

            // The right margin is cleared so the lone button isn't pushed off centre.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            lp.rightMargin = 0;
            button.setLayoutParams(lp);

            slot_big.setVisibility(View.VISIBLE);
            findViewById(R.id.buy_button).setVisibility(View.VISIBLE);
            findViewById(R.id.button2_back).setVisibility(View.VISIBLE);
            findViewById(R.id.take_button). setVisibility(View.GONE);
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            findViewById(R.id.button_back).setVisibility(View.GONE);
            findViewById(R.id.dialog_action_big_bkg).setVisibility(View.GONE);
        }
        else if (eMData.id.equals(FBCompetition.EVENT_COMPETITION_ID)) {
            // The competition window shows the leaderboard button and, when bonusArtikulId
            // resolves, the prize picture.
            setButtonForTopWindow(R.id.take_button, R.id.take_button_text);
            findViewById(R.id.take_button2).setVisibility(View.GONE);

            ArtikulData art = ArtikulStorage.getArtikul(eMData.bonusArtikulId);
            if (art == null) {
                Log.e("EventMessageWindow", "No bonusArtikulId! Need add bonusArtikulId at Event" + eMData.id);
            } else {
                initImageDescription(art);
            }
            slot_big.setVisibility(View.VISIBLE);
        }
        else if (eMData.id.equals(FBCompetition.EVENT_RESULTS_ID)) {
            // Without a finished competition, the error is only logged and the results text stays
            // as it was.
            CompetitionData competitionData = FBCompetition.getLastFinishedCompetition();
            if (competitionData == null) {
                try {
                    throw new Exception("competitionData is null! Bug on FBCompetition!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return returnView;
                }
            }

            TextView currentText = (TextView) findViewById(R.id.action_text);

            // The top entries are appended to the message text already shown.
            String text = (new String(new StringBuffer(currentText.getText())));
            text += "\n\n";

            CompetitionData comp = FBCompetition.getLastFinishedCompetition();//Last FinishedCompetition
            // Up to three entries, skipping empty names, each like "1. Name - 500 exp" on its own
            // line.
            for (int i = 0;i < 3;i++) {
                if (comp.topName[i] != null) {
                    text += (i + 1);
                    text += ". ";
                    text += comp.topName[i];
                    text += " - ";
                    text += comp.topExp[i];
                    text += " exp";
                    text += "\n";
                }
            }

            String textPeriod = "";
            // The JVM default time zone is set to GMT while the dates are formatted, then
            // restored, so both dates print in UTC. Times are in seconds, hence the multiplication
            // by 1000.
            TimeZone defaultTimeZone = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:00"));
            GregorianCalendar start = new GregorianCalendar();
            start.setTimeInMillis(comp.startTime * 1000);
            // The shown period starts one day after startTime.
            start.add(GregorianCalendar.DAY_OF_MONTH, 1);
            GregorianCalendar end = new GregorianCalendar();
            end.setTimeInMillis(comp.endTime * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            textPeriod += sdf.format(start.getTime());
            textPeriod += " - ";
            textPeriod += sdf.format(end.getTime());
            TimeZone.setDefault(defaultTimeZone);

            findViewById(R.id.action_timer).setVisibility(View.GONE);
            findViewById(R.id.action_timer2).setVisibility(View.VISIBLE);
            setTextToTextView(R.id.action_timer2, textPeriod, true);


            currentText.setText(text);

            // Winners who haven't taken their reward get a claim button; the leaderboard button
            // then moves to the second take button.
            if (FBCompetition.isWinner() && !FBCompetition.isCurrentRewardTaken()) {
                findViewById(R.id.take_button). setVisibility(View.VISIBLE);
                setTextToTextView(R.id.take_button_text, Lang.text("qinfownd_share"), false);
                findViewById(R.id.take_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Applies the bonus locally. Added artifacts are dropped at the camera
                            // centre and moved into the inventory, then the reward is marked taken
                            // and the window closes. Failures are only logged.
                            HashMap<String, Object> outBonus = Bonus.bonus_apply(eMData.bonusId);
                            HashMap<Integer, InventoryData> map = (HashMap<Integer, InventoryData>) outBonus.get("artifacts_add");
                            if (map != null && !map.isEmpty()) {
                                ArrayList<InventoryData> invAdd = new ArrayList<InventoryData>();
                                invAdd.addAll(map.values());
                                if (invAdd != null) {
                                    MapDropItemManager.addInvAdded(invAdd, GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), true, false);
                                }
                                BaseCommand.addToInventoryAndRemove(outBonus);
                            }
                            FBCompetition.setRewardTaken();
                            cancel();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } );

                setButtonForTopWindow(R.id.take_button2, R.id.take_button_text2);
            }
            else {
                setButtonForTopWindow(R.id.take_button, R.id.take_button_text);
            }
        }

        return returnView;
    }

    /**
     * Shows the given button with the open-top label; clicks open the top dialog with typeLB 3.
     */
    private void setButtonForTopWindow(int buttonID, int buttonTextID) {
        setTextToTextView(buttonTextID, Lang.text("fb.top.opentop"), false);
        findViewById(buttonID).setVisibility(View.VISIBLE);
        findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("typeLB", 3);
                DialogManager.getInstance().showDialog(DialogManager.DIALOG_TOP, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
        });
    }

    //====================================================== For VIP =========================================================================//

    private void subscriptionWindowInitUI() {
        // Users without VIP see the monthly buy label, VIP users the upgrade label, and super VIP
        // users no take button at all.
        if (!SubscriptionManager.isInventoryContainVIP())
        {
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            setTextToTextView(R.id.take_button_text, Lang.text("vip.buy_on_month"), false);
        } else if(!SubscriptionManager.isInventoryContainSuperVIP()) {
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            setTextToTextView(R.id.take_button_text, Lang.text("vip.buy_upgrade"), false);
        } else {
            findViewById(R.id.take_button2).setVisibility(View.GONE);
            findViewById(R.id.take_button). setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the UI states: take buys VIP or buys the upgrade, both passing 1.99. Artikul 9895
     * fills the image in those two states and 9896 for super VIP. If the artikul is missing, take
     * stays without a handler.
     */
    private void subscriptionWindowInitActions() {
        if (!SubscriptionManager.isInventoryContainVIP())
        {
            ArtikulData art = ArtikulStorage.getArtikul(9895);
            if (art != null) {
                initImageDescription(art);
                findViewById(R.id.take_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double price = 1.99;
                        try {
                            // Billing failures are only logged, and the window stays open.
                            SubscriptionManager.buyVIP(price); //Regular
                        } catch (Exception e) {
                            Log.e("billing-3.0-manager", "EventMessageWindow_subscriptionWindowInitActions_buyVIP failed " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if(!SubscriptionManager.isInventoryContainSuperVIP()) {
            ArtikulData art = ArtikulStorage.getArtikul(9895);
            if (art != null) {
                initImageDescription(art);
                findViewById(R.id.take_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double price = 1.99;
                        try {
                            SubscriptionManager.buyUpgrade(price); //Upgrade for VIP event
                        } catch (Exception e) {
                            Log.e("billing-3.0-manager", "EventMessageWindow_subscriptionWindowInitActions_buyUpgrade failed " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            ArtikulData art = ArtikulStorage.getArtikul(9896);
            if (art != null) {
                initImageDescription(art);
            }
        }
    }




    /**
     * Shows the artikul picture in the big slot; tapping it opens item info with goto_collection
     * set to false.
     */
    private void initImageDescription(ArtikulData art) {
        ((ImageView) findViewById(R.id.img)).setImageBitmap(ImagePreloader.getInstance().get(art.getFullFileName()));

        final ArtikulData artFinal = art;
        findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (artFinal != null) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("artikul", artFinal);
                    params.put("listener", null);
                    params.put("goto_collection", false);
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            }
        });
    }

    /**
     * Shows a drawable in the big slot at its own size and, when a listener is given, makes it
     * clickable.
     */
    private void initBigImageAction(int resourceId, View.OnClickListener onClickListener) {
        ImageView bigImage = (ImageView) findViewById(R.id.img);
        bigImage.setVisibility(View.VISIBLE);
        bigImage.setImageResource(resourceId);
        ViewGroup.LayoutParams lparams = bigImage.getLayoutParams();
        lparams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (onClickListener != null) {
            findViewById(R.id.img).setOnClickListener(onClickListener);
        }
    }
}

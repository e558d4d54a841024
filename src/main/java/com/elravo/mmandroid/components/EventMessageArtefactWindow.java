/*
 * Builds and drives a dialog that shows an event message's text mixed with rows of required items,
 * shows overall completion as a progress bar and, once everything is gathered, creates a map
 * artefact or pays out a bonus. The constructor decides whether buy-all mode applies, then builds
 * the layout from the message markup and sets the first button state. Each item's state-change
 * callback re-runs updateWindow, so progress and buttons follow inventory changes. The buy-all
 * path sends one purchase command for every missing priced article and refreshes the items on
 * success. Cancelling detaches item listeners and removes this event's id from the shared list of
 * open event windows.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventMessageArtefactWindow extends EventMessageWindowSkeleton implements DialogInterface.OnCancelListener {
    /**
     * Shared across all instances; onClose resets it to false.
     */
    public static boolean alreadyShownDialog = false;
    /**
     * Article rows created by addArticulItemsBlock. They are kept so a successful purchase can
     * refresh each one and so the row height can follow their buttons. onClose sets this to null.
     */
    private List<EventMessageWindowArtculItem> listItems = new ArrayList<EventMessageWindowArtculItem>();
    /**
     * When true, updateWindow offers a buy-missing action while items are incomplete and a create
     * action once they are complete.
     */
    protected boolean iNeedBuyAllButton = false;
    protected String _actionBtnText = "";

    /**
     * Artefact passed in by the caller. Here it only tests for the club boss-selection layout;
     * onCreateArtf resolves its own artefact from button info.
     */
    protected MapArtefactData mapArtData;

    public EventMessageArtefactWindow(Context context, EventMessageData newEMData, MapArtefactData mapArt) {
        super(context, newEMData);
        _eMData = newEMData;
        mapArtData = mapArt;
        final String eventMessageText = Lang.text(_eMData.message);
        // Buy-all mode needs a non-empty needs list and an "artikuls" marker in the localized
        // message. A "*nobuyallbutton*" marker anywhere in the message turns it off again.
        iNeedBuyAllButton = ((_eMData.needs != null) && (_eMData.needs.size() != 0) && (eventMessageText.indexOf("artikuls") >= 0));
        if (eventMessageText.contains("*nobuyallbutton*"))
            iNeedBuyAllButton = false;

        // Order matters: the flag is settled before the window is built, and the content rows must
        // exist before updateWindow can sum their progress.
        constructWindowClip();
        consequentConstructMainInfoBlock();
        updateWindow();

        // Cancelling the dialog routes to onClose, which detaches item listeners and drops this
        // window's bookkeeping.
        setOnCancelListener(this);
    }


    @Override
    protected void prepareWindowClip() {
        ((FrameLayout) this.findViewById(R.id.slot_big)).setVisibility(View.GONE);
        // Starts empty; updateWindow sets the real percentage once the items exist.
        setProgressBar(0);

        // Takes the last button-info entry, so _btnInfo needs at least one element. If its
        // localized text is empty, the raw entry is used as the label.
        _actionBtnText = Lang.text(_btnInfo[_btnInfo.length - 1]);
        if (_actionBtnText.length() == 0)
            _actionBtnText = _btnInfo[_btnInfo.length - 1];
        _closeButton = prepareButton(R.id.close_button, Lang.text("orw.closeBtn"));
        _actionButton = prepareButton(R.id.buy_button, (iNeedBuyAllButton ? Lang.text("") : _actionBtnText));
    }


    /**
     * Chooses one of four layouts from completion and buy-all mode. Complete with buy-all shows
     * both buttons, with the create action under the "easter.buttom" label. Complete without
     * buy-all shows only the create action. Incomplete with buy-all shows both buttons with the
     * buy-missing action. Incomplete without buy-all shows only Close. The click listener is
     * replaced on each call, so repeated updates never stack handlers.
     */
    protected void updateWindow() {
        final int done = donePercents();
        setProgressBar(done);
        if (done == 100) {
            if (iNeedBuyAllButton) {
                showBothCloseAndAction();
                setButton(_actionButton, true, Lang.text("easter.buttom"));
                _actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { onClickCreateButton();}
                });
            }else {
                showActionHideClose();
                setButton(_actionButton, true, _actionBtnText);
                _actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClickCreateButton();
                    }
                });
            }

        } else {
            if (iNeedBuyAllButton) {
                showBothCloseAndAction();
                setButton(_actionButton, true, Lang.text("mapart.buyParts"));
                _actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onClickBuyAllButton();
                    }
                });
            }
            else
                showCloseHideAction();
        }
    }


    /**
     * Sums need and done over all items and returns overall completion as a whole percentage,
     * rounded down. Example: need 3+4=7 and done 1+2=3 give floor(42.86)=42; done above need is
     * capped at 100.
     */
    protected int donePercents() {
        int need = 0, done = 0;
        for (EventMessageWindowItem it : _myItems) {
            need += it.getNeedValue();
            done += it.getDoneValue();
        }
        // No requirements, or no items at all, reads as 0%, so such a window stays in its
        // incomplete state.
        if (need == 0)
            return 0;
        else
            return (done < need ? (int) Math.floor(100.0 * done / need) : 100);
    }

   /* -----------------------------------------------------------
    * Event handlers
    */
    protected void onClickBuyAllButton() {
        // Collects every missing priced article into one purchase request keyed by artikul id,
        // totals the cost per currency and asks for confirmation before buying.
        final HashMap<String, Object> options = new HashMap<String, Object>();
        final HashMap<Integer, Integer> buyAllItems = new HashMap<Integer, Integer>();
        int priceDiamonds = 0, priceGold = 0;

        for(EventMessageWindowItem it : _myItems) {
            if (it instanceof EventMessageWindowArtculItem) {
                EventMessageWindowArtculItem artItem = (EventMessageWindowArtculItem) it;
                ArtikulData artData = ArtikulStorage.getArtikul(artItem.myArtId());
                // Articles priced 0 cannot be bought this way and are skipped.
                if (artData.getPrice() != 0) {
                    // Only the shortfall is bought: needing 5 while owning 2 orders 3, and 3 at a
                    // discounted price of 10 adds 30 to the total.
                    int needVal = artItem.getNeedValue() - artItem.myArtCount();
                    if (needVal > 0) {
                        buyAllItems.put(artItem.myArtId(), needVal);
                        // Price type 2 is charged in diamonds; every other type adds to the gold
                        // total.
                        if (artData.priceType == 2) {
                            priceDiamonds += artData.getPriceWithDiscount() * needVal;
                        } else {
                            priceGold += artData.getPriceWithDiscount() * needVal;
                        }
                    }
                }
            }
        }
        options.put("artikuls", buyAllItems);
        String msg;
        final String costDiamonds = StrFuncs.getPrice(priceDiamonds, 2);
        // With no gold part, the single-currency warning is used. Otherwise both the diamond and
        // gold costs fill the two-currency text.
        if (priceGold == 0) {
            msg = String.format(Lang.text("exchangeWarning"), Lang.text("qpan.btn.all"), costDiamonds);
        } else {
            final String costGold = StrFuncs.getPrice(priceGold, 1);
            msg = String.format(Lang.text("exchangeWarning2"), Lang.text("qpan.btn.all"), costDiamonds, costGold);
        }
        DialogManager.showConfirmDialog("soc_timecheatMessageTitle", msg, "Monster_Catherina.png",
                new ConfirmWindow.OnConfirmListener() {
                    // Declining does nothing; the window stays open unchanged.
                    @Override public void onRedButtonClick() {}
                    @Override public void onBlueButtonClick() {
                        // The preloader shown here is hidden in the result callback, whatever the
                        // outcome.
                        PreloaderBubble.showBubble(true);

                        new BuyListCommand().tryExecute(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResult() {
                            public void getBuyResult(HashMap<String, Object> p) {
                                PreloaderBubble.showBubble(false);
                                // A null result counts as a failed purchase and leaves items and
                                // buttons as they were.
                                if (p != null) {
                                    EventMessageArtefactWindow.this.buyResult();
                                }
                            }
                        });
                    }
                }
        );
    }


    /**
     * Item counts are refreshed before progress is recomputed, so the buttons reflect the newly
     * bought articles.
     */
    private void buyResult() {
        updateItems();
        updateWindow();
    }


    /**
     * Forces each article row to re-read its state, picking up inventory changed by the purchase.
     */
    private void updateItems() {
        for (EventMessageWindowArtculItem item : listItems) {
            item.onMyStateChanged(true);
        }
    }

    /**
     * Closes the dialog, then starts creation or bonus payout.
     */
    protected void onClickCreateButton() {
        this.cancel();
        onCreateArtf();
    }

    /**
     * Tears the window down. It detaches listeners so items stop calling back, removes this
     * event's id from the open-window list and drops the item lists and event data. _myItems
     * becomes an empty list, so any later donePercents returns 0.
     */
    private void onClose() {
        alreadyShownDialog = false;
        for (EventMessageWindowItem it : _myItems) {
            if (it instanceof EventMessageWindowArtculItem) {
                ((EventMessageWindowArtculItem) it).removeListener();
            }
        }
        if ((_eMData != null) && (EventMessageWindow.alreadyShowingWindows.contains(_eMData.id))) {
            EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(_eMData.id));
        }
        if (listItems != null) {
            listItems.clear();
        }
        listItems = null;
        _myItems = null;
        _myItems = new ArrayList<EventMessageWindowItem>();
        _eMData = null;
    }

    /**
     * Create artefact command building at city
     */
    protected void onCreateArtf() {
        // The artefact is resolved from the first button-info entry, not from the constructor's
        // mapArtData.
        final MapArtefactData artfData = getMyMapArtefactData();
        if (artfData != null) {
            // Starts the create command; its success result goes to onCreatingDone.
            artfData.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {
                @Override
                public boolean onSuccessCommand(HashMap<String, Object> result) {
                    onCreatingDone(result);
                    return false;
                }
            });
        }
        else if (_eMData.bonusId > 0) {
            giveBonus();
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);

            final EventMessageData next = EventMessageData.EventMessageStorage.getEvent(_eMData.nextWndEventId);
            if (next != null){
                EventMessageWindow.createAndOpenActionWindow(getContext(), next);
            }
        }
    }

    /**
     * Reads the first button-info entry as an artefact code, an underscore and a number:
     * "tower_big_2" splits into code "tower_big" and 2. An entry without underscores gives an
     * empty code and null. A non-numeric last part makes parseInt throw.
     */
    protected MapArtefactData getMyMapArtefactData() {
        MapArtefactData data = null;

        if (_btnInfo.length > 0) {
            String[] parts = _btnInfo[0].split("_");
            String code = "";
            for (int i = 0; i < parts.length-1; i++)
            {
                // Rejoins every part but the last with underscores, leaving no separator after the
                // final code part.
                code = code.concat((i == (parts.length-2) ? parts[i] : parts[i]+"_"));
            }
            if (!code.equals("")) {
                data = MapArtefactData.MapArtefactStorage.getMapArtefact(code, parts.length >= 2 ? Integer.parseInt(parts[parts.length-1]) : -1);
            }
        }

        return data;
    }

    /**
     * Callback for Map Artefact createing command
     * @param p
     */
    protected void onCreatingDone(HashMap<String, Object> p) {
        // Shadows the mapArtData field; the created object is looked up by the id in the command
        // result.
        MapArtefactData mapArtData = null;

        if (p.containsKey("map_object_id"))
            mapArtData = MapArtefactData.MapArtefactStorage.get().getData((Integer) p.get("map_object_id"));
        // The bonus is granted even when the result names no known map object.
        giveBonus();
        if (mapArtData != null) {
            mapArtData.onSuccessMapObjectCreateCommand(p);

            // Flag bit 8 on the event chains to the event window of the next artefact to build
            // after this one, when both exist.
            if ((_eMData.flags & 8) != 0) {
                final MapArtefactData nextMapArt = MapArtefactData.MapArtefactStorage.getMapArtefactNextToBuild(mapArtData.code);
                if (nextMapArt != null) {
                    final EventMessageData nextEMData = EventMessageData.EventMessageStorage.get().getData(nextMapArt.event_id);
                    if (nextEMData != null)
                        EventMessageWindow.createAndOpenActionWindow(getContext(), nextEMData);
                }
            }

            // Regenerates monsters and reports them under "monsters_update" through the shared
            // command success path.
            final HashMap<String, Object> out = new HashMap<String, Object>();
            out.put("monsters_update",Monster.monster_generate(false, 0));
            BaseCommand.success(out);
        }
    }

    protected void giveBonus() {
        // Bonus ids of 0 or below mean no bonus. A null or empty application result adds nothing
        // to the inventory.
        if (_eMData.bonusId > 0) {
            final HashMap<String, Object> outBonus = Bonus.bonus_apply(_eMData.bonusId);
            if (outBonus != null && !outBonus.isEmpty()) {
                (new InventoryCollection(outBonus)).addToInventory(false);
            }
        }
    }


    protected void consequentConstructMainInfoBlock() {
        // Newlines and the "*nobuyallbutton*" marker are removed before parsing; that marker only
        // affects the constructor's flag.
        final String text = Lang.text(_eMData.message).replace("\n", "").replace("*nobuyallbutton*","");
        // Splitting on "#items#" alternates text and markers: "Intro #items#artikuls#items# Outro"
        // gives ["Intro ", "artikuls", " Outro"]. Odd indices are markers and even indices are
        // text.
        String[] parts = text.split("#items#");

        /* Special condition for selecting bosses */
        if (mapArtData != null && mapArtData.isClub() && Lang.text(_eMData.message).contains("#boss_select#")) {
            parts = text.split("#boss_select#");
            currentText.setText(parts[1]);
        } else {
            for (int i = 0; i < parts.length; i++) {
                if (i % 2 == 1) {
                    // A marker's first dash-separated token picks the block type; unknown tokens
                    // add nothing.
                    final String[] imgIds = parts[i].trim().split("-");
                    if (imgIds.length != 0) {
                        if (imgIds[0].equals("conditions")) {
                            // Added conditions
                            addConditionItemsBlock(i);
                        } else if (imgIds[0].equals("artikuls")) {
                            // Add listItems
                            addArticulItemsBlock(i);
                        }
                    }
                } else {
                    if (i == 0) {
                        // The first text piece goes into the text view that already exists in the
                        // layout.
                        currentText.setText(parts[i].replaceAll("\n", ""));
                    } else {
                        // Later text pieces get a new view below the row just built. That view
                        // becomes currentText, so the next row stacks below it.
                        currentText = new TextView(getContext());
                        currentText.setTypeface(MapActivity.fgMediumCond);
                        currentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                        currentText.setLineSpacing(0.f, 0.9f);
                        currentText.setTextColor(Color.BLACK);
                        currentText.setText(parts[i].replaceAll("\n", ""));
                        // Ids come from the part index, so text views and rows get distinct ids
                        // that the BELOW rules can reference.
                        currentText.setId(i);
                        currentText.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Width 505+10 = 515 px, the same as the item rows.
                        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(505 + 10, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.BELOW, curRow.getId());
                        content_layout.addView(currentText, lp);
                    }
                }
            }
        }
    }

    /**
     * Adds a 70 px row of condition items below the current text; each condition's state change
     * calls updateWindow directly.
     */
    protected void addConditionItemsBlock(int i) {
        final int H = 70;
        curRow = new LinearLayout(getContext());
        curRow.setId(i);
        curRow.setGravity(Gravity.CENTER_HORIZONTAL);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(505+10, H);
        lp.addRule(RelativeLayout.BELOW, currentText.getId());
        content_layout.addView(curRow, lp);
        final int itemsNum = _eMData.conditions.size();
        if (itemsNum > 0) {
            for (int itemInd = 0; itemInd < itemsNum; itemInd++) {
                final EventMessageWindowConditionItem item = new EventMessageWindowConditionItem(this.getContext(),
                        _eMData.conditions.get(itemInd),
                    _eMData.id ==308? 1:_eMData.floorId, new OnStateChangedCallback() {
                    @Override
                    public void onStateChanged() {
                        updateWindow();
                    }
                });
                addOneItem(item, itemInd, itemsNum, H, H);
            }
        }
    }

    /**
     * All article items are built first, so the row height can follow their button counts before
     * the row is added; then each item is placed in the row.
     */
    protected void addArticulItemsBlock(int i) {
        final int H = 70;
        curRow = new LinearLayout(getContext());
        curRow.setId(i);
        curRow.setGravity(Gravity.CENTER_HORIZONTAL);

        @SuppressWarnings("unchecked")
        final ArrayList<EventNoticeArtikulsData> emDataNeeds = new ArrayList<EventNoticeArtikulsData>(_eMData.needs);
        final int itemsNum = _eMData.needs.size();
        if (itemsNum > 0) {
            EventMessageWindowArtculItem item;
            for (int itemInd = 0; itemInd < itemsNum; itemInd++) {
                item = new EventMessageWindowArtculItem(this.getContext(), emDataNeeds.get(itemInd), new OnStateChangedCallback() {
                    @Override
                    public void onStateChanged() {
                        // The window update is posted through handler rather than run inside the
                        // item's callback.
                        EventMessageArtefactWindow.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventMessageArtefactWindow.this.updateWindow();
                            }
                        });
                    }
                });
                item.setUpdateAllFlag(true);
                listItems.add(item);
            }
        }
        // Row height depends on the buttons the items show: 58, 75 or 100 px.
        final int height = getActualHeight(listItems);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(505+10, height);
        lp.addRule(RelativeLayout.BELOW, currentText.getId());
        content_layout.addView(curRow, lp);
        for (int itemInd = 0; itemInd < itemsNum; itemInd++) {
            // Items get the computed row height but a fixed item height of 70.
            addOneItem(listItems.get(itemInd), itemInd, itemsNum, height, H);
        }
    }

    /**
     * Counts items by how many buttons they show, which must be 0, 1 or 2 or the array index
     * fails. Returns 100 (58*2-16) if any item has two, 75 if any has one, otherwise 58.
     */
    private int getActualHeight(List<EventMessageWindowArtculItem> listItems) {
        final int H = 58;
        int[] counts = new int[3];

        int height = H;
        for (EventMessageWindowArtculItem item : listItems) {
            counts[item.getButtonsCnt()]+=1;
        }
        if (counts[2] > 0)
            height = H*2-16;
        else if (counts[1] > 0)
            height = 75;
        return height;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, by back key or by cancel(), runs the full teardown.
        onClose();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The id is also dropped here, which covers a dialog that stops without being cancelled.
        if (EventMessageWindow.alreadyShowingWindows.contains(_eMData.id)) {
            EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(_eMData.id));
        }
    }

    /* -----------------------------------------------------------
     * Secondary classes section
     */
    public interface OnStateChangedCallback {
        /**
         * Lets item views tell the window their progress changed, so it can recompute buttons and
         * progress.
         */
        void onStateChanged();
    }
}

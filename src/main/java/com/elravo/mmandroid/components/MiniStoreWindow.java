/*
 * Shows a four-slot quick store for energy items, stamina items or amulets, and lets the user use
 * or buy them. The constructor reads the mode flags and an optional callback from the parameter
 * map. initDialog binds the four MinistoreItem slots, picks the text-key prefix for the mode and
 * calls refresh, which selects up to four artikuls, sorts them by storeSort and fills the slots.
 * Each slot reports clicks back through OnUseListener: onUse runs the item's first action and
 * closes the window on success, and onBuy buys one unit and refreshes the slots. Slot buttons are
 * disabled while either request is pending.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class MiniStoreWindow extends BaseWindow implements MinistoreItem.OnUseListener
{
    private boolean isStamina = false;
    private boolean showAmulets = false;
    /**
     * Fixed at four slots, which are bound in initDialog. refresh and setButtonsClickable touch
     * all four entries, so both need initDialog to have run first.
     */
    private MinistoreItem[] items = new MinistoreItem[4];
    private MinistoreItem.OnUseListener callback;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MiniStoreWindow(Context context, HashMap<String, Object> param) {
        super(context, R.layout.dialog_ministore, true);
        LoaderImageView.loadDownloadableBitmapToUi(((ImageView) findViewById(R.id.ministore_window_bkg)), "gfx/drawable_resources/ministore_bg.jpg");
        MiscFuncs.scaleAll(view);

        // Only this exact screen height gets the 95% scale and the negative top margin; every
        // other height uses the layout unchanged.
        if (LiquidStorage.SCR_HEIGHT == 552)
        {
            findViewById(R.id.content).setScaleX(0.95f);
            findViewById(R.id.content).setScaleY(0.95f);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)((RelativeLayout)findViewById(R.id.content)).getLayoutParams();
            lp.topMargin = -13;
            findViewById(R.id.content).setLayoutParams(lp);
        }

        // Every key is optional. A present value must be a Boolean, or an OnUseListener for
        // callback. A wrong type throws ClassCastException, and a null Boolean throws
        // NullPointerException on unboxing.
        if (param != null)
        {
            if (param.containsKey("isStamina")) {
                isStamina = (Boolean) param.get("isStamina");
            }
            if (param.containsKey("showAmulets")) {
                showAmulets = (Boolean) param.get("showAmulets");
            }
            if (param.containsKey("callback")) {
                // Receives onUse(null) after an item is used successfully; buys do not notify it.
                callback = (MinistoreItem.OnUseListener) param.get("callback");
            }
        }
    }

    @Override
    protected void initDialog()
    {
        items[0] = (MinistoreItem)findViewById(R.id.ministore_item1);
        items[1] = (MinistoreItem)findViewById(R.id.ministore_item2);
        items[2] = (MinistoreItem)findViewById(R.id.ministore_item3);
        items[3] = (MinistoreItem)findViewById(R.id.ministore_item4);

        for (int i = 0; i < 4; i++) {
            items[i].setListener(this);
        }

        // Prefix examples: stamina mode gives "mini.st.header" and amulet mode "mini.amul.header".
        // The cellar map with neither flag gives "mini.cell.header", and anything else gives
        // "mini.header". The cellar prefix never applies in stamina or amulet mode.
        String pref;
        if (!isStamina && !showAmulets && LiquidStorage.isOnCellarMap())
            pref = "mini.cell.";
        else
            pref = "mini." + (isStamina ? "st." : (showAmulets ? "amul." : ""));
        setTextToTextView(R.id.ministore_text_title, Lang.text(pref + "header"), true);
        setTextToTextView(R.id.ministore_text_flavour, Lang.text(pref + "flavor"), false);
        setTextToTextView(R.id.ministore_text_food, Lang.text(pref + "energy"), false);
        setTextToTextView(R.id.ministore_button_cancel, Lang.text("orw.closeBtn"), false);

        // Runs after the slots are bound and their listeners set, because refresh writes into
        // items.
        refresh();
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        ((Button)findViewById(R.id.ministore_button_cancel)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Slot buttons send their clicks to their own MinistoreItem, so any click that reaches
        // here comes from this window's own views, such as the cancel button. It closes the window
        // after the base handling.
        super.onClick(v);
        dismiss();
    }

    private void refresh()
    {
        // A null entry means an empty slot, so at most four artikuls are shown.
        ArtikulData[] artikuls = new ArtikulData[4];
        int i;
        if (!showAmulets)
        {
            ArrayList<ArtikulData> chosenInv = new ArrayList<ArtikulData>();
            ArrayList<ArtikulData> allInv = new ArrayList<ArtikulData>();
            ArrayList<ArtikulData> chosenShop = new ArrayList<ArtikulData>();
            ArrayList<ArtikulData> allShop = new ArrayList<ArtikulData>();

            Collection<ArtikulData> vec;
            if (isStamina) {
                vec = ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_MINISTORE, ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_STRENGTH);
            } else {
                vec = ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_MINISTORE, ArtikulStorage.ARTIFACT_TYPE_ENERGETIC);
            }
            // With no ministore list for this type, the method returns early and the slots keep
            // what they showed before.
            if (vec == null)
                return;

            for (ArtikulData art: vec)
            {
                // в погребе пропускаем непогребные (кроме стамины), вне погреба - погребные
                if (LiquidStorage.isOnCellarMap() ? (!isStamina && !art.isCellar()) : art.isCellar())
                    continue;
                // An item that fails any of these flag checks is dropped entirely and goes into no
                // bucket.
                if ((art.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_MINI) == 0 || (art.flags & ArtikulStorage.ARTIFACT_FLAG_STORE) == 0 || (art.flags & 0x10000) != 0)
                    continue;
                // Items flagged as admin-only are listed only for admins.
                if (!UserStorage.isAdmin() && (art.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_ADMIN) != 0)
                    continue;
                // Each remaining item goes into one of four buckets: owned (count above zero) or
                // not, crossed with recommended or not for the user's current maximum.
                InventoryData inv = InventoryStorage.getItem(art.id);
                if (inv != null && inv.getCnt() > 0) {
                    if (isRecommended(art)) {
                        chosenInv.add(art);
                    } else {
                        allInv.add(art);
                    }
                } else {
                    if (isRecommended(art))
                        chosenShop.add(art);
                    else
                        allShop.add(art);
                }
            }
            // порядок заполнения: до 3 рекомендованных из инвентаря, не более 1 прочего из инвентаря,
            // затем магазин, затем остатки инвентаря
            int idx = 0;
            // Example: chosenInv [A,B], allInv [C,D], chosenShop [E], allShop [F,G]. A and B fill
            // slots 0 and 1, leaving idx at 2, so the single allInv pick below is skipped. E then
            // fills slot 2 and F slot 3, giving A,B,E,F.
            for (i = 0; i < chosenInv.size() && idx < 3; i++,idx++)
                artikuls[idx] = chosenInv.get(i);
            // The one non-recommended owned item is taken here only when fewer than two
            // recommended owned items were placed.
            if (idx < 2) {
                for (i = 0; i < allInv.size() && i < 1; i++, idx++)
                    artikuls[idx] = allInv.get(i);
            }
            for (i = 0; i < chosenShop.size() && idx < 4; i++,idx++)
                artikuls[idx] = chosenShop.get(i);
            if (idx < 4)
                for (i = 0; i < allShop.size() && idx < 4; i++,idx++)
                    artikuls[idx] = allShop.get(i);
            // Adds recommended owned items beyond the first three, starting at index 3.
            if (idx < 4)
                for (i = 3; i < chosenInv.size() && idx < 4; i++,idx++)
                    artikuls[idx] = chosenInv.get(i);
            if (idx < 4)
                for (i = (chosenInv.size() < 2 ? 1 : 0); i < allInv.size() && idx < 4; i++,idx++)
                    artikuls[idx] = allInv.get(i);
        } else {
            ArrayList<ArtikulData> chosen = new ArrayList<ArtikulData>();
            ArrayList<ArtikulData> all = new ArrayList<ArtikulData>();
            Collection<ArtikulData> vec = null;
            // Amulet candidates are listed in amulet mode. Without a list vec stays null and
            // refresh returns, leaving the slots unchanged.
            if (showAmulets)
                vec = ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_MINISTORE, ArtikulStorage.ARTIFACT_TYPE_AMULET);
            if (vec == null)
                return;
            for (ArtikulData art: vec)
            {
                // Only amulet-type entries count. Owned recommended amulets go to chosen. Any
                // other amulet goes to all only when its priceType is 2 (the type MinistoreItem
                // prices through setPriceReal) and isArtifactBuy() holds.
                if (art.typeId == ArtikulStorage.ARTIFACT_TYPE_AMULET) {
                    InventoryData inv = InventoryStorage.getItem(art.id);
                    if (inv != null && inv.getCnt() > 0 && isRecommended(art)) {
                        chosen.add(art);
                    } else if ((art.priceType == 2) && art.isArtifactBuy()) {
                        all.add(art);
                    }
                }
            }
            // Fills slots from chosen first, then moves on to all. Example: chosen [A] and all
            // [B,C,D,E] give A,B,C,D. The loop stops early when all has no entries.
            int j = 0;
            ArrayList<ArtikulData> current = chosen;
            for (i = 0; i < 4; i++) {
                if (current.size() <= j) {
                    current = all;
                    j = 0;
                }
                if (current.size() <= j)
                    break;
                artikuls[i] = current.get(j++);
            }
        }

        // Null slots sort after filled ones, and two nulls compare equal; filled slots are ordered
        // by ascending storeSort. Example: (null, X) gives 1 - 0 = 1, so null goes after X.
        Comparator<ArtikulData> storeComparator = new Comparator<ArtikulData>() {
            public int compare(ArtikulData object1, ArtikulData object2) {
                if (object1 == null || object2 == null)
                    return (object1 == null ? 1 : 0) - (object2 == null ? 1 : 0);
                return object1.storeSort - object2.storeSort;
            }
        };

        // The fill order above only decides which four items appear; this sort decides their
        // on-screen order.
        Arrays.sort(artikuls, storeComparator);

        for (i = 0; i < 4; i++)
        {
            // Empty slots are made INVISIBLE rather than GONE, so the other slots keep their
            // positions. Passing checkExists as true lets owned items show their Use state.
            items[i].setVisibility(artikuls[i] != null ? View.VISIBLE : View.INVISIBLE);
            if (artikuls[i] != null)
                items[i].setArtikul(artikuls[i], true);
        }

    }

    private boolean isRecommended(ArtikulData artikul)
    {
        if (artikul.typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_STRENGTH) {
            // Recommended when the user's maximum lies within [miniStoreEnergyMin,
            // miniStoreEnergyMax], both ends inclusive; a bound of zero or less is open.
            // ARTIFACT_TYPE_ENERGETIC_STRENGTH items are checked against max energy, and every
            // other type against max endurance. Example: min 50, max 0 and a maximum of 60 is
            // recommended; a maximum of 40 is not.
            return ((artikul.miniStoreEnergyMin <= 0|| UserStorage.getEnergyMax() >= artikul.miniStoreEnergyMin) &&
                    (artikul.miniStoreEnergyMax <= 0 || UserStorage.getEnergyMax() <= artikul.miniStoreEnergyMax));
        } else {
            return ((artikul.miniStoreEnergyMin <= 0 || UserStorage.getEnduranceMax() >= artikul.miniStoreEnergyMin) &&
                    (artikul.miniStoreEnergyMax <= 0 || UserStorage.getEnduranceMax() <= artikul.miniStoreEnergyMax));
        }
    }

    @Override
    public void onUse(InventoryData item) {

        // Бонусный предмет активен?
        InventoryData invData = item.actionLocked();
        if (invData == null)
            invData = InventoryStorage.checkBonusGroup(item.getArtikul());
        // When an active bonus item is found, nothing is sent to the server; the user only sees
        // its remaining time.
        if (invData != null) {
            // An item already at or past expiry first gets AMULET_TIME_OFF, before the message is
            // built.
            if (invData.expire() <= 0) {
                invData.onGameEvent(GameEvents.Events.AMULET_TIME_OFF);
            }
            // Daily energetic items use their own message text.
            String msg = Lang.text(item.getArtikul().typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_DAILY ? "amulet_window.messageEnergetic" : "amulet_window.message");
            msg += " " + StrFuncs.getTimeWithDaysString(invData.expire());
            MessageBox.showMessage(msg, Lang.text("amulet_window.header"));

        } else {
            Log.d("ministore", String.format("use item %d (%s)", item.artikulId, Lang.text(item.getArtikul().title)));

            ArrayList<ArtifactArtikulActionData> actions = item.getArtikul().actions();
            // Only the artikul's first action is run. With no actions the click does nothing and
            // the buttons stay enabled.
            if ((actions != null) && (actions.size() > 0)) {

                // Slots stay disabled until the reply arrives: a failure re-enables them, and a
                // success dismisses the window instead.
                setButtonsClickable(false);

                new ActionCommand().execute("ARTIFACT", actions.get(0).id, item.artikulId, new ActionCommand.ActionResult() {
                    @Override
                    public void actionResult(ActionCommand.ActionCommandData result) {
                        // "result" must hold an Integer, and 1 means success; a missing key would
                        // throw on unboxing.
                        if ((Integer) result.result.get("result") != 1) {
                            result.showErrorMessage();
                            setButtonsClickable(true);
                        } else {
                            SoundManager.playFX("Music_Useofasubjectfromstock");
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> action_result = (HashMap<String, Object>) result.result.get("action_result");
                            // User stats are updated from action_result before the callback and
                            // the dismiss run.
                            UserStorage.updateParamsFromSkill(action_result);
                            Log.d("ministore", "item used");
                            if (MiniStoreWindow.this.callback != null)
                                MiniStoreWindow.this.callback.onUse(null);
                            MiniStoreWindow.this.dismiss();
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onBuy(final ArtikulData artikul) {
        // Asks for one unit of this artikul, as options {"artikuls": {id: 1}}.
        HashMap<String, Object> options = new HashMap<String, Object>();
        HashMap<Integer, Integer> artifacts = new HashMap<Integer, Integer>();
        artifacts.put(artikul.id, 1);
        options.put("artikuls", artifacts);
        setButtonsClickable(false);
        new BuyListCommand().tryExecute(mContext, options, new BuyListCommand.BuyResult() {
            @Override
            public void getBuyResult(HashMap<String, Object> buyResult) {
                // Buttons are re-enabled first, whatever the outcome.
                setButtonsClickable(true);
                // Failure means a "result" other than 1, or any "error" key. A null buyResult
                // takes the success branch.
                if (buyResult != null
                        && (
                            (buyResult.containsKey("result")
                                    && (Integer) buyResult.get("result") != 1)
                            || (buyResult.containsKey("error")))
                        )
                {
                    // A message box appears only for an "error" key; a non-1 result without it is
                    // only logged.
                    if (buyResult.containsKey("error")) {
                        MessageBox.showMessage(Lang.text("err.start_room") + "Error buy artikul. Error = "
                                + (buyResult.containsKey("error") ? buyResult.get("error") : ""), "Error");
                    }
                    Log.e("MinistoreWindow|onBuy", "Error buy artikul. art = " + artikul +
                            " cnt = " + artikul + " error = " + (buyResult.containsKey("error") ?
                            buyResult.get("error") : ""));
                } else {
                    // Refreshing reads the inventory again, so the bought item can now show its
                    // count and Use button. The window stays open.
                    refresh();

                    SubscriptionManager.checkDiscountBuysCount((Integer) artikul.id);
                }
            }
        });
    }

    /**
     * Changes only each slot's button, and must run after initDialog has filled items.
     */
    private void setButtonsClickable(boolean clickable) {
        for (MinistoreItem item : items) {
            item.setClickable(clickable);
        }
    }
}

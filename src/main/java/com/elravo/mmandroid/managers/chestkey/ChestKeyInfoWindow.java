/*
 * Shows a dialog for a chest item that needs keys to open. It either opens the chest with keys the
 * user already owns or offers to buy the keys first. The constructor takes the chest and an
 * optional callback from a parameter map. initDialog then compares the keys owned against the
 * count needed and picks initToOpen or initToBuy, which set the texts and wire the OK button. Both
 * paths end in open, which removes the keys from the local inventory, runs each action attached to
 * the chest artikul through ActionCommand, drops the rewards on the map, closes the window and
 * fires the callback.
 */
package com.elravo.mmandroid.managers.chestkey;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.params.DialogInputParams;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class ChestKeyInfoWindow extends BaseWindow {

    /**
     * Set only when the parameter map has an "item" entry; initDialog dereferences it, so the
     * window must be built with one.
     */
    private InventoryData chest = null;
    private ArtikulData keyArtikul = null;
    /**
     * Number of keys the chest needs, read in initDialog and used for the ownership check, the
     * price, the purchase and the removal.
     */
    private int keyNeedCount = 0;
    private DialogInputParams.DialogCallback callback = null;

    private ImageView imgIcon;
    private TextView txtDescription;
    private TextView txtCount;
    private TextView txtTitle;

    private Button btnOk;
    private Button btnCancel;

    private int buyCnt = 0;

    @Override
    public void setupTypefaces() {
        // Title, description and buttons use the medium condensed face; only the count label uses
        // the demi face.
        Typeface typefaceMedium = MapActivity.fgMediumCond;
        txtTitle.setTypeface(typefaceMedium);
        txtCount.setTypeface(MapActivity.fgDemiCond);
        txtDescription.setTypeface(typefaceMedium);
        btnOk.setTypeface(typefaceMedium);
        btnCancel.setTypeface(typefaceMedium);
    }

    @Override
    public void setupWidgets() {
        btnOk = (Button)findViewById(R.id.bttn_ok);
        setPadding(btnOk, 0, -5, 0, 0);
        btnCancel = (Button)findViewById(R.id.bttn_cancel);
        setPadding(btnCancel, 0, -5, 0, 0);

        imgIcon = (ImageView)findViewById(R.id.iteminfo_image_icon);
        txtDescription = (TextView)findViewById(R.id.iteminfo_text_description);
        txtCount = (TextView)findViewById(R.id.iteminfo_text_count);
        txtTitle  = (TextView)findViewById(R.id.iteminfo_text_title);
    }

    public ChestKeyInfoWindow(Context context, HashMap<String, Object> param, int dialog_resource) {
        super(context, dialog_resource, false);
        if (param.containsKey("item")) {
            chest = (InventoryData) param.get("item");
            // The key artikul comes from the chest's own artikul, so the chest and its key stay
            // fixed for the window's lifetime.
            keyArtikul = chest.getArtikul().getChestKeyRealKey();
        }
        if (param.containsKey("callback")) {
            callback = (DialogInputParams.DialogCallback) param.get("callback");
        }
        setCancelable(true);
    }

    public ChestKeyInfoWindow(Context context, HashMap<String, Object> param) {
        // The default layout is the item buy dialog, reused here; scaleAll then scales the
        // inflated view.
        this(context,param, R.layout.dialog_item_buy);
        MiscFuncs.scaleAll(view);
    }

    @Override
    protected void initDialog() {
        keyNeedCount = chest.getArtikul().getChestKeyRealKeyCount();
        // A single key hides the multiplier label; two or more show it, for example "x2".
        if (keyNeedCount == 1)
            txtCount.setVisibility(View.GONE);
        else {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText("x"+chest.getArtikul().getChestKeyRealKeyCount());
        }
        LoaderImageView.LoaderImageViewToExist(imgIcon, keyArtikul.getFullFileName());

        btnCancel.setText(Lang.text("orw.closeBtn"));

        int keysCountHave = InventoryStorage.getItemCnt(keyArtikul.id);

        // For example, 3 owned with 2 needed goes to initToOpen, while 1 owned with 2 needed goes
        // to initToBuy, which buys the full count and not only the shortfall.
        boolean has = keysCountHave>=keyNeedCount;

        if (has)
            initToOpen();
        else
            initToBuy();
    }

    private void initToOpen() {
        txtTitle.setText(Lang.text(keyArtikul.title));
        txtDescription.setText(String.format(Lang.text("msg.need_key"), Lang.text(keyArtikul.title)));
        // The open path has no price, so the price row and the stat and background views from the
        // shared layout are hidden.
        findViewById(R.id.price_layout).setVisibility(View.GONE);
        findViewById(R.id.stat_info).setVisibility(View.GONE);
        findViewById(R.id.item_background_9).setVisibility(View.GONE);
        findViewById(R.id.item_background_10).setVisibility(View.GONE);
        btnOk.setText(Lang.text("btn.open"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    private void initToBuy() {
        txtTitle.setText(Lang.text("cokw.title.2"));
        txtDescription.setText(String.format(Lang.text("biw.flavor"),Lang.text(keyArtikul.title)));
        findViewById(R.id.price_layout).setVisibility(View.VISIBLE);
        // The price of the keyNeedCount keys that buyAndOpen buys: a discounted price of 10
        // with two keys shows 20.
        int cost = keyArtikul.getPriceWithDiscount()*keyNeedCount;
        // The buy label is followed by a space and the total cost.
        setTextToTextView(R.id.price, Lang.text("mapart.buyFor")+" "+String.valueOf(cost), false);
        findViewById(R.id.stat_info).setVisibility(View.GONE);
        findViewById(R.id.item_background_9).setVisibility(View.GONE);
        findViewById(R.id.item_background_10).setVisibility(View.GONE);

        btnOk.setText(Lang.text("biw.buy"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyAndOpen();
            }
        });
    }

    private void buyAndOpen() {
        BuyCommandData options = new BuyCommandData(keyArtikul.id, keyNeedCount, false);
        BuyListCommand buyArtikulCommand = new BuyListCommand();
        buyArtikulCommand.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(),options,new BuyListCommand.BuyResultNew() {
            @Override
            public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) {
                // Any nonzero result counts as a successful purchase and goes straight to open; a
                // zero result changes nothing, and the window stays up.
                if (buyResult.result != 0) {
                    open();
                }
            }
        });
    }

    private void open() {
        HashMap<String, Object> delart = new HashMap<String, Object>();
        // Key removal is built and applied locally before any chest action is issued.
        delart.put("artifacts_del", Artifact.artifact_remove(keyArtikul.id, keyNeedCount, 0));
        new InventoryCollection(delart).addToInventory(true);
        ArrayList<ArtifactArtikulActionData> actions = chest.getArtikul().actions();
        // With no actions the keys are still spent and the window still closes.
        if (actions != null && actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {
                ActionCommand action_commad = new ActionCommand();
                // Each action is executed separately with the chest's artikul id, so each result
                // arrives in its own callback.
                action_commad.execute("ARTIFACT", actions.get(i).id, chest.artikulId, new ActionCommand.ActionResult() {
                    @Override
                    public void actionResult(ActionCommand.ActionCommandData result) {
                        // Only a "result" of 1 counts as success. Items and money the action
                        // added are dropped at the map center.
                        if ((Integer) result.result.get("result") != 1) {
                            result.showErrorMessage();
                        } else {
                            Object obj = result.result.get("action_result");
                            if (obj != null) {
                                HashMap<String,Object> action_result = (HashMap<String, Object>)obj;
                                InventoryCollection invUpdate =  new InventoryCollection(action_result);
                                // Money entries are summed by type: type 1 goes to coins, type 3
                                // to silver and any other type to gems. For example, amounts of 50
                                // of type 1, 10 of type 3 and 5 of type 2 give 50 coins, 10 silver
                                // and 5 gems.
                                int coins = 0;
                                int gems = 0;
                                int silver = 0;
                                if (action_result.containsKey("money"))
                                    for (LevelUpCommand.MoneyData coin : (ArrayList<LevelUpCommand.MoneyData>)action_result.get("money"))
                                        if (coin.moneyType == 1)
                                            coins += coin.amount;
                                        else if (coin.moneyType == 3)
                                            silver += coin.amount;
                                        else
                                            gems += coin.amount;
                                // The items the action added are dropped together with the three
                                // money totals.
                                MapDropItemManager.dropInvInMapCenter(invUpdate.getAdded(), coins, gems, silver);
                            }
                        }
                    }
                });
            }
        }

        // Runs right after the loop issues the actions; nothing here waits for their result
        // callbacks.
        cancel();
        if (callback!=null)
            callback.onClick();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Only the cancel button is registered here; a close button is handled by the same switch
        // in onClick.
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bttn_close:
            // Close and cancel both dismiss the window without buying or opening anything.
            case R.id.bttn_cancel : {
                dismiss();
            }
            break;
            default:
                break;
        }
    }
}

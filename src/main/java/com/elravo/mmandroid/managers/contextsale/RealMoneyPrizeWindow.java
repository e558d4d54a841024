/*
 * Shows a prize dialog built from a ContextAdData and grants that ad's bonus when the take-reward
 * button is pressed. showWindow is the entry point: it puts the data under "context_ad_data" and,
 * on the UI thread, asks DialogManager to show DIALOG_REAL_MONEY_PRIZE with that map, which
 * reaches the constructor. The constructor reads the data, then preInit sets fonts and listeners
 * and init fills the texts, so contextAdData has to be set before init runs. A button press
 * applies the bonus to the inventory and then cancels the dialog.
 */
package com.elravo.mmandroid.managers.contextsale;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RealMoneyPrizeWindow extends BaseWindow implements DialogInterface.OnCancelListener
{
    private BuyListCommand.BuyListCommandResult applyedBonuses = new BuyListCommand.BuyListCommandResult();

    private ContextAdData contextAdData;

    /**
     * These initializers run after the BaseWindow super constructor returns, so the inflated
     * layout is already there for findViewById.
     */
    private TextView title = (TextView) findViewById(R.id.real_chest_title);
    private TextView descriptionTitle = (TextView) findViewById(R.id.real_chest_text_head);
    private TextView description = (TextView) findViewById(R.id.real_chest_text);
    private TextView headerText = (TextView) findViewById(R.id.real_chest_header);

    private Button takeRewardBtn = (Button) findViewById(R.id.take_reward_btn);
    private TextView takeRewardText = (TextView) findViewById(R.id.take_reward_text);


    public RealMoneyPrizeWindow(Context _context, final HashMap<String, Object> data)
    {
        super(_context, R.layout.dialog_real_money_prize, true);

        // init reads fields of contextAdData without a null check, so the map is expected to carry
        // this key.
        if (data.containsKey("context_ad_data"))
            contextAdData = (ContextAdData) data.get("context_ad_data");

        preInit();
        init();
    }

    public static void showWindow(final ContextAdData contextAdData)
    {
        // A null argument shows nothing. The show call is posted with runOnUiThread, so this
        // method can be called from any thread.
        if(contextAdData != null)
        {
            final HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("context_ad_data", contextAdData);

            LiquidStorage.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogManager.getInstance().addNewLayer("MoneyPrizeWindow");
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_REAL_MONEY_PRIZE, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                }
            });
        }
    }

    private void preInit()
    {
        title.setTypeface(MapActivity.fgDemiCond);
        descriptionTitle.setTypeface(MapActivity.fgDemiCond);
        headerText.setTypeface(MapActivity.fgMediumCond);
        description.setTypeface(MapActivity.fgDemiCond);
        takeRewardText.setTypeface(MapActivity.fgDemiCond);

        // The window handles its own clicks; onClick below dispatches on the view id.
        takeRewardBtn.setOnClickListener(this);

        setOnCancelListener(this);
    }

    private void init()
    {
        title.setText(Lang.text("superprize.headline"));
        // The headline, leftpart and rightpart fields are used as keys into Lang, not shown as
        // they are.
        descriptionTitle.setText(Lang.text(contextAdData.headline));

        description.setText(Lang.text(contextAdData.leftpart));

        headerText.setText(Lang.text(contextAdData.rightpart));

        takeRewardText.setText(Lang.text("superprize.btn.take"));
    }

    private void applyBonus()
    {
        // Only a positive bonusId is applied. Zero or a negative id shows an error box with the
        // bonus id, the ad id and the headline, and grants nothing.
        if (contextAdData.bonusId > 0)
        {
            applyedBonuses.artifacts_add = new ArrayList<>();
            // bonus_apply returns the granted items as a map. A null or empty map leaves the
            // inventory untouched; otherwise it is wrapped in an InventoryCollection and added.
            HashMap<String, Object> outBonus = Bonus.bonus_apply(contextAdData.bonusId);
            if(outBonus != null && !outBonus.isEmpty())
            {
                InventoryCollection invUpdate = new InventoryCollection(outBonus);
                invUpdate.addToInventory(false);
            }
        }
        else
            MessageBox.showMessage("Ошибка!", "contextAdData.bonusId=" + contextAdData.bonusId + " для contextAdData.id=" + contextAdData.id + " " + contextAdData.headline);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
    }

    @Override
    public void onClick(View v)
    {
        // Base handling runs first. The bonus is applied before cancel closes the dialog, so the
        // reward is granted on the same click that closes it.
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.take_reward_btn:
                applyBonus();
                cancel();
                break;
        }
    }
}

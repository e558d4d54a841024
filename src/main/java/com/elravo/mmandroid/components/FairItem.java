/*
 * A view for one fair item: it shows the item image, a remaining/maximum count and a buy button.
 * The count is the item's offer amount minus the user's purchase count in UserBuyStorage, or minus
 * 0 when there is no purchase record. Tapping the image opens an item info dialog. Tapping buy
 * first stops when the limit is reached, and otherwise opens a BonusItemInfoDialog whose listener
 * buys one unit and refreshes the count when the result arrives. setMinishopItem rebinds the view
 * to new data.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MiniShopItemData;
import com.elravo.mmandroid.dataex.UserBuyData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class FairItem extends LinearLayout
{

    public static final int SLEEP_TIME = 1500;

    public final String pack = "com.elravo.mmandroid";

    private TextView mItemAmount;
    private ImageView mItemArticulImg;
    private Button mBuyBtn;
    private Context mContext;
    private ArtikulData artData;
    private MiniShopItemData miniShopItemData;


    /**
     * This layout constructor leaves both data fields null, so refresh does nothing.
     * setMinishopItem must supply data before the count can be computed.
     */
    public FairItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public FairItem(Context context, MiniShopItemData data)
    {
        super(context);
        this.miniShopItemData = data;
        artData = data.getArtikul();
        init(context);
    }

    public void init(Context context)
    {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fair_item, this, true);

        this.mContext = context;
        mItemAmount = (TextView) findViewById(R.id.fair_item_count);
        mItemArticulImg = (ImageView) findViewById(R.id.fair_item_image);
        mBuyBtn = (Button) findViewById(R.id.item_buy_button);
        mBuyBtn.setText(Lang.text("biw.buy"));

        // Stays empty when there is no artikul, because refresh then skips updateCount.
        mItemAmount.setText("");
        mItemAmount.setTypeface(MapActivity.fgDemiCond);

        refresh();

        mItemArticulImg.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (artData != null)
                {
                    HashMap<String, Object> options = new HashMap<>();
                    options.put("artikul", artData);
                    options.put("only_info", true);
                    // Adds a dialog layer, then enqueues the info dialog with only_info set,
                    // passing the artikul.
                    DialogManager.getInstance().addNewLayer(UnlockRoomConfirmWindow.class.getName());
                    DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, options,
                            DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
                }
            }
        });

        mBuyBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (artData != null)
                {
                    final UserBuyData userBuyData = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(artData.id);
                    if (userBuyData != null)
                    {
                        int count = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(artData.id).cnt;
                        // The limit check is exact equality. For example, with an amount of 3 and
                        // 3 already bought, the message is shown and no purchase dialog opens.
                        if (count == miniShopItemData.amount)
                        {
                            new MessageBox.Builder(LiquidStorage.getCurrentActivity())
                                    .setMessage(Lang.text("fair.max.descr"))
                                    .setMessageColor(R.color.black)
                                    .setTitle(Lang.text("fair.max.title"))
                                    .setImagePath("gfx/images/data/npc/NPC_Hasan.png")
                                    .show();
                            return;
                        }
                    }
                    // Always buys a quantity of 1. The dialog is dismissed at once, and the count
                    // refreshes when the result arrives, whatever the result is.
                    BonusItemInfoDialog.OnBuyItemListener buyListener = new BonusItemInfoDialog.OnBuyItemListener()
                    {
                        @Override
                        public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData item)
                        {
                            BuyCommandData buyCommandData = new BuyCommandData(item.id, 1, false);
                            new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), buyCommandData, new BuyListCommand.BuyResultNew()
                            {

                                @Override
                                public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult)
                                {
                                    updateCount();
                                }
                            });
                            dialog.dismiss();
                            return true;
                        }
                    };
                    HashMap<String, Object> options = new HashMap<>();
                    // The owned inventory item is added only when one exists. The artikul is
                    // always passed.
                    InventoryData item = InventoryStorage.getItem(artData.id);
                    if (item != null)
                        options.put("item", item);
                    options.put("artikul", artData);
                    options.put("hideRedButton", true);
                    options.put("listenerToBuy", buyListener);
                    BonusItemInfoDialog buy_dialog = new BonusItemInfoDialog(mContext, options);
                    DialogManager.getInstance().showDialog(buy_dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                }
            }
        });
    }

    public void setMinishopItem(MiniShopItemData data)
    {
        this.miniShopItemData = data;
        artData = miniShopItemData.getArtikul();
        refresh();
    }

    private void refresh()
    {
        if (artData != null)
        {
            LoaderImageView.LoaderImageViewToExist(mItemArticulImg, artData.getFullFileName());
            updateCount();
        }

    }

    public void updateCount()
    {
        // With an amount of 5 and 2 bought the label reads 3/5. With no purchase record it reads
        // 5/5.
        int maxCount = miniShopItemData.amount;
        int count = 0;
        if (artData != null)
        {
            final UserBuyData userBuyData = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(artData.id);
            if (userBuyData != null)
            {
                count = UserBuyData.UserBuyStorage.get().itemByUniqueIndex(artData.id).cnt;
            }
        }

        count = maxCount - count;
        mItemAmount.setText(count + "/" + maxCount);

    }
}

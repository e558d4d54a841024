/*
 * Displays one store slot: an artikul's name, a single-line description, an image and one action
 * button. setArtikul fills the slot, and setInventoryDataParams switches it between two states. In
 * the use state, shown when the user holds a manually usable copy, the slot has a count and the
 * USE_BUTTON background. In the buy state it has a plain or discounted price tag and the
 * BUY_BUTTON background. A button click goes to the OnUseListener as onUse with the held item when
 * that item is usable, otherwise as onBuy with the shown artikul.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.ui.widgets.FrameLayout;
import com.elravo.mmandroid.utils.MiscFuncs;

public class MinistoreItem extends FrameLayout implements View.OnClickListener
{
    /**
     * Receives slot button clicks; MiniStoreWindow implements it.
     */
    public interface OnUseListener
    {
        public void onUse(InventoryData item);
        public void onBuy(ArtikulData artikul);
    }

    public static final int BUY_BUTTON = R.drawable.room_bttn_red_selector;
    public static final int USE_BUTTON = R.drawable.room_bttn_blue_selector;

    private TextView mItemName;
    private TextView mItemDescription;
    private TextView mItemCount;
    private Button mBtnBuy;

    private OnUseListener _listener = null;

    /**
     * The inventory entry last passed to setInventoryDataParams, possibly null. onClick checks it
     * to choose between use and buy.
     */
    private InventoryData _item;
    private ArtikulData _artikul;

    public void setListener(OnUseListener listener)
    {
        _listener = listener;
    }

    public MinistoreItem(Context context, AttributeSet attrs)
    {
        // mBtnBuy is read right after the base constructor returns, so setupWidgets must have
        // bound it by then.
        super(context, attrs, R.layout.ministore_item);
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            mBtnBuy.setOnClickListener(this);
        }
    }

    private void setInventoryDataParams(ArtikulData artikul, InventoryData data)
    {
        // The use state needs both an owned entry and a manually usable artikul; an owned but
        // unusable item still shows the buy state.
        boolean use = (data != null);
        if (use) {
            use = ArtifactArtikulActionData.isManuallyUsable(artikul);
        }

        // Stored even when the item is unusable; onClick repeats the usability check.
        _item = data;

        StorePriceTag priceTag = (StorePriceTag)findViewById(R.id.price_tag);
        StorePriceTagDiscount discountPriceTag = (StorePriceTagDiscount)findViewById(R.id.price_tag_discount);

        // priceType 2 goes through the real-price setters and 3 through the silver ones; any other
        // value goes through the game-currency ones.
        boolean real = (artikul.priceType == 2);
        boolean silver = (artikul.priceType == 3);

        String btnText;
        if (use)
        {
            priceTag.setVisibility(GONE);
            discountPriceTag.setVisibility(GONE);
            mItemCount.setVisibility(VISIBLE);
            // For example, a count of 3 shows "x3".
            mItemCount.setText("x" + String.valueOf(data.getCnt()));
            mBtnBuy.setBackgroundResource(USE_BUTTON);
            btnText = Lang.text("mini.btn_use");

        } else {

            // The discount tag receives both the list price and the discounted price.
            if (artikul.hasDiscount()) {
                priceTag.setVisibility(GONE);
                discountPriceTag.setVisibility(VISIBLE);


                if (real) {
                    discountPriceTag.setPriceReal(artikul.getPrice(), artikul.getPriceWithDiscount());
                } else if (silver) {
                    discountPriceTag.setPriceSilver(artikul.getPrice(), artikul.getPriceWithDiscount());
                } else {
                    discountPriceTag.setPriceGame(artikul.getPrice(), artikul.getPriceWithDiscount());
                }
            } else {
                priceTag.setVisibility(VISIBLE);
                discountPriceTag.setVisibility(GONE);

                if (real) {
                    priceTag.setPriceReal(artikul.getPrice());
                } else if (silver) {
                    priceTag.setPriceSilver(artikul.getPrice());
                }  else {
                    priceTag.setPriceGame(artikul.getPrice());
                }
            }
            mItemCount.setVisibility(GONE);
            mBtnBuy.setBackgroundResource(BUY_BUTTON);
            btnText = Lang.text("mini.btn_buy");
        }
        mBtnBuy.setText(btnText);
    }

    public void setArtikul(ArtikulData data, boolean checkExists)
    {
        _artikul = data;
        mItemName.setText(Lang.text(data.title));
        mItemDescription.setText(MiscFuncs.stringToSingleStringLine(Lang.text(data.description)));
        LoaderImageView.LoaderImageViewToExist(((ImageView)findViewById(R.id.ministore_image_item)), data.getFullFileName());
        // When checkExists is false, the inventory lookup is skipped and the buy state is always
        // shown.
        if (checkExists) {
            setInventoryDataParams(data, InventoryStorage.getItem(data.id));
        } else {
            setInventoryDataParams(data, null);
        }
    }

    public void setInventoryItem(InventoryData data)
    {
        // setArtikul first shows the buy state, then the next call replaces it using the given
        // entry.
        setArtikul(data.getArtikul(), false);
        setInventoryDataParams(data.getArtikul(), data);
    }

    public void onClick(View v)
    {
        // Without a listener, clicks are ignored.
        if (_listener != null) {
            if (_item != null && ArtifactArtikulActionData.isManuallyUsable(_item.getArtikul())) {
                _listener.onUse(_item);
            } else {
                _listener.onBuy(_artikul);
            }
        }
    }

    @Override
    public void setupWidgets()
    {
        mItemName =        (TextView)findViewById(R.id.ministore_text_caption);
        mItemDescription = (TextView)findViewById(R.id.ministore_text_description);
        mItemCount =       (TextView)findViewById(R.id.ministore_text_count);
        mBtnBuy =         (Button)findViewById(R.id.ministore_button_use);
    }

    @Override
    public void setupTypefaces()
    {
        final Typeface demi = MapActivity.fgDemiCond;
        final Typeface medium = MapActivity.fgMediumCond;

        mItemName.setTypeface(demi);
        mItemDescription.setTypeface(medium);
        mItemCount.setTypeface(demi);
        mBtnBuy.setTypeface(medium);

    }

    public void setClickable(boolean clickable) {
        // Only the button's clickability changes; the frame itself is left as it is.
        mBtnBuy.setClickable(clickable);
    }
}

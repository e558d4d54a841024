/*
 * Shows a discounted in-app offer dialog and, on confirmation, hands the chosen product to the
 * billing layer. tryOpenInAppPurchaseWindow runs first: it checks that in-app billing is
 * supported, asks the store for the product's localized price, and opens dialog id 46 with the
 * caller's options map (now with sku_price). The constructor reads that same map, and initText
 * fills the title, percent, description and price button according to the purchase type. A button
 * tap stores an InAppParam under the product id and starts the purchase; each close through cancel
 * reports false to the caller's IOnCloseInAppListener.
 */
package com.elravo.mmandroid.billing.inapp;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.api3.BillingHelper;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.api3.SkuData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager.IOnCloseInAppListener;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager.InAppParam;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager.InAppPurchaseType;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.contextsale.ContextAdData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class InAppPurchaseWindow extends BaseWindow
	implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener
{
    protected ImageView image;
    protected Button btn;

    protected TextView title;
    protected TextView percent;

    protected TextView descr;

    protected TextView btnText;
    protected TextView currCount;

    /**
     * Looked up from imageArtikulId in init and reused as the item shown by the info dialog when
     * the image is tapped; stays null when no artikul matches.
     */
    protected ArtikulData artData;
    
    protected int artikulId;
    protected int masterLevel;

    protected InAppPurchaseData inappData;
    protected IOnCloseInAppListener callback;
    protected InAppPurchaseType purchaseType;

    /**
     * Set by initText: artikulId for PREREQUISITE, inappData.imgArtikulId for ENERGY, and left at
     * 0 for other types.
     */
    protected int imageArtikulId;   //картинка товара

    protected ContextAdData contextAdData;

    /**
     * Store-formatted price text; an empty or null value makes the button fall back to
     * inappData.price.
     */
    protected String skuPrice = "";

    public static void tryOpenInAppPurchaseWindow(final HashMap<String, Object> options)
    {
        // The preloader bubble is hidden again on each path: in onFailed or at the start of the
        // SKU success callback.
        PreloaderBubble.showBubble(true);
        if(!BillingManager.get().isBillingSupported("inapp"))
        {
            Log.e("billing-3.0-manager", "InAppPurchaseWindow_tryOpenInAppPurchaseWindow market isn't supported");
            MessageBox.showMessage(Lang.text("bank.noMarket"));
            InAppPurchaseWindow.onFailed(options);
        }
        else
        {
            if(options.containsKey("inapp_data"))
            {
                InAppPurchaseData data = (InAppPurchaseData)options.get("inapp_data");
                final String productId = data.productId;
                // Queries the store for this single product id as an "inapp" SKU; only the success
                // callback goes on to open the window.
                BillingManager.get().getSkuDetails(new ArrayList<String>(Arrays.asList(data.productId)), "inapp", new BillingHelper.IOnBillingSkuResponse()
                {
                    @Override
                    public void onSkuResponseSuccess(int responseCode, HashMap<String, SkuData> skuListDetails)
                    {
                        PreloaderBubble.showBubble(false);
                        // An empty result leaves sku_price unset, so the window shows the fallback
                        // price.
                        if(skuListDetails.size() > 0)
                            options.put("sku_price", skuListDetails.get(productId).getGooglePrice());

                        // The dialog is posted to the stored activity's UI thread, so it does not
                        // matter which thread delivers the SKU callback.
                        LiquidStorage.getActivity().runOnUiThread(new Runnable(){
                            public void run(){
                                DialogManager.getInstance().showDialog(46, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                            }
                        });
                    }

                    @Override
                    public void onSkuResponseFailure(int errorCode) {
                        InAppPurchaseWindow.onFailed(options);
                    }
                });
            }
            else
            {
                 // Without inapp_data there is no product to offer, so the caller is told the
                 // window closed with false.
                 InAppPurchaseWindow.onFailed(options);
            }
        }
    }

    /**
     * Hides the preloader and reports false through the "callback" entry when present; a null
     * options map is accepted and only hides the preloader.
     */
    private static void onFailed(HashMap<String, Object> options)
    {
        PreloaderBubble.showBubble(false);
        if(options != null && options.containsKey("callback"))
        {
            IOnCloseInAppListener callback = (IOnCloseInAppListener)options.get("callback");
            callback.onCloseWindow(false);
        }
    }

    /**
     * Every params key is optional; keys that are absent leave the fields at their defaults (0,
     * null or the empty skuPrice).
     */
    public InAppPurchaseWindow(Context context, HashMap<String, Object> params)
    {
        super(context, R.layout.dialog_inapp_purchase, false);

        setOnCancelListener(this);
        setOnShowListener(this);

        if (params != null) {
            if (params.containsKey("callback"))
                callback = (IOnCloseInAppListener) params.get("callback");

            if (params.containsKey("artikul_id"))
                artikulId = (Integer) params.get("artikul_id");

            if(params.containsKey("master_level"))
                masterLevel = (Integer)params.get("master_level");

            if (params.containsKey("inapp_data")) {
                inappData = (InAppPurchaseData)params.get("inapp_data");
                // purchaseType is copied from the offer data; initText and onPurchase both branch
                // on it.
                purchaseType = inappData.type;
            }

            if (params.containsKey("sku_price"))
            {
                skuPrice = (String)params.get("sku_price");
            }

             if (params.containsKey("context_ad_data"))
            {
                contextAdData = (ContextAdData)params.get("context_ad_data");
                // A context-ad origin only reveals the diamond marker view here.
                findViewById(R.id.inapp_wnd_diamond).setVisibility(View.VISIBLE);
            }
            
        }
        
        // init must run after the params are read, because initText uses inappData, purchaseType,
        // masterLevel and skuPrice.
        init();
        MiscFuncs.scaleAll(view);
    }

    public void setupWidgets()
    {
        title = (TextView)findViewById(R.id.inapp_wnd_title);
        percent = (TextView)findViewById(R.id.inapp_wnd_text_percent);
        descr = (TextView)findViewById(R.id.inapp_wnd_text_descr);
        btnText = (TextView)findViewById(R.id.inapp_wnd_btn_text);
        currCount = (TextView)findViewById(R.id.inapp_wnd_btn_text_count);
        image = (ImageView)findViewById(R.id.inapp_wnd_btn_image);
        btn = (Button) findViewById(R.id.inapp_wnd_btn);
        // The button and the image share onClick, which tells them apart by view id.
        btn.setOnClickListener(this);
        image.setOnClickListener(this);
    }

    public void setupTypefaces()
    {
        title.setTypeface(MapActivity.fgDemiCond);
        percent.setTypeface(MapActivity.fgDemiCond);
        descr.setTypeface(MapActivity.fgDemiCond);
        btnText.setTypeface(MapActivity.fgDemiCond);
        currCount.setTypeface(MapActivity.fgDemiCond);
    }

    protected void  initText()
    {
        title.setText(Lang.text("inapp.wnd.title"));
        // A sale of 30 is shown as "30%".
        percent.setText(Integer.toString(inappData.sale) + "%");
        // The description key ends with the type's typeID, so each purchase type has its own text.
        String desrc = Lang.text("inapp.wnd.descr" + purchaseType.typeID);
        currCount.setText("");
        switch (purchaseType)
        {
            case PREREQUISITE:
                // The text takes masterLevel*60 as its format argument, e.g. level 3 inserts 180.
                desrc = String.format(desrc, masterLevel*60);
                imageArtikulId = artikulId;
                break;
            case ENERGY:
                imageArtikulId = inappData.imgArtikulId;
                break;
            case SALE:
                currCount.setText(Integer.toString(inappData.currencyValue));
                // SALE shows the currency count instead of an item picture; INVISIBLE keeps the
                // image's space in the layout.
                image.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        descr.setText(desrc);

        // With skuPrice "0,99 €" the button reads the "bank.for" text, a space, then "0,99 €";
        // otherwise the raw price followed by "$" is used.
        if(skuPrice != null && skuPrice.length() > 0)
            btnText.setText(Lang.text("bank.for") + " " + skuPrice);
        else
            btnText.setText(Lang.text("bank.for") + " " + inappData.price + "$");
    }

    private void init()
    {
        initText();

        artData = ArtikulStorage.getArtikul(imageArtikulId);
        // The image is loaded only when an artikul exists for imageArtikulId.
        if (artData != null)
            LoaderImageView.LoaderImageViewToExist(image, artData.getFullFileName());
     }

    protected void onPurchase()
    {
        Log.d("inapp", "InAppPurchaseWindow|onPurchase productId = " + inappData.productId + " price = " + inappData.price + " artId = " + artikulId + " mLevel = " + masterLevel);

        InAppParam param = null;

        // ENERGY and SALE carry no artikul or level; PREREQUISITE passes both, and any other type
        // leaves param null.
        if(purchaseType == InAppPurchaseType.ENERGY)
            param = new InAppParam(purchaseType, 0, 0);
        else if(purchaseType == InAppPurchaseType.PREREQUISITE)
            param = new InAppParam(purchaseType, artikulId, masterLevel);
        else if(purchaseType == InAppPurchaseType.SALE)
            param = new InAppParam(purchaseType, 0, 0);

        // The parameters are registered under the product id before billing starts.
        InAppPurchaseManager.getInstance().addParamForPurchase(inappData.productId, param);

        BillingManager.get().tryPurchaseInApp(inappData.productId, inappData.price);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        if(v.getId() == R.id.inapp_wnd_btn)
        {
            // After the purchase is started the window is cancelled, so onCancel still reports
            // false to the callback.
            onPurchase();
            cancel();
        }
        else if(v.getId() == R.id.inapp_wnd_btn_image)
        {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Opens the item dialog in info-only mode for the artikul whose image is shown.
            params.put("artikul", artData);
            params.put("only_info", true);
            DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Each cancel, including the one after a purchase tap, reports false.
        if (callback != null)
            callback.onCloseWindow(false);

        // Detaching the click, cancel and show listeners stops a closed window from reacting to
        // further events.
        btn.setOnClickListener(null);
        image.setOnClickListener(null);

        setOnCancelListener(null);
        setOnShowListener(null);
    }

	@Override
	public void onShow(DialogInterface dialog)
	{
		// Set once shown, so touches outside the dialog do not dismiss it.
		setCanceledOnTouchOutside(false);
	}
}

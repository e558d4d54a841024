/*
 * A row view for one artikul, inflated from the fair_item layout, showing its pack count, its
 * image and a buy button. Tapping the image opens the item-info dialog in info-only mode on a new
 * dialog layer. The buy button builds a BonusItemInfoDialog whose listener buys one unit through
 * BuyListCommand. The artikul must be set before init runs, because init reads it straight away.
 */
package com.elravo.mmandroid.managers.contextsale;

import android.content.Context;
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
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.UnlockRoomConfirmWindow;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class ItemPack extends LinearLayout
{

	private Button mBuyBtn;
	private ArtikulData artData;
	private ImageView mItemArticulImg;
	private TextView mItemAmount;
	private Context mContext;

	public ItemPack(Context context, ArtikulData artData)
	{
		super(context);
		// Assigned before init, which reads pktCnt and the image file name from it.
		this.artData = artData;
		init(context);
	}

	public void init(Context context)
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view makes the layout's children reachable through findViewById
		// below.
		li.inflate(R.layout.fair_item, this);

		mContext = context;
		
		mItemAmount = (TextView) findViewById(R.id.fair_item_count);
		mItemArticulImg = (ImageView) findViewById(R.id.fair_item_image);
		mBuyBtn = (Button)findViewById(R.id.item_buy_button);
		mBuyBtn.setText(Lang.text("biw.buy"));

		// Shows the artikul's pktCnt, not how many the user holds.
		mItemAmount.setText("" + artData.pktCnt);
		mItemAmount.setTypeface(MapActivity.fgDemiCond);

		LoaderImageView.LoaderImageViewToExist(mItemArticulImg, artData.getFullFileName());
		
		mItemArticulImg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (artData != null)
				{
					HashMap<String, Object> args = new HashMap<String, Object>();
					
					args.put("artikul", artData);
					// Asks the dialog for its info-only form.
					args.put("only_info", true);
					
					// Opens a new layer before enqueueing the dialog with the default enqueue
					// policy, unlike the buy button, which uses the touch policy.
					DialogManager.getInstance().addNewLayer(UnlockRoomConfirmWindow.class.getName());
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, 
							args, 
							DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
					
				}
			}
		});
		
		
		mBuyBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (artData != null)
				{
					HashMap<String, Object> args = new HashMap<String, Object>();

					InventoryData inventoryData = InventoryStorage.getItem(artData.id);
					// "item" is passed only when the inventory holds this artikul.
					if (inventoryData != null) args.put("item", inventoryData);
					
					args.put("artikul", artData);

					args.put("hideRedButton", true);
					
					args.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener()
					{
						@Override
						public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData item)
						{
							// Buys one unit of the artikul the dialog hands back, with the false
							// flag, then reports the buy as handled by returning true.
							BuyCommandData data = new BuyCommandData(item.id, 1, false);
							new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), data, null);
								
							return true;
						}
					});
					
					// The dialog is built here and passed as an object, not opened by a dialog id.
					BonusItemInfoDialog buy_dialog = new BonusItemInfoDialog(mContext, args);
					
					DialogManager.getInstance().showDialog(buy_dialog,
							DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
			}
		});
		
	}
	
}

/*
 * A window that buys a whole set of artikuls in one request. The map passed in is keyed by artikul
 * id and holds the amount needed of each. initContent builds the item row and adds up the price.
 * onBuy checks real money and sends the map to BuyListCommand. A non-null result cancels the
 * window and reports success through the optional callback.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BuyPrerequisiteQuickWindow extends AmuletWindow
{
	private HashMap<Integer, Integer> needItemArtikulCnts = null;
	private int price = 0;
	private boolean oneItem = false;
	private EventMessageWindow.OnBuyCallback buyCallBackFunction;


	public BuyPrerequisiteQuickWindow(Context context, HashMap<Integer, Integer> needItemArtikulCnts,
									  String need_icon_id, boolean oneItem , EventMessageWindow.OnBuyCallback buyCallBack )
	{
		super(context);
		this.needItemArtikulCnts = needItemArtikulCnts;
		this.buyCallBackFunction = buyCallBack;
		this.oneItem = oneItem;
		initContent();
	}

	private void initContent()
	{
		setXButtonVisible(true);

		setTitle(Lang.text("buyAllEvent.header"));

		View wnd = setContent(R.layout.unlock_text);
		final LinearLayout prereqsLayout = (LinearLayout) wnd.findViewById(R.id.prereq_items_layout);

		ArrayList<ArtikulData> artikuls = new ArrayList<ArtikulData>();

		// HashMap order is undefined, so which artikul supplies the header image and the
		// single-item flavour text depends on iteration order. The map needs at least one entry or
		// get(0) throws.
		for (Integer artikulId : needItemArtikulCnts.keySet())
			artikuls.add(ArtikulStorage.getArtikul(artikulId));

		setImage(artikuls.get(0).getFullFileName());

		// At most four entries are displayed and counted. Each adds amount × discounted price,
		// e.g. 2 × 15 + 1 × 40 = 70. Because price is a field that starts at 0, initContent must
		// run only once.
		for (int i = 0; i < artikuls.size() && i < 4; ++i)
		{
			// Only priceType 2 is expected, since price is checked against real money; any other
			// type is just logged and still added in.
			if (artikuls.get(i).priceType != 2)
				Log.e("Error", "Buy Prerequisites: bad price type: artikulId=" + artikuls.get(i).id);

			int needAmount = needItemArtikulCnts.get(artikuls.get(i).id);
			price += needAmount * artikuls.get(i).getPriceWithDiscount();

			ItemOut item = new ItemOut(mContext, artikuls.get(i).getFullFileName(), 0);
			item.setCount(needAmount, R.color.white);
			item.removeCountBkg();
			prereqsLayout.addView(item);
		}

		String msg = Lang.text("biw.flavor_all");
		if (oneItem)
			msg = String.format(Lang.text("biw.flavor"), Lang.text(artikuls.get(0).title));

		((TextView) wnd.findViewById(R.id.unlock_text)).setText(msg);
		((TextView) wnd.findViewById(R.id.price)).setText(Integer.toString(price));

		mBlueButton.setText(Lang.text("biw.buy"));
		mRedButton.setText(Lang.text("orw.closeBtn"));

		mRedButton.setOnClickListener(this);
		mBlueButton.setOnClickListener(this);
	}

	private void onBuy()
	{
		// Not having enough money opens the need-money dialog instead of sending the purchase.
		if (price > UserStorage.getRealMoney())
		{
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			return;
		}

		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("artikuls", needItemArtikulCnts);

		BuyListCommand command = new BuyListCommand();
		command.tryExecute(mContext, options, new BuyListCommand.BuyResult()
		{
			@Override
			public void getBuyResult(HashMap<String, Object> result)
			{
				// A null result is treated as a failed purchase, and the window stays open so the
				// player can retry or close it.
				if (result != null)
				{
					buyResult();
				}
			}
		});
	}

	private void buyResult()
	{
		// The window is cancelled before the callback runs, so the callback acts with the window
		// already closed.
		cancel();

		if (buyCallBackFunction != null)
			buyCallBackFunction.onSuccessBuy();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.bttn_red)
		{
			dismiss();
		}
		else if (v.getId() == R.id.bttn_blue)
		{
			onBuy();
		}
	}
}

/*
 * A dialog offering to unlock an artikul for real money. The artikul is read from the "artikul"
 * key of the map and must be an ArtikulData. Its title, image and priceOpen are shown. The blue
 * button either opens the bank when money is short, or closes the dialog and runs
 * StoreArtikulOpenCommand with the artikul id.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.StoreArtikulOpenCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class BuyItemWindow extends AmuletWindow implements View.OnClickListener
{
	private ArtikulData mItem;

	public BuyItemWindow(Context context, HashMap<String, Object> map)
	{
		super(context);
		MiscFuncs.scaleAll(view);

		mItem = (ArtikulData)map.get("artikul");
		mRedButton.setOnClickListener(this);
		mBlueButton.setOnClickListener(this);
		mBlueButton.setText(Lang.text("uliw.unlock"));
		mRedButton.setText(Lang.text("orw.closeBtn"));

		setTitle(Lang.text(mItem.title));

		View wnd = setContent(R.layout.unlock_text);

		((TextView)wnd.findViewById(R.id.unlock_text)).setText(Lang.text("uliw.flavor"));
		((TextView)wnd.findViewById(R.id.price)).setText(String.valueOf(mItem.priceOpen));

		findViewById(R.id.bttn_close).setOnClickListener(this);

		setImage(mItem.getFullFileName());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.bttn_close:
		case R.id.bttn_red:
			dismiss();
			break;
		case R.id.bttn_blue:
			// The price is compared with real money on the client first. Only when priceOpen is
			// not greater than the balance is the dialog closed and the open command sent, so a
			// price equal to the balance goes ahead.
			if (mItem.priceOpen > UserStorage.getRealMoney()) {
				BankWindow.tryShowBankWindow(null);
			}
			else {
				this.dismiss();

				HashMap<String, Object> options = new HashMap<String, Object>();
				options.put("artikul_id", mItem.id);

				StoreArtikulOpenCommand cmd = new StoreArtikulOpenCommand();
				cmd.execute(LiquidStorage.getCurrentActivity(), options);
			}
			break;
		}

	}

}

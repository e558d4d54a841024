/*
 * A message dialog whose OK button leads to the bank. onOK dismisses this dialog before asking
 * BankWindow to show, so the two are not left open together.
 */
package com.elravo.mmandroid.components;

import android.content.Context;

import com.elravo.mmandroid.data.Lang;

import java.util.HashMap;

public class NeedMoneyWindow extends MessageDialog {
	
	public NeedMoneyWindow(Context context, HashMap<String, Object> params) {
		super(context, params);
	}
	
	@Override
	protected void prepare() {
		title = Lang.text("nmw.header");
		message = Lang.text("srv_error_buy_need_money");
		ok = Lang.text("emw.toBank");
		cancel = Lang.text("orw.closeBtn");
	}
	
	@Override
	protected void onOK() {
		dismiss();
		BankWindow.tryShowBankWindow(null);
	}
}

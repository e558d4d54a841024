/*
 * Shows a promotional dialog that offers two routes: opening a store listing through a market URI,
 * or opening the bank window with a GetJar flag. The constructor inflates and scales the layout,
 * fills localized text into the widgets that setupWidgets looks up, and loads the background
 * bitmap. Clicks on the close button, the store button and the bank button all arrive in onClick,
 * which dispatches by view id.
 */
package com.elravo.mmandroid.integration.getjar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.fzmobile.R;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public final class GetJarAdsWindow extends BaseWindow {

	private TextView title, logo1, logo2, descr, btnTextGj, btnTextBank;
	private Button closeBtn;
	private FrameLayout btnGj, btnBank;
	
	public GetJarAdsWindow(final Context context, HashMap<String, Object> params) {
		super(context, R.layout.wnd_get_jar_ads, false);
		MiscFuncs.scaleAll(view);
		// setupText dereferences every widget field, so setupWidgets must already have populated
		// them before this point or a NullPointerException follows.
		setupText();
		// The background comes from a downloadable asset path rather than a packaged drawable and
		// is applied to the getjar_wnd_bkg view.
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.getjar_wnd_bkg), "gfx/drawable_resources_mobile/getjar_wnd_bkg.png");
	}
	
	/**
	 * Looks up each text view, the close button and both clickable frame layouts by id, and
	 * registers this window as their click listener so that all three reach onClick.
	 */
	public void setupWidgets(){
		title = (TextView) findViewById(R.id.tv_title);
		logo1 = (TextView) findViewById(R.id.tv_logo1);
		logo2 = (TextView) findViewById(R.id.tv_logo2);
		descr = (TextView) findViewById(R.id.tv_descr);
		btnTextGj = (TextView) findViewById(R.id.tv_btn_text_gj);
		btnTextBank = (TextView) findViewById(R.id.tv_btn_text_bank);
		closeBtn = (Button) findViewById(R.id.close_btn);
		btnGj = (FrameLayout) findViewById(R.id.btn_gj);
		btnBank = (FrameLayout) findViewById(R.id.btn_bank);
		closeBtn.setOnClickListener(this);
		btnGj.setOnClickListener(this);
		btnBank.setOnClickListener(this);
	}

	/**
	 * All six text views and the close button share MapActivity's medium condensed face; the two
	 * frame layouts carry no text of their own.
	 */
	@Override
	public void setupTypefaces() {
		title.setTypeface(MapActivity.fgMediumCond);
		logo1.setTypeface(MapActivity.fgMediumCond);
		logo2.setTypeface(MapActivity.fgMediumCond);
		descr.setTypeface(MapActivity.fgMediumCond);
		btnTextGj.setTypeface(MapActivity.fgMediumCond);
		btnTextBank.setTypeface(MapActivity.fgMediumCond);
		closeBtn.setTypeface(MapActivity.fgMediumCond);
	}

	private void setupText() {
		title.setText(Lang.text("getjar.wnd.title"));
		logo1.setText(Lang.text("getjar.wnd.logo1"));
		logo2.setText(Lang.text("getjar.wnd.logo2"));
		descr.setText(Lang.text("getjar.wnd.descr"));
		btnTextGj.setText(Lang.text("getjar.wnd.btn.gj"));
		btnTextBank.setText(Lang.text("getjar.wnd.btn.bank"));
		closeBtn.setText(Lang.text("mw.close"));
	}
	
	/**
	 * Starts an ACTION_VIEW intent for a market URI from the activity held by LiquidStorage; this
	 * dialog is not cancelled and stays open behind the store.
	 */
	private void toTheMarket(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.beltetor.rewards"));
		LiquidStorage.getActivity().startActivity(intent); 
	}
	
	/**
	 * Builds a fresh options map on each call with get_jar set to true and hands it to
	 * BankWindow.tryShowBankWindow; this dialog is not cancelled here either.
	 */
	private void toTheBank(){
		HashMap<String, Object> options = new HashMap<String, Object>(); 
		options.put("get_jar", true);
		BankWindow.tryShowBankWindow(options);
	}
	
	@Override
	public void onClick(View v) {
		// super.onClick runs first for every click; any id other than the three below falls
		// through with no action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.close_btn:
			cancel();
			break;
		case R.id.btn_gj:
			toTheMarket();
			break;
		case R.id.btn_bank:
			toTheBank();
			break;
		}
	}
}

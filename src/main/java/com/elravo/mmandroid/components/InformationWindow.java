/*
 * Builds a four-tab information dialog that shows news from a blog address, and a help page, terms
 * and privacy pages from bundled HTML assets, all in one shared WebView. setupWidgets binds and
 * localizes the views, and these must be bound before the constructor calls switchTab(0).
 * switchTab restyles the tab strip and passes the tab index to setContent, which picks the page
 * and toggles the support and more-games views. The WebViewClient shows a loading label while a
 * page loads and reveals the WebView when it finishes; tapped links are sent out through an
 * ACTION_VIEW intent. A more-games controller fills a list and reports failure back through the
 * delegate callbacks.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.integration.moregames.MoreGamesController;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.SystemStatisticManager;
import com.elravo.mmandroid.utils.MiscFuncs;

public class InformationWindow extends BaseWindow implements MoreGamesController.MoreGamesDelegate {

	public static final String URL_PRIVACY = "http://www.publisher.example/legal/privacy";
	
	/**
	 * TAB_COUNT sizes mTabs and bounds the loops over it, and TAB_NAMES holds one Lang key per tab
	 * index in the same order.
	 */
	private static int TAB_COUNT = 4;
	//@formatter:off
	private static String[] TAB_NAMES = {
		"messages.tab.news",
		"messages.tab.faq",
		"messages.tab.terms",
		"messages.tab.privacy"
	};
	//@formatter:on
	
	private int currentTabId = -1;
	
	private TextView mTitle;
	private TextView[] mTabs;
	private WebView mWebContent;
	private TextView mLoadingText;
	private ListView mMoreGamesList;
	private TextView mSupportText;
	
	public InformationWindow(Context ctx) {
		super(ctx, R.layout.dialog_information, true);

		MiscFuncs.scaleAll(view);
		
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.information_window_bg), "gfx/drawable_resources/information_window_bg.jpg");

		// Opens the news tab first; switchTab dereferences mTabs and mWebContent, so setupWidgets
		// must already have bound them.
		switchTab(0);
		
		initMoreGames();
	}
	
	/**
	 * The controller gets this window as its delegate, so a failed updateMoreGames reaches
	 * onFailure; its adapter drives mMoreGamesList, which is drawn with no dividers.
	 */
	private void initMoreGames() {
		MoreGamesController mController = new MoreGamesController(LiquidStorage.getCurrentActivity());
		mController.setDelegate(this);
		
		mMoreGamesList.setAdapter(mController.getAdapter());
		mMoreGamesList.setDivider(null);
		mMoreGamesList.setDividerHeight(0);
		
		mController.updateMoreGames();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Maps the four tab view ids to indices 0 to 3, the same indices used by mTabs and
		// setContent.
		final int viewId = v.getId();
		if (viewId == R.id.information_tab_1) {
			switchTab(0);
		} else if (viewId == R.id.information_tab_2) {
			switchTab(1);
		} else if (viewId == R.id.information_tab_3) {
			switchTab(2);
		} else if (viewId == R.id.information_tab_4) {
			switchTab(3);
		}

	}
	
	private void showPrivacy() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(URL_PRIVACY));
		LiquidStorage.getActivity().startActivity(i);
	}
	
	/**
	 * currentTabId of -1 means no tab is active yet, so on the first call nothing is reset; later
	 * calls return the old tab to the normal background. Tab 0 uses its own active drawable and
	 * tabs 1 to 3 share the second one.
	 */
	private void switchTab(final int tabId) {
		if (currentTabId != -1) {
			mTabs[currentTabId].setBackgroundResource(R.drawable.tab_information_normal);
		}
		currentTabId = tabId;
		
		if (currentTabId == 0) {
			mTabs[currentTabId].setBackgroundResource(R.drawable.tab_information_active);
		} else {
			mTabs[currentTabId].setBackgroundResource(R.drawable.tab_information_active2);
		}
		
		setContent(tabId);
	}

	/**
	 * Each switch hides the WebView until onPageFinished shows it again, so the previous tab's
	 * page is not left visible while the new one loads. The support ID text appears only on tab 0,
	 * and the more-games list is hidden for every tab here.
	 */
	private void setContent(int tabId) {
		mWebContent.setVisibility(View.INVISIBLE);
		if (tabId == 0) {
			mSupportText.setVisibility(View.VISIBLE);
		} else {
			mSupportText.setVisibility(View.GONE);
		}

		mMoreGamesList.setVisibility(View.INVISIBLE);
		if (tabId == 0) {
			//NEWS
			mWebContent.loadUrl(NetworkProtocol.getBlogUrl());
		} else if (tabId == 1) {
			//FAQ
			mMoreGamesList.setVisibility(View.INVISIBLE);
			// The FAQ language comes from SystemStatisticManager, while terms and privacy use
			// Lang.getLocale(). Only "ru" is kept and any other code becomes "en", so "de" loads
			// mm_help_en.html.
			String langCode = SystemStatisticManager.getLang();
			if (!langCode.equals("ru")) {
				langCode = "en";
			}
			String url = "file:///android_asset/html/mm_help_%1$s.html";
			url = String.format(url, langCode);
			mWebContent.loadUrl(url);
		} else if (tabId == 2) {
			//TERMS AND CONDITIONS
			if (Lang.getLocale().equals("ru")) {
				mWebContent.loadUrl("file:///android_asset/html/terms_ru.html");
			} else {
				mWebContent.loadUrl("file:///android_asset/html/terms_en.html");
			}
		} else if (tabId == 3) {
			//PRIVACY POLICY
			if (Lang.getLocale().equals("ru")) {
				mWebContent.loadUrl("file:///android_asset/html/privacy_ru.html");
			} else {
				mWebContent.loadUrl("file:///android_asset/html/privacy_en.html");
			}
		}
	}

	@Override
	public void onSuccess() {
		
	}

	/**
	 * The failure message reuses the loading label instead of a separate view.
	 */
	@Override
	public void onFailure() {
		mMoreGamesList.setVisibility(View.INVISIBLE);
		mLoadingText.setText(Lang.text("more_games.failure"));
	}

	@Override
	public void setupWidgets() {
		mTitle = (TextView)findViewById(R.id.window_title);
		mTitle.setText(Lang.text("inf_window.title"));
		
		Button mBtnClose = (Button)findViewById(R.id.bttn_close);
		mBtnClose.setOnClickListener(this);
		
		mWebContent = (WebView)findViewById(R.id.web_content);
		// Colour 0 is fully transparent, so the window background shows behind pages.
		mWebContent.setBackgroundColor(0);
		
		mWebContent.getSettings().setJavaScriptEnabled(true);
		mWebContent.getSettings().setLoadsImagesAutomatically(true);
		mWebContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is offered to an external viewer; if starting that activity throws,
                // the page is loaded inside this WebView instead.
                try {
				    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    view.getContext().startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mWebContent.loadUrl(url);
                }
				// Returning true tells the WebView the URL was handled here, so it does not
				// navigate on its own.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// The loading label is shown for each page load and hidden again in
				// onPageFinished.
				mLoadingText.setText(Lang.text("info_wnd.loading_label"));
				mLoadingText.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				
				// The loading label and the WebView swap places, the reverse of what setContent
				// and onPageStarted set.
				mLoadingText.setVisibility(View.INVISIBLE);
				mWebContent.setVisibility(View.VISIBLE);
			}
		});
		
		mLoadingText = (TextView)findViewById(R.id.txt_web_loading);
		
		mTabs = new TextView[TAB_COUNT];
		mTabs[0] = (TextView)findViewById(R.id.information_tab_1);
		mTabs[1] = (TextView)findViewById(R.id.information_tab_2);
		mTabs[2] = (TextView)findViewById(R.id.information_tab_3);
		mTabs[3] = (TextView)findViewById(R.id.information_tab_4);
		for (int i = 0; i < TAB_COUNT; ++i) {
			mTabs[i].setText(Lang.text(TAB_NAMES[i]));
			
			// Only the fourth tab's label is split on "-": "A-B" becomes "A" and "B" on two lines
			// at 18 px, one part stays at 20 px, and three or more parts keep the whole text at 20
			// px.
			if (i == 3) {
				String name = Lang.text(TAB_NAMES[i]);
				mTabs[i].setText(name);
				mTabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 20F);

				String[] parts = name.split("-");
				if (parts.length == 1) {
					mTabs[i].setText(parts[0]);
					mTabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 20F);
				} else if (parts.length == 2) {
					mTabs[i].setText(parts[0] + "\n" + parts[1]);
					mTabs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 18F);
				}
			}
			
			mTabs[i].setOnClickListener(this);
		}
		
		mMoreGamesList = (ListView)findViewById(R.id.moregames_listview);

		mSupportText = (TextView)findViewById(R.id.txt_support);
		String supportId = Lang.text("info_wnd.support_id");
		// An empty localized string falls back to a built-in format whose %1$s slot takes the
		// device ID.
		if (supportId.length() == 0) {
			supportId = "Support ID: %1$s";
		}
		
		// Shows the first 19 characters of the device GUID, or an empty string when there is no
		// GUID.
		final String s = DeviceUuidFactory.getDeviceGuid() == null ? "" : DeviceUuidFactory.getDeviceGuid().substring(0, 19);
		mSupportText.setText(String.format(supportId, s));
	}

	@Override
	public void setupTypefaces() {
		mTitle.setTypeface(MapActivity.fgDemiCond);
		for (int i = 0; i < TAB_COUNT; ++i) {
			mTabs[i].setTypeface(MapActivity.fgMediumCond);
		}
		mLoadingText.setTypeface(MapActivity.fgMediumCond);
	}
	
}

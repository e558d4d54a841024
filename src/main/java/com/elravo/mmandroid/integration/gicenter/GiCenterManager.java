/*
 * Keeps one lazily built page view over the map activity's root layout and tracks whether it is
 * showing. showGIPage does its work on the UI thread, so it may be called from any thread. It
 * builds the view once, attaches it only when it has no parent, and shows the page for the given
 * location. clearMapPage drops the view so the next show builds one against the new activity.
 * saveLevel and savePurchase write strings through IoUtils under the current activity and do
 * nothing when there is none.
 */
package com.elravo.mmandroid.integration.gicenter;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.FzView;
import com.elravo.fzmobile.util.IoUtils;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.Version;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the publisher's GI center over the map in its own web view and keeps the player's level
 * and last purchase for it. The back key closes it.
 */
public class GiCenterManager {
	private static GiCenterManager instance = null;
	/**
	 * Volatile because showGIPage's runnable sets it on the UI thread while isShow may read it
	 * from another thread.
	 */
	private static volatile boolean show = false;

	private FzView fzView = null;

	public static GiCenterManager getInstance() {
		if (instance == null) {
			instance = new GiCenterManager();
		}
		return instance;
	}

	public static boolean isEnable() {
		return Version.isUseGICenter;
	}

	public static boolean isShow() {
		return show;
	}

	public FzView getFzView() {
		return fzView;
	}

	public void showGIPage(final Constants.Location location) {
		final MapActivity activity = LiquidStorage.getMapActivity();
		if (!isEnable() || activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fzView == null) {
					fzView = new FzView(activity);
					fzView.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Only the release of the back key closes the page; the press is not
							// consumed and stays with other handlers.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
								hideGIPage();
								return true;
							}
							return false;
						}
					});
				}
				// A view still attached from an earlier show is reused as it is, since adding a
				// view that already has a parent throws.
				if (fzView.getParent() == null) {
					((ViewGroup) activity.findViewById(R.id.root)).addView(fzView,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				fzView.showPage(location);
				// The view needs focus so that its key listener receives the back key.
				fzView.requestFocus();
				show = true;
			}
		});
	}

	private void hideGIPage() {
		if (fzView != null && fzView.getParent() != null) {
			((ViewGroup) fzView.getParent()).removeView(fzView);
		}
		show = false;
	}

	/**
	 * A new map activity shows the page on its own layout; its windows open until then.
	 */
	public void clearMapPage() {
		fzView = null;
		show = false;
	}

	public void saveLevel() {
		if (LiquidStorage.getCurrentActivity() != null) {
			IoUtils.putString(LiquidStorage.getCurrentActivity(), "level", String.valueOf(UserStorage.getLevel()));
		}
	}

	public void savePurchase(String product, double price, boolean gems, int received) {
		if (LiquidStorage.getCurrentActivity() == null) {
			return;
		}
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("product", product);
			purchase.put("price", price);
			purchase.put("gems", gems);
			purchase.put("received", received);
			IoUtils.putString(LiquidStorage.getCurrentActivity(), "purchase", purchase.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

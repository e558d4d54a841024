package com.elravo.mmandroid.initializers.miniactions;

import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;

/**
 * Keeps the mini-actions panel of the map screen and shows or hides it with the other map panels.
 */
public class InitMiniActionsPanel {

	private static InitMiniActionsPanel mInstance = null;

	private View panel = null;

	/**
	 * Only the first call on each map activity looks the panel up; later calls do nothing.
	 */
	public static void init() {
		if (mInstance == null || mInstance.panel != LiquidStorage.getActivity().findViewById(R.id.miniaction_panel)) {
			mInstance = new InitMiniActionsPanel();
			mInstance.panel = LiquidStorage.getActivity().findViewById(R.id.miniaction_panel);
		}
	}

	public static void showMiniActionPanel(boolean on) {
		mInstance.panel.setVisibility(on ? View.VISIBLE : View.GONE);
	}
}

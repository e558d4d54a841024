/*
 * Shows the boss-wall event dialog. Its labels come either from fixed language keys or from an
 * EventMessageData title and message, and it loads a downloadable background. It has one battle
 * button. Pressing it closes the dialog. If the player has social info, it switches the tutorial
 * into boss-wall mode, opens the boss battle window and advances the map tutorial; if not, it
 * shows the registration dialog instead.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class EventMessageWindowBossWall  extends BaseWindow{

	private TextView title;
	private TextView logo, descr1, descr2, descr3;
	private TextView btnTextBattle;
	private FrameLayout btnBattle;

	private EventMessageData eMData;


	public EventMessageWindowBossWall(Context context, EventMessageData eMData) {
		super(context, R.layout.dialog_event_bosswall, false);

		MiscFuncs.scaleAll(view);

		this.eMData = eMData;
		// eMData must be stored before this call because setupText branches on it. The TextView
		// fields it writes to must already be assigned by setupWidgets.
		setupText();

		View layout = this.findViewById(R.id.window_bkg);
		LoaderImageView.loadDownloadableBitmapToUi(layout, "gfx/drawable_resources/event_bosswall_bkg.png");
	}

	@Override
	public void setupWidgets() {
		title = (TextView) findViewById(R.id.title);
		logo = (TextView) findViewById(R.id.content_text_1);
		descr1 = (TextView) findViewById(R.id.content_text_2);
		descr2 = (TextView) findViewById(R.id.content_text_3);
		descr3 = (TextView) findViewById(R.id.content_text_4);
		btnTextBattle = (TextView) findViewById(R.id.enter_battle_text);

		btnBattle = (FrameLayout) findViewById(R.id.enter_battle);
		btnBattle.setOnClickListener(this);

	}

	@Override
	public void setupTypefaces() {

		title.setTypeface(MapActivity.fgMediumCond);
		logo.setTypeface(MapActivity.fgMediumCond);
		descr1.setTypeface(MapActivity.fgMediumCond);
		descr2.setTypeface(MapActivity.fgMediumCond);
		descr3.setTypeface(MapActivity.fgMediumCond);
		btnTextBattle.setTypeface(MapActivity.fgMediumCond);

	}

	/**
	 * With no event data, all five labels get fixed "getjar" keys, and descr1 and descr3 share one
	 * key. With data, title and logo both show the event title, descr2 shows the message, and
	 * descr1 and descr3 are set to GONE, so they take no layout space.
	 */
	private void setupText(){

		if (eMData == null) {
			title.setText(Lang.text("getjar.wnd.title"));
			logo.setText(Lang.text("getjar.wnd.logo1"));
			descr1.setText(Lang.text("getjar.wnd.logo2"));
			descr2.setText(Lang.text("getjar.wnd.descr"));
			descr3.setText(Lang.text("getjar.wnd.logo2"));
		} else {
			title.setText(Lang.text(eMData.title));
			logo.setText(Lang.text(eMData.title));
			descr1.setVisibility(View.GONE);
			descr2.setText(Lang.text(eMData.message));
			descr3.setVisibility(View.GONE);

		}

		// The battle button label is set in both branches.
		btnTextBattle.setText(Lang.text("bossEventwnd_3"));
	}

	@Override
	public void onClick(View v) {
		// The base handler runs first. Only the battle button has extra handling here.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.enter_battle:
				startTuror();
				break;
		}
	}

	private void startTuror(){
		// The dialog is cancelled before the registration check, so it closes even when the player
		// is sent to the register dialog.
		cancel();

		if (checkUserRegister()) {
			TutorialManager.setBossWallTutorial();

			BossUtils.showBossBattleWindow(BossData.BossStorage.get().getData(2), null, null);

			// The tutorial overlay is attached to the current activity's root view after the
			// battle window has been requested.
			TutorialManager.getInstance().init((ViewGroup) LiquidStorage.getActivity().findViewById(R.id.root));
			// The activity is subscribed before the dispatch on the next line, so it is a listener
			// when TUTORIAL_NEXT_STEP_MAP fires.
			GameEvents.addListener(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP, LiquidStorage.getActivity());
			GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_NEXT_STEP_MAP);
		}

	}

	/**
	 * Returns true only when FriendStorage.mySocialInfo is set. Otherwise it posts the
	 * registration dialog (mode 1) to the UI thread and returns false at once, without waiting for
	 * the dialog.
	 */
	public static boolean checkUserRegister() {
		if (FriendStorage.mySocialInfo == null) {
			final HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("mode", 1);
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER,
							options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
			});
			return false;
		}
		return true;
	}
}

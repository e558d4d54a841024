/*
 * Shows or hides a pause overlay in a room while game dialogs open and close, and drives the room
 * timer to match. startProcessInRoom records how many dialogs are already open and subscribes to
 * DIALOG_SHOW and DIALOG_HIDE. stopProcessInRoom unsubscribes, hides the overlay and resets
 * pauseMode. A single lazily created instance holds the state. The block flag lets
 * makePauseInvisible keep the overlay hidden for the next call that reaches it.
 */
package com.elravo.mmandroid.managers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.roomui.RoomItemFindList;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;

/**
 * Block screen when some dialogs are opened
 *
 */
public class PauseScreenBlockManager implements IGameEvent{

	private static PauseScreenBlockManager _instance = null;
	
	// in pause mode, you need to press to continue
	private boolean pauseMode = false;
	
	// block or unblock screen
	private boolean block = true;
	
	// how much dialogs opened
	private int dialogs = 0;
	
	private PauseScreenBlockManager() {
		
	}
	public static PauseScreenBlockManager getInstance(){
		if (_instance == null) {
			_instance = new PauseScreenBlockManager();
		}
		return _instance;
	}
	
	public void startProcessInRoom(){
		// Dialogs already open when the room starts become the baseline, so they do not hold the
		// overlay up.
		dialogs = DialogManager.getInstance().getOpenDialogCount();
		pauseMode = false;
		GameEvents.addListener(GameEvents.Events.DIALOG_SHOW, this);
		GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, this);
	}
	public void stopProcessInRoom(){
		GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, this);
		GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, this);
		// This does nothing outside a room; the explicit startTimeRoom(false) below runs
		// afterwards, so its argument is the last one the timer receives.
		setVisiblePause(false);
		RoomItemFindList rList = GameObjectManager.get().getRoomGameObj().roomItemFindList;
		if (rList != null) {
			rList.startTimeRoom(false);
		}
		pauseMode = false;
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
	
		if (eventType == GameEvents.Events.DIALOG_SHOW) {
			setVisiblePause(true);
		}
		else if (eventType == GameEvents.Events.DIALOG_HIDE) {
			setVisiblePause(false);
		}
	}
	
	private void setVisiblePause(boolean flag){
		setVisiblePause(flag, null);
	}

	/**
	 * Make pause invisible. Need for terminate room and other case then we don't need to show swith pause text
	 */
	public void makePauseInvisible(){
		this.block = false;
	}
	
	private void setVisiblePause(boolean flag, View.OnClickListener onClick){
        if (!LiquidStorage.isOnRoom()) return;

        // A show always proceeds, while a hide proceeds only at or below the baseline; e.g. with
        // baseline 0, a hide seen while one dialog is still counted open leaves the overlay up,
        // and a hide at count 0 removes it.
        if (DialogManager.getInstance().getOpenDialogCount() <= dialogs || flag) {
			// Pause
			if (LiquidStorage.getCurrentActivity() == null)
				return;

			// an unblocked pause stays hidden only for this call
			int visibility = (flag && block) ? View.VISIBLE : View.GONE;
			// The flag is reset before the view checks, so one makePauseInvisible call affects
			// only this pass.
			block = true;

			RoomItemFindList rList = GameObjectManager.get()
					.getRoomGameObj().roomItemFindList;

			ViewGroup pause_blocker = (ViewGroup) LiquidStorage
					.getCurrentActivity().findViewById(R.id.pause_blocker);
			// If the blocker view or the item list is missing, nothing changes, including
			// pauseMode.
			if (pause_blocker != null && rList != null) {
				pauseMode = flag;
				// The timer argument is always the inverse of the pause flag.
				rList.startTimeRoom(!flag);
				// Event-driven calls pass null here, which clears any click handler left by
				// switchPauseMode.
				pause_blocker.setOnClickListener(onClick);
				TextView tv = (TextView) pause_blocker
						.findViewById(R.id.text_pause);
				if (tv != null) {
					tv.setText(Lang.text("room.pause"));
				}
				// pauseMode is set before this, so it can be true while the overlay is GONE when
				// block was false.
				pause_blocker.setVisibility(visibility);
			}
		}
	}
	
	public void switchPauseMode(View.OnClickListener onClick){
		// The toggle depends on pauseMode, which stays unchanged when the checks in
		// setVisiblePause stop early; in that case, a repeated toggle asks for the same state.
		setVisiblePause(!pauseMode, onClick);
	}
	
	public boolean isPaused(){
		return pauseMode;
	}
}

/*
 * Shows a room countdown and ends the room when it runs out. startTimeRoom subscribes to the
 * per-second timer event only when the game is not paused, neither listed tool is in use and no
 * tutorial runs. Each event posts a UI update that shows tick, refreshes the main room timer,
 * fires TIMER_IN_ROOM_COMPLETE once tick reaches zero, and then decrements tick. setRepeatTimeRoom
 * sets the starting value, and setTimeDelayRoom sets how much each event subtracts.
 */
package com.elravo.mmandroid.components.roomui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.PauseScreenBlockManager;
import com.elravo.mmandroid.ui.widgets.InstrumentAction;
import com.elravo.mmandroid.utils.MiscFuncs;

public class RoomTimer extends RelativeLayout implements IGameEvent {

	private TextView timer;
	private ImageView timerBkg;
	
	private boolean work_timer 	=  true;
	/**
	 * The constructor value is replaced by init or setRepeatTimeRoom before the count starts.
	 */
	private float tick 			= 220;
	private float delay 		= 1;
	
	
	public RoomTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.room_timer, this);
		timer = (TextView) findViewById(R.id.room_find_list_timer);
		timerBkg = (ImageView) findViewById(R.id.room_find_list_timer_bkg);
		timer.setText("0"+" "+"0"+"  "+"0"+" "+"0");
	}
	
	public void init() {
		work_timer = true;
		tick = 20;
		delay = 1;
	}
	
	
	public void setTimerBkg(boolean isRed) {
		timerBkg.setImageResource(isRed ? R.drawable.room_timer_bkg_red : R.drawable.room_timer_bkg_blue);
	}
	
	public void setRepeatTimeRoom ( int rep) {
		timer.setText (MiscFuncs.getTime2String (rep));
		tick = rep;
	}
	
	public int getCurrentCountRepeatTimeRoom ( ) {
		return (int) (tick);
	}
	
	public void setTimeDelayRoom ( float delay) {
		// The argument is scaled by 0.001, and each event subtracts 1/delay. For example, 500
		// becomes 0.5 and removes 2 per event, while 1000 removes 1.
		this.delay = 0.001f * delay;
	}
	
	public void startTimeRoom(boolean start) {
		if (start) {
			// If any of these conditions holds, the start request is dropped silently and no
			// listener is added.
			if (!PauseScreenBlockManager.getInstance().isPaused() && !InstrumentAction.usingNow.contains (4869) && !InstrumentAction.usingNow.contains (10064) && !TutorialManager.getInstance().inTutorial()) {
				GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
			}
		} else {
			GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		}
	}
	
	
	private void finishRoomByTimer() {
		// With work_timer false, later events return without updating the display.
		work_timer = false;
		startTimeRoom(false);
		GameEvents.dispatchEvent(GameEvents.Events.TIMER_IN_ROOM_COMPLETE);
	}
	
	
	
	public void clearAll () {
		// After this call, timer is null, and both onGameEvent and its runnable check for that.
		timer = null;
		timerBkg.setBackgroundResource(0);
		timerBkg = null;
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType.equals(GameEvents.Events.UPDATE_SECOND_TIMER)) {
			
			if (!work_timer || timer == null) return;
			
			// The update is posted to the timer view so the text change runs on that view's UI
			// thread.
			timer.post(new Runnable() {
				public void run() {
					if (timer != null) timer.setText (MiscFuncs.getTime2String ((int)tick));
					
					RoomContainer.updateMainRoomTimer();
					// The display is updated before this check. With tick 1 and delay 1, one event
					// shows 1 and leaves tick at 0, and the next event shows 0 and finishes the
					// room.
					if (tick <= 0) {
						finishRoomByTimer();
					}
					
					tick -= 1f / delay;
				}});
		}
			
		
	}

}

/*
 * Counts down in one-second steps driven by the game's UPDATE_SECOND_TIMER event. It fires
 * onTimeOut each time the countdown reaches zero and onTimeEnd when the repeats run out. Each
 * constructor registers the timer at once, so it ticks unless created paused. stop() unregisters
 * it, while pause() and start() only toggle whether ticks are counted.
 */
package com.elravo.mmandroid.utils;

import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;

public class Timer implements IGameEvent {
    private long _delay = 1000;
    private int _repeatCount = 1;
    /**
     * Remaining milliseconds of the current period; each unpaused tick subtracts 1000.
     */
    private long _curTime = 1000;

    private boolean _onPause = false;

    private OnTimerTimeOutListener _doThis = null;

    public interface OnTimerTimeOutListener {
        public abstract void onTimeOut(int repeat);

        public abstract void onTimeEnd(int rep);
    }

    /**
     * Defaults to one one-second period with no listener, so the first unpaused tick just
     * unregisters it.
     */
    public Timer() {
        GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    }

    public Timer(int repeatCount, boolean onPause, OnTimerTimeOutListener doThis) {
        this._repeatCount = repeatCount;
        this._onPause = onPause;
        if (doThis != null)
            this._doThis = doThis;
        GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    }

    public Timer(long delay, int repeatCount, boolean onPause, OnTimerTimeOutListener doThis) {
        this._delay = delay;
        this._curTime = delay;
        this._repeatCount = repeatCount;
        this._onPause = onPause;
        if (doThis != null)
            this._doThis = doThis;
        GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    }

    public void stop() {
        GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    }

    public void pause() {
        this._onPause = true;
    }

    public void start() {
        this._onPause = false;
    }

    public void reset() {
        this._curTime = this._delay;
    }

    public int getRepeatCount() {
        return _repeatCount;
    }

    public void setRepeatCount(int _repeatCount) {
        this._repeatCount = _repeatCount;
    }

    public long getCurTime() {
        return _curTime;
    }

    public void setCurTime(long _curTime) {
        this._curTime = _curTime;
    }

    public long getDelay() {
        return _delay;
    }

    /**
     * Takes effect only at the next reset; the running countdown keeps its current value.
     */
    public void setDelay(long new_delay) {
        this._delay = new_delay;
    }

    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        if (!this._onPause) {
            this._curTime -= 1000;
            // This needs an exact zero, so the delay must be a multiple of 1000: a delay of 2500
            // goes 1500, 500, -500 and never fires.
            if (_curTime == 0) {
                this._repeatCount--;
                if (this._doThis != null)
                    this._doThis.onTimeOut(_repeatCount);
            }
            // Example: with delay 3000 and repeat 2, the third tick calls onTimeOut(1) and resets.
            // The sixth tick calls onTimeOut(0), then onTimeEnd(0), and unregisters. A repeat
            // count already at zero ends on the first unpaused tick.
            if (this._repeatCount <= 0) {
                if (this._doThis != null)
                    this._doThis.onTimeEnd(0);
                this.stop();
            } else if (_curTime == 0)
                this.reset();
        }

    }

}

/*
 * Counts a player's right clicks toward staged progress, with each stage's length, step and
 * allowed pause between clicks taken from a ClickCounterSettings copy. beginClickCount must be
 * called first: it stores the listener and settings, then drops back to stage 0. Each
 * countProperClick adds the step, fires the listener and advances the stage when the stage fills,
 * then restarts the timer. countImproperClick and the timer's timeout callback both lead to
 * _resetProgress, which returns to stage 0 and reloads the stage-0 rates.
 */
package com.elravo.mmandroid.components.clickcount;

import android.util.Log;

import com.elravo.mmandroid.utils.Timer;

/**
 * Class for adding simple click counter functionality for any gameplay
 * ClickCounter has 3 main functions:
 * 1. Count Right clicks and Wrong clicks separately.
 * 2. On 1 wrong click break proper Progress
 * 3. On Every Proper Counting - Advance Progress
 * (!) Manager will be initialised with some initial settings,
 * that will progress depending on current stage.
 * (!) If set timer on this manager, it will reset progress on some stage
 * when time of response from user is too long
 */
public class ClickCounter {
    public interface OnStageCompleteListener{
        public boolean onStageCompleteFunc();
    }
    public OnStageCompleteListener _onStageComplete = null;
    
    /**
     * Used as the timer's delay when the timer is built; _updateRatesForStage later overwrites it
     * from the settings.
     */
    private long _properClickWaitingTimeout = 5000; // in Milliseconds
    
    private ClickCounterSettings _settings = new ClickCounterSettings();
    private long _stageProgress = 0;
    private long _currentStage = 0;
    private long _progressStep = 0;
    private long _progressStageLength = 0;
    private Timer _clickTimer = null;
    
    public ClickCounter() {
        Timer.OnTimerTimeOutListener timeOutFunc = new Timer.OnTimerTimeOutListener() {
            @Override
            public void onTimeOut(int remainingTimeInSecs) {
                // A pause longer than the current timeout sends the counter back to stage 0.
                _resetProgress();
            }
            @Override
            public void onTimeEnd(int reminingTimeInSecs) {
            }
        };
        _clickTimer = new Timer(_properClickWaitingTimeout, 1, true, timeOutFunc);
    }
    
    public void stopTimer() {
        _clickTimer.stop();
    }
    
    public void beginClickCount(ClickCounterSettings settings, OnStageCompleteListener onStageComplete) {
        // A null listener keeps whichever listener was set before.
        if (onStageComplete != null) _onStageComplete = onStageComplete;
        _fillSettings(settings);
        _resetProgress();
    }
    
    public boolean countProperClick() {
        boolean isThisClickStageLast = false;
        // Stage 0 with the defaults has length 3 and step 1, so the third proper click reaches 3
        // and completes the stage.
        _stageProgress += _progressStep;
        
        if (_stageProgress >=_progressStageLength) {
            Log.d("ClickCounter|countProperClick()", "Stage \u2116 " + _currentStage 
                                                    + "  wait  timeout = " + _properClickWaitingTimeout);
            if (_onStageComplete != null)_onStageComplete.onStageCompleteFunc();
            _stepNextStage();
            isThisClickStageLast = true;
        }
        // The restart comes after any stage change, so the timer gets the new stage's timeout.
        _restartTimer();
        return isThisClickStageLast;
    }
    
    public void countImproperClick() {
        if (_settings.improperClickBreakProgress == true) {
            _resetProgress();
        }
    }
    
    
    /**
     * Sets the timer delay to the stage-0 timeout and resets it, but does not call start.
     */
    private void _resetProgress() {
        _stageProgress = 0;
        _currentStage = 0;
        _updateRatesForStage(); // as stage is 0;
        _resetTimer();
    }

    private void _stepNextStage() {
        // The stage stops at maxStageNum, so later completions keep using the last stage's rates.
        if (_currentStage < _settings.maxStageNum) _currentStage ++ ;
        // Subtracts the old length before the rates change, carrying any surplus over: with length
        // 3 and step 5, progress 5 leaves 2.
        _stageProgress -= _progressStageLength; //in case of big step ;
        _updateRatesForStage();
    }

    private void _updateRatesForStage() {
        long fakeStageRatio;
        if (_currentStage < 1) {
            _progressStageLength = _settings.stageLengthAtStart;
            _progressStep = _settings.progressStepAtStart;
            _properClickWaitingTimeout = _settings.clickWaitingTimeoutAtStart;
        }else {
            // Long division gives 0 for every stage below maxStageNum and 1 only at maxStageNum.
            // With 10 stages, stages 1 to 9 use the AfterStart values and stage 10 uses the AtEnd
            // values.
            fakeStageRatio = (_currentStage - 1) / (_settings.maxStageNum - 1);
            _progressStageLength = _settings.stageLengthAfterStart + 
                    (_settings.stageLengthAtEnd - _settings.stageLengthAfterStart) * fakeStageRatio;
            _progressStep = _settings.progressStepAfterStart + 
                    (_settings.progressStepAtEnd - _settings.progressStepAfterStart) * fakeStageRatio;
            _properClickWaitingTimeout = _settings.clickWaitingTimeoutAfterStart + 
                    (_settings.clickWaitingTimeoutAtEnd - _settings.clickWaitingTimeoutAfterStart) * fakeStageRatio;
        }
    }

    private void _fillSettings(ClickCounterSettings newSettings) {
        // Copies field by field into a fresh object, so later edits to the caller's settings do
        // not reach the counter.
        _settings = new ClickCounterSettings();
        _settings.fillWith(newSettings);
    }

    public long getProgressOverStages() {
        // Long division, so stage 5 of 10 gives 0.
        return _currentStage / (long) _settings.maxStageNum;
    }
    
    public long progressOnCurrentStage() {
        return _stageProgress / _progressStageLength;
    }
    
    // TIMER STUFF: 
    private void _restartTimer() {
        _resetTimer();
        _clickTimer.start();
    }
    private void _resetTimer() {
        _clickTimer.setDelay(_properClickWaitingTimeout);
        _clickTimer.reset();
    }
    
}

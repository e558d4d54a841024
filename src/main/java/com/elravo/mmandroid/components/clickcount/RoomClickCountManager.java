package com.elravo.mmandroid.components.clickcount;

import android.util.Log;

import com.elravo.mmandroid.components.roomui.RoomContainer;

/**
 * Singleton that manages the room click counters for right and wrong clicks.
 * RoomClickCountManager made like this:
 * Initialization of a RoomClickCountManager is made Automatically, if someone request at least something
 * But, after request its THIS object funcs work, rather than recreating instance of it each time.
 * 
 * (!) If on any stage instance will be == null, some functions will not send any errors, 
 * but they will return default values
 */
public class RoomClickCountManager {
    /**
     * Created on demand by _checkAndInit; clearAll sets it back to null.
     */
    private static RoomClickCountManager _instance = null; 
    
    private boolean _countingOn = false;

    private ClickCounter _wrongClickCounter = null;
    private ClickCounter _rightClickCounter = null;
    
    private RoomClickCountManager() {
        // Runs only from _checkAndInit while _instance is still null, so both counters are always
        // created.
        if (_instance == null) {
                _rightClickCounter = new ClickCounter();
                _wrongClickCounter = new ClickCounter();
        }
    }
    /**
     * Does nothing before the first instance exists.
     */
    public static void stopAllClickTimer() {
        if (_instance != null) {
            _instance._rightClickCounter.stopTimer();
            _instance._wrongClickCounter.stopTimer(); 
        }
    }
    
    private static void _checkAndInit() {
        if (_instance == null) _instance = new RoomClickCountManager();
    }
    

    public static void beginRoomCounting(ClickCounterSettings rightClickSets, 
                                        ClickCounter.OnStageCompleteListener rightClickBonusFunc,
                                        ClickCounterSettings wrongClickSets,
                                        ClickCounter.OnStageCompleteListener wrongClickPenaltyFunc) {
        // Both counters restart from stage 0 with their new settings and listeners.
        _checkAndInit();
        _instance._countingOn = true;
        _instance._rightClickCounter.beginClickCount(rightClickSets, rightClickBonusFunc);
        _instance._wrongClickCounter.beginClickCount(wrongClickSets, wrongClickPenaltyFunc);
    }
    
    public static void stopRoomCounting() {
        // Also creates the instance if absent.
        _checkAndInit();
        _instance._countingOn = false;
    }
    
    // THEY WILL RETURN FALSE IF INSTANCE WAS == NULL
    public static boolean countRightClick() {
        boolean countProperClick = false;
        // A right click breaks the wrong-click streak before it is counted, if the wrong-click
        // settings let improper clicks break progress.
        if (_instance != null && _instance._countingOn)  {
            Log.d("RoomClickCountManager|countRightClick", "Right Click ACCOUNTED.");
            _instance._wrongClickCounter.countImproperClick();
            countProperClick = _instance._rightClickCounter.countProperClick();
        }
        return countProperClick;
    }
    
    public static boolean countWrongClick() {
        boolean countProperClick = false;
        // Wrong clicks are ignored while RoomContainer.isDoubleTap is true; otherwise they break
        // the right-click streak.
        if (_instance != null && _instance._countingOn && !RoomContainer.isDoubleTap)  {
            Log.d("RoomClickCountManager|countWrongClick", "Wrong Click ACCOUNTED.");
            _instance._rightClickCounter.countImproperClick();
            // True when this click completed a wrong-click stage.
            countProperClick = _instance._wrongClickCounter.countProperClick();
        }
        return countProperClick;
    }
    
    
    public static long getRightProgressOverStages() {
        return (_instance != null)?  _instance._rightClickCounter.getProgressOverStages() : 0;
    }
    
    public static long getWrongProgressOverStages() {
        return (_instance != null)?  _instance._wrongClickCounter.getProgressOverStages() : 0;
    }
    
    public static long getRightProgressOnCurrentStages() {
        return (_instance != null)?  _instance._rightClickCounter.progressOnCurrentStage() : 0;
    }
    
    public static long getWrongProgressOnCurrentStages() {
        return (_instance != null)?  _instance._wrongClickCounter.progressOnCurrentStage() : 0;
    }
    
    /**
     * Requires an existing instance. Listeners are cleared before the counters are dropped.
     */
    public static void clearAll() {
        _instance._rightClickCounter._onStageComplete = null;
        _instance._rightClickCounter = null;
        
        _instance._wrongClickCounter._onStageComplete = null;
        _instance._wrongClickCounter = null;
        
        _instance = null;
    }

}

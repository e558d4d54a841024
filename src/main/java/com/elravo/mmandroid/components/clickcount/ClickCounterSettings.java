/*
 * Holds the tuning values for a click counter. Each rate has three values: one for stage 0, one
 * for the stages after it, and one for the last stage. fillWith copies every field from another
 * instance.
 */
package com.elravo.mmandroid.components.clickcount;

public class ClickCounterSettings {
    /**
     * Divides into the stage ratio after 1 is taken off, so it takes part in the interpolation.
     */
    public int maxStageNum = 10;
    
    /**
     * Values are in milliseconds and become the counter's timer delay for the matching stage.
     */
    public long clickWaitingTimeoutAtStart = 10000; // 10 sec
    public long clickWaitingTimeoutAfterStart = 10000; // 10 sec
    public long clickWaitingTimeoutAtEnd = 10000; // 10 sec
    
    /**
     * Progress a stage needs before it completes, in the same units as the steps.
     */
    public long stageLengthAtStart  = 3;
    public long stageLengthAfterStart = 1;
    public long stageLengthAtEnd = 1;
    
    /**
     * Amount one proper click adds to the stage progress.
     */
    public long progressStepAtStart = 1;
    public long progressStepAfterStart = 1;
    public long progressStepAtEnd = 1;
    
    /**
     * When true, a single improper click sends the counter back to stage 0.
     */
    public boolean improperClickBreakProgress = true;
    
    public void fillWith(ClickCounterSettings newSettings) {
        maxStageNum = newSettings.maxStageNum;
        clickWaitingTimeoutAtStart = newSettings.clickWaitingTimeoutAtStart;
        clickWaitingTimeoutAfterStart = newSettings.clickWaitingTimeoutAfterStart;
        clickWaitingTimeoutAtEnd = newSettings.clickWaitingTimeoutAtEnd;
        stageLengthAtStart = newSettings.stageLengthAtStart;
        stageLengthAfterStart = newSettings.stageLengthAfterStart;
        stageLengthAtEnd = newSettings.stageLengthAtEnd;
        progressStepAtStart = newSettings.progressStepAtStart;
        progressStepAfterStart = newSettings.progressStepAfterStart;
        progressStepAtEnd = newSettings.progressStepAtEnd;
        improperClickBreakProgress = newSettings.improperClickBreakProgress;
    }
}

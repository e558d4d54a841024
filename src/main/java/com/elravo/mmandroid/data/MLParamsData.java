/*
 * Builds one row of click-counter parameters, keyed by "id", from a NodeCursor. It configures two
 * ClickCounterSettings, one for misclicks and one for correct clicks, each with two stages, a
 * progress step of 1 and one timeout used throughout. The first stage length comes from the
 * *_first_size field and every later stage from *_second_size. A misclick penalty and two
 * click-bonus amounts are copied over as plain ints.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.components.clickcount.ClickCounterSettings;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MLParamsData extends AbstractDatas.IntKeyStorageData {

    /**
     * Stays -1 only when no row has been read; the constructor always overwrites it.
     */
    public int master_level = -1;

    public ClickCounterSettings misclickSets = new ClickCounterSettings();
    public ClickCounterSettings clickSets = new ClickCounterSettings();

    public int misclickPenalty = 0;
    public int clickBonus = 0;
    public int clickBonusRoom = 0;

    public MLParamsData(NodeCursor c) {
        id = c.getInt("id");

        master_level = c.getInt("master_level");

        misclickSets.progressStepAtStart = misclickSets.progressStepAfterStart = misclickSets.progressStepAtEnd = 1;

        // The source value is in seconds and is converted to milliseconds: 3 becomes 3000. The
        // long literal keeps the multiplication in long arithmetic.
        misclickSets.clickWaitingTimeoutAtStart = misclickSets.clickWaitingTimeoutAfterStart = misclickSets.clickWaitingTimeoutAtEnd = c
                .getLong("miss_click_timeout") * 1000l;

        misclickSets.maxStageNum = 2;
        misclickSets.stageLengthAtStart = c.getLong("miss_click_first_size");
        // Stages after the first, including the last, share the second size.
        misclickSets.stageLengthAfterStart = misclickSets.stageLengthAtEnd = c.getLong("miss_click_second_size");
        // Only the value 1 turns this on; any other value leaves it false.
        misclickSets.improperClickBreakProgress = c.getInt("miss_click_break") == 1;

        clickSets.progressStepAtStart = clickSets.progressStepAfterStart = clickSets.progressStepAtEnd = 1;

        clickSets.clickWaitingTimeoutAtStart = clickSets.clickWaitingTimeoutAfterStart = clickSets.clickWaitingTimeoutAtEnd = c
                .getLong("sq_click_timeout") * 1000l;

        clickSets.maxStageNum = 2;
        clickSets.stageLengthAtStart = c.getLong("sq_click_first_size");
        clickSets.stageLengthAfterStart = clickSets.stageLengthAtEnd = c.getLong("sq_click_second_size");
        clickSets.improperClickBreakProgress = c.getInt("sq_click_break") == 1;

        misclickPenalty = c.getInt("miss_click_penalty");
        clickBonus = c.getInt("sq_click_money");
        // Read from the "sq_click_money_max" column, kept next to the per-click bonus.
        clickBonusRoom = c.getInt("sq_click_money_max");
    }

}

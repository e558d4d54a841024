/*
 * Singleton that tracks a purchasable dragon through six numbered stages and the times tied to
 * them. The level, the stage start time and the purchase time are stored as user skills in
 * UserSkillStorage. The in-app data, and the delays and speed-up price parsed from it, are kept
 * only in memory, so the delay and price getters return 0 until setInAppDragon has run.
 * showDragonWindow checks the timeouts, may advance or reset the level, and then opens
 * DragonGiftWindow for the last two stages or DragonWindow for the others. Every setDragonLevel
 * call refreshes the map clip and dispatches UPDATE_AMULETS_LIST.
 */
package com.elravo.mmandroid.managers.dragon;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerDragon;
import com.elravo.mmandroid.utils.MiscFuncs;

public class DragonManager
{
    /**
     * showDragonWindow compares levels with < and >, so their numeric order is the stage order.
     */
    public static final int LEVEL_NO_DRAGON = 0;
    public static final int LEVEL_CAN_BUY_INNAP = 1;
    public static final int LEVEL_DROP_DIAMONDS = 2;
    public static final int LEVEL_TIMER = 3;
    public static final int LEVEL_DRAGON_FLY_AWAY = 4;
    public static final int LEVEL_DRAGON_DROP_CHEST = 5;

    private static DragonManager instance = null;

    /**
     * The single instance is created on the first call.
     */
    public static DragonManager get()
    {
        if(instance == null)
            instance = new DragonManager();
        return instance;
    }

    private DragonManager()
    {
    }

    public void setMapArtefactControllerDragon(MapArtefactControllerDragon mapArtefactControllerDragon)
    {
        this.mapArtefactControllerDragon = mapArtefactControllerDragon;
    }

    /**
     * Set from the map controller; updateDragonMapClip does nothing while it is null.
     */
    private MapArtefactControllerDragon mapArtefactControllerDragon = null;

    private InAppPurchaseData inAppDragon = null;

    private long timeDelayForDiamondsBonus = 0;
    private long timeDelayForChestBonus = 0;
    private int priceForChestSpeedUp = 0;
    /**
     * The length of the diamonds period after purchase, taken from activeTime. It is added to the
     * purchase time in getDiamondsDropTimeEnd and isTimeOutForDiamonds.
     */
    private long timeForDragonAfterBuy = 0;

    public InAppPurchaseData getInAppDragon()
    {
        return inAppDragon;
    }

    public void setInAppDragon(InAppPurchaseData inAppPurchaseData)
    {
        inAppDragon = inAppPurchaseData;
        // activeTime is stored before parsing, so it keeps its new value even if parsing fails.
        timeForDragonAfterBuy = inAppPurchaseData.activeTime;
        try
        {
            // lang_id holds three comma-separated integers: diamonds delay, chest delay and
            // speed-up price. For example, "60,120,5" gives 60, 120 and 5. If a part is missing or
            // not a number, the fields parsed before it keep their new values, the rest keep their
            // old ones, and a message box shows the exception text.
            String[] args = inAppPurchaseData.lang_id.split(",");
            timeDelayForDiamondsBonus = Integer.parseInt(args[0]);
            timeDelayForChestBonus = Integer.parseInt(args[1]);
            priceForChestSpeedUp = Integer.parseInt(args[2]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MessageBox.showMessage("setInAppDragon " + e.getMessage());
        }
    }

    private static final String SKILL_DRAGON_LEVEL = "SKILL_DRAGON_LEVEL";
    public void setDragonLevel(int level)
    {
        // The level is saved first. TIMER and FLY_AWAY then stamp the current time as the stage
        // start, and NO_DRAGON clears the purchase time, so getDiamondsDropTimeEnd returns 0.
        UserSkillData.UserSkillStorage.get().saveSkill(SKILL_DRAGON_LEVEL, level);
        if (level == LEVEL_TIMER)
        {
            setTime(MiscFuncs.getSystemTime());
        }
        if (level == LEVEL_DRAGON_FLY_AWAY)
        {
            setTime(MiscFuncs.getSystemTime());
        }
        if (level == LEVEL_NO_DRAGON)
        {
            setBoughtTime(0);
        }

        updateDragonMapClip();
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
    }

    public int getDragonLevel()
    {
        UserSkillData userSkillData = UserSkillData.UserSkillStorage.get().getSkill(SKILL_DRAGON_LEVEL);
        // A missing skill reads as LEVEL_NO_DRAGON.
        return userSkillData == null ? 0 : (int) userSkillData.value;
    }

    private static final String SKILL_DRAGON_TIME = "SKILL_DRAGON_TIME";

    public void setTime(long _time)
    {
        UserSkillData.UserSkillStorage.get().saveSkill(SKILL_DRAGON_TIME, _time);
    }

    public long getTime()
    {
        UserSkillData userSkillData = UserSkillData.UserSkillStorage.get().getSkill(SKILL_DRAGON_TIME);
        // A missing skill reads as 0.
        return userSkillData == null ? 0 : userSkillData.value;
    }

    public String getMapObjectClipName()
    {
        // Maps each level to a map clip name. CAN_BUY and FLY_AWAY share a clip, and any unknown
        // level uses the DROP_CHEST clip.
        String ret = "_a_drake5_";
        int drakeLevel = DragonManager.get().getDragonLevel();
        switch (drakeLevel)
        {
            case LEVEL_NO_DRAGON: ret = "_a_drake1_";
                break;
            case LEVEL_CAN_BUY_INNAP: ret = "_a_drake4_";
                break;
            case LEVEL_DRAGON_FLY_AWAY: ret = "_a_drake4_";
                break;
            case LEVEL_DRAGON_DROP_CHEST: ret = "_a_drake5_";
                break;
            case LEVEL_DROP_DIAMONDS: ret = "_a_drake3_";
                break;
            case LEVEL_TIMER: ret = "_a_drake2_";
                break;
            default: ret = "_a_drake5_";
                break;

        }
        return ret;
    }

    public boolean dialogIsVisible = false; // защита от повторного открытия окна

    public void showDragonWindow()
    {
        // Without in-app data an error text appears, nothing opens, and the flag is left as it
        // was.
        if (inAppDragon == null)
        {
            MessageBox.showMessage(Lang.text("err.io"));
            return;
        }

        if (dialogIsVisible)
            return;

        dialogIsVisible = true;

        // проверяем, не закончилось ли время алмазов или акции
        if (DragonManager.get().getDragonLevel() > LEVEL_CAN_BUY_INNAP)
        {
            if ((DragonManager.get().getDragonLevel() < LEVEL_DRAGON_FLY_AWAY) && (DragonManager.get().isTimeOutForDiamonds()))
            {
                DragonManager.get().setDragonLevel(LEVEL_DRAGON_DROP_CHEST);
            }
        }
        else
        {
            if (MiscFuncs.getSystemTime() > inAppDragon.end_date)
            {
                DragonManager.get().setDragonLevel(LEVEL_NO_DRAGON);
                dialogIsVisible = false;
                return;
            }
        }

        // After these checks, levels 4 and 5 open DragonGiftWindow and levels 0 to 3 open
        // DragonWindow.
        if (DragonManager.get().getDragonLevel() >= LEVEL_DRAGON_FLY_AWAY)
        {
            DragonGiftWindow dragonGiftWindow = new DragonGiftWindow(LiquidStorage.getActivity());
            dragonGiftWindow.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(dragonGiftWindow, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
        }
        else
        {
            DragonWindow dragonWindow = new DragonWindow(LiquidStorage.getActivity());
            dragonWindow.setCanceledOnTouchOutside(true);
            DialogManager.getInstance().showDialog(dragonWindow, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
        }
    }

    public void dragonBought()
    {
        // setDragonLevel does not stamp a time for DROP_DIAMONDS, so both timestamps are set here
        // after it.
        setDragonLevel(DragonManager.LEVEL_DROP_DIAMONDS);
        setTime(MiscFuncs.getSystemTime()); // счетчик до алмазов
        setBoughtTime(MiscFuncs.getSystemTime()); // нужно для окончания времени алмазов
    }

    private static final String SKILL_DRAGON_TIME_BUY = "SKILL_DRAGON_TIME_BUY";

    private void setBoughtTime(long _time)
    {
        UserSkillData.UserSkillStorage.get().saveSkill(SKILL_DRAGON_TIME_BUY, _time);
    }

    public long getDiamondsDropTimeEnd()
    {
        UserSkillData userSkillData = UserSkillData.UserSkillStorage.get().getSkill(SKILL_DRAGON_TIME_BUY);
        // A stored 0 means no purchase, so the end time is reported as 0.
        if ((userSkillData != null) && (userSkillData.value != 0))
            return userSkillData.value + timeForDragonAfterBuy;
        else
            return 0;
    }

    public void updateDragonMapClip()
    {
        if (mapArtefactControllerDragon != null)
        {
            mapArtefactControllerDragon.updateClip();
        }
    }

    public long getTimeDelayForDiamondsBonus()
    {
        return timeDelayForDiamondsBonus;
    }

    public long getTimeDelayForChestBonus()
    {
        return timeDelayForChestBonus;
    }

    public int getPriceForChestSpeedUp()
    {
        return priceForChestSpeedUp;
    }

    public boolean isTimeOutForDiamonds()
    {
        boolean ret = false;

        UserSkillData userSkillData = UserSkillData.UserSkillStorage.get().getSkill(SKILL_DRAGON_TIME_BUY);
        // No purchase record means no timeout. Unlike getDiamondsDropTimeEnd, a stored 0 is
        // compared like any other value. For example, bought at 1000 with timeForDragonAfterBuy
        // 500, now 1600 gives true and now 1400 gives false.
        if (userSkillData != null)
        {
            long timeBought = userSkillData.value;

            long timeEnd = timeBought + timeForDragonAfterBuy;
            long timeNow = MiscFuncs.getSystemTime();

            if (timeNow > timeEnd) // time out
            {
                ret = true;
            }
        }
        return ret;
    }
}

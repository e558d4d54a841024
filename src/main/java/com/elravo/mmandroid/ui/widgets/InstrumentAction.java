/*
 * Applies and reverts in-room bonus tools chosen by artikul id. startAction dispatches on the id
 * and rejects tools that need night mode outside it (-1) or whose group already has an id in the
 * static usingNow list (-2). Otherwise it adds the id, sets the bonus item's timer from a config
 * value and switches an effect on the room container. With checkOnly it stops after the checks.
 * stopAction reverts timed effects and removes the id from usingNow.
 */
package com.elravo.mmandroid.ui.widgets;

import android.graphics.Rect;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.roomui.BonusItem;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.BonusesConfig;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.contextsale.InstrumentUseStorage;
import com.elravo.mmandroid.particles.CompassParticle;
import com.elravo.mmandroid.particles.ParticleManager;

import java.util.ArrayList;

public class InstrumentAction {

    /**
     * Static list of ids whose timed effect is running. startAction adds to it and stopAction
     * removes from it, so every instance sees the same state.
     */
    public static ArrayList<Integer> usingNow = new ArrayList<Integer>();

    public int artikul_id;

    private BonusItem bonusItem;

    // RoomContainer
    private RoomContainer roomContainer;

    //---------------------------------------------------------------------------------------------

    public InstrumentAction(BonusItem item)
    {
        this.artikul_id = item.getArtikulId();

        this.bonusItem = item;

        // RoomContainer
        this.roomContainer = GameObjectManager.get().getRoomGameObj().roomContainer;
    }

    /**
     * Results: 1 on use; 0 for a passed check or an id with no effect; -1 outside night mode; -2
     * when already in use; -100500 from bomba.
     */
    public int startAction(boolean checkOnly)
    {
        int result = 0;
        switch (artikul_id)
        {
            case 4950:
            case 10061:
                // Compass and bomb have no in-use check; a check alone yields 0.
                result = (checkOnly)?(0):(this.kompas());
                break;
            case 5654:
            case 10062:
                result = (checkOnly)?(0):this.bomba();
                break;
            case 4857:
            case 4859:
            case 6457:
            case 6459:
                // The do-while(false) lets an inner break leave the block early; the break after
                // it then ends the case.
                do {
                    // The four ids share one slot. For example, 4859 is rejected with -2 while
                    // 4857 is active.
                    if (!usingNow.contains(4857) && !usingNow.contains(4859) && !usingNow.contains(6457) && !usingNow.contains(6459))
                    {
                        result = (checkOnly)?(0):(1);
                    }
                    else
                    {
                        result = -2;
                        break;
                    }

                    if (checkOnly)
                    {
                        break;
                    }

                    usingNow.add(artikul_id);

                    // Both values come from the inventory entry: time sets the bonus item's timer
                    // and effect goes to the container's slowTime.
                    int time = BonusesConfig.getBonusSkillValue(InventoryStorage.getItem(artikul_id), "CHRONO_TIME");
                    int effect  = BonusesConfig.getBonusSkillValue(InventoryStorage.getItem(artikul_id), "CHRONO_EFFECT_TIME");

                    result    = this.slowTime(true, effect, time);
                } while (false);
                break;
            case 4946:
            case 4948:
            case 6463:
            case 6464:
            case 10065:
                do {
                    if (!usingNow.contains(4946) && !usingNow.contains(4948) && !usingNow.contains(6463) && !usingNow.contains(6464) && !usingNow.contains(10065))
                    {
                        result = (checkOnly)?(0):(1);
                    }
                    else
                    {
                        result = -2;
                        break;
                    }

                    if (checkOnly)
                    {
                        break;
                    }

                    usingNow.add(artikul_id);

                    int time = BonusesConfig.getBonusSkillValue(InventoryStorage.getItem(artikul_id), "LIGHTER_TIME");

                    // result keeps the 1 set above; activatePointer's return value is not used.
                    this.activatePointer(true, time);
                } while (false);
                break;
            case 4853:
            case 4856:
            case 10125:
                do {
                    // Night mode is checked before use, so outside night mode the result is -1
                    // even when the tool is running.
                    if (!RoomContainer.nightMode)
                    {
                        result = -1;
                        break;
                    }

                    if (!usingNow.contains(4853) && !usingNow.contains(4856) && !usingNow.contains(10125))
                    {
                        result = (checkOnly)?(0):1;
                    }
                    else
                    {
                        result = -2;
                        break;
                    }

                    if (checkOnly)
                    {
                        break;
                    }

                    usingNow.add(artikul_id);

                    InventoryData artikul = InventoryStorage.getItem(artikul_id);
                    int radius = 1;
                    int time   = BonusesConfig.getBonusSkillValue(artikul, "TIME_LAMP");

                    result     = this.lamp(true, radius, time);
                } while (false);
                break;
            case 5657:
            case 10063:
                do {
                    if (!RoomContainer.nightMode)
                    {
                        result = -1;
                        break;
                    }

                    // Only this exact id blocks, so 5657 and 10063 can be active at the same time.
                    if (usingNow.contains(artikul_id))
                    {
                        result = -2;
                        break;
                    }

                    result = (checkOnly)?(0):1;

                    if (checkOnly) {
                        break;
                    }

                    usingNow.add(artikul_id);

                    int time   = BonusesConfig.getBonusSkillValue(InventoryStorage.getItem(artikul_id), "FLARE_TIME");

                    result = this.shashka(true, time);
                } while (false);
                break;
            case 4869:
            case 6462:
            case 10064:
                // With checkOnly and no conflict, the result is 0, which the next condition also
                // treats as a reason to stop.
                result = (!usingNow.contains(4869) && !usingNow.contains(6462) && !usingNow.contains(10064))
                        ? ((checkOnly)?(0):(1)) : (-2);

                if (checkOnly || result != 1)
                {
                    break;
                }

                usingNow.add(artikul_id);

                int time = BonusesConfig.getBonusSkillValue(InventoryStorage.getItem(artikul_id), "FREEZE_TIME");

                result = this.freezeTime(true, time);
                break;
            case 4870:
            case 4871:
            case 4872:
                // These ids return 0, which still counts as used below.
                result = 0;
                break;
            default:
                result = 0;
                break;
        }

        // These run only when the item is used: not for a check or a negative result.
        if (!checkOnly && result >= 0)
        {
            InstrumentUseStorage.get().instrumentUsed(artikul_id);
            AchievCommand.checkAchiev(AchievGoalData.GoalTypes.ARTIFACT_APPLY.value,
                    "" + ArtikulStorage.get().getData(Integer.valueOf(this.artikul_id)).typeId);
        }

        return result;
    }

    public int startAction()
    {
        return startAction(false);
    }

    /**
     * Returns 1 when an effect was reverted and 0 otherwise; the compass, the bomb and the
     * 0-result ids have no stop step.
     */
    public int stopAction()
    {
        int result = 0;
        switch (artikul_id)
        {
            case 4857:
            case 4859:
            case 6457:
            case 6459:
                this.slowTime(false, 0, 0);
                // Casting to Object selects remove(Object), which removes the value; an int
                // argument would be taken as a list index.
                usingNow.remove((Object)artikul_id);
                result = 1;
                break;
            case 4853:
            case 4856:
            case 10125:
                // Lamp and flare revert only while night mode is on and the id is listed;
                // otherwise the list is unchanged and the result is 0.
                if (RoomContainer.nightMode && usingNow.contains(artikul_id))
                {
                    this.lamp(false, 0, 0);
                    usingNow.remove((Object)artikul_id);
                    result = 1;
                }
                break;
            case 5657:
            case 10063:
                if (RoomContainer.nightMode && usingNow.contains(artikul_id))
                {
                    this.shashka(false, 0);
                    usingNow.remove((Object)artikul_id);
                    result = 1;
                }
                break;
            case 4869:
            case 6462:
            case 10064:
                usingNow.remove((Object)artikul_id);
                this.freezeTime(false, 0);
                result = 1;
                break;
            case 4946:
            case 4948:
            case 6463:
            case 6464:
            case 10065:
                this.activatePointer(false, 0);
                usingNow.remove((Object) artikul_id);
                result = 1;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    private int kompas() {
        // The index passed to getRoomItemByIndex is -1 normally and 0 during the tutorial.
        int offset = -1;
        if (TutorialManager.getInstance().inTutorial()) {
            offset = 0;
        }
        final RoomItem roomItem = GameObjectManager.get().getRoomGameObj().roomItemFindList
                .getRoomItemByIndex(offset);

        if (roomItem != null) {
            // Zoom and centre are reset before the item's touch rect is read and the compass
            // effect is placed.
            GameObjectManager.get().getCamera().setZoomFactorDirect(1);
            GameObjectManager.get().getRoomGameObj().pinchZoomManager.setCenterDirect();
            Rect rect = roomItem.getTouchPosition();
            // Mirror Check
            if (RoomContainer.mirrorModeX)
            {
                // Mirroring X shifts the rect left by its width, so 100..150 becomes 50..100. When
                // both flags are set, the shifts add up.
                rect.set(rect.left - rect.width(), rect.top, rect.right - rect.width(), rect.bottom);
            }

            if (RoomContainer.mirrorModeY)
            {
                rect.set(rect.left - rect.width(), rect.top - rect.height(), rect.right - rect.width(), rect.bottom - rect.height());
            }

            ParticleManager.get().createCompasEffect(0, 0, rect,
                    new CompassParticle.IOnLightObject() {

                        @Override
                        public void onLight() {
                            // When the compass effect reaches the item, the item is lit with 3.f
                            // and the current night mode.
                            roomItem.lightSpaiteToTime(3.f, RoomContainer.nightMode);
                        }
                    });
        }
        return 1;
    }

    private int bomba()
    {
        int result;

        do {
            try
            {
                // An empty find list, or a null anywhere in this chain, ends the method with
                // -100500 before zoom is touched.
                if (GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind().size() == 0)
                {
                    result = -100500;
                    break;
                }
            }
            catch (NullPointerException ex)
            {
                ex.printStackTrace();
                result = -100500;
                break;
            }

            GameObjectManager.get().getCamera().setZoomFactorDirect(1);
            GameObjectManager.get().getRoomGameObj().pinchZoomManager.setCenterDirect();

            ArrayList<RoomItem> list = GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind();
            // Each item is lit in signs mode or removed otherwise, then counted as found. The loop
            // stops once the room is finished, leaving the rest untouched.
            for (RoomItem item : list)
            {
                if (RoomContainer.isSignsMode)
                {
                    item.animatedLightSprite();
                }
                else
                {
                    item.animatedDeleteSprite();
                }

                RoomContainer.addFindindItem();
                if (RoomContainer.isFinishRoom())
                {
                    break;
                }
            }

            result = 1;
        } while(false);

        return result;
    }

    private int lamp(boolean start, int radius, int time)
    {
        if (start)
        {
            this.bonusItem.setTime(time);
        }

        // The lamp is toggled only when the container has a night-mode object; the result is 1
        // either way.
        if (this.roomContainer.nightModeObj != null)
        {
            this.roomContainer.nightModeObj.turnLamp(start);
        }

        return 1;
    }

    private int shashka(boolean start, int time)
    {
        if (start)
        {
            this.bonusItem.setTime(time);
            // Starting a flare turns night mode off. Stopping it posts the restore to the UI
            // thread.
            this.roomContainer.setNightMode(false);
        }
        else
        {
            LiquidStorage.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    InstrumentAction.this.roomContainer.setNightMode(true);
                }
            });
        }
        return 1;
    }

    private int slowTime(boolean start, int effect, int time)
    {
        if (start)
        {
            // The timer is set only on start. Both start and stop pass the flag to the container.
            this.bonusItem.setTime(time);
        }

        this.roomContainer.slowTime(start, effect);
        return 1;
    }

    private int freezeTime(boolean start, int time)
    {
        if (start)
        {
            this.bonusItem.setTime(time);
        }

        this.roomContainer.freezeTime(start);
        return 1;
    }

    private int activatePointer(boolean start, int time)
    {
        if (start)
        {
            this.bonusItem.setTime(time);
        }
        this.roomContainer.activatePointer(start);
        return 1;
    }
}

/*
 * Shows a tent-building window in which each press of the build button spends a fixed amount of
 * endurance to add one charge, and the charge count is kept as the value of the SKILL_TENT_STAMINA
 * skill. The constructor creates the storage helper, then setupText and update run, so the widgets
 * must already be bound by the time the superclass constructor returns. update redraws the
 * progress, sets isLowStamina and then calls checkFinal. isLowStamina decides whether the build
 * button spends endurance or opens the mini store for stamina items. Once the target count is
 * reached and map artefact data is present, checkFinal creates the map object, reports finished
 * quests, opens the fair and dismisses the window.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.FairManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class EventTentNeedStaminaWindow extends BaseWindow
{
    /**
     * Set only by update, and read by onClick to choose between spending endurance and opening the
     * store.
     */
    private boolean                 isLowStamina                = false;
    private MapArtefactData mapArtData;
    private EventMessageData event;
    private TextView                    title, descr, needText, needCount;
    private Button                      close, build;
    private TextView                    progressText;
    private ProgressBar                 progressBar;
    private ImageView                   avatar;
    /**
     * Holds no state of its own, so every read and write of the charge count goes through the user
     * skill storage.
     */
    private TentStorage                 tentStorage;

    public EventTentNeedStaminaWindow(Context context, MapArtefactData mapArtData, EventMessageData event)
    {
        super(context, R.layout.dialog_elevator_energy, false);
        MiscFuncs.scaleAll(view);
        this.mapArtData = mapArtData;
        this.event = event;
        tentStorage = new TentStorage();

        LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_top), "gfx/drawable_resources/msgwnd_top.jpg");
        setupText();
        update();
    }

    @Override
    public void setupWidgets()
    {
        title = (TextView) findViewById(R.id.title);
        descr = (TextView) findViewById(R.id.speech_bubble);
        needText = (TextView) findViewById(R.id.energy_need_text);
        needCount = (TextView) findViewById(R.id.energy_need_count);
        close = (Button) findViewById(R.id.ok_button);
        build = (Button) findViewById(R.id.buy_close);
        progressText = (TextView) findViewById(R.id.hp_text);
        progressBar = (ProgressBar) findViewById(R.id.monster_hp_bar);
        avatar = (ImageView) findViewById(R.id.avatar_frame);


        // Swaps the energy icon for the power icon, because this window charges endurance rather
        // than energy.
        findViewById(R.id.energy_need_image).setVisibility(View.GONE);
        findViewById(R.id.power_need_image).setVisibility(View.VISIBLE);
        close.setOnClickListener(EventTentNeedStaminaWindow.this);
        build.setOnClickListener(EventTentNeedStaminaWindow.this);

        LoaderImageView.LoaderImageViewToExist((ImageView) findViewById(R.id.avatar_frame), "gfx/images/data/npc/NPC_Hasan.png");

    }

    @Override
    public void setupTypefaces()
    {
        title.setTypeface(MapActivity.fgDemiCond);
        descr.setTypeface(MapActivity.fgMediumCond);
        needText.setTypeface(MapActivity.fgMediumCond);
        needCount.setTypeface(MapActivity.fgDemiCond);
        close.setTypeface(MapActivity.fgMediumCond);
        build.setTypeface(MapActivity.fgDemiCond);
        progressText.setTypeface(MapActivity.fgDemiCond);
    }

    private void setupText()
    {
        title.setText(Lang.text(event.title));
        descr.setText(Lang.text(event.message));
        build.setText(Lang.text("bw.build2"));
        close.setText(Lang.text("close_word"));
        // Shows the cost of one charge (10), not the number of charges still needed.
        needCount.setText(Integer.toString(TentStorage.STAMINA_AMOUNT));
        progressBar.setProgress(0);
    }

    private void update()
    {
        int count = tentStorage.getChargeCount();
        progressText.setText(count + "/" + TentStorage.STAMINA_COUNT);
        // Casting to double avoids integer division, which would give 0 until the count is full.
        // For example, 3 of 10 charges gives 0.3 * 100 = 30.
        int progress = (int) ( ((double)count / (double)TentStorage.STAMINA_COUNT) * 100.0 );
        progressBar.setProgress(progress);
        // This is a per-charge check. With 9 endurance and a cost of 10 the text turns red and the
        // next build press opens the store instead of spending.
        if(UserStorage.getEndurance() < TentStorage.STAMINA_AMOUNT)
        {
            isLowStamina = true;
            needText.setText(Lang.text("mw.youHaveNo"));
            needText.setTextColor(getContext().getResources().getColor(R.color.red2));
        }
        else
        {
            isLowStamina = false;
            needText.setText(Lang.text("mw.youGot"));
            needText.setTextColor(getContext().getResources().getColor(R.color.black));
        }
        // Runs after every refresh, including the refresh from the store callback, so the window
        // can finish from any of these paths.
        checkFinal();
    }

    private void checkFinal()
    {
        int count = tentStorage.getChargeCount();
        // Uses >= so that a count already past 10 also completes.
        if(count >= TentStorage.STAMINA_COUNT)
        {
            // Without map artefact data nothing happens here, and the window stays open even with
            // a full charge count.
            if(mapArtData != null)
            {
                mapArtData.doMapObjectCreateCommand(null);
                new MessageBox.Builder(LiquidStorage.getMapActivity())
                        .setMessage(Lang.text(mapArtData.cText))
                        .setMessageColor(R.color.black)
                        .setTitle(Lang.text(mapArtData.cTitle))
                        .setImagePath("gfx/images/data/npc/NPC_Hasan.png")
                        .show();
                // Reports the finished-quest check to BaseCommand.success under the key fin_quests
                // before the fair opens.
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("fin_quests", Quest.check_quest_fin(0, null));
                BaseCommand.success(result);
                //after succesful building we need to go to fair
                FairManager.get().openFair();
                // Dismissal comes last, after the fair has been asked to open.
                dismiss();
            }
        }
    }

    private void takeStamina()
    {
        // Only reached when update found endurance at or above the cost, so the result is not
        // negative. For example, 25 endurance becomes 15 and the charges go from 3 to 4.
        UserStorage.setEndurance(UserStorage.getEndurance() - TentStorage.STAMINA_AMOUNT);
        // Called right after the endurance change and before the new charge count is saved.
        UserSettingsData.UserSettingsStorage.get().makeDBHash();
        tentStorage.setChargeCount(tentStorage.getChargeCount() + 1);
        // Refreshes the display and may complete the build when this was the tenth charge.
        update();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        // buy_close is the build button bound in setupWidgets.
        if(v.getId() == R.id.buy_close)
        {
            if(isLowStamina)
            {
                HashMap<String, Object> options = new HashMap<String, Object>();
                // Only using an item triggers a refresh, and onBuy does nothing. update is posted
                // through runOnUiThread so that it touches the views on the UI thread whatever
                // thread calls onUse.
                options.put("callback", new MinistoreItem.OnUseListener(){
                    @Override
                    public void onUse(InventoryData item)
                    {
                        LiquidStorage.getMapActivity().runOnUiThread(new Runnable(){@Override public void run() {
                            EventTentNeedStaminaWindow.this.update();}
                        });
                    }

                    @Override
                    public void onBuy(ArtikulData artikul)
                    {
                    }});
                // Passes the isStamina flag to the mini store dialog along with the callback.
                options.put("isStamina", true);
                DialogManager.getInstance().showDialog(
                        DialogManager.DIALOG_MINI_STORE,
                        options,
                        DialogManager.ShowPolicy.getDefaultTouchPolicy());
            }
            else
            {
                takeStamina();
            }
        }
        else if(v.getId() == R.id.ok_button)
        {
            dismiss();
        }
    }

    /**
     * Reads and writes the tent charge count as the integer value of the SKILL_TENT_STAMINA skill.
     */
    public static class TentStorage
    {
        /**
         * Ten charges of 10 endurance each, so a full build costs 100 endurance in total.
         */
        public static final int STAMINA_COUNT = 10,
            STAMINA_AMOUNT = 10;

        public TentStorage()
        {
            // Saves a 0 count when the skill is absent, so that getChargeCount finds a record to
            // read.
            UserSkillData skillData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex( "SKILL_TENT_STAMINA" );
            if(skillData == null)
            {
                setChargeCount(0);
            }
        }

        public int getChargeCount()
        {
            UserSkillData skillData = UserSkillData.UserSkillStorage.get().itemByUniqueIndex( "SKILL_TENT_STAMINA" );
            // Depends on the skill record existing, which the constructor arranges, and truncates
            // the stored value to int.
            return (int)skillData.value;
        }

        public void setChargeCount(int count)
        {
            UserSkillData.UserSkillStorage.get().saveSkill("SKILL_TENT_STAMINA", count);
        }
    }
}

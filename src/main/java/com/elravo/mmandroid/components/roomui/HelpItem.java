/*
 * Shows a help hint marker on the map's floater layer: an icon sprite with a two-line localized
 * caption placed around the point given to the constructor. helpClick gives the help through
 * OtherUserStorage, advances the HELP_HINT quest goal and reports any finished quests with
 * BaseCommand.success. It then replaces the hint with a second icon and sets stat to 1. remove
 * takes down whatever is still attached. Both methods use the floater layer cached by the
 * constructor, and the detaching is done through runnables posted to the map scene.
 */
package com.elravo.mmandroid.components.roomui;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import java.util.HashMap;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.HorizontalAlign;

public class HelpItem
{
    /**
     * helpIcon and helpText are attached by the constructor; helpIcon2 exists only after a
     * successful helpClick, which is why remove checks it for null.
     */
    private Sprite helpIcon = null;
    private Sprite helpIcon2 = null;
    private Text   helpText = null;

    /**
     * 0 while the hint is offered, 1 once help has been given through helpClick.
     */
    public byte stat = 0;

    private boolean isAlreadyClicked = false;

    private float posX;
    private float posY;

    private Entity LAYER_FLOATER;

    public HelpItem(float x, float y)
    {
        posX = x;
        posY = y;
        // The offsets centre the 102x87 region on (x, y): 102 / 2 = 51 and 87 / 2 = 43.5.
        helpIcon = new Sprite(x - 51, y - 43.5f, new TextureRegion(TextureManagerMH.getInstance().getAtlasDropTexture(), 74, 365, 102, 87));

        Font f = ((MapActivity) LiquidStorage.getCurrentActivity()).mFontForHints;

        // The hint is split into words so it can be rewrapped onto two lines, with the split point
        // depending on the locale.
        String[] str_mass = Lang.text("qicon_friend_hint").split(" ");
        StringBuilder res = new StringBuilder();

        try
        {
            // For "ru" the first word goes alone on line one and the rest on line two; for
            // example, words "A B C" give "         A\n  B C ".
            if(Lang.getLocale().equals("ru"))
            {
                res.append("         ");
                res.append(str_mass[0]);
                res.append("\n");
                res.append("  ");
                for(int i = 1; i < str_mass.length; i++)
                {
                    res.append(str_mass[i]);
                    res.append(" ");
                }
            }
            else
            {
                // k is how many trailing words move to the second line: 3 for "de" and "fr", 1 for
                // "it", otherwise 2. Five words with k = 2 put three words on line one and two on
                // line two.
                int k = 2;
                if(Lang.getLocale().equals("de"))
                {
                    k = 3;
                }
                else if(Lang.getLocale().equals("it"))
                {
                    k = 1;
                }
                else if(Lang.getLocale().equals("fr"))
                {
                    k = 3;
                }

                res.append("   ");
                for(int i = 0; i < str_mass.length - k; i++)
                {
                    res.append(str_mass[i]);
                    res.append(" ");
                }
                res.append("\n");
                if (Lang.getLocale().equals("de")) {
                    res.append("  ");
                }
                else {
                    res.append("    ");
                }
                for(int i = str_mass.length - k; i < str_mass.length; i++)
                {
                    res.append(str_mass[i]);
                    res.append(" ");
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
        helpText = new Text(0, 0, f, res.toString(), HorizontalAlign.LEFT);
        helpText.setColor(0, 0, 0);

        helpText.setPosition(x - 38, y - 28);

        stat = 0;

        // The layer is cached so that attaching here and detaching later work on the same
        // container.
        LAYER_FLOATER = GameObjectManager.get().getMapObject().getMapContainer().getLayerFloater();

        LAYER_FLOATER.attachChild(helpIcon);
        LAYER_FLOATER.attachChild(helpText);
    }

    public void helpClick()
    {
        if(!isAlreadyClicked)
        {
            isAlreadyClicked = true;
            // When checkCanHelp refuses, the method returns and nothing on the map or in the
            // quests changes.
            if(!OtherUserStorage.checkCanHelp())
            {
                isAlreadyClicked = false;
                return;
            }

            isAlreadyClicked = false;

            OtherUserStorage.helpAction(posX, posY);

            Quest.quest_update_goal("HELP_HINT", 0, 1);
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("fin_quests", Quest.check_quest_fin(0, new Quest.QuestUpdateGoalData()));
            BaseCommand.success(result);

            // The old sprites are detached in a runnable posted to the scene, while the new icon
            // below is attached straight away.
            GameObjectManager.get().getMapObject().mScene.postRunnable(new Runnable() {
                @Override
                public void run() {
                    LAYER_FLOATER.detachChild(helpIcon);
                    LAYER_FLOATER.detachChild(helpText);
                }
            });

            SoundManager.playFX("Music_Help");

            // Uses the same top-left offset as the first icon, although this region is 72x77.
            helpIcon2 = new Sprite(posX - 51, posY - 43.5f, new TextureRegion(TextureManagerMH.getInstance().getAtlasDropTexture(), 189, 372, 72, 77));
            stat = 1;
            LAYER_FLOATER.attachChild(helpIcon2);
        }
    }
    /**
     * Detaches every sprite this item may have attached, in a runnable posted to the scene;
     * helpIcon2 is detached only if a click created it.
     */
    public void remove()
    {
        GameObjectManager.get().getMapObject().mScene.postRunnable(new Runnable() {
            @Override
            public void run() {
                LAYER_FLOATER.detachChild(helpIcon);
                LAYER_FLOATER.detachChild(helpText);
                if(helpIcon2 != null)
                    LAYER_FLOATER.detachChild(helpIcon2);
            }
        });

    }
}

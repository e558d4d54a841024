/*
 * Builds the map sprites for walkers: each WalkerSprite pairs an icon region with a name ribbon
 * and gets a FootStepContainer in its fc field. Regions come from the monster texture manager by
 * id and spritesheet. For monsters, the ids and sheets are read from the XML data keyed by
 * animation name. Missing regions fall back to fixed ids in the base spritesheet, so a sprite can
 * still be built without its own art. Friend sprites use the base spritesheet alone, and every
 * ribbon uses the constructor's font and the same scale.
 */
package com.elravo.mmandroid.graph;

import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.MonsterData;
import com.elravo.mmandroid.design.components.MonsterRibbon;
import com.elravo.mmandroid.design.components.WalkerSprite;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.monsters.MonsterTextureManager;
import com.elravo.mmandroid.monsters.MonsterXmlDataManager;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class WalkerSpriteFactory {

	/**
	 * Every ribbon built here is scaled by this, so it is drawn at 1.2 times its region size.
	 */
	private static final float RIBBON_SCALE = 1.2f;

	private MonsterXmlDataManager mXmlDataManager;
    private MonsterTextureManager mMonsterTextureManager;

    private static final String BASE_SPRITESHEET = "monsters_base.xml";
    private static final String DEFAULT_RIBBON = "MapFloatDark";
    private Font font;

	private static final String FRIEND_RIBBON = "MapFloatDark";

    public WalkerSpriteFactory(MonsterXmlDataManager xmlDataManager,
    		MonsterTextureManager monsterTextureManager,
    		Font font){
    	mXmlDataManager = xmlDataManager;
    	mMonsterTextureManager = monsterTextureManager;
    	this.font = font;
    }

    public TextureRegion getImpRegion(){
    	return mMonsterTextureManager.get("imp", BASE_SPRITESHEET);
    }

    public TextureRegion getArrowDownRegion(){
    	return mMonsterTextureManager.get("arrow_down", BASE_SPRITESHEET);
    }


    public TextureRegion getLockedFriendIcon(){
    	return mMonsterTextureManager.get("MapFloatExclam", BASE_SPRITESHEET);
    }

    public TextureRegion getFriendIcon(){
    	return mMonsterTextureManager.get("MapFloatTakeme", BASE_SPRITESHEET);
    }

    public TextureRegion getSleepingFriendIcon(){
    	return mMonsterTextureManager.get("MapFloatAlarm", BASE_SPRITESHEET);
    }

    public TextureRegion getHelpingFriendIcon(){
    	return mMonsterTextureManager.get("MapFloatLoupe", BASE_SPRITESHEET);
    }


    private FootStepContainer getFriendFootsteps(){
    	return new FootStepContainer(mMonsterTextureManager.get("friend_footstep", BASE_SPRITESHEET), false);
    }


    /**
     * A friend sprite shows the take-me icon with the default ribbon carrying the given name; its
     * footsteps are built without a game object. getLockedFriendSprite differs only in the icon.
     */
    public WalkerSprite getFriendSprite(String name){
    	TextureRegion monsterTextureRegion = getFriendIcon();
    	MonsterRibbon ribbon = getRibbon(DEFAULT_RIBBON, BASE_SPRITESHEET, name);

		WalkerSprite monster = new WalkerSprite(monsterTextureRegion, ribbon);

        FootStepContainer fc = getFriendFootsteps();
        monster.fc = fc;

    	return monster;
    }

    public WalkerSprite getLockedFriendSprite(String name){
    	TextureRegion monsterTextureRegion = getLockedFriendIcon();
    	MonsterRibbon ribbon = getRibbon(DEFAULT_RIBBON, BASE_SPRITESHEET, name);

		WalkerSprite monster = new WalkerSprite(monsterTextureRegion, ribbon);

        FootStepContainer fc = getFriendFootsteps();
        monster.fc = fc;

    	return monster;
    }

    public WalkerSprite getSprite(MonsterData monsterData, MapGameObject gameObject){
    	return getSprite(monsterData.animation, Lang.text(monsterData.title), gameObject);
    }

    /**
     * The animation name must have an entry in the XML data, since its fields are read without a
     * check. Missing icon and track regions fall back to fixed ids in the base spritesheet, and
     * only these footsteps get the game object.
     */
    public WalkerSprite getSprite(String animationName, String monsterName, MapGameObject gameObject){
        MonsterXmlDataManager.MonsterXmlData monsterData = mXmlDataManager.get(animationName);

    	TextureRegion monsterTextureRegion = getTexture(monsterData.iconId, monsterData.iconSpritesheet, "snatch");
        TextureRegion trackTextureRegion = getTexture(monsterData.trackId, monsterData.trackSpritesheet, "gremlin");

        FootStepContainer fc = new FootStepContainer(trackTextureRegion, true, gameObject);

        MonsterRibbon ribbon = getRibbon(monsterData.ribbonId, monsterData.ribbonSpritesheet, monsterName);

		WalkerSprite monster = new WalkerSprite(monsterTextureRegion, ribbon);
		monster.fc = fc;

		return monster;
    }

    /**
     * Looks up id in the given spritesheet and, only when that gives null, defaultId in the base
     * spritesheet.
     */
    private TextureRegion getTexture(String id, String spritesheet, String defaultId){
    	TextureRegion textureRegion = mMonsterTextureManager.get(id, spritesheet);
		if (textureRegion == null){
			textureRegion = mMonsterTextureManager.get(defaultId, BASE_SPRITESHEET);
		}
		return textureRegion;
    }

    /**
     * The three ribbon parts are found by adding _l, _m or _r to id. Each falls back on its own to
     * the matching default part, so a sheet lacking only the right end still keeps its own left
     * and middle.
     */
    private MonsterRibbon getRibbon(String id, String spritesheet, String name){
		TextureRegion left = getTexture(id + "_l", spritesheet, DEFAULT_RIBBON + "_l");
		TextureRegion middle = getTexture(id + "_m", spritesheet, DEFAULT_RIBBON + "_m");
		TextureRegion right = getTexture(id + "_r", spritesheet, DEFAULT_RIBBON + "_r");

		FColor color = FColor.BLACK;

		MonsterRibbon m = new MonsterRibbon(left, middle, right, font, name, color);
		m.setScale(RIBBON_SCALE);
		return m;
    }

    /**
     * Reads the default parts straight from the base spritesheet with no fallback, with the same
     * black text and scale as getRibbon.
     */
    public MonsterRibbon getDefaultRibbon(String nameMonster) {
		TextureRegion left = mMonsterTextureManager.get(DEFAULT_RIBBON + "_l", BASE_SPRITESHEET);
		TextureRegion middle = mMonsterTextureManager.get(DEFAULT_RIBBON + "_m", BASE_SPRITESHEET);
		TextureRegion right = mMonsterTextureManager.get(DEFAULT_RIBBON + "_r", BASE_SPRITESHEET);

		MonsterRibbon m = new MonsterRibbon(left, middle, right, font, nameMonster, FColor.BLACK);
		m.setScale(RIBBON_SCALE);
		return m;
	}
}

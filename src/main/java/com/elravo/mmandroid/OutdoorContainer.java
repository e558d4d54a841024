/*
 * Builds the outdoor map scene: loadResources cuts the background, the edge tile and a
 * language-dependent caption out of textures, and init turns them into sprites on one shared
 * static layer. init places the background, surrounds it with repeated tiles, sets the map bounds
 * and attaches that layer to the scene, followed by the layers it gets from the base container.
 * loadResources must run before init, because init builds its sprites from the regions it stores.
 */
package com.elravo.mmandroid;

import android.util.Log;

import com.elravo.mmandroid.andengine.extension.SpriteMapPart;
import com.elravo.mmandroid.game.BaseMapContainer;
import com.elravo.mmandroid.managers.TextureManagerMH;

import java.util.Locale;

import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

public class OutdoorContainer extends BaseMapContainer{

    /**
     * The background region is 512 by 256, so with 128-pixel tiles it spans 4 tile columns and 2
     * tile rows.
     */
    private static final int mapTextureWidth = 512;
    private static final int mapTextureHeight = 256;
    private TextureRegion outdoorBackground;
    public static final int extendMapTileSize = 128;
    private TextureRegion mHouseMapTileTextureRegion;
    
    /**
     * Number of extra tile columns or rows added on each side of the background.
     */
    private static final int extendMapLeft = 4;
    private static final int extendMapRight = 3;
    private static final int extendMapUp = 1;
    private static final int extendMapDown = 5;

    public static ZoomCamera mCamera;
    /**
     * Static, so it outlives both the container and the scene; init empties it and detaches it
     * before building again.
     */
    private static final Entity LAYER_MAP = new Entity(0f, 0f);

    @Override
    public void loadResources(ZoomCamera camera){
        Log.d("vvv|OutdoorContainer", "loadResources start");
        
        MapContainer.mCamera = camera;

        mHouseMapTextRegion=loadMapTextRegion();
        outdoorBackground = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getOutdoorBackground(), 0, 0, mapTextureWidth, mapTextureHeight, true);
        mHouseMapTileTextureRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getOutdoorMapTileTexture(), 0, 0, extendMapTileSize, extendMapTileSize, true);
    }
    
    @Override
    public void init(Scene scene){
        Log.d("vvv|OutdoorContainer", "init start");
        // The static layer still holds the last run's sprites on its scene after a relaunch.
        LAYER_MAP.detachChildren();
        LAYER_MAP.detachSelf();
        
        //фон
        SpriteMapPart background = new SpriteMapPart(0f, 0f, outdoorBackground);
        // The background is placed at x = 256 and y = 0, so it covers 256 to 768 across and 0 to
        // 256 down.
        background.setPosition(mapTextureWidth / 2, 0f);
        LAYER_MAP.attachChild(background);

        // продленка вокруг основной карты

        for(int x = -extendMapLeft; x < Math.floor(mapTextureWidth / (float)extendMapTileSize) + extendMapRight; x++){
            for(int y = 0; y < extendMapUp; y++){
                Sprite houseMapTile = new Sprite(0f, 0f, mHouseMapTileTextureRegion);
                houseMapTile.setPosition(mapTextureWidth / 2 + x * extendMapTileSize, (-y - 1) * extendMapTileSize);
                LAYER_MAP.attachChild(houseMapTile);
            }
            for(int y = 0; y < extendMapDown; y++){
                Sprite houseMapTile = new Sprite(0f, 0f, mHouseMapTileTextureRegion);
                houseMapTile.setPosition(mapTextureWidth / 2 + x * extendMapTileSize, (y + 2) * extendMapTileSize);
                LAYER_MAP.attachChild(houseMapTile);
            }
        }
        
        // Fills the two background rows, y = 0 and 128, at the sides. Left tiles sit at x = 128,
        // 0, -128 and -256; right tiles sit at x = 768, 896 and 1024. Together with the loop above
        // this closes the grid around the background.
        for(int y = 0; y < Math.floor(mapTextureHeight / (float)extendMapTileSize); y++){
            for(int x = 0; x < extendMapLeft; x++){
                Sprite houseMapTile = new Sprite(0f, 0f, mHouseMapTileTextureRegion);
                houseMapTile.setPosition(mapTextureWidth / 2 + (-x - 1) * extendMapTileSize, y * extendMapTileSize);
                LAYER_MAP.attachChild(houseMapTile);
            }
            for(int x = 0; x < extendMapRight; x++){
                Sprite houseMapTile = new Sprite(0f, 0f, mHouseMapTileTextureRegion);
                houseMapTile.setPosition(mapTextureWidth / 2 + (x + (int) Math.floor(mapTextureWidth / (float)extendMapTileSize)) * extendMapTileSize, y * extendMapTileSize);
                LAYER_MAP.attachChild(houseMapTile);
            }
        }
        
        // With the background at y = 0 this gives -128, the top edge of the single row of tiles
        // above it.
        float mapTopY = background.getY() - extendMapTileSize;
        boundMap = new Rectangle(-256f,
                                  mapTopY,
                                  1152f,
                                  896f);
        Log.d("vvv|OutdoorContainer|init", "boundMap=(" +
                -256f +
                "," +
                mapTopY +
                "," +
                1152f +
                "," +
                896f);

        Sprite houseText = new Sprite(0f, 0f, mHouseMapTextRegion);
        if(Locale.getDefault().getLanguage().equals("ru")){
            // The caption is a child of the background, so its position is in the background's own
            // coordinates: it is centered across it and placed 65 down for Russian and 68
            // otherwise, matching the two caption regions' heights.
            houseText.setPosition(background.getWidth() * 0.5f - houseText.getWidth() * 0.5f, 65);
        } else {
            houseText.setPosition(background.getWidth() * 0.5f - houseText.getWidth() * 0.5f, 68);
        }
        background.attachChild(houseText);

        // Children are drawn in attach order, so the map goes first and the layers below are drawn
        // over it in this order, with the drop layer on top.
        scene.attachChild(LAYER_MAP);
        
        scene.attachChild(getLayerArtItemsGround());
        scene.attachChild(getLayerFootsteps());
        scene.attachChild(getLayerArtItems());
        scene.attachChild(getLayerCrystals());
        scene.attachChild(getLayerFloater());
        scene.attachChild(getLayerDrop());
        
        Log.d("vvv|OutdoorContainer", "init end");
    }
    
    private static TextureRegion loadMapTextRegion(){
        TextureRegion mapTextRegion;
        // Both captions live in one texture: the Russian one is the 186 by 67 strip at the top,
        // and the other is 171 by 65 starting at y = 67.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("ru")){
            mapTextRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getOutdoorMapTextTexture(), 0, 0, 186, 67, true);
        } else {
            mapTextRegion = TextureRegionFactory.extractFromTexture(TextureManagerMH.getInstance().getOutdoorMapTextTexture(), 0, 67, 171, 65, true);
        }
        
        return mapTextRegion;
    }
}

/*
 * Builds the cellar map scene. loadResources must run first: it loads the cellar sprite sheets and
 * picks a Russian or English title image from the device language. It also takes the tile size
 * from the tile region's width and loads four phenomenon textures, which unloadTextures later
 * releases. init then refills the shared static map layer with a border of repeated tiles around
 * the 1024 by 768 map image, places the title image above it and sets the boundary rectangle.
 * Finally it queues the cellar room buttons and attaches the map layer, followed by the inherited
 * layers in drawing order.
 */
package com.elravo.mmandroid;

import android.util.Log;

import com.elravo.mmandroid.andengine.extension.SpriteMapPart;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.game.BaseMapContainer;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import java.util.Locale;

import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class CellarContainer extends BaseMapContainer {

    private final static String SPRITESHEET_XML = "cellar.xml";
    private final static String MAP_XML = "atlas_map_cellar.xml";
    private final static String BASE_PATH = "gfx/cellar/";

    /**
     * Pixel size of the map image; divided by the tile size, these give the number of tile columns
     * and rows the border is laid out against.
     */
    private final static int mapTextureWidth = 1024;
    private final static int mapTextureHeight = 768;

    /**
     * Region indexes inside the cellar sprite sheet, passed to getRegion together with its file
     * name.
     */
    private final static int CELLAR_LABEL_EN_ID = 0;
    private final static int CELLAR_LABEL_RU_ID = 1;
    private final static int MAP_TILE_ID = 2;

    public static ZoomCamera mCamera;
    /**
     * Created once when the class loads and reused by every init on every instance.
     */
    private final static Entity LAYER_MAP = new Entity(0.0f, 0.0f);
    private TextureRegion cellarBackground;

    /**
     * Public and static; it defaults to 128 and is overwritten by loadResources with the tile
     * region's width, so readers see the last loaded value.
     */
    public static int extendMapTileSize = 128;
    private TextureRegion mHouseMapTileTextureRegion;

    /**
     * Border thickness in tiles on each side of the map image: two tiles left, right and up, one
     * tile down.
     */
    private final static int extendMapLeft = 2;
    private final static int extendMapRight = 2;
    private final static int extendMapUp = 2;
    private final static int extendMapDown = 1;

    @Override
    public void loadResources(ZoomCamera pCamera) {
        Log.d("vvv|CellarContainer", "loadResources start");
        MapContainer.mCamera = pCamera;
        setUiAssetBasePath(BASE_PATH);
        load(SPRITESHEET_XML);
        // Only the language code is compared, ignoring case, so any Russian locale variant gets
        // the Russian title image.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
            cellarBackground = getRegion(CELLAR_LABEL_RU_ID, SPRITESHEET_XML);
        } else {
            cellarBackground = getRegion(CELLAR_LABEL_EN_ID, SPRITESHEET_XML);
        }
        mHouseMapTileTextureRegion = getRegion(MAP_TILE_ID, SPRITESHEET_XML);
        // Every border position in init is a multiple of this width, so init has to run after this
        // line.
        extendMapTileSize = mHouseMapTileTextureRegion.getWidth();
        load(MAP_XML);
        // Region 0 of the map atlas is the full map image that addRoomsTiles places at the origin.
        mHouseMapTextureRegion = getRegion(0, MAP_XML);

        GameObjectManager gameObjectManager = GameObjectManager.get();

        // Loads the four phenomenon textures into the engine; unloadTextures releases the same
        // four.
        gameObjectManager.getEngine().getTextureManager().loadTexture(
            TextureManagerMH.getInstance().getPhenomenonFlare2Texture());
        gameObjectManager.getEngine().getTextureManager().loadTexture(
            TextureManagerMH.getInstance().getPhenomenonGolemTexture());
        gameObjectManager.getEngine().getTextureManager().loadTexture(
            TextureManagerMH.getInstance().getPhenomenonStormTexture());
        gameObjectManager.getEngine().getTextureManager().loadTexture(
            TextureManagerMH.getInstance().getPhenomenonMirrorTexture());
    }

    /**
     * Places the map image at the origin of the map layer; init calls this after the border tiles,
     * so the image is a later child of the layer.
     */
    protected void addRoomsTiles() {
        SpriteMapPart houseMap = new SpriteMapPart(0, 0, mHouseMapTextureRegion);
        houseMap.setPosition(0, 0);

        LAYER_MAP.attachChild(houseMap);
    }

    @Override
    public void init(Scene scene) {
        // The static layer still holds the last run's sprites on its scene after a relaunch.
        LAYER_MAP.detachChildren();
        LAYER_MAP.detachSelf();
        // With a 128-pixel tile, the integer divisions below give 8 columns (1024 / 128) and 6
        // rows (768 / 128), so Math.floor does not change them.
        int tile_size = extendMapTileSize;

        // Three tiles in, 384 pixels with a 128 tile; used as the title image's x position.
        float offset = (float) tile_size * 3.0f;

        // горизонтальные верхние полосы
        for (int x = -1 * extendMapLeft; x < Math.floor(mapTextureWidth / tile_size)
                + extendMapRight; x++) {
            // Top strips: for each column x from -2 to 9, rows at y -128 and -256 with a 128 tile,
            // so the strip runs two tiles past each side of the map.
            for (int y = 0; y < extendMapUp; y++) {
                Sprite houseMapUp =
                    new Sprite(0, 0, mHouseMapTileTextureRegion);
                houseMapUp.setPosition(x * tile_size, -1 * (y + 1)
                        * tile_size);

                LAYER_MAP.attachChild(houseMapUp);
            }

            // Bottom strip: one row just below the map, at 6 * 128 = 768 with a 128 tile.
            for (int y = 0; y < extendMapDown; y++) {
                Sprite houseMapDown =
                    new Sprite(0, 0, mHouseMapTileTextureRegion);
                houseMapDown.setPosition(x * tile_size, (y
                        + (int) Math.floor(mapTextureHeight / tile_size))
                        * tile_size);

                LAYER_MAP.attachChild(houseMapDown);
            }
        }
        // вертикальные боковые полосы
        for (int y = 0; y < Math.floor(mapTextureHeight / tile_size); y++) {
            // Left columns at x -128 and -256 for each of the six map rows; the corners are
            // already covered by the horizontal strips.
            for (int x = 0; x < extendMapLeft; x++) {
                Sprite houseMapLeft = new Sprite(0, 0, mHouseMapTileTextureRegion);
                houseMapLeft.setPosition((x + 1) * tile_size * -1 * 1, (float) y * tile_size * 1);
                LAYER_MAP.attachChild(houseMapLeft);
            }
            // Right columns start at 8 * 128 = 1024, just past the map image, then 1152.
            for (int x = 0; x < extendMapRight; x++) {
                Sprite houseMapRight = new Sprite(0, 0, mHouseMapTileTextureRegion);
                houseMapRight.setPosition((x + (int) Math
                    .floor(mapTextureWidth / tile_size)) * tile_size, (float) y * tile_size * 1);
                LAYER_MAP.attachChild(houseMapRight);
            }
        }

        addRoomsTiles();

        SpriteMapPart background = new SpriteMapPart(0, 0, cellarBackground);
        // Placed three tiles from the left and raised by 1.25 of its own height; with a
        // 100-pixel-tall image, its top sits at -125.
        background.setPosition(offset, -background.getHeight() * 1.25f);
        LAYER_MAP.attachChild(background);

        // bounds of the map area
        float min_x = 0 - tile_size * extendMapLeft * 1;
        float min_y = 0 - tile_size * extendMapUp * 1;
        float max_x = mapTextureWidth + tile_size * extendMapRight * 1 - 15;
        float max_y = mapTextureHeight + tile_size * extendMapDown * 1 - 10;
        // With a 128 tile, the four values passed are -256, -256, 1265 and 886; the last two are
        // reduced by 15 and 10 pixels.
        boundMap = new Rectangle(min_x, min_y, max_x, max_y);
        Log.d("vvv|CellarContainer|init", "boundMap=(" + min_x + "," + min_y
                + "," + max_x + "," + max_y);

        // Room buttons are only queued here; their shapes join the rooms layer on a later engine
        // update, after the layers below are already on the scene.
        addRooms(scene, false, false);

        // The map layer is attached first, so the rooms, items, footsteps and other layers
        // attached after it draw on top of it.
        scene.attachChild(LAYER_MAP);

        scene.attachChild(getLayerRooms());
        scene.attachChild(getLayerArtItemsGround());
        scene.attachChild(getLayerFootsteps());
        scene.attachChild(getLayerArtItems());
        scene.attachChild(getLayerCrystals());
        scene.attachChild(getLayerRoomName());
        scene.attachChild(getLayerFloater());
        scene.attachChild(getLayerPhenomens());
        scene.attachChild(getLayerDrop());
        Log.d("vvv|CellarContainer", "init end");
    }

    @Override
    public void addRooms(final Scene scene, boolean isOtherPlayer, boolean isFriend) {
        // Passing a new Throwable writes the calling stack to the log on each call.
        Log.d("vvv|CellarContainer", "addRooms", new Throwable());
        RoomDataStorage.checkAllRoomAccess(isOtherPlayer);

        // Rebuilds the shared RoomButton list for the current viewing mode before it is walked;
        // only cellar rooms are placed on this map.
        RoomButton.roomButtonListInit(isOtherPlayer, isFriend, true);
        for (final RoomButton rb : RoomButton.roomButtons) {
            if (rb.rd.isCellarRoom()) {
                // Reattaching and touch registration are deferred to the scene's runnable queue; a
                // shape that still has a parent is detached first, so it ends up only under the
                // rooms layer.
                scene.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (rb.shape.hasParent()) {
                            rb.shape.detachSelf();
                        }
                        getLayerRooms().attachChild(rb.shape);
                        scene.registerTouchArea(rb.shape);
                    }
                });
            }
        }
    }

    @Override
    public void unloadTextures() {
        // Releases the base class textures first, then the four phenomenon textures loaded in
        // loadResources.
        super.unloadTextures();
        GameObjectManager gameObjectManager = GameObjectManager.get();
        
        gameObjectManager.getEngine().getTextureManager().unloadTexture(
            TextureManagerMH.getInstance().getPhenomenonFlare2Texture());
        gameObjectManager.getEngine().getTextureManager().unloadTexture(
           TextureManagerMH.getInstance().getPhenomenonGolemTexture());
        gameObjectManager.getEngine().getTextureManager().unloadTexture(
           TextureManagerMH.getInstance().getPhenomenonStormTexture());
        gameObjectManager.getEngine().getTextureManager().unloadTexture(
           TextureManagerMH.getInstance().getPhenomenonMirrorTexture());
    }

}

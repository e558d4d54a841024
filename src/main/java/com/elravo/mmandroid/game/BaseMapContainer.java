/*
 * Shared base for map containers: it loads TexturePacker sprite sheets on demand, caches each
 * sheet's region library by file name, and hands out copies of regions, often trimmed by one pixel
 * per side. It also owns a fixed set of empty layer entities that other objects fetch through
 * getters. getRegion calls load, and load calls getTexturePack, which first tries the app assets
 * under uiAssetBasePath and then the downloaded content directory. Both lookups prepend
 * uiAssetBasePath, so setUiAssetBasePath should be called before the first region is requested.
 * Each texture that load registers with the texture manager is remembered, so unloadTextures can
 * release them all and empty the cache; a later getRegion then reloads the sheet.
 */
package com.elravo.mmandroid.game;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.andengine.extension.TexturePackLoaderExternal;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dlc.ContentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureManager;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public abstract class BaseMapContainer {
    protected HUD hud;
    public static final float scaleX = 1f;

    public HUD getHud() {
        return hud;
    }

    public static final float scaleY = 1f;
    //====================     files   =============================
    protected static final String EXTENSION = ".png";
    /**
     * Sheet cache keyed by file name. A key is present only after its texture has been loaded into
     * textureManager and added to texturesList, and unloadTextures clears both together.
     */
    protected Map<String, TexturePackTextureRegionLibrary> textures = new HashMap<String, TexturePackTextureRegionLibrary>();
    /**
     * Textures registered by load, kept only so unloadTextures can release each one.
     */
    private ArrayList<ITexture> texturesList = new ArrayList<ITexture>();
    //=================     Entities    ====================================
    private final Entity LAYER_FOOTSTEPS = new Entity(0, 0);
    /**
     * The layer entities are final and created at the origin with the container. This class never
     * attaches them to a scene; the getters below are their only access.
     */
    private final Entity LAYER_FLOATER = new Entity(0, 0);
    private final Entity LAYER_DROP = new Entity(0, 0);
    private final Entity LAYER_ART_ITEMS_GROUND_IMAGE = new Entity(0, 0);
    private final Entity LAYER_ART_ITEMS_IMAGE = new Entity(0, 0);
    private final Entity LAYER_CRYSTAL = new Entity(0, 0);
    private final Entity LAYER_ROOM_NAME = new Entity(0, 0);
    private final Entity LAYER_ROOMS = new Entity(0, 0);
    private final Entity LAYER_PHENOMENON = new Entity(0, 0);
    //===========================   map elements    ===================================
    protected TextureRegion mHouseMapTextureRegion;
    protected TextureRegion mHouseMapTextureRegion11;
    protected TextureRegion mHouseMapTextureRegion12;
    protected TextureRegion mHouseMapTextureRegion13;
    protected TextureRegion mHouseMapTextureRegion14;
    protected TextureRegion mHouseMapTextureRegion21;
    protected TextureRegion mHouseMapTextureRegion22;
    protected TextureRegion mHouseMapTextureRegion23;
    protected TextureRegion mHouseMapTextureRegion24;
    protected TextureRegion mHouseMapTextRegion;
    protected TextureRegion mHouseMapTextureRegion31;
    protected TextureRegion mHouseMapTextureRegion32;
    protected TextureRegion mHouseMapTextureRegion41;
    protected TextureRegion mHouseMapTextureRegion42;

    //==========================  setting  ========================================
    protected float mTouchX = 0f;
    protected float mTouchY = 0f;
    protected float mTouchOffsetX = 0f;
    protected float mTouchOffsetY = 0f;
    protected Rectangle boundMap = null;
    /**
     * Read once at construction, so the activity must already be stored in LiquidStorage when a
     * container is built.
     */
    public Context context = LiquidStorage.getActivity();
    /**
     * getEngine() is dereferenced here, so GameObjectManager.init must have run before any
     * container is constructed.
     */
    private TextureManager textureManager = GameObjectManager.get().getEngine().getTextureManager();

    /**
     * Default no-ops that subclasses may override.
     */
    public void addRooms(Scene mScene, boolean sendRoom, boolean isFriend) {
    }

    public void processDropFinishRoom() {
    }


    public abstract void init(Scene mScene);


    public void onResume() {
    }

    public abstract void loadResources(final ZoomCamera camera);

    private String uiAssetBasePath;

    public void setUiAssetBasePath(String uiAssetBasePath) {
        this.uiAssetBasePath = uiAssetBasePath;
    }

    /**
     * Returns null when both the asset lookup and the content-directory lookup fail. Each
     * exception is logged or printed and then swallowed.
     */
    private TexturePack getTexturePack(String filename) {
        TexturePack spritesheetTexturePack = null;
        TexturePackLoader texturePackLoader;

        try {
            texturePackLoader = new TexturePackLoader(context,
                    uiAssetBasePath);
            spritesheetTexturePack = texturePackLoader.loadFromAsset(context, filename);
        } catch (Exception e1) {
            Log.e("vvv|getTexturePack", "error on load from " + uiAssetBasePath + filename);
            e1.printStackTrace();
        }
        // fall back to the downloaded content directory
        if (spritesheetTexturePack == null) {
            // This fallback runs only when the asset load threw or returned null. The path joins
            // the content directory, uiAssetBasePath and the file name with no separator added.
            try {
                InputStream stream = new FileInputStream(new File(ContentManager.getAssetDir(context) + uiAssetBasePath + filename));
                spritesheetTexturePack = new TexturePackLoaderExternal(context,
                        ContentManager.getAssetDir(context) + uiAssetBasePath).load(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spritesheetTexturePack;
    }

    /**
     * On a cache hit, returns the same library object again. On a miss, it loads the pack, caches
     * its library, loads its texture once and records it. It returns null only when no pack could
     * be found; nothing is cached then, so the next call tries again.
     */
    protected TexturePackTextureRegionLibrary load(String filename) {
        TexturePackTextureRegionLibrary spritesheetTexturePackTextureRegionLibrary = null;
        if (textures.containsKey(filename)) {
            spritesheetTexturePackTextureRegionLibrary = textures.get(filename);
        } else {
            TexturePack spritesheetTexturePack = getTexturePack(filename);
            if (spritesheetTexturePack == null) {
                return null;
            }
            ITexture spritesheetTexture = spritesheetTexturePack.getTexture();
            spritesheetTexturePackTextureRegionLibrary = spritesheetTexturePack.getTexturePackTextureRegionLibrary();
            textures.put(filename, spritesheetTexturePackTextureRegionLibrary);
            textureManager.loadTexture(spritesheetTexture);
            texturesList.add(spritesheetTexture);
        }
        return spritesheetTexturePackTextureRegionLibrary;
    }

    public void unloadTextures() {
        for (ITexture texture : texturesList) {
            textureManager.unloadTexture(texture);
        }
        texturesList.clear();
        textures.clear();
    }

    /**
     * Looks the region up by name, with ".png" appended: id "door" is found under "door.png".
     * Returns null if the sheet or the name is missing.
     */
    public TextureRegion getRegion(String id, String filename) {
        load(filename);
        // load returns null when the sheet cannot be found, and it then leaves nothing in the map,
        // so this check catches that case.
        if (!textures.containsKey(filename)) {
            return null;
        }
        TextureRegion textureRegion = textures.get(filename).get(id + EXTENSION);
        if (textureRegion == null) {
            return null;
        }
        // trim a 1px border to avoid bleeding from neighbouring regions
        TextureRegion tmpTextureRegion = textureRegion.deepCopy();
        tmpTextureRegion.setTexturePosition(tmpTextureRegion.getTexturePositionX() + 1, tmpTextureRegion.getTexturePositionY() + 1);
        tmpTextureRegion.setHeight(tmpTextureRegion.getHeight() - 2);
        tmpTextureRegion.setWidth(tmpTextureRegion.getWidth() - 2);
        return tmpTextureRegion;
    }

    /**
     * Defaults forTile to true, so the numeric lookup gets the same one-pixel trim as the name
     * lookup.
     */
    public TextureRegion getRegion(int id, String filename) {
        return getRegion( id,  filename,  true);
    }
    public TextureRegion getRegion(int id, String filename, boolean forTile) {

        load(filename);
        if (!textures.containsKey(filename)) {
            return null;
        }

        // Looks the region up by its numeric index in the library rather than by name.
        TextureRegion textureRegion = textures.get(filename).get(id);
        if (textureRegion == null) {
            return null;
        }
         Log.d("vvv|getRegion1","textureRegion.getHeight="+(textureRegion.getHeight())+" textureRegion.getWidth()="+ (textureRegion.getWidth()));
        TextureRegion tmpTextureRegion = textureRegion.deepCopy();
        // Only tile regions are trimmed. With forTile false, the caller gets an untrimmed copy of
        // the full region.
        if (forTile) {
            tmpTextureRegion.setTexturePosition(tmpTextureRegion.getTexturePositionX() + 1, tmpTextureRegion.getTexturePositionY() + 1);
            tmpTextureRegion.setHeight(tmpTextureRegion.getHeight() - 2);
            tmpTextureRegion.setWidth(tmpTextureRegion.getWidth() - 2);
        }
        Log.d("vvv|getRegion2","textureRegion.getHeight="+(tmpTextureRegion.getHeight())+" textureRegion.getWidth()="+ (tmpTextureRegion.getWidth()));
        return tmpTextureRegion;
    }




    /**
     * Null until a subclass assigns boundMap. CellarGameObject reads the field directly.
     */
    public Rectangle getBounds() {
        return boundMap;
    }



    public Entity getLayerFloater() {
        return LAYER_FLOATER;
    }
    public Entity getLayerFootsteps() {
        return LAYER_FOOTSTEPS;
    }

    public Entity getLayerDrop() {
        return LAYER_DROP;
    }

    public Entity getLayerArtItemsGround() {
        return LAYER_ART_ITEMS_GROUND_IMAGE;
    }

    public Entity getLayerArtItems() {
        return LAYER_ART_ITEMS_IMAGE;
    }

    public Entity getLayerCrystals() {
        return LAYER_CRYSTAL;
    }

    public Entity getLayerRoomName() {
        return LAYER_ROOM_NAME;
    }

    public Entity getLayerRooms() {
        return LAYER_ROOMS;
    }

    public Entity getLayerPhenomens() {
        return LAYER_PHENOMENON;
    }
}

/*
 * Supplies texture regions for monster sprites from TexturePacker spritesheets, loading each sheet
 * once and caching its region library by spritesheet name. get() triggers load(), which reads the
 * pack from the app's assets. If the asset pack fails to parse, load() reads it from the content
 * directory instead, then hands the sheet's texture to the engine's TextureManager. Regions are
 * looked up by id plus ".png" and returned as trimmed copies.
 */
package com.elravo.mmandroid.monsters;

import android.content.Context;

import com.elravo.mmandroid.andengine.extension.TexturePackLoaderExternal;
import com.elravo.mmandroid.dlc.ContentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureManager;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class MonsterTextureManager {

	/**
	 * Default relative directory for spritesheets, used under both assets and the content
	 * directory; it is public and non-final, and each manager stores the value it had at
	 * construction.
	 */
	public static String MONSTER_BASE_PATH = "gfx/monsters/";

	private static final String EXTENSION = ".png";
	private Context context;
	private TextureManager textureManager;
	private String monsterAssetBasePath;

	private Map<String, TexturePackTextureRegionLibrary> textures = new HashMap<String, TexturePackTextureRegionLibrary>();

	public MonsterTextureManager(Context context, TextureManager textureManager, String monsterAssetBasePath) {
		this.context = context;
		this.textureManager = textureManager;
		this.monsterAssetBasePath = monsterAssetBasePath;
	}

	public MonsterTextureManager(Context context, TextureManager textureManager) {
		this(context, textureManager, MONSTER_BASE_PATH);
	}

	public TextureRegion get(String id, String spritesheet) {
		load(spritesheet);
		
		// Returns null when the sheet could not be loaded or has no region named id + ".png".
		if (!textures.containsKey(spritesheet) || textures.get(spritesheet).get(id + EXTENSION) == null) {
			return null;
		}

		// deepCopy keeps the trim below from changing the region cached in the library, which
		// later calls copy again.
		TextureRegion textureRegion = textures.get(spritesheet).get(id + EXTENSION).deepCopy();
		// trim a one-pixel border on every side of the region
		textureRegion.setTexturePosition(textureRegion.getTexturePositionX()+1, textureRegion.getTexturePositionY()+1);
		// Example: a 64x64 region at (10, 20) becomes 62x62 at (11, 21).
		textureRegion.setHeight(textureRegion.getHeight()-2);
		textureRegion.setWidth(textureRegion.getWidth()-2);
		return textureRegion;
	}

	private TexturePack getTexturePack(String spritesheet) throws FileNotFoundException, TexturePackParseException {
		TexturePack spritesheetTexturePack = null;
		try {
            spritesheetTexturePack = new TexturePackLoader(context, monsterAssetBasePath).loadFromAsset(context, spritesheet);
		} catch(TexturePackParseException e) {
			// Fallback for a pack that does not parse from assets: the same relative path is read
			// as a file under the content asset directory, which is also given to the loader as
			// its base path.
			InputStream fis = new FileInputStream(new File(ContentManager.getAssetDir(context) + monsterAssetBasePath +  spritesheet));
			spritesheetTexturePack = new TexturePackLoaderExternal(context, ContentManager.getAssetDir(context) + monsterAssetBasePath).load(fis);
		} catch (Exception ex) {
		    // Any other failure is printed and leaves the result null, which load() treats as not
		    // loaded.
		    ex.printStackTrace();
		}
		
		return spritesheetTexturePack;
	}
	
	public void load(String spritesheet) {
		// Failed loads are not cached, so a missing or broken sheet is retried on each get().
		if (!textures.containsKey(spritesheet)) {
			TexturePack spritesheetTexturePack = null;
			try {
				spritesheetTexturePack = getTexturePack(spritesheet);
			} catch (TexturePackParseException e) {
			} catch (FileNotFoundException e) {
			}

			if (spritesheetTexturePack != null) {
				ITexture spritesheetTexture = spritesheetTexturePack.getTexture();
				textures.put(spritesheet, spritesheetTexturePack.getTexturePackTextureRegionLibrary());

				// Registers the sheet's texture with the engine's TextureManager once, when the
				// pack is first cached.
				textureManager.loadTexture(spritesheetTexture);
			}
		}
	}
}

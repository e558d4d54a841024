/*
 * Lazily builds and caches the game's textures behind a single process-wide instance. Each getter
 * checks its own field or map. Only on first use does it ask the texture-compression service,
 * which here is a no-compression implementation, and after that it returns the cached object. Room
 * atlases also have clear methods that drop the cached reference, so the next init call builds a
 * new one. The light-tip sprite works differently: the constructor loads it eagerly from the
 * activity held in LiquidStorage, so getInstance needs that activity to be stored before its first
 * call.
 */
package com.elravo.mmandroid.managers;

import com.elravo.mmandroid.data.LiquidStorage;

import java.util.HashMap;

import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.ITextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;

public class TextureManagerMH
{
	/**
	 * Set by the first getInstance call; once it is set, the constructor refuses to run again.
	 */
	private static TextureManagerMH instance = null;
	
	private ITexture outdoorMapBackgroundTexture;
	private ITexture outdoorMapTileTexture;
	private ITexture outdoorMapTextTexture;
	private ITexture mapTextTexture;
	private ITexture mapTileTexture;
	
	private ITexture phenomenonFlareTexture = null;
	private ITexture phenomenonSmokeTexture = null;
	private ITexture phenomenonUfoTexture = null;
	private ITexture phenomenonIdolTexture = null;
	private ITexture phenomenonFlare2Texture = null;
	private ITexture phenomenonGolemTexture = null;
	private ITexture phenomenonStormTexture = null;
	private ITexture phenomenonMirrorTexture = null;
	
	private ITexture atlasDropTexture = null;
	private ITexture atlasDiamondDropTexture = null;
	
	private ITexture atlasInRoom = null;
	private ITexture atlasInRoomAdding = null;
	
	public ITexture atlasIconList = null;
	
	/**
	 * Per-key caches that hold whatever the compression service returned, so a stored null still
	 * counts as present and is never requested again.
	 */
	public HashMap<String, ITexture> atlasesMapObject = new HashMap<String, ITexture>();
	public HashMap<String, ITexture> atlasesMapObjectNew = new HashMap<String, ITexture>();
	public HashMap<String, ITexture> atlasesNeedArtikul = new HashMap<String, ITexture>();
	
	/**
	 * Source of every lazily built texture; init assigns it before any getter can run.
	 */
	private ITextureCompression textureCompression = null;
	
	private TextureRegion mLightTextureRegion;
	private TextureRegion mLightCropTextureRegion;
	
	public static interface OnTextureLoadedToHardware
	{
		public void onLoaded();
	}
	
	/**
	 * Public but guarded: any construction after the singleton exists throws, so callers go
	 * through getInstance.
	 */
	public TextureManagerMH()
	{
		// check
		if(instance != null)
			throw new IllegalArgumentException("TextureManager is singleton. Constructor locked.");
		
		// init
		this.init();
	}
	
	private void init()
	{
		// create compression service
		textureCompression = new NoneTextureComression();
		
		// loadLightSprites
		this.loadLightSprites();
	}
	private void loadLightSprites()
	{
		BaseGameActivity activity = (BaseGameActivity) LiquidStorage.getCurrentActivity();
		// The light image is placed at 0,0 in this 128x128 atlas, and both regions below read
		// inside those bounds.
		final BitmapTextureAtlas mBitmapTextureAtlas = new BitmapTextureAtlas(128, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		final AssetBitmapTextureAtlasSource atlasSource = new AssetBitmapTextureAtlasSource(activity, "gfx/tip_light.png");
		// add assets to load to our texture
		BitmapTextureAtlasTextureRegionFactory.createFromSource(mBitmapTextureAtlas, atlasSource, 0, 0);
		// load
		activity.getTextureManager().loadTexture(mBitmapTextureAtlas);
		
		// align section to atlas
		mLightTextureRegion = new TextureRegion(mBitmapTextureAtlas, 1, 1, 67, 67);
		// The crop region takes the lower 32 rows of the full region: it starts at y=36 and ends
		// at 36+32=68, the same bottom edge as the full region (1+67).
		mLightCropTextureRegion = new TextureRegion(mBitmapTextureAtlas, 1, 36, 67, 32);
	}
	
	// singleton
	public static TextureManagerMH getInstance()
	{
		// The first call also loads the light sprites, through the constructor.
		if(instance == null)
			instance = new TextureManagerMH();
		return instance;
	}
	
	public ITexture getOutdoorBackground()
	{
		// Same rule for every single-texture getter here: a null field means not built yet, the
		// service is asked once, and later calls return the same object.
		if(outdoorMapBackgroundTexture == null)
		{
			// load texture
			outdoorMapBackgroundTexture = textureCompression.getOutdoorBackgroundTexture();
		}
		return outdoorMapBackgroundTexture;
	}
	public ITexture getOutdoorMapTileTexture()
	{
		if(outdoorMapTileTexture == null)
		{
			// load texture
			outdoorMapTileTexture = textureCompression.getOutdoorMapTileTexture();
		}
		return outdoorMapTileTexture;
	}
	public ITexture getOutdoorMapTextTexture()
	{
		if(outdoorMapTextTexture == null)
		{
			// load texture
			outdoorMapTextTexture = textureCompression.getOutdoorMapTextTexture();
		}
		return outdoorMapTextTexture;
	}
	public ITexture getMapTextTexture()
	{
		if(mapTextTexture == null)
		{
			// load texture
			mapTextTexture = textureCompression.getMapTextTexture();
		}
		return mapTextTexture;
	}
	public ITexture getMapTileTexture()
	{
		if(mapTileTexture == null)
		{
			// load texture
			mapTileTexture = textureCompression.getMapTileTexture();
		}
		return mapTileTexture;
	}
	
	public ITexture getPhenomenonFlareTexture ()
	{
		if(phenomenonFlareTexture == null)
		{
			// load texture
			phenomenonFlareTexture = textureCompression.getPhenomenonFlareTexture();
		}
		return phenomenonFlareTexture;
	}
	public ITexture getPhenomenonSmokeTexture ()
	{
		if(phenomenonSmokeTexture == null)
		{
			// load texture
			phenomenonSmokeTexture = textureCompression.getPhenomenonSmokeTexture();
		}
		return phenomenonSmokeTexture;
	}
	public ITexture getPhenomenonIdolTexture ()
	{
		if(phenomenonIdolTexture == null)
		{
			// load texture
			phenomenonIdolTexture = textureCompression.getPhenomenonIdolTexture();
		}
		return phenomenonIdolTexture;
	}
	public ITexture getPhenomenonUfoTexture ()
	{
		if(phenomenonUfoTexture == null)
		{
			// load texture
			phenomenonUfoTexture = textureCompression.getPhenomenonUfoTexture();
		}
		return phenomenonUfoTexture;
	}
	
	public ITexture getPhenomenonFlare2Texture ()
	{
		if(phenomenonFlare2Texture == null)
		{
			// load texture
			phenomenonFlare2Texture = textureCompression.getPhenomenonFlare2Texture();
		}
		return phenomenonFlare2Texture;
	}
	public ITexture getPhenomenonGolemTexture ()
	{
		if(phenomenonGolemTexture == null)
		{
			// load texture
			phenomenonGolemTexture = textureCompression.getPhenomenonGolemTexture();
		}
		return phenomenonGolemTexture;
	}
	public ITexture getPhenomenonStormTexture ()
	{
		if(phenomenonStormTexture == null)
		{
			// load texture
			phenomenonStormTexture = textureCompression.getPhenomenonStormTexture();
		}
		return phenomenonStormTexture;
	}
	public ITexture getPhenomenonMirrorTexture ()
	{
		if(phenomenonMirrorTexture == null)
		{
			// load texture
			phenomenonMirrorTexture = textureCompression.getPhenomenonMirrorTexture();
		}
		return phenomenonMirrorTexture;
	}
	
	public ITexture getAtlasDropTexture ()
	{
		if(atlasDropTexture == null)
		{
			// load texture
			atlasDropTexture = textureCompression.getAtlasDropTexture();
		}
		return atlasDropTexture;
	}
	public ITexture getDiamondDropTexture()
	{
		if(atlasDiamondDropTexture == null)
		{
			// load texture
			atlasDiamondDropTexture = textureCompression.getDiamondMapDropTexture();
			// Unlike the other getters, this one also hands the new texture to the engine's
			// texture manager for loading, once, when it is first created.
			LiquidStorage.getActivity().getEngine().getTextureManager().loadTexture(atlasDiamondDropTexture);
		}
		return atlasDiamondDropTexture;
	}
	
	public ITexture initAtlasInRoom(String roomPath)
	{
		// roomPath is used only when nothing is cached; a later call with another path still
		// returns the first room's atlas until clearAtlasInRoom runs.
		if(atlasInRoom == null)
		{
			// load texture
			atlasInRoom = textureCompression.getAtlasInRoom(roomPath);
			// Resets the region factory's global asset base path after the room atlas is built, so
			// code that runs later does not see whatever path was in effect during the build.
			BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("");
		}
		return atlasInRoom;
	}
	
	public ITexture getAtlasInRoom()
	{	
		return atlasInRoom;
	}
	
	public void clearAtlasInRoom()
	{
		// Only drops the reference; nothing here unloads the texture from the engine, and the next
		// initAtlasInRoom builds a new atlas.
		atlasInRoom = null;
	}
	
	public ITexture initAtlasInRoomAdding(int width, int height, String roomPath)
	{
		// Same caching rule as initAtlasInRoom: width, height and roomPath matter only on the
		// first call after a clear.
		if(atlasInRoomAdding == null)
		{
			atlasInRoomAdding = textureCompression.getAtlasInRoomAdding(width, height, roomPath);
		}
		return atlasInRoomAdding;
	}
	
	public ITexture getAtlasInRoomAdding()
	{	
		return atlasInRoomAdding;
	}
	
	public void clearAtlasInRoomAdding()
	{
		atlasInRoomAdding = null;
	}
	
	public ITexture initRoomAnimTexture(int width, int height, String roomPath, ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource> textureStateListener)
	{
		// Not cached: each call asks the service for a new transparent room atlas, and load state
		// is reported through the listener.
		return textureCompression.getAtlasInRoomTransparent(width, height, roomPath, textureStateListener);
	}
	
	public ITexture getAtlasMapObjectByCode(String code)
	{
		if(!atlasesMapObject.containsKey(code))
		{
			// A missing code is filled by a single service call, and the result is stored even if
			// it is null.
			this.atlasesMapObject.put(code, textureCompression.getAtlasMapObjectByCode(code));
		}
		return atlasesMapObject.get(code);
	}
	
	public ITexture getAtlasMapObjectByClipName(String code, OnTextureLoadedToHardware listener)
	{
		// On a miss the listener goes to the service with the request; on a hit it is called at
		// once here, because the texture already exists.
		if(!atlasesMapObjectNew.containsKey(code))
		{
			this.atlasesMapObjectNew.put(code, textureCompression.getAtlasMapObjectByClipName(code, listener));
		}
		else
		{
			if(listener != null)
				listener.onLoaded();
		}
		return atlasesMapObjectNew.get(code);
	}
	
	public ITexture getAtlasNeedArtikulByImage(String picture)
	{
		if(!atlasesNeedArtikul.containsKey(picture))
		{
			this.atlasesNeedArtikul.put(picture, textureCompression.getAtlasNeedArtikulByImage(picture));
		}
		return atlasesNeedArtikul.get(picture);
	}
	
	public ITexture getAtlasNeedArtikulByImage(String picture, boolean dontLoadTexture)
	{
		// Lookup only, never loads: an absent picture returns null whether dontLoadTexture is true
		// or false.
		if(dontLoadTexture && !atlasesNeedArtikul.containsKey(picture))
			return null;
		return atlasesNeedArtikul.get(picture);
	}
	
	public TextureRegion getLightTextureRegion()
	{
		return this.mLightTextureRegion;
	}
	
	public TextureRegion getLightCropTextureRegion()
	{
		return this.mLightCropTextureRegion;
	}
}

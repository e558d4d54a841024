// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the managed textures. Textures given to loadTexture are loaded on the engine's next
 * frame (updateTextures), which is when their state listeners hear onLoadedToHardware.
 */
public class TextureManager {

	private final HashSet<ITexture> mTexturesManaged = new HashSet<ITexture>();
	private final ArrayList<ITexture> mTexturesToBeLoaded = new ArrayList<ITexture>();
	private final ArrayList<ITexture> mTexturesToBeUnloaded = new ArrayList<ITexture>();

	public synchronized boolean loadTexture(final ITexture pTexture) {
		if(pTexture == null) {
			return false;
		}
		if(this.mTexturesManaged.contains(pTexture)) {
			this.mTexturesToBeUnloaded.remove(pTexture);
			return false;
		}
		this.mTexturesManaged.add(pTexture);
		this.mTexturesToBeLoaded.add(pTexture);
		return true;
	}

	public void loadTextures(final ITexture ... pTextures) {
		for(final ITexture texture : pTextures) {
			this.loadTexture(texture);
		}
	}

	public synchronized boolean unloadTexture(final ITexture pTexture) {
		if(pTexture == null || !this.mTexturesManaged.remove(pTexture)) {
			return false;
		}
		if(!this.mTexturesToBeLoaded.remove(pTexture)) {
			this.mTexturesToBeUnloaded.add(pTexture);
		}
		return true;
	}

	/**
	 * Takes no GL10 argument, unlike the engine's version, and does no GL work itself; it only
	 * hands the queued textures to unloadFromHardware and loadToHardware.
	 */
	public void updateTextures() {
		final ArrayList<ITexture> toLoad;
		final ArrayList<ITexture> toUnload;
		synchronized(this) {
			toLoad = new ArrayList<ITexture>(this.mTexturesToBeLoaded);
			toUnload = new ArrayList<ITexture>(this.mTexturesToBeUnloaded);
			this.mTexturesToBeLoaded.clear();
			this.mTexturesToBeUnloaded.clear();
		}
		for(final ITexture texture : toUnload) {
			if(texture.isLoadedToHardware()) {
				texture.unloadFromHardware();
			}
		}
		for(final ITexture texture : toLoad) {
			texture.loadToHardware();
		}
	}
}

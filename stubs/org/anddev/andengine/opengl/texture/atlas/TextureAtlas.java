// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture.atlas;

import java.util.ArrayList;

import android.util.Log;

import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.source.ITextureAtlasSource;

/**
 * A texture made of sources placed at positions. Loading reads every source; a source that fails
 * goes to the listener's onTextureAtlasSourceLoadExeption (or the log) and the rest still load.
 */
public abstract class TextureAtlas<T extends ITextureAtlasSource> extends Texture implements ITextureAtlas<T> {

	protected final int mWidth;
	protected final int mHeight;
	protected final ArrayList<T> mTextureAtlasSources = new ArrayList<T>();

	public TextureAtlas(final int pWidth, final int pHeight, final TextureOptions pTextureOptions, final ITextureAtlasStateListener<T> pTextureAtlasStateListener) {
		super(pTextureOptions, pTextureAtlasStateListener);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	@Override
	public void addTextureAtlasSource(final T pTextureAtlasSource, final int pTexturePositionX, final int pTexturePositionY) throws IllegalArgumentException {
		// Sets the position with no bounds check; the engine's atlas throws
		// IllegalArgumentException for a source placed outside the atlas.
		pTextureAtlasSource.setTexturePositionX(pTexturePositionX);
		pTextureAtlasSource.setTexturePositionY(pTexturePositionY);
		synchronized(this.mTextureAtlasSources) {
			this.mTextureAtlasSources.add(pTextureAtlasSource);
		}
	}

	@Override
	public void removeTextureAtlasSource(final T pTextureAtlasSource, final int pTexturePositionX, final int pTexturePositionY) {
		synchronized(this.mTextureAtlasSources) {
			// Ignores both position arguments and drops the first equal source; the engine's atlas
			// removes only a match found at that position.
			this.mTextureAtlasSources.remove(pTextureAtlasSource);
		}
	}

	@Override
	public void clearTextureAtlasSources() {
		synchronized(this.mTextureAtlasSources) {
			this.mTextureAtlasSources.clear();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void writeTextureToHardware() {
		final ArrayList<T> sources;
		synchronized(this.mTextureAtlasSources) {
			sources = new ArrayList<T>(this.mTextureAtlasSources);
		}
		for(final T source : sources) {
			try {
				this.writeTextureAtlasSource(source);
			} catch (final Exception e) {
				if(this.mTextureStateListener instanceof ITextureAtlasStateListener) {
					((ITextureAtlasStateListener<T>) this.mTextureStateListener).onTextureAtlasSourceLoadExeption(this, source, e);
				} else {
					Log.e("AndEngine", "Error loading " + source, e);
				}
			}
		}
	}

	protected abstract void writeTextureAtlasSource(final T pTextureAtlasSource) throws Exception;
}

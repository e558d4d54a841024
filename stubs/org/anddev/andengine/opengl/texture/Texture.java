// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture;

public abstract class Texture implements ITexture {

	protected final TextureOptions mTextureOptions;
	protected final ITextureStateListener mTextureStateListener;
	protected boolean mLoadedToHardware;

	public Texture(final TextureOptions pTextureOptions, final ITextureStateListener pTextureStateListener) {
		this.mTextureOptions = pTextureOptions != null ? pTextureOptions : TextureOptions.DEFAULT;
		this.mTextureStateListener = pTextureStateListener;
	}

	@Override
	public TextureOptions getTextureOptions() {
		return this.mTextureOptions;
	}

	@Override
	public boolean isLoadedToHardware() {
		return this.mLoadedToHardware;
	}

	@Override
	public void loadToHardware() {
		this.writeTextureToHardware();
		this.mLoadedToHardware = true;
		if(this.mTextureStateListener != null) {
			this.mTextureStateListener.onLoadedToHardware(this);
		}
	}

	@Override
	public void unloadFromHardware() {
		// Only clears the flag and notifies the listener; the engine's unload takes a GL10 and
		// deletes the hardware texture.
		this.mLoadedToHardware = false;
		if(this.mTextureStateListener != null) {
			this.mTextureStateListener.onUnloadedFromHardware(this);
		}
	}

	/** Reads the texture's data; the stand-in keeps none of it. */
	protected abstract void writeTextureToHardware();
}

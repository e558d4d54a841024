// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture;

public interface ITexture {

	public int getWidth();

	public int getHeight();

	public TextureOptions getTextureOptions();

	public boolean isLoadedToHardware();

	/** Stand-in for the upload: reads the texture's data and tells the state listener. */
	public void loadToHardware();

	public void unloadFromHardware();

	public static interface ITextureStateListener {
		public void onLoadedToHardware(final ITexture pTexture);

		public void onUnloadedFromHardware(final ITexture pTexture);
	}
}

// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/** A region of a texture pack, known by its id and by the name of its source image. */
public class TexturePackerTextureRegion extends TextureRegion {

	private final int mID;
	private final String mSource;
	private final boolean mRotated;

	public TexturePackerTextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight, final int pID, final String pSource, final boolean pRotated) {
		super(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight);
		this.mID = pID;
		this.mSource = pSource;
		this.mRotated = pRotated;
	}

	public int getID() {
		return this.mID;
	}

	public String getSource() {
		return this.mSource;
	}

	public boolean isRotated() {
		return this.mRotated;
	}
}

// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.util.HashMap;

public class TexturePackTextureRegionLibrary {

	private final HashMap<Integer, TexturePackerTextureRegion> mIDMapping = new HashMap<Integer, TexturePackerTextureRegion>();
	private final HashMap<String, TexturePackerTextureRegion> mSourceMapping = new HashMap<String, TexturePackerTextureRegion>();

	public void put(final TexturePackerTextureRegion pTexturePackerTextureRegion) {
		this.mIDMapping.put(pTexturePackerTextureRegion.getID(), pTexturePackerTextureRegion);
		this.mSourceMapping.put(pTexturePackerTextureRegion.getSource(), pTexturePackerTextureRegion);
	}

	public TexturePackerTextureRegion get(final int pID) {
		return this.mIDMapping.get(pID);
	}

	public TexturePackerTextureRegion get(final String pSource) {
		return this.mSourceMapping.get(pSource);
	}

	public int size() {
		return this.mIDMapping.size();
	}
}

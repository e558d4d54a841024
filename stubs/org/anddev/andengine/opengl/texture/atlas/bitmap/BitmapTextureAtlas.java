// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import android.graphics.Bitmap;

import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.TextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.bitmap.BitmapTexture.BitmapTextureFormat;

public class BitmapTextureAtlas extends TextureAtlas<IBitmapTextureAtlasSource> {

	private final BitmapTextureFormat mBitmapTextureFormat;

	public BitmapTextureAtlas(final int pWidth, final int pHeight) {
		this(pWidth, pHeight, BitmapTextureFormat.RGBA_8888, TextureOptions.DEFAULT, null);
	}

	public BitmapTextureAtlas(final int pWidth, final int pHeight, final ITextureAtlasStateListener<IBitmapTextureAtlasSource> pTextureAtlasStateListener) {
		this(pWidth, pHeight, BitmapTextureFormat.RGBA_8888, TextureOptions.DEFAULT, pTextureAtlasStateListener);
	}

	public BitmapTextureAtlas(final int pWidth, final int pHeight, final TextureOptions pTextureOptions) throws IllegalArgumentException {
		this(pWidth, pHeight, BitmapTextureFormat.RGBA_8888, pTextureOptions, null);
	}

	public BitmapTextureAtlas(final int pWidth, final int pHeight, final TextureOptions pTextureOptions, final ITextureAtlasStateListener<IBitmapTextureAtlasSource> pTextureAtlasStateListener) throws IllegalArgumentException {
		this(pWidth, pHeight, BitmapTextureFormat.RGBA_8888, pTextureOptions, pTextureAtlasStateListener);
	}

	public BitmapTextureAtlas(final int pWidth, final int pHeight, final BitmapTextureFormat pBitmapTextureFormat, final TextureOptions pTextureOptions) throws IllegalArgumentException {
		this(pWidth, pHeight, pBitmapTextureFormat, pTextureOptions, null);
	}

	public BitmapTextureAtlas(final int pWidth, final int pHeight, final BitmapTextureFormat pBitmapTextureFormat, final TextureOptions pTextureOptions, final ITextureAtlasStateListener<IBitmapTextureAtlasSource> pTextureAtlasStateListener) throws IllegalArgumentException {
		// No power-of-two check on the size here, while the engine's constructor throws
		// IllegalArgumentException for other sizes.
		super(pWidth, pHeight, pTextureOptions, pTextureAtlasStateListener);
		this.mBitmapTextureFormat = pBitmapTextureFormat;
	}

	public BitmapTextureFormat getBitmapTextureFormat() {
		return this.mBitmapTextureFormat;
	}

	@Override
	protected void writeTextureAtlasSource(final IBitmapTextureAtlasSource pTextureAtlasSource) throws Exception {
		final Bitmap bitmap = pTextureAtlasSource.onLoadBitmap(this.mBitmapTextureFormat.getBitmapConfig());
		if(bitmap == null) {
			throw new IllegalArgumentException(pTextureAtlasSource + ": onLoadBitmap returned null.");
		}
		// The decoded bitmap is only recycled and no pixels reach GL, unlike the engine, which
		// uploads it into the atlas.
		bitmap.recycle();
	}
}

// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture.bitmap;

import android.graphics.Bitmap;

import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;

public abstract class BitmapTexture extends Texture {

	public BitmapTexture(final TextureOptions pTextureOptions, final ITextureStateListener pTextureStateListener) {
		super(pTextureOptions, pTextureStateListener);
	}

	public static enum BitmapTextureFormat {
		RGBA_8888(Bitmap.Config.ARGB_8888),
		RGB_565(Bitmap.Config.RGB_565);

		private final Bitmap.Config mBitmapConfig;

		private BitmapTextureFormat(final Bitmap.Config pBitmapConfig) {
			this.mBitmapConfig = pBitmapConfig;
		}

		public Bitmap.Config getBitmapConfig() {
			return this.mBitmapConfig;
		}
	}
}

// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture.compressed.pvr;

import java.io.IOException;
import java.io.InputStream;

import android.util.Log;

import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.util.StreamUtils;

/**
 * A PVR file handled as a plain texture: its size comes from the PVR (version 2) header, read
 * when it is made; loading reads the stream again.
 */
public abstract class PVRTexture extends Texture {

	private final PVRTextureFormat mPVRTextureFormat;
	private final int mWidth;
	private final int mHeight;

	public PVRTexture(final PVRTextureFormat pPVRTextureFormat) throws IllegalArgumentException, IOException {
		this(pPVRTextureFormat, TextureOptions.DEFAULT, null);
	}

	public PVRTexture(final PVRTextureFormat pPVRTextureFormat, final TextureOptions pTextureOptions, final ITextureStateListener pTextureStateListener) throws IllegalArgumentException, IOException {
		super(pTextureOptions, pTextureStateListener);
		this.mPVRTextureFormat = pPVRTextureFormat;
		final byte[] header = new byte[12];
		final InputStream in = this.onGetInputStream();
		try {
			int read = 0;
			while(read < header.length) {
				final int count = in.read(header, read, header.length - read);
				if(count < 0) {
					break;
				}
				read += count;
			}
		} finally {
			StreamUtils.close(in);
		}
		this.mHeight = readInt(header, 4);
		this.mWidth = readInt(header, 8);
	}

	private static int readInt(final byte[] pBytes, final int pOffset) {
		return (pBytes[pOffset] & 0xFF) | (pBytes[pOffset + 1] & 0xFF) << 8 | (pBytes[pOffset + 2] & 0xFF) << 16 | (pBytes[pOffset + 3] & 0xFF) << 24;
	}

	public PVRTextureFormat getPVRTextureFormat() {
		return this.mPVRTextureFormat;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	protected abstract InputStream onGetInputStream() throws IOException;

	@Override
	protected void writeTextureToHardware() {
		// This stub only opens and closes the stream; AndEngine's PVRTexture reads the texture
		// data from it and uploads it to OpenGL here.
		try {
			StreamUtils.close(this.onGetInputStream());
		} catch (final IOException e) {
			Log.e("AndEngine", "Failed loading PVRTexture.", e);
		}
	}

	public static enum PVRTextureFormat {
		PVRTC_4,
		PVRTC_2,
		RGBA_8888;
	}
}

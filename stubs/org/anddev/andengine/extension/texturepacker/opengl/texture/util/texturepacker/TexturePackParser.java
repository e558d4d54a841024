// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.source.BaseTextureAtlasSource;
import org.anddev.andengine.util.StreamUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a texture-pack XML file: a <texture file=".." width=".." height=".."> element holding
 * <textureregion id=".." src=".." x=".." y=".." width=".." height=".." rotated=".."/> elements.
 * The image named by file is opened with onGetInputStream (an asset under the base path).
 */
public class TexturePackParser extends DefaultHandler {

	protected final Context mContext;
	protected final String mAssetBasePath;
	private ITexture mTexture;
	private TexturePackTextureRegionLibrary mTextureRegionLibrary;
	private TexturePack mTexturePack;

	public TexturePackParser(final Context pContext, final String pAssetBasePath) {
		this.mContext = pContext;
		this.mAssetBasePath = pAssetBasePath;
	}

	public TexturePack getTexturePackerResult() {
		return this.mTexturePack;
	}

	@Override
	public void startElement(final String pUri, final String pLocalName, final String pQualifiedName, final Attributes pAttributes) throws SAXException {
		final String name = pLocalName != null && pLocalName.length() > 0 ? pLocalName : pQualifiedName;
		if("texture".equals(name)) {
			this.mTexture = this.parseTexture(pAttributes);
			this.mTextureRegionLibrary = new TexturePackTextureRegionLibrary();
		} else if("textureregion".equals(name)) {
			if(this.mTexture == null) {
				throw new TexturePackParseException("textureregion outside of texture");
			}
			this.mTextureRegionLibrary.put(new TexturePackerTextureRegion(this.mTexture,
					getIntAttribute(pAttributes, "x", 0), getIntAttribute(pAttributes, "y", 0),
					getIntAttribute(pAttributes, "width", 0), getIntAttribute(pAttributes, "height", 0),
					getIntAttribute(pAttributes, "id", 0), pAttributes.getValue("src"), "true".equals(pAttributes.getValue("rotated"))));
		}
	}

	@Override
	public void endElement(final String pUri, final String pLocalName, final String pQualifiedName) throws SAXException {
		final String name = pLocalName != null && pLocalName.length() > 0 ? pLocalName : pQualifiedName;
		if("texture".equals(name)) {
			this.mTexturePack = new TexturePack(this.mTexture, this.mTextureRegionLibrary);
		}
	}

	/** Makes the texture of the pack from the attributes of its texture element. */
	protected ITexture parseTexture(final Attributes pAttributes) throws TexturePackParseException {
		final String file = pAttributes.getValue("file");
		if(file == null) {
			throw new TexturePackParseException("texture without file");
		}
		final IBitmapTextureAtlasSource source = new TexturePackBitmapTextureAtlasSource(file);
		// Only premultiplyalpha picks the options here, unlike AndEngine's parser, which also
		// reads the minfilter, magfilter, wraps and wrapt attributes, so every pack in this stub
		// gets bilinear filtering.
		final TextureOptions textureOptions = "true".equals(pAttributes.getValue("premultiplyalpha")) ? TextureOptions.BILINEAR_PREMULTIPLYALPHA : TextureOptions.BILINEAR;
		final BitmapTextureAtlas texture = new BitmapTextureAtlas(getIntAttribute(pAttributes, "width", source.getWidth()), getIntAttribute(pAttributes, "height", source.getHeight()), textureOptions);
		texture.addTextureAtlasSource(source, 0, 0);
		return texture;
	}

	/** Opens the image named by a texture element: an asset under the base path. */
	protected InputStream onGetInputStream(final String pFilename) throws IOException {
		return this.mContext.getAssets().open(this.mAssetBasePath + pFilename);
	}

	/** The image of the pack, read through onGetInputStream; a missing image gets the default size. */
	private class TexturePackBitmapTextureAtlasSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {

		private final String mFilename;
		private final int mWidth;
		private final int mHeight;

		TexturePackBitmapTextureAtlasSource(final String pFilename) {
			super(0, 0);
			this.mFilename = pFilename;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			this.decode(options);
			this.mWidth = options.outWidth > 0 ? options.outWidth : AssetBitmapTextureAtlasSource.DEFAULT_SIZE;
			this.mHeight = options.outHeight > 0 ? options.outHeight : AssetBitmapTextureAtlasSource.DEFAULT_SIZE;
		}

		private Bitmap decode(final BitmapFactory.Options pOptions) {
			InputStream in = null;
			try {
				in = TexturePackParser.this.onGetInputStream(this.mFilename);
				return BitmapFactory.decodeStream(in, null, pOptions);
			} catch (final IOException e) {
				Log.e("AndEngine", "Failed loading Bitmap of texture pack: " + this.mFilename, e);
				return null;
			} finally {
				StreamUtils.close(in);
			}
		}

		@Override
		public TexturePackBitmapTextureAtlasSource deepCopy() {
			return new TexturePackBitmapTextureAtlasSource(this.mFilename);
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
		public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = pBitmapConfig;
			return this.decode(options);
		}

		@Override
		public String toString() {
			return "TexturePackBitmapTextureAtlasSource(" + this.mFilename + ")";
		}
	}

	protected static int getIntAttribute(final Attributes pAttributes, final String pName, final int pDefaultValue) throws TexturePackParseException {
		final String value = pAttributes.getValue(pName);
		if(value == null) {
			return pDefaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			throw new TexturePackParseException("Attribute " + pName + " is not a number: " + value, e);
		}
	}
}

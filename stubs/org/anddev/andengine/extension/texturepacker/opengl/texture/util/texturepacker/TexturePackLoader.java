// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import android.content.Context;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.util.StreamUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TexturePackLoader {

	private final Context mContext;
	private final String mAssetBasePath;

	public TexturePackLoader(final Context pContext, final String pAssetBasePath) {
		this.mContext = pContext;
		this.mAssetBasePath = pAssetBasePath;
	}

	public TexturePack loadFromAsset(final Context pContext, final String pAssetPath) throws TexturePackParseException {
		final InputStream in;
		try {
			in = pContext.getAssets().open(this.mAssetBasePath + pAssetPath);
		} catch (final IOException e) {
			throw new TexturePackParseException("Could not open asset: " + this.mAssetBasePath + pAssetPath, e);
		}
		try {
			return this.load(in);
		} finally {
			StreamUtils.close(in);
		}
	}

	public TexturePack load(final InputStream pInputStream) throws TexturePackParseException {
		try {
			final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			final TexturePackParser texturePackParser = new TexturePackParser(this.mContext, this.mAssetBasePath);
			xmlReader.setContentHandler(texturePackParser);
			xmlReader.parse(new InputSource(new BufferedInputStream(pInputStream)));
			return texturePackParser.getTexturePackerResult();
		} catch (final TexturePackParseException e) {
			throw e;
		} catch (final SAXException e) {
			throw new TexturePackParseException(e);
		} catch (final ParserConfigurationException e) {
			throw new TexturePackParseException(e);
		} catch (final IOException e) {
			throw new TexturePackParseException(e);
		}
	}
}

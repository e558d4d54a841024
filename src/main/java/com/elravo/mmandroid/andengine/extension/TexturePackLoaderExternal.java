/*
 * Replaces TexturePackLoader's XML loading with a SAX parse driven by TexturePackParserExternal.
 * That parser receives the same context and asset base path given to this loader. Each call to
 * load builds a fresh parser factory, reader and content handler. So parsing keeps no state
 * between calls. SAX and I/O errors are rethrown as TexturePackParseException. A parser
 * configuration error leaves the result null instead.
 */
package com.elravo.mmandroid.andengine.extension;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackParser;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TexturePackLoaderExternal  extends TexturePackLoader 
{
	// ===========================================================
	// Fields
	// ===========================================================

	private Context mContext;
	/**
	 * Kept here as well as in the superclass so each load can pass them to the new parser.
	 */
	private String mAssetBasePath;

	// ===========================================================
	// Constructors
	// ===========================================================

	public TexturePackLoaderExternal(final Context pContext, final String pAssetBasePath) 
	{
		super(pContext, pAssetBasePath);
		this.mContext = pContext;
		this.mAssetBasePath = pAssetBasePath;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	@SuppressWarnings("deprecation")
	public TexturePack load(InputStream pInputStream) throws TexturePackParseException 
	{
		TexturePack result = null;

		try 
		{
			// Get a SAXParser from the SAXPArserFactory.
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			final SAXParser sp = spf.newSAXParser();

			// Get the XMLReader of the SAXParser we created.
			final XMLReader xr = sp.getXMLReader();

			// External entities are never resolved
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			final TexturePackParser texturePackerParser = new TexturePackParserExternal(this.mContext, this.mAssetBasePath);
			// The content handler builds the TexturePack while the parse runs. Its result is read
			// only after parse returns.
			xr.setContentHandler(texturePackerParser);

			xr.parse(new InputSource(new BufferedInputStream(pInputStream)));

			result = texturePackerParser.getTexturePackerResult();
		}
		catch (final SAXException e) 
		{
			throw new TexturePackParseException(e);
		} 
		catch (final ParserConfigurationException e) 
		{
		}
		catch (IOException e) 
		{
			throw new TexturePackParseException(e);
		}

		return result;
	}
}

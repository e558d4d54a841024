package com.elravo.mmandroid.andengine.extension;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackParser;

/**
 * Texture pack parser whose texture files are read from a folder on the device (the downloaded
 * content) instead of the assets.
 */
public class TexturePackParserExternal extends TexturePackParser {

	private final String mBasePath;

	public TexturePackParserExternal(final Context pContext, final String pBasePath) {
		super(pContext, pBasePath);
		this.mBasePath = pBasePath;
	}

	@Override
	protected InputStream onGetInputStream(final String pFilename) throws IOException {
		return new FileInputStream(new File(this.mBasePath + pFilename));
	}
}

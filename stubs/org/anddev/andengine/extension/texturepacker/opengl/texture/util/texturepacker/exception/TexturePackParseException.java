// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception;

import org.xml.sax.SAXException;

public class TexturePackParseException extends SAXException {

	private static final long serialVersionUID = 1L;

	public TexturePackParseException(final String pMessage) {
		super(pMessage);
	}

	public TexturePackParseException(final Exception pException) {
		super(pException);
	}

	public TexturePackParseException(final String pMessage, final Exception pException) {
		super(pMessage, pException);
	}
}

// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;

public class FontManager {

	private final ArrayList<Font> mFontsManaged = new ArrayList<Font>();

	public synchronized void loadFont(final Font pFont) {
		if(pFont != null && !this.mFontsManaged.contains(pFont)) {
			this.mFontsManaged.add(pFont);
		}
	}

	public void loadFonts(final Font ... pFonts) {
		for(final Font font : pFonts) {
			this.loadFont(font);
		}
	}

	public synchronized void clear() {
		this.mFontsManaged.clear();
	}
}

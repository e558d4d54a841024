// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

/** Text that can be changed later, up to pCharactersMaximum characters. */
public class ChangeableText extends Text {

	private final int mCharactersMaximum;

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText) {
		this(pX, pY, pFont, pText, pText.length());
	}

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText, final int pCharactersMaximum) {
		this(pX, pY, pFont, pText, HorizontalAlign.LEFT, pCharactersMaximum);
	}

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText, final HorizontalAlign pHorizontalAlign, final int pCharactersMaximum) {
		super(pX, pY, pFont, pText, pHorizontalAlign);
		this.mCharactersMaximum = pCharactersMaximum;
	}

	public void setText(final String pText) {
		this.updateText(pText.length() > this.mCharactersMaximum ? pText.substring(0, this.mCharactersMaximum) : pText);
	}
}

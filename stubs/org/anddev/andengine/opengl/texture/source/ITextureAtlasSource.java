// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.opengl.texture.source;

import org.anddev.andengine.util.modifier.IModifier.DeepCopyNotSupportedException;

public interface ITextureAtlasSource {

	public int getTexturePositionX();
	public int getTexturePositionY();
	public void setTexturePositionX(final int pTexturePositionX);
	public void setTexturePositionY(final int pTexturePositionY);

	public int getWidth();
	public int getHeight();

	public ITextureAtlasSource deepCopy() throws DeepCopyNotSupportedException;
}

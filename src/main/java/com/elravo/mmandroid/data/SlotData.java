/*
 * Holds one slot of a room scene: its id and position, the sprite and highlight sprite drawn for
 * it, its rectangle in a texture atlas, that atlas, and whether the slot is taken.
 */
package com.elravo.mmandroid.data;

import android.graphics.PointF;

import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.ITexture;

public class SlotData {
	public int id =0;
	public Rectangle objectBoundInAtlas = null;
	public PointF position =null;
	public Sprite sprite = null;
	public Sprite spriteLight = null;
	public boolean isTake = false;
	public ITexture atlasInRoom = null;
	public SlotData(int id, PointF pos, Rectangle bound, ITexture atlas) {
		this.id = id;
		this.objectBoundInAtlas = bound;
		this.position = pos;
		this.atlasInRoom = atlas;
	}
}

/*
 * Declares the texture getters that the map and room scenes draw from. They cover map tiles and
 * text for the normal and outdoor maps, drop and diamond drop atlases, map object atlases by clip
 * name or code, and room atlases. They also cover the outdoor background, artikul images and eight
 * phenomenon textures. Every result is an AndEngine ITexture, so callers depend only on this
 * interface and not on how a texture is built.
 */
package com.elravo.mmandroid.managers;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public interface ITextureCompression {
	public org.anddev.andengine.opengl.texture.ITexture getMapTileTexture();
	public org.anddev.andengine.opengl.texture.ITexture getOutdoorMapTileTexture();
	public org.anddev.andengine.opengl.texture.ITexture getMapTextTexture();
	public org.anddev.andengine.opengl.texture.ITexture getOutdoorMapTextTexture();
	
	public org.anddev.andengine.opengl.texture.ITexture getAtlasDropTexture();
	public org.anddev.andengine.opengl.texture.ITexture getDiamondMapDropTexture();
	
	/**
	 * The only lookup here that takes a TextureManagerMH.OnTextureLoadedToHardware callback as
	 * well as a key.
	 */
	public org.anddev.andengine.opengl.texture.ITexture getAtlasMapObjectByClipName(String name, TextureManagerMH.OnTextureLoadedToHardware listener);
	public org.anddev.andengine.opengl.texture.ITexture getAtlasMapObjectByCode(String code);
	
	public org.anddev.andengine.opengl.texture.ITexture getAtlasInRoom(String type);
	public org.anddev.andengine.opengl.texture.ITexture getAtlasInRoomAdding(int w, int h, String nameAtlas);
	/**
	 * Also takes an AndEngine atlas state listener, which that library notifies about texture
	 * source loading for the atlas.
	 */
	public org.anddev.andengine.opengl.texture.ITexture getAtlasInRoomTransparent(int w, int h, String nameAtlas, org.anddev.andengine.opengl.texture.atlas.ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource> listener);
	
	public org.anddev.andengine.opengl.texture.ITexture getOutdoorBackgroundTexture();
	
	public org.anddev.andengine.opengl.texture.ITexture getAtlasNeedArtikulByImage(String image);

	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonFlareTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonSmokeTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonMirrorTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonIdolTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonUfoTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonGolemTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonStormTexture();
	public org.anddev.andengine.opengl.texture.ITexture getPhenomenonFlare2Texture();
}

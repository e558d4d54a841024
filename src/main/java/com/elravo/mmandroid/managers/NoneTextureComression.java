/*
 * Builds AndEngine bitmap texture atlases for map tiles, map text, phenomenon frames, drops, room
 * atlases, map objects and the outdoor scene, as an implementation of ITextureCompression backed
 * by BitmapTextureAtlas. Each getter makes an atlas of a fixed or looked-up size, places one or
 * more image sources at pixel offsets, and returns it. Only getAtlasMapObjectByClipName loads its
 * atlas itself; the others leave loading to the caller. Three listeners react when their atlas
 * reaches the GPU: the map text, outdoor background and need-artikul listeners. Each posts to the
 * UI thread to stop the map activity's bubble widget, flip the shared static BubbleWidget.status
 * and dispatch READY_MAP_ACTIVITY, and the current status decides which listener acts.
 */
package com.elravo.mmandroid.managers;

import android.util.Log;

import com.elravo.mmandroid.andengine.extension.APKEFilesTextureAtlasSource;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.managers.TextureManagerMH.OnTextureLoadedToHardware;
import com.elravo.mmandroid.mapartefact.MapArtefactItemInfo;
import com.elravo.mmandroid.ui.widgets.BubbleWidget;
import com.elravo.mmandroid.ui.widgets.BubbleWidget.STATUS;
import com.elravo.mmandroid.utils.AssetMergeBitmapAtlasSource;

import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.ITextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.ITextureAtlas.ITextureAtlasStateListener;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.bitmap.BitmapTexture.BitmapTextureFormat;

/**
 * Holds no fields, and every call builds a fresh atlas, so two calls for the same graphic give two
 * separate textures; all shared state it touches lives in the static LiquidStorage and
 * BubbleWidget members.
 */
public class NoneTextureComression implements ITextureCompression {

	/**
	 * Builds a 128x128 atlas with the map tile image at the origin. RGB_565 stores 2 bytes per
	 * pixel, so the atlas needs 128*128*2 = 32768 bytes against 65536 for RGBA_8888, and it has no
	 * alpha channel, which suits a JPEG source.
	 */
	@Override
	public ITexture getMapTileTexture() {
		Log.v("NoneTextureComression|getMapTileTexture","NoneTextureComression|getMapTexture");
		final int maptile_w = 128;
		final int maptile_h = maptile_w;		
		ITexture mapTexture = new BitmapTextureAtlas(maptile_w, maptile_h, BitmapTextureFormat.RGB_565, TextureOptions.BILINEAR);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				(BitmapTextureAtlas) mapTexture,
				LiquidStorage.getCurrentActivity(), "gfx/map_tile.jpg", 0, 0); 
		return mapTexture;		
	}

	/**
	 * Builds a 256x128 RGBA_8888 atlas for the map text image, keeping alpha for the PNG. Its
	 * listener is one of the places that ends the startup bubble once this texture reaches the
	 * GPU.
	 */
	@Override
	public ITexture getMapTextTexture() {
		Log.v("NoneTextureComression|getMapTileTexture","NoneTextureComression|getMapTexture");
		final int maptile_w = 256;
		final int maptile_h = 128;		
		ITexture mapTextTexture = new BitmapTextureAtlas(maptile_w, maptile_h, BitmapTextureFormat.RGBA_8888, TextureOptions.BILINEAR, new ITextureAtlasStateListener<IBitmapTextureAtlasSource>(){

			@Override
			public void onLoadedToHardware(ITexture arg0) {
				// Acts only in the START_APPLICATION phase; in any other phase an upload of this
				// texture changes nothing.
				if(BubbleWidget.status == STATUS.START_APPLICATION){
					LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Status is read again on the UI thread because another posted
							// runnable, such as the outdoor background's, may already have moved
							// it to START_MAP_FROM_ROOM between posting and running; the check
							// stops a second READY_MAP_ACTIVITY dispatch for the same phase.
							if(BubbleWidget.status != STATUS.START_APPLICATION) return;
							LiquidStorage.getMapActivity().bubbleWidget.stop();
							// The status is set before dispatching, so any later upload callback
							// that tests for START_APPLICATION skips its work.
							BubbleWidget.status = STATUS.START_MAP_FROM_ROOM;
							Log.d("NoneTexture", "bubble stop");
							GameEvents.dispatchEvent(GameEvents.Events.READY_MAP_ACTIVITY);
						}
					});
				}
				
			}

			@Override
			public void onUnloadedFromHardware(ITexture arg0) {
				
			}

			@Override
			public void onTextureAtlasSourceLoadExeption(
					ITextureAtlas<IBitmapTextureAtlasSource> arg0,
					IBitmapTextureAtlasSource arg1, Throwable arg2) {
				
			}});		
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				(BitmapTextureAtlas) mapTextTexture,
				LiquidStorage.getCurrentActivity(), "gfx/map_text.png", 0, 0); 
		return mapTextTexture;		
	}

	/**
	 * Builds a 64x64 atlas for the diamond drop with the library's default format and options, and
	 * places the image at the origin.
	 */
	@Override
	public ITexture getDiamondMapDropTexture() {
		ITexture diamond = new BitmapTextureAtlas(64, 64);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				(BitmapTextureAtlas) diamond,
				LiquidStorage.getCurrentActivity(), "gfx/drops/diamond.png", 0, 0); 
		return diamond;
	}

	/**
	 * Packs two flare images side by side into a 512x256 atlas at x 0 and x 256. The two regions
	 * stay apart only if each image is at most 256 pixels wide and 256 tall.
	 */
	@Override
	public ITexture getPhenomenonFlareTexture() {
		Log.v("NoneTextureComression|getPhenomenonFlareTexture","NoneTextureComression|getPhenomenonFlareTexture");

		final int texW = 512;
		final int texH = 256;
		
		BitmapTextureAtlas brute = new BitmapTextureAtlas(texW, texH,TextureOptions.BILINEAR);
		
		IBitmapTextureAtlasSource source1 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/flare_1.jpg");
		int textureX=0;
		int textureY=0;
		// The same offset is used both for placing the source and for creating its region, so the
		// region's texture coordinates cover the spot where the bitmap is drawn.
		brute.addTextureAtlasSource(source1, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source1,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source2 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/flare_2.jpg");
		textureX=256;
		textureY=0;
		brute.addTextureAtlasSource(source2, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source2,
						textureX, textureY);
		
		
		return brute;
	}

	/**
	 * Packs four smoke images into a 2x2 grid of 256-pixel cells in a 512x512 atlas: part 1 at
	 * (0,0), 2 at (256,0), 3 at (0,256) and 4 at (256,256). This is the layout getTexture4Parts
	 * uses, here with fixed file names.
	 */
	@Override
	public ITexture getPhenomenonSmokeTexture() {
		Log.v("NoneTextureComression|getPhenomenonSmokeTexture","NoneTextureComression|getPhenomenonSmokeTexture");

		final int texW = 512;
		final int texH = 512;
		
		BitmapTextureAtlas brute = new BitmapTextureAtlas(texW, texH,TextureOptions.BILINEAR);
		
		IBitmapTextureAtlasSource source1 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/smoke_1.jpg");
		int textureX=0;
		int textureY=0;
		brute.addTextureAtlasSource(source1, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source1,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source2 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/smoke_2.jpg");
		textureX=256;
		textureY=0;
		brute.addTextureAtlasSource(source2, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source2,
						textureX, textureY);
		
		
		
		IBitmapTextureAtlasSource source3 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/smoke_3.jpg");
		textureX=0;
		textureY=256;
		brute.addTextureAtlasSource(source3, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source3,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source4 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/smoke_4.jpg");
		textureX=256;
		textureY=256;
		brute.addTextureAtlasSource(source4, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source4,
						textureX, textureY);		
		
		return brute;
	}

	/**
	 * Same 2x2 layout as the smoke atlas, filled with idol_1 to idol_4.
	 */
	@Override
	public ITexture getPhenomenonIdolTexture() {
		Log.v("NoneTextureComression|getPhenomenonIdolTexture","NoneTextureComression|getPhenomenonIdolTexture");

		final int texW = 512;
		final int texH = 512;
		
		BitmapTextureAtlas brute = new BitmapTextureAtlas(texW, texH,TextureOptions.BILINEAR);

		
		IBitmapTextureAtlasSource source1 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/idol_1.jpg");
		int textureX=0;
		int textureY=0;
		brute.addTextureAtlasSource(source1, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source1,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source2 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/idol_2.jpg");
		textureX=256;
		textureY=0;
		brute.addTextureAtlasSource(source2, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source2,
						textureX, textureY);
		
		
		
		IBitmapTextureAtlasSource source3 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/idol_3.jpg");
		textureX=0;
		textureY=256;
		brute.addTextureAtlasSource(source3, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source3,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source4 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/idol_4.jpg");
		textureX=256;
		textureY=256;
		brute.addTextureAtlasSource(source4, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source4,
						textureX, textureY);		
		
		return brute;
	}

	/**
	 * Same 2x2 layout, filled with ufo_1 to ufo_4.
	 */
	@Override
	public ITexture getPhenomenonUfoTexture() {
		Log.v("NoneTextureComression|getPhenomenonUfoTexture","NoneTextureComression|getPhenomenonUfoTexture");

		final int texW = 512;
		final int texH = 512;
		
		BitmapTextureAtlas brute = new BitmapTextureAtlas(texW, texH,TextureOptions.BILINEAR);

		
		IBitmapTextureAtlasSource source1 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/ufo_1.jpg");
		int textureX=0;
		int textureY=0;
		brute.addTextureAtlasSource(source1, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source1,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source2 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/ufo_2.jpg");
		textureX=256;
		textureY=0;
		brute.addTextureAtlasSource(source2, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source2,
						textureX, textureY);
		
		
		
		IBitmapTextureAtlasSource source3 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/ufo_3.jpg");
		textureX=0;
		textureY=256;
		brute.addTextureAtlasSource(source3, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source3,
						textureX, textureY);
		
		IBitmapTextureAtlasSource source4 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/phenomenons/ufo_4.jpg");
		textureX=256;
		textureY=256;
		brute.addTextureAtlasSource(source4, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(brute, source4,
						textureX, textureY);		
		
		return brute;
	}

	/**
	 * The pattern has no leading zero, so the parts load as flare2_1.jpg to flare2_4.jpg.
	 */
	@Override
	public ITexture getPhenomenonFlare2Texture() {
		return getTexture4Parts("gfx/phenomenons/part2/flare2_%s.jpg");
	}

	@Override
	public ITexture getPhenomenonGolemTexture() {
		// The pattern holds a literal 0 before the placeholder, so String.format with 1 gives
		// idol2_01.jpg, and parts 1 to 4 load idol2_01 to idol2_04.
		return getTexture4Parts("gfx/phenomenons/part2/idol2_0%s.jpg");
	}

	@Override
	public ITexture getPhenomenonStormTexture() {
		// Parts load as smoke2_01.jpg to smoke2_04.jpg.
		return getTexture4Parts("gfx/phenomenons/part2/smoke2_0%s.jpg");
	}

	@Override
	public ITexture getPhenomenonMirrorTexture() {
		// Parts load as mirror_01.jpg to mirror_04.jpg.
		return getTexture4Parts("gfx/phenomenons/part2/mirror_0%s.jpg");
	}
	
	// Packs the four images numbered 1..4 into the quadrants of a 512x512 atlas.
	private ITexture getTexture4Parts(String path){
		// path is a String.format pattern whose single %s receives the part number; a pattern with
		// no placeholder would load the same file into all four cells, since String.format ignores
		// extra arguments.
		final int texW = 512;
		final int texH = 512;

		BitmapTextureAtlas brute = new BitmapTextureAtlas(texW, texH,
				TextureOptions.BILINEAR);

		IBitmapTextureAtlasSource source1 = new AssetMergeBitmapAtlasSource(
				LiquidStorage.getCurrentActivity(), String.format(path, 1));
		int textureX = 0;
		int textureY = 0;
		brute.addTextureAtlasSource(source1, textureX, textureY);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(brute, source1,
				textureX, textureY);

		IBitmapTextureAtlasSource source2 = new AssetMergeBitmapAtlasSource(
				LiquidStorage.getCurrentActivity(), String.format(path, 2));
		textureX = 256;
		textureY = 0;
		brute.addTextureAtlasSource(source2, textureX, textureY);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(brute, source2,
				textureX, textureY);

		IBitmapTextureAtlasSource source3 = new AssetMergeBitmapAtlasSource(
				LiquidStorage.getCurrentActivity(), String.format(path, 3));
		textureX = 0;
		textureY = 256;
		brute.addTextureAtlasSource(source3, textureX, textureY);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(brute, source3,
				textureX, textureY);

		IBitmapTextureAtlasSource source4 = new AssetMergeBitmapAtlasSource(
				LiquidStorage.getCurrentActivity(), String.format(path, 4));
		textureX = 256;
		textureY = 256;
		brute.addTextureAtlasSource(source4, textureX, textureY);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(brute, source4,
				textureX, textureY);

		return brute;
	}
	
	
	/**
	 * Builds a 1024x512 atlas for five drop images. The first four fill a 2x2 grid of 256-pixel
	 * cells in the left half, and the fifth starts at x 512 on the top row, leaving it room up to
	 * 512 wide and 512 tall.
	 */
	@Override
	public ITexture getAtlasDropTexture() {
		Log.v("NoneTextureComression|getAtlasDropTExture","NoneTextureComression|getAtlasDropTExture");

		final int texW = 1024;
		final int texH = 512;
		
		BitmapTextureAtlas atlasDropTexture = new BitmapTextureAtlas(texW, texH, TextureOptions.BILINEAR);

		
		IBitmapTextureAtlasSource atlasDropSource1 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/drops/drop_atlas_1.jpg");
		int textureX=0;
		int textureY=0;
		atlasDropTexture.addTextureAtlasSource(atlasDropSource1, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(atlasDropTexture, atlasDropSource1,
						textureX, textureY);
		
		IBitmapTextureAtlasSource atlasDropSource2 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/drops/drop_atlas_2.jpg");
		textureX=256;
		textureY=0;
		atlasDropTexture.addTextureAtlasSource(atlasDropSource2, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(atlasDropTexture, atlasDropSource2,
						textureX, textureY);
		
		
		
		IBitmapTextureAtlasSource atlasDropSource3 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/drops/drop_atlas_3.jpg");
		textureX=0;
		textureY=256;
		atlasDropTexture.addTextureAtlasSource(atlasDropSource3, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(atlasDropTexture, atlasDropSource3,
						textureX, textureY);
		
		IBitmapTextureAtlasSource atlasDropSource4 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/drops/drop_atlas_4.jpg");
		textureX=256;
		textureY=256;
		atlasDropTexture.addTextureAtlasSource(atlasDropSource4, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(atlasDropTexture,  atlasDropSource4,
						textureX, textureY);
		
		IBitmapTextureAtlasSource atlasDropSource5 = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(),
				"gfx/drops/drop_atlas_5.jpg");
		// The fifth image starts at x 512, clear of columns 0 to 511 used by the 2x2 grid.
		textureX=512;
		textureY=0;
		atlasDropTexture.addTextureAtlasSource(atlasDropSource5, textureX,textureY);
		BitmapTextureAtlasTextureRegionFactory
				.createFromSource(atlasDropTexture, atlasDropSource5,
						textureX, textureY);		
		
		return atlasDropTexture;
	}

	/**
	 * Builds a 1024x1024 bilinear atlas and places whatever source ContentManager returns for
	 * nameAtlas at the origin, so that source must be at most 1024 pixels each way.
	 */
	@Override
	public ITexture getAtlasInRoom(String nameAtlas) {
		Log.v("NoneTextureComression|getAtlasInRoom","NoneTextureComression|getAtlasInRoom");

		final int texW = 1024;
		final int texH = 1024;
		
		ITexture atlasRoomTexture = new BitmapTextureAtlas(texW, texH, TextureOptions.BILINEAR);

		
		IBitmapTextureAtlasSource atlasRoomSource = ContentManager.getTextureSource(LiquidStorage.getCurrentActivity(), nameAtlas);
		int textureX=0;
		int textureY=0;
		BitmapTextureAtlasTextureRegionFactory
		.createFromSource((BitmapTextureAtlas)atlasRoomTexture, atlasRoomSource,
				textureX, textureY);
		
		return atlasRoomTexture;
	}

	/**
	 * Works like getAtlasInRoom, but the caller picks the atlas size and the atlas uses default
	 * options; w and h must cover the source's width and height.
	 */
	@Override
	public ITexture getAtlasInRoomAdding(int w, int h, String nameAtlas) {
		Log.v("NoneTextureComression|getAtlasInRoomAdding","NoneTextureComression|getAtlasInRoomAdding");		
		
		ITexture atlasRoomTexture = new BitmapTextureAtlas(w, h, TextureOptions.DEFAULT);

		
		IBitmapTextureAtlasSource atlasRoomSource = ContentManager.getTextureSource(LiquidStorage.getCurrentActivity(), nameAtlas);
		int textureX=0;
		int textureY=0;
		BitmapTextureAtlasTextureRegionFactory
		.createFromSource((BitmapTextureAtlas)atlasRoomTexture, atlasRoomSource,
				textureX, textureY);

		return atlasRoomTexture;
	}

	/**
	 * Works like getAtlasInRoomAdding, but attaches the caller's listener so the caller hears when
	 * the texture is uploaded or fails to load.
	 */
	@Override
	public ITexture getAtlasInRoomTransparent(int w, int h, String nameAtlas,
			ITextureAtlasStateListener<IBitmapTextureAtlasSource> state) {
		Log.v("NoneTextureComression|getAtlasInRoomTransparent","NoneTextureComression|getAtlasInRoomTransparent");		
		
		ITexture atlasRoomTexture = new BitmapTextureAtlas(w, h, TextureOptions.DEFAULT, state);

		
		IBitmapTextureAtlasSource atlasRoomSource = ContentManager.getTextureSource(LiquidStorage.getCurrentActivity(), nameAtlas);
		int textureX=0;
		int textureY=0;
		BitmapTextureAtlasTextureRegionFactory
		.createFromSource((BitmapTextureAtlas)atlasRoomTexture, atlasRoomSource,
				textureX, textureY);

		return atlasRoomTexture;
	}

	/**
	 * Sizes the atlas from MapArtefactItemManager.atlasSize, so code needs an entry there. The
	 * cropped image is read from the expansion files; for code "ab" the path is
	 * gfx/map_objects/ab/map_ab_crop.png.
	 */
	@Override
	public ITexture getAtlasMapObjectByCode(String code) {
		Log.v("NoneTextureComression|getAtlasMapObjectByCode","NoneTextureComression|getAtlasMapObjectByCode");
		ITexture mapObjectTexture = new BitmapTextureAtlas(
				MapArtefactItemManager.atlasSize.get(code).width,
				MapArtefactItemManager.atlasSize.get(code).height,
				TextureOptions.DEFAULT);
		IBitmapTextureAtlasSource mapObjectSource = new APKEFilesTextureAtlasSource("gfx/map_objects/"+code+"/map_"+code+"_crop.png", 0, 0);
		BitmapTextureAtlasTextureRegionFactory.createFromSource(
				(BitmapTextureAtlas) mapObjectTexture, mapObjectSource, 0, 0);
		return mapObjectTexture;
	}

	/**
	 * Returns null when clipName has no entry in MapArtefactItemManager.mapObjects. Otherwise it
	 * builds an atlas of the recorded size, takes the image from the expansion files or the
	 * bundled assets, and loads the atlas through the map activity's texture manager before
	 * returning it.
	 */
	@Override
	public ITexture getAtlasMapObjectByClipName(String clipName,final OnTextureLoadedToHardware onLoadedListener) {
		Log.v("NoneTextureComression|getAtlasMapObjectByCodeNew","NoneTextureComression|getAtlasMapObjectByCodeNew");
		BitmapTextureAtlas atlas = null;
		MapArtefactItemInfo objInfo = MapArtefactItemManager.mapObjects.get(clipName);
		if(objInfo != null){
			atlas = new BitmapTextureAtlas(
					objInfo.atlas_width, objInfo.atlas_height, new ITextureAtlasStateListener<IBitmapTextureAtlasSource>() {			
				@Override
				public void onUnloadedFromHardware(ITexture arg0) {}
	
				@Override
				public void onLoadedToHardware(ITexture arg0) {
					if (onLoadedListener != null)
						onLoadedListener.onLoaded();
				}
	
				@Override
				public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> arg0,
						IBitmapTextureAtlasSource arg1, Throwable arg2) {}	
				});
			
			// Joins the object's code folder and its file name; code "ab" with fileName "a.png"
			// gives gfx/map_objects/ab/a.png.
			String path = "gfx/map_objects/"+objInfo.code+"/"+objInfo.fileName;		
			IBitmapTextureAtlasSource source = new APKEFilesTextureAtlasSource(path, 0, 0);
			Log.w("Textures", "source.getWidth()="+source.getWidth()+" "+path);
			// Fall back to the bundled asset when the expansion file has no such image
			if (source.getWidth()==0)
				source = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(), path);
			BitmapTextureAtlasTextureRegionFactory.createFromSource(
					atlas, source, 0, 0);	
			// Because loading happens here, onLoadedListener can fire without the caller loading
			// the returned texture.
			LiquidStorage.getMapActivity().getTextureManager ().loadTexture(atlas);
		}else{
			atlas = null;
		}
		
		return atlas;
	}

	/**
	 * Sizes the atlas from MapNeedArtikulManager for image and reads the file from
	 * gfx/rooms/room_need_artikuls/. Its listener closes the bubble when the map is entered from a
	 * room.
	 */
	@Override
	public ITexture getAtlasNeedArtikulByImage(final String image) {
		Log.v("NoneTextureComression|getAtlasNeedArtikulByImage","NoneTextureComression|getAtlasNeedArtikulByImage");
		ITexture needArtikulTexture =  new BitmapTextureAtlas(
				MapNeedArtikulManager.getAtlasSizeByImage(image).width, 
				MapNeedArtikulManager.getAtlasSizeByImage(image).height, 
				TextureOptions.BILINEAR,
				new ITextureAtlasStateListener<IBitmapTextureAtlasSource>(){

					
					
					@Override
					public void onLoadedToHardware(ITexture arg0) {
						Log.d("NoneTexture", "artneedtexture: true");
						// Acts only in the START_MAP_FROM_ROOM phase and only for the one image
						// named here; uploads of other images in this set leave the bubble alone.
						if(BubbleWidget.status == STATUS.START_MAP_FROM_ROOM && image.equals("Icon_UFO_Tsapa.jpg")){
							// A worker thread waits 300 ms before posting to the UI thread, which
							// delays the bubble's stop without blocking the thread that delivers
							// the upload callback.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										// If the sleep is interrupted, the trace is printed and
										// the post still goes ahead without the full delay.
										e.printStackTrace();
									}
									LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											LiquidStorage.getMapActivity().bubbleWidget.stop();											
											// Going back to START_APPLICATION rearms the map text
											// and outdoor background listeners, which act only in
											// that phase, for the next time their textures are
											// uploaded.
											BubbleWidget.status = STATUS.START_APPLICATION;
											Log.d("NoneTexture", "bubble stop");
											GameEvents.dispatchEvent(GameEvents.Events.READY_MAP_ACTIVITY);
										}
									});
								}
							}).start();
						}
					}

					@Override
					public void onUnloadedFromHardware(ITexture arg0) {
						
					}

					@Override
					public void onTextureAtlasSourceLoadExeption(
							ITextureAtlas<IBitmapTextureAtlasSource> arg0,
							IBitmapTextureAtlasSource arg1, Throwable arg2) {
						
					}
				});
		IBitmapTextureAtlasSource sourceAtlasNeedArt = new AssetMergeBitmapAtlasSource(LiquidStorage.getCurrentActivity(), "gfx/rooms/room_need_artikuls/"+image);
		
		BitmapTextureAtlasTextureRegionFactory.createFromSource((BitmapTextureAtlas)needArtikulTexture, sourceAtlasNeedArt, 0, 0);
		return needArtikulTexture;
	}
	
	/**
	 * Builds a 512x256 atlas for the outdoor background PNG, using LiquidStorage.getActivity() as
	 * the asset context rather than the current activity.
	 */
	@Override
	public ITexture getOutdoorBackgroundTexture() {
		Log.v("NoneTextureComression|getOutdoorBackgroundTexture","NoneTextureComression|getOutdoorBackgroundTexture");
		BitmapTextureAtlas texture = new BitmapTextureAtlas(512, 256, TextureOptions.DEFAULT, new ITextureAtlasStateListener<IBitmapTextureAtlasSource>() {

			@Override
			public void onLoadedToHardware(ITexture pTexture) {
				// Unlike the map text listener, this one posts every time and tests the status
				// only inside the runnable, so it sees the status as it stands when the runnable
				// runs on the UI thread.
				LiquidStorage.getMapActivity().runOnUiThread(new Runnable() {
					

					@Override
					public void run() {
						// Whichever of this runnable and the map text one runs first in
						// START_APPLICATION makes the switch; the other then finds
						// START_MAP_FROM_ROOM and does nothing.
						if(BubbleWidget.status == STATUS.START_APPLICATION){
							LiquidStorage.getMapActivity().bubbleWidget.stop();
							BubbleWidget.status = STATUS.START_MAP_FROM_ROOM;
							Log.d("vvv|NoneTexture", "bubble stop");
							GameEvents.dispatchEvent(GameEvents.Events.READY_MAP_ACTIVITY);
						}
					}
				});					
			}

			@Override
			public void onUnloadedFromHardware(ITexture pTexture) {}

			@Override
			public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas,
					IBitmapTextureAtlasSource pTextureAtlasSource, Throwable pThrowable) {
				
			}
		});
		IBitmapTextureAtlasSource source = new AssetBitmapTextureAtlasSource(LiquidStorage.getActivity(), "gfx/outdoor/outdoor_background.png");
		BitmapTextureAtlasTextureRegionFactory.createFromSource(texture, source, 0, 0); 
		
		return texture;
	}
	
	/**
	 * Outdoor counterpart of getMapTileTexture: a 128x128 RGB_565 atlas with the outdoor tile JPEG
	 * at the origin.
	 */
	@Override
	public ITexture getOutdoorMapTileTexture() {
		final int mapTileTextureWidth = 128;
		final int mapTileTextureHeight = 128;
		
		BitmapTextureAtlas mapTileTexture = new BitmapTextureAtlas(mapTileTextureWidth, mapTileTextureHeight, BitmapTextureFormat.RGB_565, TextureOptions.BILINEAR);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				mapTileTexture,
				LiquidStorage.getCurrentActivity(), "gfx/outdoor/map_tile.jpg", 0, 0); 
		
		return mapTileTexture;
	}

	/**
	 * Outdoor counterpart of getMapTextTexture, but 256x256 and with no listener, so its upload
	 * never touches the bubble widget or the status.
	 */
	@Override
	public ITexture getOutdoorMapTextTexture() {
		final int mapTextTextureWidth = 256;
		final int mapTextTextureHeight = 256;
		
		BitmapTextureAtlas mapTextTexture = new BitmapTextureAtlas(mapTextTextureWidth, mapTextTextureHeight, BitmapTextureFormat.RGBA_8888, TextureOptions.BILINEAR);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				mapTextTexture,
				LiquidStorage.getCurrentActivity(), "gfx/outdoor/map_text.png", 0, 0);
		
		return mapTextTexture;
	}

}

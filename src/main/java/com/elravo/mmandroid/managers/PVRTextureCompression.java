/*
 * Supplies 4-bit PVRTC compressed textures for the drop atlas and for room atlases, overriding the
 * base compression class. Each method requests a garbage collection and then builds an AndEngine
 * PVRTexture. That texture's stream opener reads an asset through the current activity. If
 * construction throws, the method logs the error and returns null. Room paths are passed in as
 * .png names and are rewritten to the matching .pvr asset before opening.
 */
package com.elravo.mmandroid.managers;

import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;

import java.io.IOException;
import java.io.InputStream;

import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.compressed.pvr.PVRTexture;

public class PVRTextureCompression extends NoneTextureComression {
	@Override
	public ITexture getAtlasDropTexture() {
		Log.v("PVRTextureCompression|getAtlasDropTExture", "PVRTextureCompression|getAtlasDropTExture");
		// Only a hint to the VM, asked for before each new texture allocation.
		System.gc();
		ITexture result = null;	
		try{
			// The anonymous subclass supplies the asset stream; the constructor can throw
			// IOException, which is why that exception is caught below.
			result = new PVRTexture(PVRTexture.PVRTextureFormat.PVRTC_4) {
	            @Override
	            protected InputStream onGetInputStream() throws IOException {
	                return LiquidStorage.getCurrentActivity().getAssets().open("gfx/drops/drop_atlas.pvr");
	            }
			};
		} catch (IllegalArgumentException e) {
			Log.e("PVRTextureCompression|getRoomTexture.", "Error create pvrt texture. " + e.toString());
		} catch (IOException e2) {
        	Log.e("PVRTextureCompression|getRoomTexture.", "Error loading pvrt texture. " + e2.toString());
		}
        // Null means one of the two exceptions was caught, so callers must handle a missing
        // texture.
        return result;
	}

	@Override
	public ITexture getAtlasInRoom(final String roomPath){
		Log.v("PVRTextureCompression|getAtlasInRoom", "NoneTextureComression|getAtlasInRoom");
		
		System.gc();
		ITexture result = null;	
		try{
			result = new PVRTexture(PVRTexture.PVRTextureFormat.PVRTC_4) {
	            @Override
	            protected InputStream onGetInputStream() throws IOException {
	                // roomPath is final so the anonymous opener can capture it; replace changes
	                // every ".png" occurrence, so "gfx/rooms/hall.png" opens "gfx/rooms/hall.pvr",
	                // and a name without ".png" is opened unchanged.
	                return LiquidStorage.getCurrentActivity().getAssets().open(roomPath.replace(".png", ".pvr"));
	            }
			};
		} catch (IllegalArgumentException e) {
			Log.e("PVRTextureCompression|getAtlasInRoom.", "Error create pvrt texture. " + e.toString());
		} catch (IOException e2) {
        	Log.e("PVRTextureCompression|getAtlasInRoom.", "Error loading pvrt texture. " + e2.toString());
		}
        return result;
	}
	@Override
	public ITexture getAtlasInRoomAdding(int w, int h, final String path){
		Log.v("PVRTextureCompression|getAtlasInRoomAdding", "NoneTextureComression|getAtlasInRoomAdding");
		
		System.gc();
		ITexture result = null;	
		try{
			result = new PVRTexture(PVRTexture.PVRTextureFormat.PVRTC_4) {
	            @Override
	            protected InputStream onGetInputStream() throws IOException {
	            	// Same renaming as in getAtlasInRoom. The width and height are not used for
	            	// the PVR path.
	                return LiquidStorage.getCurrentActivity().getAssets().open(path.replace(".png", ".pvr"));
	            }
			};
		} catch (IllegalArgumentException e) {
			Log.e("PVRTextureCompression|getAtlasInRoomAdding.", "Error create pvrt texture. " + e.toString());
		} catch (IOException e2) {
        	Log.e("PVRTextureCompression|getAtlasInRoomAdding.", "Error loading pvrt texture. " + e2.toString());
		}
        return result;
	}
}

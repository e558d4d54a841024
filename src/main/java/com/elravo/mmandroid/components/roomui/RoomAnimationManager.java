/*
 * Loads and manages the decorative animations of one room. The constructor registers with the
 * activity for low-memory callbacks. configureFromFile reads anim.xml under the room path and
 * passes each parser event to configureFromParser, which builds RoomAnimation objects filtered by
 * the room mode and reduces each oneOf group to one random pick. load() then loads the collected
 * animations into the container until a low-memory event is seen, and each onLowMemory call frees
 * one loaded animation.
 */
package com.elravo.mmandroid.components.roomui;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.dlc.APKEFilesLoader;
import com.elravo.mmandroid.game.GameObjectManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.Entity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RoomAnimationManager implements MapActivity.OnLowMemoryListener {
    private static final String FILE_ANIM = "/anim.xml";
    private final static String TAG = "RoomAnimation";
    /**
     * inMyConfig is true between the start and end of an animations element; modeOk holds that
     * element's mode check and gates every nested tag.
     */
    private boolean inMyConfig = false;
    private boolean loaded = false;
    private String path = null;
    private int roomModeId = 0;
    private boolean modeOk = true;
    private Context _context = null;
    private ArrayList<RoomAnimation> animations = new ArrayList<RoomAnimation>();
    /**
     * Collects the valid animations of the current oneOf group until its end tag picks one of
     * them.
     */
    private ArrayList<RoomAnimation> oneOfList = new ArrayList<RoomAnimation>();
    /**
     * Counts low-memory callbacks; it is only ever incremented, so after the first one load()
     * loads nothing.
     */
    private int lomem = 0;
    private boolean oneOf = false;
    private Entity _container;
    private RoomAnimation currentAnimation = null;

	public RoomAnimationManager(Context context, Entity parrent, String path, int roomMode) {
		_container = parrent;
		_context = context;
		((MapActivity) _context).addLowMemListener(this);
		this.path=path;
		roomModeId=roomMode;
		// A mode of 0 is treated as mode 1, the first index convertMode accepts.
		if(roomModeId==0)
			roomModeId=1;
	}

	public Engine getEngine() {
		return GameObjectManager.get().getEngine();
	}

    public void configureFromFile() {
    	try {		
    	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	    factory.setValidating(false);
            XmlPullParser anim = factory.newPullParser();		    
            InputStream is;
            try {
            	is = _context.getAssets().open(path + FILE_ANIM);
            } catch (IOException e) {
            	is = APKEFilesLoader.getInstanceNew().getStream(path + FILE_ANIM);
            }		    	
        	try {
        	anim.setInput( is, null );
			while (anim.getEventType() != XmlPullParser.END_DOCUMENT) {
				// Every event, including the start-document event, goes through
				// configureFromParser before the parser advances.
				configureFromParser(anim);
				anim.next();
			}                
        	} finally {
        		if (is != null)
        			is.close();
        	}
		} catch ( Exception ex ){
			Log.w(TAG, "Cant load animations from file: " + ex.toString());
		}
    }
    
    /**
     * Returns whether the parser is still inside an animations element, so a caller driving a
     * shared parser can tell when this section ends. It must see every event in document order,
     * since inMyConfig, oneOf and currentAnimation carry state between calls.
     */
    public boolean configureFromParser(XmlPullParser parser) throws XmlPullParserException {
    	if (parser.getEventType() == XmlPullParser.START_TAG) {
			if(parser.getName().equals("animations")) {
				inMyConfig = true;
				modeOk = isModeOk(parser);
			} else if(inMyConfig && modeOk) {
				if(parser.getName().equals("animation") && isModeOk(parser)) {
					boolean hasAnim = false;
					// An animation whose name is already in animations is skipped; names held only
					// in oneOfList are not checked.
					for(RoomAnimation animation : animations)
						if(animation.name().equals(parser.getAttributeValue(null, "name")))
							hasAnim=true;
					if(!hasAnim) {
						currentAnimation = new RoomAnimation();
						currentAnimation.config(parser);
					}
				} else if(parser.getName().equals("oneOf"))
					oneOf = true;
				else if(currentAnimation!=null)
					currentAnimation.config(parser);
			}
		} else if(parser.getEventType() == XmlPullParser.END_TAG) {
			if(parser.getName().equals("animations")) 
				inMyConfig = false;
			else if(inMyConfig){
				if(parser.getName().equals("animation")) {
					if(currentAnimation!=null && currentAnimation.valid()) {
						if(oneOf)
							oneOfList.add(currentAnimation);
						else 
							animations.add(currentAnimation);
					}
					currentAnimation = null;
				} else if(parser.getName().equals("oneOf") && oneOf) {
					// Example: a group with three valid animations is shuffled, the first moves to
					// animations and the other two are dropped; an empty group adds nothing.
					if(oneOfList.size()>0) {
						Collections.shuffle(oneOfList);
						animations.add(oneOfList.remove(0));
						oneOfList.clear();
					}
					oneOf = false;
				}
			}
		}
    	return inMyConfig;
    }
    
	/**
	 * A number n in 1..length-1 gives modeClipLabelNames[n]; out-of-range numbers give null
	 * without trying the text match. Other text is wrapped in underscores (abc becomes _abc_) and
	 * returned only if it equals a label from index 1 onward, otherwise null.
	 */
	private String convertMode(String mode) {
		try {
			int mid = Integer.parseInt(mode);
			if( mid>=1 && mid < RoomLauncher.modeClipLabelNames.length )
				return RoomLauncher.modeClipLabelNames[mid];
			else 
				return null;
		} catch( Exception e ) {
			if( !mode.startsWith( "_" ) ) {
				mode = "_" + mode;
			}
			if( !mode.endsWith( "_" ) ) {
				mode += "_";
			}
			for( int i = 1; i < RoomLauncher.modeClipLabelNames.length; i++ ) {
				if( RoomLauncher.modeClipLabelNames[i].equals( mode ) )
					return mode;
			}
		}	
		return null;
    }    
    
    /**
     * Exclusion wins: a current mode listed in excludeModes rejects the tag. Otherwise a modes
     * list must contain the current mode, and a missing modes attribute accepts every mode. If the
     * current mode has no label, any tag with a modes attribute is rejected.
     */
    private boolean isModeOk(XmlPullParser parser) {
    	boolean result = false;
		String curMode = convertMode( String.valueOf( roomModeId ) );
		if(parser.getAttributeValue(null, "excludeModes") != null) {
			String[] modes = parser.getAttributeValue(null, "excludeModes").split( "," );
			for( String m : modes ) {
				if( curMode != null && curMode.equals( convertMode( m.trim() ) ) ) {
					return result;
				}
			}
		}
		if(parser.getAttributeValue(null, "modes")!=null) {
			String[] modes = parser.getAttributeValue(null, "modes").split( "," );

			for( String m : modes ) {
				if( curMode != null && curMode.equals( convertMode( m.trim() ) ) ) {
					result = true;
					break;
				}
			}
		} else
			result = true;
		return result;
    }

	/**
	 * The shuffle makes a trimmed list keep a random subset. Failed loads are removed in place
	 * with i stepped back, so loaded entries stay at the front.
	 */
	public void load() {
		Collections.shuffle(animations);
		int loadedAnims = 0;
		for (int i = 0; i < animations.size(); i++) {			
			if (lomem == 0) {
				Log.d(TAG, "loading anim " + animations.get(i).name());
				if (animations.get(i).load(getEngine(), _container, path)) 
					loadedAnims++;
				else {
					Log.w(TAG, "Animation not loaded " + animations.get(i).name());
					animations.remove(i);
					i--;
				}
			}
		}
		// After low memory the last loaded animation is unloaded too and the list is trimmed to
		// the rest. Example: 5 entries, 3 loaded before lomem rose, gives index 2 unloaded and the
		// list cut to 2.
		if (lomem > 0) {
			if (loadedAnims > 0) {
				loadedAnims--;
				Log.d(TAG, "unloading animation " + animations.get(loadedAnims).name());
				animations.get(loadedAnims).unload();
			}
		}
		while (animations.size() > loadedAnims) {
			animations.remove(animations.size() - 1);
		}
		loaded = true;
		Log.d(TAG, "loaded animations " + String.valueOf(loadedAnims));
	}
	
	/**
	 * Unloads every animation in both lists plus any half-built one, then clears the container,
	 * path and context references.
	 */
	public final void unload() {
		_container = null;
		Log.d(TAG, "unloading animations");
		for(RoomAnimation animation : animations) {
			animation.unload();
		}
		animations.clear();
		animations = null;
		animations = new ArrayList<RoomAnimation>(); 
		if(oneOfList.size()!=0){
			for(RoomAnimation animation : oneOfList) {
				animation.unload();
			}
			oneOfList.clear();
			oneOfList = null;
			oneOfList = new ArrayList<RoomAnimation>(); 		
		}
		if(currentAnimation != null) {
			currentAnimation.unload();
			currentAnimation = null;
		}
		path = null;
		_context = null;
	}

	@Override
	public void onLowMemory() {
		// Each call drops entries that are not loaded, then unloads and removes the last one, so
		// one animation is freed per callback; before load() has finished only the counter
		// changes.
		lomem++;
		Log.w(TAG, "lomem " + String.valueOf(lomem));
		if (loaded && animations.size() > 0) {
			for(int i = 0; i < animations.size(); i++)
				if(!animations.get(i).loaded()) {
					animations.remove(i);
					i--;
				}
			if(animations.size()!=0) {
				RoomAnimation animation = animations.get(animations.size() - 1);
				Log.d(TAG, "lomem unloading animation " + animation.name());
				animation.unload();
				animations.remove(animation);
			}
		}
	}
}

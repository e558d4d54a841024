/*
 * Wraps AndEngine sound and music in one shared instance. init builds that instance once, which
 * registers for SOUND_LOADED and MUSIC_LOADED. It then starts preloading effects into the sounds
 * map through SoundPreloader and applies the user's adjustments to the on/off flags. play(state)
 * picks a random track for the map or room, loads it through SoundPreloader and loops it. Effects
 * are looked up by name in the map. The static flags and curState are shared with every caller.
 */
package com.elravo.mmandroid.managers;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.utils.SoundPreloader;

import java.util.HashMap;
import java.util.Random;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.Engine;

public class SoundManager implements IGameEvent{
	
	public static final int SOUND_RES = 0;
	public static final int MUSIC_RES = 1;
	public static boolean initiated = false;
	private static boolean isFadeIn = false;       
	
	private static boolean isSoundOn = true;
	private static boolean isMusicOn = true;
	public static boolean isSoundInitied = false;
	public static boolean isMusicInitied = false;
	
	private static SoundManager _instance=null;
	
	/**
	 * These names are keys into the sounds map; a name not in the map plays nothing, because the
	 * lookup failure is caught in _playFX.
	 */
	public final static String FX_CLICK						= "Music_Clique";
	public final static String FX_WINDOW					= "Music_Information_window";
	public final static String FX_HELP						= "Music_Help";  
	public final static String FX_WIN						= "Music_WinGoodluck";
	public final static String FX_LOSE						= "Music_Failurealas";
	public final static String FX_QUEST_AWARD				= "Music_Awardonaquest";
	public final static String FX_PURCHASE					= "Music_Purchase";
	public final static String FX_PHENOMENON_EXILE			= "Music_Phenomenonexile";
	public final static String FX_PHENOMENON_IDOL			= "Music_Phenomenon_idol";
	public final static String FX_PHENOMENON_FIRE			= "Music_Phenomenon_fire";
	public final static String FX_PHENOMENON_FOG			= "Music_Phenomenon_fog";
	public final static String FX_ITEM_USE					= "Music_Useofasubjectfromstock";
	public final static String FX_INSTRUMENT_USE			= "Music_Toolapplicationinaroom";
	public final static String FX_LOCK_OPENING				= "Music_Lockopening";
	public final static String FX_CHARGE_COLLECTION			= "Music_Charge_collection";
	public final static String FX_CHARGE_COLLECTION_FAIL	= "Music_Charge_collection_fail";
	public final static String FX_BONUS_COINS				= "Music_Bonus_Coins";
	public final static String FX_BONUS_ENERGY				= "Music_Bonus_Energy";
	public final static String FX_BONUS_ITEM				= "Music_Cliques_in_subject";
	public final static String FX_BONUS_ASTERISK			= "Music_Bonus_Asterisk";
	public final static String FX_CLICK_FOUND				= "Music_The_subject_is_found";
	public final static String FX_CLOSE_STORE				= "Music_Closing_shop";

	public final static String FX_GIFT						= "Music_Present";
	public final static String FX_FRIEND_ON_PANEL			= "Music_The_friend_animation";
										
	public final static String FX_CLOCKS_10					= "Music_Clocks_10";
	public final static String FX_CLOCKS_20					= "Music_Clocks_20";
	public final static String FX_CLOCKS_30					= "Music_Clocks_30";
	public final static String FX_OPEN_STORE				= "Music_Opening_shop";
	public final static String FX_BANISH					= "Music_Banish";
	public final static String FX_WAKEUP					= "Music_wakeup";
	public final static String FX_ALIEN						= "Music_alien";
	public final static String FX_ROBOT						= "Music_robot";
	public final static String FX_SNETCHEN					= "Music_snetchen";
	public final static String FX_LIGHTUP					= "Music_Lightup";
	public final static String FX_SHOT						= "Music_Shot_and_explosion";
	public final static String FX_NEW_LEVEL					= "Music_New_level";
	public final static String FX_GIPSIES					= "Music_gipsies";
	
	// Music resources
	private static String conf_map[] = {
										"M_H_5.3.ogg",
										"M_H_main_theme_1.ogg",
										"M_H_main_theme_2.ogg"};
	
	private static String conf_room[] = {
										"M_H_2.ogg",
										"M_H_3 .ogg",
										"M_H_4.ogg"};

	public final static int STATE_ON_MAP 	= 0;	
	public final static int STATE_IN_ROOM 	= 1;
	
	/**
	 * -1 means no state, so the next play(state) call loads music; setMusicOn(false) sets it back
	 * to -1 for that reason.
	 */
	private static int curState = -1;
	
	private Engine mEngine = null;
	
	private HashMap<String, Sound> sounds = new HashMap<String, Sound>();
	private Music song = null;
	
	private Sound clocks = null;
	
	private Random rand = new Random();
	
	private AudioManager androidAudioManager;

	/**
	 * Set to 2 in initFlags whenever the adjustments turn music off.
	 */
	public static byte stopAppKostil = 0;

	public SoundManager(Engine pEngine){
		// A second construction only logs and returns, leaving the engine null and adding no
		// listeners.
		if (_instance != null) {
			Log.e("SoundManager|Constructor", "Singlton is already created");
			return;
		}
		mEngine = pEngine;       	
		GameEvents.addListener(GameEvents.Events.SOUND_LOADED, this);
		GameEvents.addListener(GameEvents.Events.MUSIC_LOADED, this);
	}

	public static void init(Engine pEngine) {
		if (_instance == null) {
			_instance = new SoundManager(pEngine);
			_instance.initResources();
			// Flags are applied after preloading has started, so effects are preloaded even when
			// sound is off.
			_instance.initFlags();
		}
	}

	public static boolean isInstance() {
		return _instance != null;
	}

	private void initResources(){
		initSoundsFX();
	}
	
	private void initAndroidAudioSystem(){
    	androidAudioManager = (AudioManager) LiquidStorage.getActivity().getSystemService(Context.AUDIO_SERVICE);
	}

	private void initFlags() {
		// Adjustment 5 turns music off, 6 turns sound off, and 7 turns both off; any other value
		// leaves both on.
		switch (UserStorage.adjustments) {
			case 5:
				isMusicOn = false;
				stopAppKostil = 2;
				break;
			case 6:
				isSoundOn = false;
				break;
			case 7:
				isMusicOn = false;
				stopAppKostil = 2;
				isSoundOn = false;
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Returns null, after logging, before init; the synchronized block only guards the read.
	 */
	public static SoundManager get(){
		if (_instance == null) Log.e("SoundManager|Constructor", "Siglton is not creating yet");
		synchronized(SoundManager.class){
			return _instance;
		}
	}
	
	public Engine getEngine(){
		return mEngine;
	}
	
	
	
	private void initMusicTheme(){
	}
	
	private void initSoundsFX(){		
		/*
		 * init sounds map 
		 */
				
		SoundPreloader.IOnLoadingComplete callBack = new SoundPreloader.IOnLoadingComplete(){			
			@Override
			public boolean onLoadingComplete(int res, Music music) {
				// Only effect loading sets the flag here; a music result is ignored.
				if (res == SoundManager.SOUND_RES) {
					isSoundInitied = true;
				} 
				return true;
			}
		};		
		SoundPreloader.get().soundPreload(sounds, callBack);
	}
		
	public static void play(int state) {
        SoundManager.get()._play(state);
	}	


	private static void fadeOut() {
	}
	
	
	private static void fadeIn() {
	}

	private static void onFadeTimer() {
	}

	private static void onFadeTimerComplete() {
	}
	
	private static void playFinished() {
	}
	
	public static void playClock(String fx) {
		if (!isSoundOn) return;
		playFX(fx);
	}
	
	public static void stopClock() {
		if (get().clocks != null) {
			get().clocks.stop();
			get().clocks.release();
			get().clocks = null;
		}
	}
	public static boolean isSoundOn() {
		return isSoundOn;
	}
	public static void setSoundOn(boolean value) {
		isSoundOn = value;
		// If effects have not finished loading, turning sound on or off starts another preload
		// into the same map.
		if (!isSoundInitied) {
			get().initSoundsFX();
		}
	}
	public static boolean isMusicOn() {
		return isMusicOn;
	}
	public static void setMusicOn(boolean value) {
		try {
			if (_instance == null) return;
			isMusicOn = value;
			// The track is paused, not released, so turning music back on resumes it.
			if ((!value) && (get().song != null)) {
				get().song.pause();
				curState = -1;
			}
			if ((value) && (get().song != null)) {
				get().song.play();
			}
			// Nothing has been loaded yet, so map music is started.
			if ((value) && (get().song == null)) {
				SoundManager.play(STATE_ON_MAP);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stop(boolean immidiate){
		if (get().song == null) return;
		// An immediate stop releases the track and nulls it, so the next musicLoaded call loads a
		// new one.
		if (immidiate) {
			get().song.stop();
			get().song.release();
			get().song = null;
		} else {
			fadeOut();
		}
	}

	public static void playFX(String ResFX , int rounds ){
	    get()._playFX( ResFX, rounds);
	}
	
	public static void playFX(String ResFX){
		get()._playFX(ResFX,-1);
	}

	private void musicLoaded(final String path) {		
		// A track that is playing is left alone, and an existing paused track is resumed, so the
		// path only matters when no track is loaded; a change of state therefore keeps the current
		// music while it plays.
		if (song == null || !song.isPlaying()){
			if (song != null) {
				song.setLooping(true);
				song.play();
			}
			if (song == null){
				// load the track first, then come back here to start it
				SoundPreloader.IOnLoadingComplete callBack = new SoundPreloader.IOnLoadingComplete() {
					
					@Override
					public boolean onLoadingComplete(int res, Music music) {
						if (res == SoundManager.MUSIC_RES) {
							song = music;
							isMusicInitied = true;
							// This runs again now that song is set, so the freshly loaded track is
							// looped and started.
							musicLoaded(path);
						}			
						return true;
					}
				};
				
				SoundPreloader.get().musicPreload(path, callBack);
			} 
			
			fadeIn();
		}
	}

	private void _play(int state){
	    try {
			if (isMusicOn) {
	
			// curState is updated before the comparison, so a repeat call for the same state
			// returns without touching the music.
			boolean sameState = (curState == state);		
			curState = state;
			
			if (sameState) return;
	
			if (state == STATE_ON_MAP) {
				musicLoaded(conf_map[rand.nextInt(conf_map.length)]);	
			} else if (state == STATE_IN_ROOM) {
				musicLoaded(conf_room[rand.nextInt(conf_room.length)]);
			}	
			}
    	} catch (Exception e) {
    		Log.e("sound", "try play");
    	}
	}
	
	private void _playFX(String ResFX, int state) {
	    
	    try {
    		if (isSoundOn) {
    			// A missing key throws NullPointerException here, which the catch below logs.
    			sounds.get(ResFX).play();
    		}
    	} catch (Exception e) {
    		Log.e("sound", "try playFX");
    	}
	}
	

	private void changeVolume(boolean music){		
		int vol = androidAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);	

		if (music) {
		mEngine.getMusicManager().setMasterVolume(vol);
		} else {
		mEngine.getSoundManager().setMasterVolume(vol);		
		}
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.SOUND_LOADED) {
			isSoundInitied = true;
		} else if (eventType == GameEvents.Events.MUSIC_LOADED) {
			// Starts map music, unless curState is already the map state, in which case _play
			// returns early.
			SoundManager.play(STATE_ON_MAP);
		}
	}
	public void loadDownloadableSounds(){
		// Downloadable sounds go into the same map, so playFX can find them by name.
		SoundPreloader.get().loadDownloadableSounds(mEngine.getSoundManager(), sounds);
	}

	
}

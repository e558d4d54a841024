/*
 * Loads the game's short sound effects into a map supplied by the caller, and loads one music
 * track, each on a new background thread, then reports completion through IOnLoadingComplete.
 * Sound loading runs in two passes. loadDownloadableSounds first fills a fixed set of keys from
 * files in the downloaded content directory and stores null where a file cannot be read. The sound
 * thread then loads the remaining effects from bundled assets under mfx/, using an asset for those
 * keys only while they are still null. Music loading prefers a downloaded file and otherwise reads
 * the asset of the same name. Both loaders take their audio managers from the engine held by the
 * app's own SoundManager singleton, and their context from LiquidStorage.
 */
package com.elravo.mmandroid.utils;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dlc.ContentManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.audio.sound.SoundManager;

/**
 * Singleton that preloads sounds and music on background threads
 *
 */
public class SoundPreloader {
    /**
     * Shared instance, created lazily by get(); constructing the class directly does not replace
     * it.
     */
    private static SoundPreloader _instance = null;

    /**
     * When an instance already exists, the constructor only logs an error and still builds a
     * separate object, so a second instance can exist.
     */
    public SoundPreloader() {
        if (_instance != null) {
            try {
                throw new Exception("Singlton is already crated");
            } catch (Exception e) {
                Log.e("SoundPreloader|Constructor", e.getMessage());
            }
        }
    }

    /**
     * Returns the shared instance, creating it on the first call and reusing it afterwards.
     */
    public static SoundPreloader get() {
        if (_instance == null) {
            _instance = new SoundPreloader();
        }
        return _instance;
    }

    /**
     * Completion callback: soundPreload reports id 0 with null music, and musicPreload reports id
     * 1 with the loaded track. Neither loader uses the returned boolean.
     */
    public interface IOnLoadingComplete {
        public boolean onLoadingComplete(int id, Music obj);
    }

    /**
     * load sound map from asset
     */
    public void soundPreload(final HashMap<String, Sound> target,
                             final IOnLoadingComplete callback) {

        // A null map starts no thread and never calls back. The map is filled from the worker
        // thread, so its entries are complete only once the callback with id 0 arrives.
        if (target != null) {
            Thread loader = new Thread(new Runnable() {
                public void run() {

                    try {
                        // The asset base path is a static setting of AndEngine's SoundFactory, so
                        // it is set here on every run before any createSoundFromAsset call
                        // resolves a name like Purchase.ogg to mfx/Purchase.ogg.
                        SoundFactory.setAssetBasePath("mfx/");
                        Context pContext = LiquidStorage.getCurrentActivity();
                        // The app's SoundManager is a different class from AndEngine's
                        // SoundManager, hence the fully qualified name; its engine supplies the
                        // audio manager that every Sound below is created with.
                        SoundManager pSoundManager = com.elravo.mmandroid.managers.SoundManager
                                .get().getEngine().getSoundManager();
                        SoundFactory.createSoundFromPath(pSoundManager, "");
                        // This must run before the asset fallbacks below. It puts either a
                        // downloaded Sound or null under each downloadable key, and the later null
                        // checks then load bundled copies only where no downloaded file was
                        // readable. Example: if gfx/mfx/M_H_fx_robot.ogg in the content directory
                        // is readable, Music_robot keeps that Sound and the bundled asset is
                        // skipped.
                        loadDownloadableSounds(pSoundManager, target);
                        // The fixed effects are loaded from assets unconditionally on each call,
                        // replacing any Sound already stored under the same key.
                        target.put("Music_Opening_shop",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Opening of shop (stock).ogg"));
                        target.put("Music_Closing_shop",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Closing of shop (stock).ogg"));
                        target.put("Music_The_subject_is_found",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "The subject is found (magic).ogg"));
                        target.put("Music_Bonus_Energy",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Bonus Energy (cliques).ogg"));
                        target.put("Music_Bonus_Coins",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Bonus of the Coin (cliques).ogg"));
                        target.put("Music_Bonus_Asterisk",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Bonus the Asterisk (cliques).ogg"));
                        target.put("Music_WinGoodluck",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Win Good luck hurrah.ogg"));
                        target.put("Music_Failurealas", SoundFactory
                                .createSoundFromAsset(pSoundManager, pContext,
                                        "Failure alas 1.ogg"));
                        target.put("Music_New_level",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "New level 2.ogg"));
                        target.put("Music_Purchase",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Purchase.ogg"));
                        target.put("Music_Charge_collection",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "To charge a collection.ogg"));
                        target.put("Music_Charge_collection_fail",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "There is not enough subjects.ogg"));
                        target.put("Music_Awardonaquest",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Award on a quest.ogg"));
                        target.put("Music_Lockopening", SoundFactory
                                .createSoundFromAsset(pSoundManager, pContext,
                                        "Lock opening.ogg"));
                        target.put("Music_Toolapplicationinaroom",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Tool application in a room.ogg"));
                        target.put("Music_Useofasubjectfromstock",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Use of a subject from stock 2.ogg"));
                        target.put("Music_Help",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Help.ogg"));
                        target.put("Music_wakeup",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "wake up.ogg"));
                        target.put("Music_Lightup",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Light up.ogg"));
                        target.put("Music_Present",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Present.ogg"));
                        target.put("Music_Banish",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "MH_fx_to_ banish_2.ogg"));
                        target.put("Music_snetchen",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "M_H_fx_snetchen.ogg"));
                        target.put("Music_Shot_and_explosion",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Shot_and_explosion.ogg"));
                        target.put("Music_Clocks_10",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Clocks_10.ogg"));
                        target.put("Music_Clocks_20",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Clocks_20.ogg"));
                        target.put("Music_Clocks_30",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Clocks_30.ogg"));
                        target.put("Music_Clique",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Clique.ogg"));
                        target.put("Music_Information_window", SoundFactory
                                .createSoundFromAsset(pSoundManager, pContext,
                                        "Information window.ogg"));
                        target.put("Music_Cliques_in_subject",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Cliques in a subject found under the task.ogg"));
                        target.put("Music_The_friend_animation",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "The friend a tape animation.ogg"));
                        // HashMap.get returns null both for a missing key and for the null stored
                        // by preloadSoundsFromInternet, so either case loads the bundled asset.
                        if (target.get("Music_Phenomenon_fog") == null)
                        target.put("Music_Phenomenon_fog",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Phenomenon_a_fog.ogg"));
                        if (target.get("Music_Phenomenon_idol") == null)
                        target.put("Music_Phenomenon_idol",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Phenomenon_an_idol.ogg"));
                        if (target.get("Music_Phenomenonexile") == null)
                        target.put("Music_Phenomenonexile",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Phenomenon_exile_2.ogg"));
                        if (target.get("Music_Phenomenon_fire") == null)
                        target.put("Music_Phenomenon_fire",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "Phenomenon_fire.ogg"));
                        if (target.get("Music_alien") == null)
                        target.put("Music_alien",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "M_H_fx_alien.ogg"));
                        if (target.get("Music_gipsies") == null)
                        target.put("Music_gipsies",
                                SoundFactory.createSoundFromAsset(pSoundManager,
                                        pContext, "M_H_fx_gipsies.ogg"));
                        if (target.get("Music_robot") == null)
                        target.put("Music_robot", SoundFactory
                                .createSoundFromAsset(pSoundManager, pContext,
                                        "M_H_fx_robot.ogg"));
                        // Reached only if every load succeeded. An exception stops the thread at
                        // the failing sound, leaves the later keys unfilled, and the callback is
                        // never called.
                        callback.onLoadingComplete(0, null);
                    } catch (IllegalStateException e) {
                        Log.e("SoundPreloader|soundPreload", e.getMessage());
                    } catch (IOException e) {
                        Log.e("SoundPreloader|soundPreload", e.getMessage());
                    } catch (Exception e) {
                        // Any other exception, such as a NullPointerException from a null
                        // callback, is logged with a fixed message only.
                        Log.e("sound", "try load sound");
                    }
                }
            });

            loader.start();
        }

    }

    /**
     * load music from the downloaded content if readable, otherwise from asset
     */
    public void musicPreload(final String path, final IOnLoadingComplete callback) {
        // A null path throws here on the caller's thread. An empty path starts no thread, and the
        // callback is never called.
        if (path.length() != 0) {
            Thread loader = new Thread(new Runnable() {
                public void run() {
                    try {
                        // This is a static base path for MusicFactory, so an asset path such as
                        // theme.ogg resolves to mfx/music/theme.ogg.
                        MusicFactory.setAssetBasePath("mfx/music/");
                        Context pContext = LiquidStorage.getCurrentActivity();
                        MusicManager pMusicManager = com.elravo.mmandroid.managers.SoundManager
                                .get().getEngine().getMusicManager();
                        Music song;
                        // The downloaded copy sits in the content directory under gfx/mfx/music/,
                        // with the same relative path as the asset. A readable file is used;
                        // otherwise the bundled asset is loaded.
                        File music = new File(ContentManager.getAssetDir()
                                + "gfx/mfx/music/" + path);
                        if (music != null && music.canRead()) {
                            song = MusicFactory.createMusicFromFile(
                                    pMusicManager, music);
                        } else {
                            song = MusicFactory.createMusicFromAsset(
                                    pMusicManager, pContext, path);
                        }
                        // Called on the loader thread, not the UI thread, with id 1 and the
                        // created Music.
                        callback.onLoadingComplete(1, song);
                    } catch (IllegalStateException e) {
                        Log.e("SoundPreloader|musicPreload", e.getMessage());
                    } catch (IOException e) {
                        Log.e("SoundPreloader|musicPreload", e.getMessage());
                    } catch (Exception e) {
                        Log.e("sound", "try load music");
                    }
                }
            });
            loader.start();
        }

    }

    /**
     * Handles the seven keys that can come from downloaded content. Keys already holding a Sound
     * are left alone, so a second call with the same map keeps the earlier results. soundPreload
     * depends on this method running before its asset fallbacks.
     */
    public void loadDownloadableSounds(SoundManager pSoundManager,
                                       HashMap<String, Sound> targetMap) {
        if (targetMap.get("Music_Phenomenon_fog") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_Phenomenon_fog",
                    "Phenomenon_a_fog.ogg");
        if (targetMap.get("Music_Phenomenon_idol") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_Phenomenon_idol",
                    "Phenomenon_an_idol.ogg");
        if (targetMap.get("Music_Phenomenonexile") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_Phenomenonexile",
                    "Phenomenon_exile_2.ogg");
        if (targetMap.get("Music_Phenomenon_fire") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_Phenomenon_fire",
                    "Phenomenon_fire.ogg");
        if (targetMap.get("Music_alien") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_alien",
                    "M_H_fx_alien.ogg");
        if (targetMap.get("Music_gipsies") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_gipsies",
                    "M_H_fx_gipsies.ogg");
        if (targetMap.get("Music_robot") == null)
            preloadSoundsFromInternet(pSoundManager, targetMap, "Music_robot",
                    "M_H_fx_robot.ogg");
    }

    /**
     * Reads only a local file in the content directory's gfx/mfx/ folder. On an unreadable file or
     * an IOException it stores null instead of leaving the key absent, and the fallback in
     * soundPreload treats both cases the same way.
     */
    private void preloadSoundsFromInternet(SoundManager pSoundManager,
                                           HashMap<String, Sound> targetMap, String key, String path) {
        try {
            File f = new File(ContentManager.getAssetDir() + "gfx/mfx/" + path);
            if (f.canRead()) {
                Sound sound = SoundFactory
                        .createSoundFromPath(pSoundManager, ContentManager
                                .getAssetDir()
                                + "gfx/mfx/" + path);

                targetMap.put(key, sound);
            } else
                targetMap.put(key, null);
        } catch (IOException e) {
            Log.e("SoundPreloader.preloadSoundsFromInet", e.getMessage());
            targetMap.put(key, null);
        }
    }
}

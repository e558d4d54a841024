/*
 * Owns the particle system. A single shared manager adds a full-size GL surface to a container and
 * passes effect requests to the native library through static native calls. The renderer drives
 * onSurfaceCreated, which uploads textures and starts the native side, and onDrawFrame, which
 * advances every compass particle and then draws the native frame. Every effect call first checks
 * isParticleManagerLive, so after destroy or with particles switched off, these calls do nothing.
 */
package com.elravo.mmandroid.particles;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ParticleManager {

    private static final int STOP_STATE = 0;
    private static final int WORK_STATE = 1;
    private static final int REMOVE_STATE = 2;

    static {
        // Loaded when the class is first used, before any native method below can run.
        System.loadLibrary("androidSpark");
    }

    private class HashedDataIcon {
        public int width = 0;
        public int height = 0;
        public  ByteBuffer dataIcon;
    }

    private static ParticleManager instance = null;
    private int state = STOP_STATE;
    private long oldTime = 0;
    private long currentTime = 0;
    private float deltaTime = 0;
    /**
     * Static, so decoded textures outlive manager instances and later surfaces skip reloading the
     * asset.
     */
    private static HashMap<String,HashedDataIcon> hashIconPrt = new HashMap<String,HashedDataIcon>();
    /**
     * Copy-on-write, so the per-frame loop iterates a snapshot and additions made during it do not
     * disturb it.
     */
    private List<CompassParticle> listCompassEffect = new CopyOnWriteArrayList<CompassParticle>();


    public static ParticleManager get()
    {
        if( instance == null )
            instance = new ParticleManager();
        return instance;
    }

    protected ParticleManager(){}

    private ViewGroup container = null;
    private ParticleGLSurface particleGlSurface = null;

    public void init (ViewGroup container) {
        // Removes any surface left from an earlier init before a new one is added.
        reset();
        this.container = container;
        particleGlSurface = new ParticleGLSurface(LiquidStorage.getCurrentActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        particleGlSurface.setLayoutParams(params);
        this.container.addView(particleGlSurface, params);
    }

    public void reset() {
        stopAllEffects();
        if( container != null && particleGlSurface != null ) {
            container.removeView(particleGlSurface);
            particleGlSurface.release();
        }
        container = null;
        particleGlSurface = null;
    }

    public void destroy() {
        reset();
        // Runs native removal at most once; REMOVE_STATE then keeps isParticleManagerLive false.
        if( state != STOP_STATE && state != REMOVE_STATE ) {
            state = REMOVE_STATE;
            JNIParticleWrapperRemove();
        }
    }

    private native static void JNIParticleWrapperStopAllEffects();

    public void onDrawFrame(GL10 gl) {
        if( state == WORK_STATE ) {
            currentTime = System.currentTimeMillis();
            // Converts milliseconds to seconds, so a 16 ms gap gives 0.016.
            deltaTime = (currentTime - oldTime) * 0.001f;
            oldTime = currentTime;

            // Particles are updated before the native draw, so the frame shows their new
            // positions.
            for (CompassParticle particle : listCompassEffect)
                particle.update(deltaTime, this);

            JNIParticleWrapperDrawFrame(deltaTime);
        }
    }

    public void onPause() {
        if( particleGlSurface != null )
            particleGlSurface.onPause();
    }
    public void onResume() {
        if( particleGlSurface != null )
            particleGlSurface.onResume();
    }

    public void onSurfaceCreated() {
        // Resets the clock so the first delta leaves out the time before the surface existed;
        // clearing drops compass particles from an earlier surface.
        currentTime = System.currentTimeMillis();
        oldTime = currentTime;
        listCompassEffect.clear();

        // Runs on every surface creation, in a fixed order; after the first load, the pixels come
        // from the cache.
        addTexture("gfx/particles/SparkStar.png");
        addTexture("gfx/particles/SparkDot.png");

        // state takes whatever native init returns; init is tried again on a later surface only
        // while state stays STOP_STATE.
        if( state == STOP_STATE ) {
            state = JNIParticleWrapperInit();
        }
    }

    public void createBlastEffect(float x, float y) {
        if( isParticleManagerLive() )
            JNIParticleWrapperCreateBlastEffect(x, y);
    }

    public void createRotatorEffect(float x, float y) {
        if( isParticleManagerLive() )
            JNIParticleWrapperCreateRotatorEffect(x, y);
    }

    public void createCompasEffect(float flyX, float flyY, Rect touchRoomItem, CompassParticle.IOnLightObject onLightObject) {
        if( isParticleManagerLive() ) {
            // The handle is kept by the particle, which uses it for every later position, stop and
            // remove call.
            long compassPtrEffect = JNIParticleWrapperCreateCompasEffect(flyX, flyY);
            listCompassEffect.add(new CompassParticle(flyX, flyY, touchRoomItem, compassPtrEffect, onLightObject));
        }
    }

    public void setCompasEffectPosition(float x, float y, long compassPtrEffect) {
        if( isParticleManagerLive() )
            JNIParticleWrapperSetCompassEffectPosition(x,y,compassPtrEffect);
    }

    public void removeCompassEffect( long compassPtrEffect) {
        if( isParticleManagerLive() )
            JNIParticleWrapperRemoveCompassEffect(compassPtrEffect);
    }

    public void stopCompassEffect( long compassPtrEffect) {
        if( isParticleManagerLive() )
            JNIParticleWrapperStopCompassEffect(compassPtrEffect);
    }

    public void stopAllEffects() {
        if( isParticleManagerLive() )
            JNIParticleWrapperStopAllEffects();
    }

    public boolean isParticleManagerLive() {
        // STOP_STATE counts as live, so only removal or the particles-off setting blocks native
        // calls.
        return ( !LiquidStorage.isParticlesOff() && state != REMOVE_STATE );
    }

    public void addTexture(String path) {
        try {
            HashedDataIcon dataIcon = getIconData(path);
            JNIParticleWrapperAddTexture(dataIcon.width, dataIcon.height, dataIcon.dataIcon.array());
        } catch (Exception e) {
            // A failure is only logged and the texture is skipped; the message shows the path, or
            // the exception text when the path is null.
            Log.e("ParticleManager|addTexture","Texture for particle not load. path = " + (path == null? " " + e.toString() : path));
        }
    }

    private HashedDataIcon getIconData(String path) throws IOException {
        HashedDataIcon data;
        if( hashIconPrt.containsKey(path) ) {
            data = hashIconPrt.get(path);
        }else{
            Bitmap bitmap = MiscFuncs.loadBitmapFromAsset(path);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Four bytes per pixel, so a 64 × 64 icon takes 16384 bytes; allocate gives a heap
            // buffer whose array() addTexture hands to native code.
            ByteBuffer bb = ByteBuffer.allocate(width*height*4);
            bb.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(bb);
            // Rewinds after the copy so reads of the buffer start at the first pixel.
            bb.position(0);
            // The pixels now live in the buffer, so the bitmap can be freed.
            bitmap.recycle();

            data = new HashedDataIcon();
            data.width = width;
            data.height = height;
            data.dataIcon = bb;
            hashIconPrt.put(path,data);
        }
        return data;
    }

    public final void clearAll() {
        // Each particle's references are released, but the particles stay in the list until the
        // next surface creation clears it.
        for( CompassParticle cp : listCompassEffect )
            cp.clearAll();
    }

    private native static void JNIParticleWrapperRemove();
    private native static int JNIParticleWrapperInit();
    private native static void JNIParticleWrapperDrawFrame(float deltaTime);
    private native static void JNIParticleWrapperAddTexture(int width, int height, byte[] rawData);
    private native static void JNIParticleWrapperCreateBlastEffect(float x, float y);
    private native static void JNIParticleWrapperCreateRotatorEffect(float x, float y);
    private native static long JNIParticleWrapperCreateCompasEffect(float x, float y);
    private native static long JNIParticleWrapperSetCompassEffectPosition(float x, float y, long compassPtrEffect);
    private native static long JNIParticleWrapperRemoveCompassEffect(long compassPtrEffect);
    private native static void JNIParticleWrapperStopCompassEffect(long compassPtrEffect);
}

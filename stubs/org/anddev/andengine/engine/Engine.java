// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;

/**
 * Runs the game loop on the main looper: while started, a frame is posted every FRAME_LENGTH_MILLISECONDS.
 * A frame updates (runnables queued for the update thread, update handlers, the scene, the
 * camera), then loads the textures waiting in the texture manager and walks the scene's draw
 * pass with a GL10 that does nothing. Touches on the surface reach the HUD and then the scene.
 */
public class Engine implements View.OnTouchListener {

	public static final long FRAME_LENGTH_MILLISECONDS = 1000 / 30;

	/**
	 * Every GL call on this proxy does nothing and returns false, zero or null, so draw passes run
	 * without any GL context, unlike AndEngine, which draws through the real GL10 of its surface.
	 */
	private static final GL10 GL_NONE = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL11.class }, new InvocationHandler() {
		@Override
		public Object invoke(final Object pProxy, final Method pMethod, final Object[] pArguments) {
			final Class<?> type = pMethod.getReturnType();
			if(pMethod.getDeclaringClass() == Object.class) {
				if(pMethod.getName().equals("equals")) {
					return Boolean.valueOf(pProxy == pArguments[0]);
				} else if(pMethod.getName().equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(pProxy));
				}
				return "GL10 (none)";
			} else if(type == boolean.class) {
				return Boolean.FALSE;
			} else if(type == int.class) {
				return Integer.valueOf(0);
			} else if(type == float.class) {
				return Float.valueOf(0);
			} else if(type == long.class) {
				return Long.valueOf(0);
			}
			return null;
		}
	});

	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private Scene mScene;

	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final MusicManager mMusicManager = new MusicManager();

	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning;
	private long mLastTick;
	private float mSecondsElapsedTotal;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if(!Engine.this.mRunning) {
				return;
			}
			final long now = SystemClock.uptimeMillis();
			final long elapsed = now - Engine.this.mLastTick;
			Engine.this.mLastTick = now;
			try {
				Engine.this.onUpdate(elapsed * 1000000L);
			} catch (final InterruptedException e) {
				Engine.this.stop();
				return;
			}
			Engine.this.onDrawFrame(GL_NONE);
			if(Engine.this.mRunning) {
				Engine.this.mHandler.postDelayed(this, FRAME_LENGTH_MILLISECONDS);
			}
		}
	};

	public Engine(final EngineOptions pEngineOptions) {
		this.mEngineOptions = pEngineOptions;
		this.mCamera = pEngineOptions.getCamera();
	}

	public synchronized void start() {
		if(!this.mRunning) {
			this.mRunning = true;
			this.mLastTick = SystemClock.uptimeMillis();
			this.mHandler.postDelayed(this.mFrame, FRAME_LENGTH_MILLISECONDS);
		}
	}

	public synchronized void stop() {
		this.mRunning = false;
		this.mHandler.removeCallbacks(this.mFrame);
	}

	public boolean isRunning() {
		return this.mRunning;
	}

	/**
	 * Stops the frame loop, whereas AndEngine interrupts its separate update thread.
	 */
	public void interruptUpdateThread() {
		this.stop();
	}

	/**
	 * Does nothing in this stub; AndEngine's engine reloads its textures and fonts here.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public EngineOptions getEngineOptions() {
		return this.mEngineOptions;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public void onLoadComplete(final Scene pScene) {
		this.setScene(pScene);
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	/**
	 * Always returns the manager here; AndEngine throws IllegalStateException when sound was not
	 * enabled in the engine options.
	 */
	public SoundManager getSoundManager() throws IllegalStateException {
		return this.mSoundManager;
	}

	/**
	 * Likewise always returns the manager, where AndEngine throws unless music was enabled in the
	 * engine options.
	 */
	public MusicManager getMusicManager() throws IllegalStateException {
		return this.mMusicManager;
	}

	public float getSecondsElapsedTotal() {
		return this.mSecondsElapsedTotal;
	}

	public int getSurfaceWidth() {
		return this.mSurfaceWidth;
	}

	public int getSurfaceHeight() {
		return this.mSurfaceHeight;
	}

	public void setSurfaceSize(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mSurfaceWidth = pSurfaceWidth;
		this.mSurfaceHeight = pSurfaceHeight;
		this.mCamera.setSurfaceSize(0, 0, pSurfaceWidth, pSurfaceHeight);
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized(this.mUpdateHandlers) {
			this.mUpdateHandlers.add(pUpdateHandler);
		}
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized(this.mUpdateHandlers) {
			this.mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	public void clearUpdateHandlers() {
		synchronized(this.mUpdateHandlers) {
			this.mUpdateHandlers.clear();
		}
	}

	/** Runs pRunnable at the start of the next frame. */
	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized(this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	public void onUpdate(final long pNanosecondsElapsed) throws InterruptedException {
		final float secondsElapsed = pNanosecondsElapsed / 1000000000f;
		this.mSecondsElapsedTotal += secondsElapsed;

		final ArrayList<Runnable> runnables;
		synchronized(this.mUpdateThreadRunnables) {
			runnables = new ArrayList<Runnable>(this.mUpdateThreadRunnables);
			this.mUpdateThreadRunnables.clear();
		}
		for(final Runnable runnable : runnables) {
			runnable.run();
		}

		final ArrayList<IUpdateHandler> updateHandlers;
		synchronized(this.mUpdateHandlers) {
			updateHandlers = new ArrayList<IUpdateHandler>(this.mUpdateHandlers);
		}
		for(final IUpdateHandler updateHandler : updateHandlers) {
			updateHandler.onUpdate(secondsElapsed);
		}

		final Scene scene = this.mScene;
		if(scene != null) {
			scene.onUpdate(secondsElapsed);
		}
		this.mCamera.onUpdate(secondsElapsed);
	}

	public void onDrawFrame(final GL10 pGL) {
		this.mTextureManager.updateTextures();
		final Scene scene = this.mScene;
		if(scene != null) {
			scene.onDraw(pGL, this.mCamera);
		}
		if(this.mCamera.hasHUD()) {
			this.mCamera.getHUD().onDraw(pGL, this.mCamera);
		}
	}

	@Override
	public boolean onTouch(final View pView, final MotionEvent pMotionEvent) {
		if(!this.mRunning) {
			return false;
		}
		final int surfaceWidth = pView.getWidth();
		final int surfaceHeight = pView.getHeight();
		if(this.mCamera.hasHUD()) {
			final TouchEvent hudTouchEvent = TouchEvent.obtain(pMotionEvent.getX(), pMotionEvent.getY(), pMotionEvent.getAction(), 0, pMotionEvent);
			this.mCamera.convertSurfaceToHUDTouchEvent(hudTouchEvent, surfaceWidth, surfaceHeight);
			final boolean handled = this.mCamera.getHUD().onSceneTouchEvent(hudTouchEvent);
			hudTouchEvent.recycle();
			if(handled) {
				return true;
			}
		}
		final Scene scene = this.mScene;
		if(scene != null) {
			final TouchEvent sceneTouchEvent = TouchEvent.obtain(pMotionEvent.getX(), pMotionEvent.getY(), pMotionEvent.getAction(), 0, pMotionEvent);
			this.mCamera.convertSurfaceToSceneTouchEvent(sceneTouchEvent, surfaceWidth, surfaceHeight);
			scene.onSceneTouchEvent(sceneTouchEvent);
			sceneTouchEvent.recycle();
		}
		return true;
	}
}

// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.texture.TextureManager;
import org.anddev.andengine.opengl.view.RenderSurfaceView;
import org.anddev.andengine.ui.IGameInterface;

/**
 * An activity that runs a game on an engine. onCreate makes the engine (onLoadEngine) and the
 * content view (onSetContentView). The first resume, once the views are laid out, or the first gain
 * of window focus, loads the game (onLoadResources, onLoadScene, the engine takes the scene,
 * onLoadComplete); each resume then starts the engine and calls onResumeGame, each pause stops it
 * after onPauseGame.
 * onDestroy stops the engine and calls onUnloadResources.
 */
public abstract class BaseGameActivity extends Activity implements IGameInterface {

	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	private boolean mGameLoaded;
	private boolean mPaused;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		this.mPaused = true;
		this.mEngine = this.onLoadEngine();
		this.onSetContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.mPaused) {
			// after the views' first layout, as the window's focus comes on a device
			this.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if(BaseGameActivity.this.mPaused && !BaseGameActivity.this.isFinishing()) {
						BaseGameActivity.this.doResume();
					}
				}
			});
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean pHasWindowFocus) {
		super.onWindowFocusChanged(pHasWindowFocus);
		if(pHasWindowFocus && this.mPaused && !this.isFinishing()) {
			this.doResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(!this.mPaused) {
			this.doPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.mEngine != null) {
			this.mEngine.interruptUpdateThread();
		}
		this.onUnloadResources();
	}

	private void doResume() {
		if(this.mEngine == null) {
			return;
		}
		if(!this.mGameLoaded) {
			this.onLoadResources();
			final Scene scene = this.onLoadScene();
			this.mEngine.onLoadComplete(scene);
			this.onLoadComplete();
			this.mGameLoaded = true;
		}
		this.mPaused = false;
		this.mEngine.onResume();
		if(this.mRenderSurfaceView != null) {
			this.mRenderSurfaceView.onResume();
		}
		this.mEngine.start();
		this.onResumeGame();
	}

	private void doPause() {
		this.mPaused = true;
		if(this.mEngine != null) {
			this.mEngine.onPause();
			this.mEngine.stop();
		}
		if(this.mRenderSurfaceView != null) {
			this.mRenderSurfaceView.onPause();
		}
		this.onPauseGame();
	}

	protected void onSetContentView() {
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		this.mRenderSurfaceView.setRenderer(this.mEngine);
		this.setContentView(this.mRenderSurfaceView);
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}

	@Override
	public void onUnloadResources() {
		if(this.mEngine != null) {
			this.mEngine.getMusicManager().releaseAll();
			this.mEngine.getSoundManager().releaseAll();
		}
	}

	@Override
	public void onPauseGame() {
	}

	@Override
	public void onResumeGame() {
	}
}

/*
 * Combines a grabbed game-surface bitmap with a drawing of the Android widget layer into one
 * framed 1024x768 image, then saves it to the device gallery or posts it to Facebook, Twitter and
 * VK. makePost stores the activity and location and shows a ScreenshotDialog on the UI thread, and
 * the dialog calls back onSave, onPost or onCancel. The surface arrives on its own through
 * onScreenGrabbed or onScreenGrabFailed, which set surfaceLoaded and notify lock. Save and post
 * jobs run on a single-thread executor and wait on lock until that flag is set. Each job ends in
 * cancel, which re-enables registered ButtonListeners and clears the shared activity, location,
 * bitmap and flags on the UI thread.
 */
package com.elravo.mmandroid.integration.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.RewardType;
import com.elravo.mmandroid.components.RewardWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.SocialNetPost;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.vksdk.VKManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.anddev.andengine.entity.util.ScreenGrabber;

public enum Screenshot implements SocialNetPost.PostImplementation, ScreenshotDialog.ScreenshotSaveListener,
		ScreenGrabber.IScreenGrabberCallback {
	/**
	 * Single shared instance, so all the per-screenshot state below is shared and is reset by
	 * cancel.
	 */
	INSTANCE;

	/**
	 * Monitor used only for the hand-off between the grab callbacks, which call notifyAll, and the
	 * executor jobs, which wait on it.
	 */
	private Object lock = new Object();
	private volatile boolean surfaceLoaded = false;
	private volatile Bitmap surfaceBitmap;
	/**
	 * True from the start of a save or post until cancel's UI-thread reset runs.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean();
	/**
	 * Screen position passed to makePost; only index 0 is read, as a horizontal offset for the
	 * surface image.
	 */
	private int[] location;
	/**
	 * Set at the start of cancel and cleared again at the end of its UI-thread reset; while it is
	 * set, grab callbacks still wake waiters but store no bitmap and don't mark it loaded.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean();
	private Activity activity;
	/**
	 * One worker thread, so save and post jobs run one after another in the order they are
	 * submitted.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private List<ButtonListener> listeners = new ArrayList<ButtonListener>();
	
	public synchronized Bitmap getBitmap(){
		return surfaceBitmap;
	}
	
	public synchronized void setBitmap(Bitmap pBitmap){
		surfaceBitmap = pBitmap;
	}
	
	public void addListener(ButtonListener listener){
		// Registering the same listener twice has no effect.
		if (!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeListener(ButtonListener listener){
		listeners.remove(listener);
	}
	
	public void clearListeners(){
		listeners.clear();
	}
	
	public static final int SCREENSHOT_BONUS_SPAN_DAYS = 1;
	
	private Screenshot(){}
	public static interface ButtonListener {
		void enabled(boolean enabled);
	}
	
	/**
	 * Draws the activity's content view into a new ARGB bitmap of the view's current size.
	 */
	private Bitmap captureWidgets(){
		View v = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		Bitmap out = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		v.draw(canvas);
		canvas.save();
		return out;
	}
	
	/**
	 * Encodes at JPEG quality 100 into an in-memory byte array, the form the Facebook and Twitter
	 * calls take.
	 */
	private byte[] compress(Bitmap b){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}
	
	/**
	 * Inflates the frame layout, puts the surface and widget bitmaps into their image views, loads
	 * the decor images and renders the whole layout to a new bitmap.
	 */
	private Bitmap getFramedScreenshot(Bitmap surface, Bitmap widgets, int[] location){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.sshot_frame, null);
		ImageView surfaceView = (ImageView)layout.findViewById(R.id.surface);
		ImageView widgetsView = (ImageView)layout.findViewById(R.id.widgets);
		surfaceView.setImageBitmap(surface);
		widgetsView.setImageBitmap(widgets);
		// Chooses between two frame images by Lang.code.
		String plaska = Lang.code == 1 ? "plaska_ru.jpg" : "plaska.jpg";
		LoaderImageView.LoaderImageViewToExist((ImageView)layout.findViewById(R.id.pen), "gfx/drawable_resources/pen.jpg");
		LoaderImageView.LoaderImageViewToExist((ImageView)layout.findViewById(R.id.ink), "gfx/drawable_resources/ink.jpg");
		LoaderImageView.LoaderImageViewToExist((ImageView)layout.findViewById(R.id.coin), "gfx/drawable_resources/coin.jpg");
		LoaderImageView.LoaderImageViewToExist((ImageView)layout.findViewById(R.id.magnifier), "gfx/drawable_resources/magnifier.jpg");
		LoaderImageView.LoaderImageViewToExist((ImageView)layout.findViewById(R.id.plaska), "gfx/drawable_resources/" + plaska);
		
		// If any step here throws, the exception is printed and the layout is drawn without the
		// settings that the failing step and the ones after it would have applied.
		try {
			float maxDimension = activity.getResources().getDimension(R.dimen.screenshot_max_height);
			surfaceView.setMaxHeight((int) maxDimension);
			widgetsView.setMaxHeight((int) maxDimension);
			// Maps a screen x coordinate onto an 880-unit-wide frame: with SCR_WIDTH 1280 and
			// location[0] 100, the factor is 0.6875 and the padding is 68.75, rounded to 69 px.
			float scaleCoef = 880f / LiquidStorage.SCR_WIDTH;
			if(LiquidStorage.isOnRoom()){
				int leftPadding = Math.round(location[0] * scaleCoef);
				surfaceView.setPadding(leftPadding, 0, 0, 0);
			}
		}catch(Exception e){e.printStackTrace();}
		// layout fixes the view at 1024x768, so the returned bitmap has that size.
		layout.measure(1024, 768);
		layout.layout(0, 0, 1024, 768);
		Bitmap out = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		layout.draw(canvas);
		canvas.save();
		return out;
	}
	
	/**
	 * Must run before onSave or onPost, because their jobs read activity and location.
	 */
	public void makePost(final Activity activity, int[] location){
		this.location = location;
		this.activity = activity;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ScreenshotDialog dialog = new ScreenshotDialog(activity, Screenshot.this, Screenshot.this);
				DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		});
	}
	
	/**
	 * The bonus is granted only once the current time is past the stored time plus
	 * SCREENSHOT_BONUS_SPAN_DAYS. With nothing stored the time is 0, so the first post qualifies.
	 * After a rewarded post at 10:00, the next one qualifies only after 10:00 on the following
	 * day.
	 */
	private void applyBonus(){
		Calendar nextBonusTime = Calendar.getInstance();
		nextBonusTime.setTimeInMillis(ScreenshotStore.getLastPostTime(activity));
		nextBonusTime.add(Calendar.DATE, SCREENSHOT_BONUS_SPAN_DAYS);
		if (Calendar.getInstance().after(nextBonusTime)){
			RewardWindow.showWindow(RewardType.SCREENSHOT);
			ScreenshotStore.setLastPostTime(activity, Calendar.getInstance().getTimeInMillis());
		}
	}
	
	@Override
	public void onPost(final FacebookConnector facebook, final boolean onFacebook, final TwitterConnector twitter, 
			final boolean onTwitter, final boolean onVkontakte) {
		// If no network is chosen, nothing is captured and the state is only reset.
		if (!onFacebook && !onTwitter && !onVkontakte){
			cancel();
			return;
		}
		Log.d("vvv", "onPost Screenshot");
		AchievCommand.checkAchiev(AchievGoalData.GoalTypes.SCREENSHOT.value, "");
		isLoading.set(true);
		for (final ButtonListener listener : listeners){
			listener.enabled(false);
		}

		// The bonus is checked and granted on this thread, before the image is built or any post
		// is tried.
		applyBonus();
		
		// The widget layer is captured here, before the hand-off, so only the surface is awaited
		// on the worker.
		final Bitmap widgets = captureWidgets();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// wait until the surface grab has delivered its result
					synchronized (lock) {
						// If a grab callback already set the flag, the job goes on at once;
						// otherwise it waits once and resumes at the next notifyAll from either
						// callback.
						if (!surfaceLoaded) {
							lock.wait();
						}
					}
					Bitmap bitmap = getFramedScreenshot(surfaceBitmap, widgets, location);
					final byte[] image = compress(bitmap);
					// The Facebook post is sent to the UI thread, while the Twitter and VK calls
					// run on this worker thread.
					if (onFacebook){
						activity.runOnUiThread(new Runnable() {
							public void run() {
								facebook.postPictureOnWall(image, Lang.text("facebook.sshot"));
							}
						});							
					}
					if (onTwitter){
						twitter.postImage(image, Lang.text("twitter.media_desc"), Lang.text("twitter_sshot"));
					}
					if (onVkontakte){
						// VK takes the Bitmap itself rather than the JPEG bytes.
						VKManager.get().postImageOnWall(Lang.text("vk.sshot"), "http://shortlink.example/vkzd_screen", 
								bitmap, null);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs after success or after any exception in the job, so cancel performs the
					// state reset in both cases.
					cancel();
				}
			}
		});
	}

	/**
	 * Marks the session cancelled at once, then resets the rest on the UI thread; when activity is
	 * already null, only the cancelled flag is set.
	 */
	private void cancel() {
		
		try {
			if (cancelled != null){
				cancelled.set(true);
			}
			Log.d("screenshot", "cancel");
			if (activity != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isLoading.set(false);
						for (ButtonListener listener : listeners) {
							listener.enabled(true);
						}
						setBitmap(null);
						activity = null;
						location = null;
						surfaceLoaded = false;
						// Cleared last, so grab callbacks that arrive before this reset finishes
						// are ignored.
						cancelled.set(false);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onSave() {
		isLoading.set(true);
		for (ButtonListener listener : listeners) {
			listener.enabled(false);
		}
		final Bitmap widgets = captureWidgets();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (lock) {
					if (!surfaceLoaded){
						lock.wait();
						}
					}
					Bitmap bitmap = getFramedScreenshot(surfaceBitmap, widgets, location);
					// Adds the framed image to the device's media store with a fixed title and
					// description.
					MediaStore.Images.Media.insertImage(activity.getContentResolver(), 
							bitmap, "Mystery Manor", "description");
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					cancel();
				}
			}
		});
		
	}

	@Override
	public void onCancel() {
		cancel();
	}

	@Override
	public void onScreenGrabbed(Bitmap pBitmap) {
		// Stores the grabbed surface unless a cancel is in progress; waiting jobs are woken in
		// either case.
		Log.d("screenshot", "cancelBitmap");
		if (!cancelled.get()){
			Log.d("screenshot", "surfaceBitmap");
			setBitmap(pBitmap);
			surfaceLoaded = true;
		}
		synchronized (lock){
			lock.notifyAll();
		}
	}

	@Override
	public void onScreenGrabFailed(Exception pException) {
		if (!cancelled.get()){
			// A failed grab still marks the surface as loaded, so a waiting job is released and
			// surfaceBitmap keeps whatever it held.
			surfaceLoaded = true;
		}
		synchronized (lock){
			lock.notifyAll();
		}
	}
	
	public boolean isLoading(){
		return isLoading.get();
	}
	
}

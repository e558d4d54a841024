/*
 * Central entry point for downloadable content. It queues pack downloads on a cached thread pool,
 * reports their state, routes progress listeners to them, and resolves images and textures from
 * assets, external storage or the expansion archive, with fallbacks. It also listens for the
 * server action "reloadContentPack", which clears stored pack status so packs are downloaded
 * again. It counts those reloads so checkUpdateAmuletListForDownLoadPacks can refresh the amulet
 * list afterwards. Pending tasks stay in the list until removeDTask drops a finished one.
 */
package com.elravo.mmandroid.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.andengine.extension.APKEFilesTextureAtlasSource;
import com.elravo.mmandroid.components.AmuletPanelItem;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.utils.AssetMergeBitmapAtlasSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.FileBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.json.JSONObject;

public class ContentManager implements StatProtocol.IServerActionListener {

	/**
	 * PACK_NONE means no task for that pack id is in the pending list, not that the pack is absent
	 * from storage.
	 */
	public static enum StateTask {
		RUNNING, FINISHED_ERROR, FINISHED_OK, PACK_NONE
	}

	private static ContentManager instance = null;
	private Context mContext;
	private ExecutorService executor;
	/**
	 * Only addBundle adds to this list, always BundleDownloadTask instances, which the cast in
	 * getDTaskById relies on. Access goes through the synchronized methods.
	 */
	private List<Runnable> pendingTasks;
	private static final String DEFAULT_IMAGE = "gfx/images/data/artifacts/Item_Def.jpg";
	private static final String SPLASH_DIR = "gfx/splash";
	public static String nameOfLoadedSplash = "";
	/**
	 * Number of reload actions handled since the last resetReloadPacks; any value above zero
	 * triggers the amulet list refresh.
	 */
	private int reloadPacks = 0;

	/**
	 * Registers for "reloadContentPack" so that onServerAction receives those actions. The context
	 * is whatever activity is current when the instance is first created.
	 */
	public ContentManager() {
		pendingTasks = new ArrayList<Runnable>();
		mContext = LiquidStorage.getCurrentActivity();
		executor = Executors.newCachedThreadPool();
		StatProtocol.addActionListener("reloadContentPack", this);
	}

	public static ContentManager getInstance() {
		if (instance == null)
			instance = new ContentManager();
		return instance;
	}

	/**
	 * Counts event messages that offer a pack download whose pack is not yet recorded as loaded,
	 * and returns true if there is at least one.
	 */
	public static boolean isAnythingToDownload() {
		int numToDownload = 0;
		for (EventMessageData emd : EventMessageData.EventMessageStorage.get().all()) {
			if (emd.getIsDownloadPack()) {
				String bundle = emd.getDownloadTaskPackIdFromButton();
				if (!getInstance().isBundleLoaded(bundle))
					numToDownload++;
			}
		}
		return (numToDownload > 0);
	}

	/**
	 * Linear search by pack id; the public callers hold the instance lock.
	 */
	private DownloadTask getDTaskById(final String idPack) {
		DownloadTask dt = null;

		for (Runnable run : pendingTasks)
			if (((BundleDownloadTask) run).getIdPack().equals(idPack)) {
				dt = (BundleDownloadTask) run;
				break;
			}

		return dt;
	}

	public synchronized StateTask getDTaskState(final String idPack) {
		DownloadTask dt = getDTaskById(idPack);
		return dt == null ? StateTask.PACK_NONE : dt.getState();
	}

	/**
	 * A running task is kept, so false means either no task exists or it is still downloading. On
	 * success the task's listeners are dropped too.
	 */
	public synchronized boolean removeDTask(final String idPack) {
		DownloadTask dt = getDTaskById(idPack);
		// если задача завершена
		if ((dt != null) && (dt.getState() != StateTask.RUNNING)) {
			pendingTasks.remove(dt);
			dt.removeAllListener();
			return true;
		}

		return false;
	}

	public synchronized void setListenerDTask(final String idPack,
			UpdateListener listener) {
		DownloadTask dt = getDTaskById(idPack);
		if (dt != null) {
			dt.addListener(listener);
		}
	}
	
	public synchronized void removeListenerDTask(final String idPack,
			UpdateListener listener) {
		DownloadTask dt = getDTaskById(idPack);
		if (dt != null) {
			dt.removeListener(listener);
		}
	}

	public boolean isBundleLoaded(final String idPack) {
		return new BundleInfoStorage(mContext).isLoaded(idPack);
	}

	/**
	 * Returns true only when the pack is already stored as loaded. Otherwise it starts a download
	 * unless one is already pending for this id, and returns false. Finished tasks stay pending
	 * until removeDTask, so they also block a new download.
	 */
	public synchronized boolean addBundle(final String idPack) {
		// check bundle status
		if (new BundleInfoStorage(mContext).isLoaded(idPack))
			return true;
		DownloadTask task;
		if (getDTaskById(idPack) == null) {
			task = new BundleDownloadTask(mContext, idPack);
			pendingTasks.add(task);
			executor.execute(task);
		}
		return false;
	}

	/**
	 * Ends with a separator, so relative asset paths can be appended directly.
	 */
	public static String getAssetDir(Context ctx) {
		return ctx.getExternalFilesDir(null).getAbsolutePath()+ File.separator;
	}
	
	public static String getAssetDir() {
        return LiquidStorage.getCurrentActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator;
	}
	
	/**
	 * UI bitmaps are looked up under the .png name, e.g. "a/b.jpg" becomes "a/b.png"; only a
	 * trailing .jpg is replaced.
	 */
	public static Bitmap getBitmapForUI(String filename) {
		filename = filename.replaceAll("\\.jpg$", ".png");
		return LoaderImageView.getBitmap(filename);
	}

	/**
	 * Opens the asset only to test that it exists. If the asset is missing, the texture is taken
	 * from the expansion archive with zero offsets instead.
	 */
	public static IBitmapTextureAtlasSource getTextureSource(Context ctx,
			String filename) {
		IBitmapTextureAtlasSource src = null;
		InputStream exists = null;
		try {
			exists = ctx.getAssets().open(filename);
			src = new AssetBitmapTextureAtlasSource(ctx, filename);
		} catch (IOException e) {
			src = new APKEFilesTextureAtlasSource(filename, 0, 0);
		} finally {
			if (exists != null) {
				try {
					exists.close();
				} catch (IOException e) {
				    Log.e("ContentManager|getTextureSource.", "Texture file not fount. Path in asset = "+filename+". Path in sdcard = "+getAssetDir(LiquidStorage.getCurrentActivity())+filename);
				}
			}
		}
		return src;
	}

	/**
	 * Order: a readable file under external storage; else the .jpg variant in assets, e.g. "x.png"
	 * checks "x.jpg"; else the default item image.
	 */
	public static IBitmapTextureAtlasSource getTextureSourceMerge(Context ctx,
			String filename) {
		IBitmapTextureAtlasSource src = null;
		File f = new File(getAssetDir(LiquidStorage.getCurrentActivity()) + filename);
		if (f.canRead()) {
			src = new FileBitmapTextureAtlasSource(f);
		} else {
			String mergFile = null;
			try {
				mergFile = filename.replaceAll("\\.png$", ".jpg");
				ctx.getAssets().open(mergFile).close();
				 src = new AssetMergeBitmapAtlasSource(ctx, mergFile);
			 } catch (Exception e) {
				src = new AssetMergeBitmapAtlasSource(ctx,
						LoaderImageView.processFilePath(ContentManager.DEFAULT_IMAGE));
			 }
		}
		return src;
	}

	/**
	 * Picks a random file from the splash folder on external storage and records its name. On any
	 * failure, including a missing folder, an empty folder or an undecodable file, it falls back
	 * to the bundled preloader drawable.
	 */
	public static Bitmap getRandomSplash(Context ctx) {
		Bitmap bm;
		String baseDir = getAssetDir(ctx) + SPLASH_DIR;
		try {
			File splashDir = new File(baseDir);
			if (!splashDir.isDirectory())
				throw new java.io.FileNotFoundException(
						"Splash directory doesn't exist");

			File[] splashes = splashDir.listFiles();
			if (splashes.length == 0)
				throw new java.io.FileNotFoundException(
						"Splash folder is empty");

			// Math.random is below 1, so with 3 files idx is 0, 1 or 2.
			int idx = (int) Math.floor(Math.random() * (double) splashes.length);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			bm = BitmapFactory.decodeFile(splashes[idx].getAbsolutePath());
			if (bm == null)
				throw new java.lang.NullPointerException(
						"Bitmap for splash is empty");
			nameOfLoadedSplash = splashes[idx].getName();
			return bm;
		} catch (Exception e) {
			return BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.preloader_1024x600);
		}
	}

	/**
	 * Uses the same fallback as getRandomSplash, but lists splash images from the app assets and
	 * stores the chosen index through LiquidStorage.
	 */
	public static Bitmap getRandomSplashNew(Context ctx) {
		Bitmap bm;
		try {
			AssetManager assetManager = LiquidStorage.getCurrentActivity().getAssets();
			String[] splashes = assetManager.list(SPLASH_DIR);
			if (splashes.length == 0)
				throw new java.io.FileNotFoundException(
						"Splash folder is empty");
			int idx;
			boolean mjd = false;
			if (LiquidStorage.getLastSplashIndex() == 2){
				// With 4 entries, the floor of random times 3 gives 0, 1 or 2.
				idx = (int) Math.floor(Math.random()* (double) (splashes.length-1));
			} else {
				idx = (int) Math.floor(Math.random()
						* (double) (splashes.length-1));
			}
			LiquidStorage.setLastSplashIndex(idx);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			if (mjd)
				idx = splashes.length - 1;
			// The stream is closed in finally even if decoding throws.
			InputStream splashStream = assetManager.open(SPLASH_DIR + "/" + splashes[idx]);
			try {
				bm = BitmapFactory.decodeStream(splashStream, null, opt);
			} finally {
				splashStream.close();
			}
			if (bm == null)
				throw new java.lang.NullPointerException(
						"Bitmap for splash is empty");
			nameOfLoadedSplash = splashes[idx];
			return bm;
		} catch (Exception e) {
			bm = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.preloader_1024x600);
			return bm;
		}
	}

	@Override
	public void onServerAction(String type, JSONObject params) throws Exception {
		if (type.equals("reloadContentPack")) {
			SharedPreferences savePrefs = LiquidStorage.getMapActivity().getSharedPreferences(BundleInfoStorage.KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor savePrefsEditor = savePrefs.edit();
			String pack = params.getString("pack");
			Log.d("dlc.ContentManager","pack "+pack+" will be reload!");
			String sharedHash = savePrefs.getString(pack, BundleInfoStorage.NONE); 
			if (!sharedHash.equals(BundleInfoStorage.NONE)){
				savePrefsEditor.remove(pack);
				AmuletPanelItem.markActionUnclicked(pack);
				reloadPacks++;
			} else if (pack.equals("reload_all")){
				Set<String> set = savePrefs.getAll().keySet();
				for (String packName : set)
					AmuletPanelItem.markActionUnclicked(packName);
				savePrefsEditor.clear();
				reloadPacks++;
			}
			savePrefsEditor.commit();
		}
	}
	
	public static void resetReloadPacks(){
		getInstance().reloadPacks = 0;
	}
	
	/**
	 * The dispatch is posted to the UI thread of the current activity. The counter is not reset
	 * here, so resetReloadPacks must be called to stop repeated refreshes.
	 */
	public static void checkUpdateAmuletListForDownLoadPacks(){
		if (getInstance().reloadPacks > 0)
			LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable(){
				public void run(){
					GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				}
			});
	}
	
	/**
	 * Receives the task state plus a value and a string whose meaning depends on the DownloadTask
	 * that sends them.
	 */
	public interface UpdateListener {
		void onUpdate(ContentManager.StateTask state, int value, String param);
	}
	
}

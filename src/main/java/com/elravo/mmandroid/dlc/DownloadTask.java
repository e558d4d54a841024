/*
 * Downloads a zip pack from a URL into a temporary file in the app cache directory, then extracts
 * its entries under the asset directory from ContentManager.getAssetDir and deletes the temporary
 * file. run drives load, unpack and the success step in that order, and any failure ends in
 * FINISHED_ERROR with a localized message. Registered UpdateListeners get the current state,
 * percent progress and error text after each block read and at the end. The listener list is
 * guarded by the object's lock, and subclasses can react to success through onTaskSucceeded.
 */
package com.elravo.mmandroid.dlc;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.data.Lang;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadTask implements Runnable {
	/**
	 * Name prefix and suffix for the temporary download file created in the cache directory.
	 */
	private static final String PREFIX = "lolcat";
	private static final String SUFFIX = ".tmp";

	protected Context mContext;
	private File tempDir;

	private File downloadedFile;
	protected String urlString;

	private ContentManager.StateTask state = ContentManager.StateTask.RUNNING;
	/**
	 * Percent of the download done, 0 to 100, reset to 0 on error.
	 */
	private int progress_d = 0;
	private String error = "";

	/**
	 * Byte length of the downloaded archive, set in unpack and visible to subclasses.
	 */
	protected long sizeZipPack;

	/**
	 * Created lazily by addListener and set back to null by removeAllListener, and null means no
	 * listeners.
	 */
	private ArrayList<ContentManager.UpdateListener> updateListenersList = null;

	public DownloadTask(Context mContext, String urlString) {
		this.urlString = urlString;
		this.mContext = mContext;
		this.tempDir = this.mContext.getCacheDir();
	}

	/**
	 * A listener is added only once, and on being added every registered listener, the new one
	 * included, gets an event with the current state.
	 */
	public synchronized void addListener(ContentManager.UpdateListener updateListener) {
		if (updateListenersList == null) {
			updateListenersList = new ArrayList<ContentManager.UpdateListener>();
		}
		if (updateListenersList.indexOf(updateListener) == -1) {
			updateListenersList.add(updateListener);
			sendEvents(state);
		}
	}

	public synchronized void removeListener(ContentManager.UpdateListener updateListener) {
		if (updateListenersList != null) {
			if (updateListenersList != null) {
				if (updateListenersList.indexOf(updateListener) != -1) {
					updateListenersList.remove(updateListener);
				}
			}
		}
	}

	public synchronized void removeAllListener() {
		if (updateListenersList != null) {
			updateListenersList.clear();
			updateListenersList = null;
		}
	}

	/**
	 * Loops over a clone so a listener that adds or removes listeners inside onUpdate does not
	 * disturb the iteration, and the lock keeps other threads from changing the list meanwhile.
	 */
	protected synchronized void sendEvents(ContentManager.StateTask eventType) {
		if (updateListenersList != null) {
			@SuppressWarnings("unchecked")
			ArrayList<ContentManager.UpdateListener> updateListenersListCopy = (ArrayList<ContentManager.UpdateListener>) updateListenersList
					.clone();
			for (ContentManager.UpdateListener listener : updateListenersListCopy) {
				listener.onUpdate(eventType, progress_d, error);
			}
		}
	}

	public String getUrl() {
		return urlString;
	}

	public ContentManager.StateTask getState() {
		return state;
	}

	/**
	 * The order is load, then unpack, then success. Any IOException, runtime exception or
	 * interruption in either step ends in FINISHED_ERROR instead.
	 */
	public void run() {
		try {
			load();
			unpack();
			taskSucceeded();
		} catch (InterruptedException e) {
			errorOccured();
			// Sets the interrupt flag again so whoever owns the thread can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			errorOccured();
		} catch (RuntimeException e) {
			errorOccured();
		}
	}

	private void load() throws IOException, InterruptedException {
		// The first event reports RUNNING with progress 0 before any network access.
		sendEvents(state);

		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(getUrl());
			log("Start loading content pack. URL = " + url);
			URLConnection connection = url.openConnection();
			connection.connect();
			// The length is -1 when the server does not send one, and then progress stays at 0 for
			// the whole download.
			int contentLength = connection.getContentLength();

			input = new BufferedInputStream(url.openStream());

			// A unique file in the cache directory, kept in downloadedFile so unpack can read it.
			downloadedFile = File.createTempFile(PREFIX, SUFFIX, tempDir);
			output = new FileOutputStream(downloadedFile);

			byte data[] = new byte[1024];
			int total = 0;
			int count;
			do {
				count = input.read(data);
				if (count == -1)
					break;

				// Checked after each block of up to 1024 bytes, so an interrupt stops the download
				// within one read.
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException();
				total += count;
				if (contentLength > 0)
					this.progress_d = (int) (total * 100.0 / contentLength);
				// An event is sent after every block, so listeners are called many times per
				// percent.
				sendEvents(state);
				output.write(data, 0, count);
			} while (true);
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
			if (input != null)
				input.close();
		}
	}

	private void unpack() throws IOException, InterruptedException {
		ZipInputStream zin = null;
		FileInputStream fin = null;
		FileOutputStream fout= null;
		try {
			fin = new FileInputStream(downloadedFile);

			sizeZipPack = downloadedFile.length();
			Log.d("zip", "zip_name = " + urlString + " size = " + sizeZipPack);
			zin = new ZipInputStream(fin);

			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// Every entry name is checked against the asset directory before anything is
				// written, directory entries included.
				File target = resolveAssetFile(ze.getName());
				if (ze.isDirectory()) {
					createDir(ze.getName());
				} else {
					// Parent directories are made here as well, since an archive need not contain
					// separate directory entries.
					File parent = target.getParentFile();
					if (parent != null && !parent.isDirectory())
						parent.mkdirs();
					fout= new FileOutputStream(target);
					byte data[] = new byte[1024];
					int count;
					while (true) {
						count = zin.read(data);
						if (count == -1)
							break;
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedException();
						fout.write(data, 0, count);
					}
					zin.closeEntry();
					fout.close();
				}
			}
		} finally {
			if (zin != null)
				zin.close();
			if (fin != null)
				fin.close();
			if(fout != null)
				fout.close();
		}
		// Deleted only when unpacking finishes without an exception, so after an error the
		// temporary file stays in the cache directory.
		downloadedFile.delete();
	}

	/**
	 * Joins the asset directory string and the entry name with no added separator, makes both
	 * canonical, and rejects a target that is neither the base itself nor under it. With base
	 * /a/assets/ and name ../x the target becomes /a/x and fails, and the separator in the test
	 * also stops a sibling such as /a/assets2 from passing.
	 */
	private File resolveAssetFile(String name) throws IOException {
		String assetDir = String.valueOf(ContentManager.getAssetDir(mContext));
		String basePath = new File(assetDir).getCanonicalPath();
		File target = new File(assetDir + name);
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside asset directory: " + name);
		}
		return target;
	}

	/**
	 * Builds the path the same way as resolveAssetFile and is reached only after that check has
	 * passed for the same name.
	 */
	private void createDir(String dir) {
		File f = new File(ContentManager.getAssetDir(mContext) + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
	
	/**
	 * The state and message are set before the event, so listeners see FINISHED_ERROR together
	 * with the failure text.
	 */
	private void errorOccured() {
		error = Lang.text("download.failure");
		progress_d = 0;
		state = ContentManager.StateTask.FINISHED_ERROR;
		sendEvents(state);
		log("Error loading content pack. ID = " + urlString);
	}

	/**
	 * Listeners hear FINISHED_OK before the onTaskSucceeded hook runs.
	 */
	private void taskSucceeded() {
		state = ContentManager.StateTask.FINISHED_OK;
		sendEvents(state);
		log(urlString + " downloaded.");

		onTaskSucceeded();
	}
	
	/**
	 * Empty hook for subclasses, called on the thread that runs run.
	 */
	protected void onTaskSucceeded() {
		
	}

	protected void log(String message) {
		Log.w("DownloadTask|load", message);
	}
}

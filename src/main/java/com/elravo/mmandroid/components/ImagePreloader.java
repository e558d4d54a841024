/*
 * A singleton that loads bitmaps by name on a background thread into a shared map, so later get
 * calls can return them without loading again. preload queues names that are neither queued nor
 * loaded and, if no worker is running, starts one and blocks until it reports that it has begun.
 * The worker loads the name at the head of the queue through LoaderImageView.getBitmap, stores the
 * result and removes the name, until the queue empties or clear sets the stop flag. Shared state
 * is guarded by locking on the single instance.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class ImagePreloader {
    private ArrayList<String> requested;
    private HashMap<String, Bitmap> loaded;

    private boolean _working;
    private boolean _stop;
    public static ImagePreloader _instance = null;
    
    private Context _context = null;
    
    private CountDownLatch signal = null;
    
    private ImagePreloader() {
    	this._context = LiquidStorage.getCurrentActivity();
    	
        requested = new ArrayList<String>();
        loaded = new HashMap<String, Bitmap>();
        _working = false;
        _stop = true;
    }
    
    public static ImagePreloader getInstance() {
    	if (_instance == null) {
    		_instance = new ImagePreloader();
    	}
    	return _instance;
    }
    
    private boolean getWorking() {
    	synchronized (_instance) {
    		return this._working;
    	}
    }
    
    private void setWorking(boolean value) {
    	synchronized (_instance) {
    		this._working = value;
    	}
    }
    
    private boolean getStop() {
    	synchronized (_instance) {
    		return this._stop;
    	}
    }
    
    private void setStop(boolean value) {
    	synchronized (_instance) {
    		this._stop = value;
    	}
    }
    
    private int getCount() {
    	synchronized (_instance) {
    		return this.requested.size();
    	}
    }
    
    /**
     * Clears _working in the same locked block that decides to stop, so once the worker exits, the
     * next preload sees it as stopped and starts a new one.
     */
    private boolean keepLoading() {
    	synchronized (_instance) {
    		if (!getStop() && getCount() > 0) {
    			return true;
    		}
    		this._working = false;
    		return false;
    	}
    }
    
    
    /**
     * Asks the worker to stop and waits through up to ten 100 ms sleeps, about one second, for it
     * to finish, then empties both the queue and the cache, dropping every loaded bitmap.
     */
    public void clear() {
    	this.setStop(true);
    	int i = 10;
    	while (this.getWorking() && i > 0) {
			try {
				Thread.sleep(100);
				i--;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	synchronized (_instance) {
    		this.requested.clear();
    		this.loaded.clear();
    		this.requested = null;
    		this.loaded = null;
    		this.requested = new ArrayList<String>();
    		this.loaded = new HashMap<String, Bitmap>();
    	}
    }
    
    public void preload(ArrayList<String> images) {
    	Log.d("ImagePreloader", "images added " + String.valueOf(images.size()));
    	int sz = 0;
    	synchronized (_instance) {
            for (String s:images) {
				if (!this.requested.contains(s) && !this.loaded.containsKey(s)) {
					this.requested.add(s);
				}    			
    		}
    		sz = this.requested.size();
    	}
    	if (!this.getWorking() && sz != 0) {
    		setStop(false);
    		// The latch makes this call wait until the new thread has set _working, so a following
    		// preload call sees the worker as running and only adds its names to the queue.
    		signal =  new CountDownLatch(1);
    		startLoading();
    		try {
				signal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
	private void startLoading() {
    	Thread t = new Thread(new Runnable(){
            public void run(){
            	String img;
        		setWorking(true);
        		signal.countDown();
        		Log.d("ImagePreloader", "started");
            	while (keepLoading()) {
            		img = null;
            		synchronized (_instance) {
						if (!loaded.containsKey(requested.get(0))) {
							img = requested.get(0); 
						}
					}
            		if (img != null) {
            			addImage(img);
					} 
            	}
            	Log.d("ImagePreloader", "stopped");
            }
    	});
    	t.start();
    	Log.d("ImagePreloader", "started thread");
    }
	
	
	
	/**
	 * A failed load still stores a null bitmap, so afterwards get returns null for that name
	 * without trying again.
	 */
	private Bitmap addImage(String image) {
        Bitmap bmp = null;
		try {
            bmp = LoaderImageView.getBitmap(image);
        } catch (Exception e) {
        	Log.e("ImagePreloader.addImage", "cant load image " + image + ":" + e.toString());
		} 
		synchronized (_instance) {
        	this.loaded.put(image, bmp);
        	if (this.requested.contains(image)) {
        		this.requested.remove(image);
			}
        }
		return bmp;
	}
	
    /**
     * A name that is not yet cached is loaded synchronously on the calling thread and then cached.
     */
    public Bitmap get(String image) {
    	synchronized (_instance) {
    		if (this.loaded.containsKey(image)) {
    			return this.loaded.get(image);
    		}
		}
    	return this.addImage(image);
    }
}

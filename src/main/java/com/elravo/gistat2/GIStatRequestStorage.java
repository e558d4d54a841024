/*
 * Bounded FIFO of pending request strings, serialized to a private file between sessions. add
 * rejects any string found in a companion set and, when the queue is full, drops the head before
 * appending. load merges a saved queue into this one through add, and if no file exists yet it
 * creates one by saving.
 */
package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.IOHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public class GIStatRequestStorage extends ConcurrentLinkedQueue<String> implements Serializable
{
    static final String TAG = GIStatRequestStorage.class.getSimpleName();

    /**
     * Strings accepted by add. A string already present is rejected.
     */
    private CopyOnWriteArraySet<String> requestsSet = new CopyOnWriteArraySet<String>();
    
    Long maxElements = 500L;

    /**
     * Leaves the cap at the field default of 500.
     */
    @SuppressWarnings("unused")
    private GIStatRequestStorage(){}
    
    public GIStatRequestStorage(long _maxElements) {
	maxElements = _maxElements;
    }

    @Override
    public boolean add(String e) 
    {
		CustomLog.d(TAG, "CP1");
		if (requestsSet.add(e)) 
		{
		    CustomLog.d(TAG, "CP2");
		    // When full, the oldest request is dropped first. For example, with 500 queued, one
		    // more add evicts the head and leaves 500.
		    if (size() >= maxElements)
			remove();
	
		    boolean result = super.add(e);
		    if (result)
			CustomLog.d(TAG, "add request in storage, request =  " + e);
	
		    return result;
		}
		
		return false;
    }

    public synchronized void save(Context context, String savePoint) 
    {
		CustomLog.d(TAG, "start save requests, we have " + this.size() + " requests...");
		try 
		{
		    IOHelper.saveObjectToFile(context, this, savePoint, Context.MODE_PRIVATE);
		} catch (IOException e) 
		{
		    e.printStackTrace();
		}
    }

    @SuppressWarnings("unchecked")
    public synchronized void load(Context context, String loadPoint) 
    {
		CustomLog.d(TAG, "start loading requests, now we have " + this.size() + " requests...");
		try {
			// Each saved request goes through add, so already-accepted strings are skipped and the
			// cap applies.
			GIStatRequestStorage saved = (GIStatRequestStorage) IOHelper.loadObjectFromFile(context, loadPoint);
		    for (String request : saved) {
			this.add(request);
		    }
		}catch (FileNotFoundException  e1) {
	    	    // A missing file is created by saving the current queue, so later loads find it.
	    	    this.save(context, loadPoint);
		}catch (Exception e2) {
	    	    e2.printStackTrace();
		}
		CustomLog.d(TAG, "after loading we have " + this.size() + " requests...");
    }
}

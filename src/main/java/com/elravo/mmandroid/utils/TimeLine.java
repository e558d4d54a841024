/*
 * Runs a worker thread that advances a virtual clock in 100 ms ticks up to a duration given in
 * seconds, repeating a set number of times. When a tick falls within 10 ms of a registered
 * callback's time, it posts that callback to the current activity's UI thread. The constructors
 * only build the thread; restart() starts a fresh one and stop() ends it. Callbacks are kept in a
 * map keyed by time in seconds and copied under the object's lock on every tick, so they can be
 * added or cleared while the timeline runs.
 */
package com.elravo.mmandroid.utils;

import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;

import java.util.HashMap;

public class TimeLine {
	
	public static interface TimeLineCallback {
		public void onTime(); 
	}
	
	private float safe_duration = 1;
	private float duration = 1;
	private float currentDuration = 0;
	private int repeat = 1;
	private volatile Thread thread;
	private boolean flag = false;
	private HashMap<Float, TimeLineCallback> callbacks = new HashMap<Float, TimeLineCallback>(); 
		
	private static final int MS_SLEEP = 100;
	private static final int MS_EPS = 10;
	private static final int MS_SEC = 1000;
	
	public TimeLine(float duration) {
		this.duration = duration * MS_SEC;
		this.safe_duration = this.duration;
		this.repeat = 1;
		createThread();
	}
	
	public TimeLine(float duration, int repeat) {
		this.duration = duration * MS_SEC;
		this.safe_duration = this.duration;
		this.repeat = repeat;
		createThread();
	}
	
	private void createThread() {
		thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				// Comparing with the thread field lets an older worker exit once restart has
				// replaced it. Each pass resets the clock, and a repeat count of zero or less
				// produces no ticks.
				for (int i = 0; i < repeat && Thread.currentThread() == thread; ++i) {
					duration = safe_duration;
					currentDuration = 0;
					while (!Thread.currentThread().isInterrupted() && currentDuration < duration && flag
							&& Thread.currentThread() == thread) {
						Log.d("minipanel", "TL:run currDur = " + currentDuration);
						final HashMap<Float, TimeLineCallback> snapshot;
						synchronized (TimeLine.this) {
							snapshot = new HashMap<Float, TimeLineCallback>(callbacks);
						}
						for (final Float time : snapshot.keySet()) {							
							// Only tick times, which are multiples of 100 ms, can match. A
							// callback at 0.25 s never fires, and one at exactly the duration
							// never fires because the loop ends when the clock reaches it.
							if (Math.abs(currentDuration - time * MS_SEC) < MS_EPS) {
								if (LiquidStorage.getCurrentActivity() != null) {
									LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {									
										@Override
										public void run() {
											Log.d("minipanel", "callback at " + String.valueOf(time) + " ms");
											if (flag)
												callbacks.get(time).onTime();
										}
									});
								}
								
							}
						}
						currentDuration += MS_SLEEP;
						try {
							// Catching the interrupt clears the interrupted status, so the loop
							// then ends through the flag or the thread check rather than the
							// isInterrupted test.
							Thread.sleep(MS_SLEEP);
						} catch (InterruptedException e) {
							Log.d("minipanel", "interrupt !!!!!!!");
						}
					}
				}
			}
		});
	}
	
	public synchronized void addCallback(TimeLineCallback callback, float when) {
		callbacks.put(when, callback);
	}
	
	/**
	 * The flag is set before start so that the new worker's loop condition passes.
	 */
	public void restart() {
		thread.interrupt();
		createThread();
		currentDuration = 0;
		flag = true;
		thread.start();
		
	}
	
	public void stop() {
		flag = false;
		thread.interrupt();
	}
	
	public synchronized void removeAllCallback() {
		callbacks.clear();
		callbacks = new HashMap<Float, TimeLineCallback>(); 
	}
}

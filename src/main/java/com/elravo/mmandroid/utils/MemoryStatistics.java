/*
 * Dumps memory figures to the debug log when Version.memInfo is set, and does nothing otherwise.
 * It reads the Java heap limits from Runtime and fills a shared ActivityManager.MemoryInfo with
 * system-wide availability. It then lists every running app process with its per-process memory
 * totals and finishes with native heap sizes from Debug. The ActivityManager comes from the
 * activity held by LiquidStorage, so a current activity must be set before calling.
 */
package com.elravo.mmandroid.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.elravo.mmandroid.Version;
import com.elravo.mmandroid.data.LiquidStorage;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MemoryStatistics {
	/**
	 * Reused across calls; getMemoryInfo overwrites its fields each time.
	 */
	private static ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	
	public static void traceMemoryInfo(String message) {
		if (Version.memInfo == true){
			ActivityManager activityManager = (ActivityManager) LiquidStorage.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
			String TAG = "Memory stat ";
			
			Log.d(TAG, "------------------------------------------------");
			Log.d(TAG, message);
			Log.d(TAG, "Maximum amount of memory that may be used by the virtual machine, or Long.MAX_VALUE if there is no such limit:");
			Log.d("Runtime.getRuntime.maxMemory = ", String.valueOf(Runtime.getRuntime().maxMemory()));
			
			Log.d(TAG, "Amount of free memory resources which are available to the running program:");
			Log.d("Runtime.getRuntime.freeMemory = ", String.valueOf(Runtime.getRuntime().freeMemory()));
			
			Log.d(TAG, "Total amount of memory which is available to the running program:");
			Log.d("Runtime.getRuntime.totalMemory = ", String.valueOf(Runtime.getRuntime().totalMemory()));
			
			activityManager.getMemoryInfo(memoryInfo);
			
			Log.d(TAG, "Total available memory on the system:");
			Log.d("memoryInfo.availMem = ", String.valueOf(memoryInfo.availMem));
			
			Log.d(TAG, "Threshold of availMem at which we consider memory to be low and start killing background services and other non-extraneous processes:");
			Log.d("memoryInfo.threshold = ", String.valueOf(memoryInfo.threshold));
			
			Log.d(TAG, "Set to true if the system considers itself to currently be in a low memory situation.");
			Log.d("memoryInfo.lowMemory = ", String.valueOf(memoryInfo.lowMemory));
			
			String LOG_TAG = "Memory stat";
			Log.d(LOG_TAG, "------------------------------------------------");
	
			// Retrieve all known process ids
			Map<Integer,String> pidMap = new TreeMap<Integer,String>();
			// Processes go into a TreeMap keyed by pid, so each pid is reported once and in
			// ascending order. A null process list leaves the map empty and skips the per-process
			// section.
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
			if( runningAppProcesses != null )
			{
				for( ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses)
					pidMap.put( runningAppProcessInfo.pid, runningAppProcessInfo.processName );
			}
			
			// For each known process, collect memory info about it
			for(int pid : pidMap.keySet())
			{
				// Each pid is queried alone, so the returned array holds one entry and the log
				// line can name the process from pidMap.
				int pids[] = new int[1];
				pids[0] = pid;
				android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
				for(android.os.Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
				{				 
					Log.d(TAG, String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0])));
					Log.d(TAG, " pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n");
					Log.d(TAG, " pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n");
					Log.d(TAG, " pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n");					
				}
			}
			
			// Native heap figures cover allocations outside the Java heap and are reported
			// separately from the Runtime values above.
			Log.d(TAG, "Returns the size of the native heap: " + Debug.getNativeHeapSize() + "\n" );
			Log.d(TAG, "Returns the amount of free memory in the native heap: " + Debug.getNativeHeapFreeSize() + "\n" );
			Log.d(TAG, "Returns the amount of allocated memory in the native heap(used in app): " + Debug.getNativeHeapAllocatedSize() + "\n" );        
		}
	}
}

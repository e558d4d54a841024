// Stands in for the GetJar rewards SDK entry point.
package com.beltetor.sdk;

import android.content.Context;
import android.os.ResultReceiver;

import java.util.UUID;

public class GetJarManager {
	public static GetJarContext createContext(String applicationKey, String encryptionKey, Context context, ResultReceiver resultReceiver)
			throws InterruptedException {
		return new GetJarContext(UUID.randomUUID().toString(), resultReceiver);
	}
}

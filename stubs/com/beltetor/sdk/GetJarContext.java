// Stands in for the GetJar rewards SDK context: it holds the receiver that hears the page results.
package com.beltetor.sdk;

import android.os.ResultReceiver;

public class GetJarContext {
	private final String id;
	final ResultReceiver resultReceiver;

	GetJarContext(String id, ResultReceiver resultReceiver) {
		this.id = id;
		this.resultReceiver = resultReceiver;
	}

	public String getGetJarContextId() {
		return id;
	}
}

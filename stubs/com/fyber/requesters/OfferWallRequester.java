// Stands in for the Fyber SDK offer wall request: it never has an offer wall, and the callback hears so on the main thread.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;

public class OfferWallRequester {
	private final RequestCallback callback;

	private OfferWallRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static OfferWallRequester create(RequestCallback callback) {
		return new OfferWallRequester(callback);
	}

	public OfferWallRequester closeOnRedirect(boolean close) {
		return this;
	}

	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdNotAvailable(AdFormat.OFFER_WALL);
			}
		});
	}
}

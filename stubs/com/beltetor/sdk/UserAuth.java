// Stands in for the GetJar rewards SDK sign-in: a local user is signed in at once.
package com.beltetor.sdk;

import android.os.Handler;
import android.os.Looper;

import com.beltetor.sdk.listener.EnsureUserAuthListener;

public class UserAuth {
	public UserAuth(GetJarContext context) {
	}

	public void ensureUserAsync(String theTitle, final EnsureUserAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.userAuthCompleted(new User());
			}
		});
	}
}

// Stands in for the VK Android SDK login screen: it signs in a local user at once and returns RESULT_OK to its caller.
package com.vk.sdk;

import android.app.Activity;
import android.os.Bundle;

public class VKServiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VKSdk.signInLocalUser();
		setResult(RESULT_OK);
		finish();
	}
}

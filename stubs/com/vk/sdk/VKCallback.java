// Stands in for the VK Android SDK result callback.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
	void onResult(RESULT res);

	void onError(VKError error);
}

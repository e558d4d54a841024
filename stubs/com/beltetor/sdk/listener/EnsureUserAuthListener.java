// Stands in for the GetJar rewards SDK sign-in listener.
package com.beltetor.sdk.listener;

import com.beltetor.sdk.User;

public interface EnsureUserAuthListener {
	void userAuthCompleted(User user);
}

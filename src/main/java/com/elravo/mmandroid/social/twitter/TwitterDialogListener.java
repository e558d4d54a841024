package com.elravo.mmandroid.social.twitter;

import android.os.Bundle;

/**
 * Outcome of a Twitter login. onTwitterError reports a failed call to Twitter, onError a page that
 * failed to load, onCancel a login window closed by the player.
 */
public interface TwitterDialogListener {
	void onComplete(Bundle values);

	void onTwitterError();

	void onError();

	void onCancel();
}

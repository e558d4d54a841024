package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.robolectric.shadows.ShadowDialog;

/** Steps the progression tests share. */
final class ProgressSteps {

	/** The map with the first tutorial passed, as the game stores it (status -1). */
	static void startPastTutorial(Host host) throws Exception {
		host.start(8000);
		TutorialManager.getInstance().getCurrentStep().removeTutorailView();
		UserStorage.setTutorialStatus(-1);
		TutorialManager.getInstance().resetTutor();
	}

	/** The window on top, which must be showing. */
	static Dialog top() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}
}

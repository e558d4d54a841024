package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.elravo.mmandroid.R;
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

	/** The window's list of sets once its adapter is in (it comes on a thread of its own), laid out at its size. */
	static View rows(Host host, Dialog window) throws Exception {
		final ListView list = (ListView) window.findViewById(R.id.items_list);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return list.getAdapter() != null;
			}
		}, 5000);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getLayoutParams().height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
		return list;
	}
}

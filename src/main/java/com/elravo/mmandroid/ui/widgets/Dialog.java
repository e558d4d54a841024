/*
 * Base dialog that inflates a layout from the constructor. It sets that layout as content and then
 * calls the setupWidgets and setupTypefaces hooks for subclasses. For tutorials it advances
 * TutorialManager when a step update matches this dialog. The next step's view is added hidden
 * under the root view and later revealed by onTutorialStepVisible. A window-focus gain can also
 * turn music back on through a SoundManager flag.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.FrameLayoutTutorial;
import com.elravo.mmandroid.components.tutorial.ITutorialAction;
import com.elravo.mmandroid.components.tutorial.ITutorialDialog;
import com.elravo.mmandroid.components.tutorial.TutorStep;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.managers.SoundManager;

public class Dialog extends android.app.Dialog
		implements TypefacedLayout, WidgetContainer, ITutorialDialog, ITutorialAction {

	protected View view;

	protected Context mContext;

	public Dialog(Context context, int theme, int resource) {
		super(context, theme);
		mContext = context;
		// initUI runs inside the constructor, so overridden hooks run before a subclass's own
		// field initializers.
		initUI(resource);
	}

	@Override
	public void initUI(int resource) {
		// -1 means no layout; view stays null and no hooks are called.
		if (resource != -1) {
			view = View.inflate(mContext, resource, null);
			setContentView(view);
			setupWidgets();
			setupTypefaces();
		}
	}

	@Override
	public void setupWidgets() {
	}

	@Override
	public void setupTypefaces() {
	}

	protected void setPadding(int id, Integer left, Integer top, Integer right, Integer bottom) {
		View v = findViewById(id);
		setPadding(v, left, top, right, bottom);
	}

	/**
	 * A null side keeps that side's current padding. For example, setPadding(v, 10, null, null,
	 * null) changes only the left padding.
	 */
	protected void setPadding(View v, Integer left, Integer top, Integer right, Integer bottom) {
		Integer newLeft = left == null ? v.getPaddingLeft() : left;
		Integer newTop = top == null ? v.getPaddingTop() : top;
		Integer newRight = right == null ? v.getPaddingRight() : right;
		Integer newBottom = bottom == null ? v.getPaddingBottom() : bottom;
		v.setPadding(newLeft, newTop, newRight, newBottom);
	}

	/* tutor methods */
	@Override
	public void onTutorialStepUpdate(TutorialParams.Class classId) {
		TutorStep step = TutorialManager.getInstance().getNextStep();
		// Acts only when the next step accepts this class. The order is: check blocking, remove
		// the current step's view, advance, then build the new step's view for this dialog.
		if (step.isValidClass(classId)) {
			TutorialManager.getInstance().checkBlocked(classId);
			TutorialManager.getInstance().getCurrentStep().removeTutorailView();
			TutorialManager.getInstance().toNextStep();
			step.initTutorialView(this);
			View vrootLayout = findViewById(R.id.root);
			// The view with id root must be one of these three layouts; any other type fails the
			// cast.
			if (vrootLayout instanceof ZoomableFrameLayout)
				((ZoomableFrameLayout) vrootLayout).addView(step.tutorialView);
			else if (vrootLayout instanceof ZoomableRelativeLayout)
				((ZoomableRelativeLayout) vrootLayout).addView(step.tutorialView);
			else
				((FrameLayoutTutorial) vrootLayout).addView(step.tutorialView);
			// Added hidden; onTutorialStepVisible shows it and unblocks buttons.
			step.tutorialView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onTutorialStepVisible() {
		TutorStep step = TutorialManager.getInstance().getCurrentStep();
		if (step.tutorialView != null)
			step.tutorialView.setVisibility(View.VISIBLE);
		TutorialManager.buttonBlocked = false;
	}

	@Override
	public void onTutorialAction() {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Music resumes only when the flag is 1 and focus is gained. Resetting the flag to 0 makes
		// this happen once per time it is set.
		if((SoundManager.stopAppKostil == 1) && hasFocus)
		{
			SoundManager.stopAppKostil = 0;
			SoundManager.setMusicOn(true);
		}
	}
	/* End tutor methods */
}

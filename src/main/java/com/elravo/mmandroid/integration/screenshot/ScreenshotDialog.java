/*
 * Confirmation window that lets the player save the screenshot or share it through a SocialWidget,
 * which SocialNetPost links to the given PostImplementation. Saving, posting and cancelling each
 * persist the widget's checkbox state, and saving and cancelling are reported to the
 * ScreenshotSaveListener.
 */
package com.elravo.mmandroid.integration.screenshot;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.SocialWidget;
import com.elravo.mmandroid.components.AmuletWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.social.SocialNetPost;

public class ScreenshotDialog extends AmuletWindow {

	/**
	 * Callback for the two outcomes that posting doesn't cover: saving to the device, and closing
	 * without taking action.
	 */
	public static interface ScreenshotSaveListener {
		void onSave();

		void onCancel();
	}

	private ScreenshotSaveListener listener;
	private SocialWidget socialView;

	public ScreenshotDialog(Context context, SocialNetPost.PostImplementation postImplementation, ScreenshotSaveListener listener) {
		super(context);
		this.listener = listener;
		View view = setContent(R.layout.dialog_screenshot);
		socialView = (SocialWidget) view.findViewById(R.id.frame_share);
		socialView.setText("");
		new SocialNetPost(LiquidStorage.getCurrentActivity(), context, socialView, postImplementation);
		setTextToTextView(R.id.text_message,
				Lang.text("soc_screenshotQueryMessageText"), false);

		mRedButton.setOnClickListener(onClickListener);
		mRedButton.setText(Lang.text("soc_screenshotSaveText"));
		mBlueButton.setOnClickListener(onClickListener);
		mBlueButton.setText(Lang.text("soc_screenshotToFacebook"));
		setTitle(Lang.text("soc_screenshotQueryTitleText"));
		setOnCancelListener(onCancelListener);
		setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");
		// Touching outside the window cancels it, which goes through onCancelListener rather than
		// the buttons.
		setCanceledOnTouchOutside(true);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bttn_red:
				listener.onSave();
				socialView.saveCheckers();
				// dismiss() doesn't fire the OnCancelListener, so onCancel isn't called after a
				// save or a post.
				dismiss();
				break;
			case R.id.bttn_blue:
				// Posting is left to the social widget; this listener's onSave is not called here.
				socialView.tryPost();
				socialView.saveCheckers();
				dismiss();
				break;
			}
		}
	};

	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			socialView.saveCheckers();
			listener.onCancel();

		}
	};

}

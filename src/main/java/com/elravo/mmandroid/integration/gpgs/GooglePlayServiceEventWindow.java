/*
 * A dialog for an event message that shows its localized title, text and header image. It also
 * lets the user sign in to or out of Play Games through the shared GPGSManager and open the
 * achievements screen. The login button's label and the achievements button's enabled state follow
 * the sign-in state: they are set when the window is built and again after each sign-in or
 * sign-out. Dismissing the window takes the event's id out of EventMessageWindow's shared list of
 * showing windows.
 */
package com.elravo.mmandroid.integration.gpgs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.utils.MiscFuncs;

public class GooglePlayServiceEventWindow extends BaseWindow{
	private EventMessageData eMData;
	
	private TextView title;
	private TextView text;
	private Button login;
	private Button achievs;
	private Button closeBtn;
	
	public GooglePlayServiceEventWindow(Context context, EventMessageData eventMessageData) {
		super(context, R.layout.dialog_google_service_event, false);
		this.eMData = eventMessageData;
		MiscFuncs.scaleAll(view);
		setupText();
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.dialog_event_bkg), "gfx/drawable_resources/event_bkg_top.jpg");
	}
	
	@Override
	public void setupWidgets() {
		title = (TextView) findViewById(R.id.title);
		text = (TextView) findViewById(R.id.text);
		login  = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		achievs  = (Button) findViewById(R.id.achievs);
		achievs.setOnClickListener(this);
		closeBtn = (Button) findViewById(R.id.close_button);
		closeBtn.setOnClickListener(this);
	}

	@Override
	public void setupTypefaces() {
		title.setTypeface(MapActivity.fgMediumCond);
		text.setTypeface(MapActivity.fgMediumCond);
		closeBtn.setTypeface(MapActivity.fgMediumCond);
	}
	
	/**
	 * Uses the title, login and achievs fields, so setupWidgets must have run before this. The
	 * achievements button stays disabled unless the user is already signed in.
	 */
	private void setupText() {
		title.setText(Lang.text(eMData.title));
		closeBtn.setText(Lang.text("mw.close"));
		setTextToTextView(R.id.title, Lang.text(eMData.title), true);
		setTextToTextView(R.id.text, Lang.text(eMData.message), true);
		LoaderImageView.LoaderImageViewToExistNeedStub((ImageView)findViewById(R.id.action_pic),
		         eMData.getFullHader(), R.drawable.stub_event_header);
		
		if(GPGSManager.get().isSignedIn()){
			login.setText("Выход");
			achievs.setEnabled(true);
		}
		else{
			login.setText("Авторизация");
			achievs.setEnabled(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.close_button:
				dismiss();
				break;
			case R.id.login:
				// When signed in, the click signs out by disconnecting the API client and resets
				// both buttons at once, without waiting for a callback.
				if(GPGSManager.get().isSignedIn()){
					GPGSManager.get().getHelper().getApiClient().disconnect();
					login.setText("Авторизация");
					achievs.setEnabled(false);
					break;
				}
				// Replaces whatever listener GPGSManager held, so this window gets the next
				// sign-in result. A failed sign-in leaves the buttons as they were.
				GPGSManager.get().setListener(new GameHelper.GameHelperListener() {
					
					@Override
					public void onSignInSucceeded() {
						login.setText("Выход");
						achievs.setEnabled(true);
						
					}
					
					@Override
					public void onSignInFailed() {
						
					}
				});
				GPGSManager.get().beginUserInitiatedSignIn();
				break;
			case R.id.achievs:
				GPGSManager.get().showAchievments();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Removes the entry by its index, and only when the id is present.
		if (EventMessageWindow.alreadyShowingWindows.contains(eMData.id))
			EventMessageWindow.alreadyShowingWindows.remove(
					EventMessageWindow.alreadyShowingWindows
							.indexOf(eMData.id));
	}
}

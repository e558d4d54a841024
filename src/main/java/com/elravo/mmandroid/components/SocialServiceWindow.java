/*
 * Shows a referral-code dialog in one of three modes taken from the options map. MODE_GET_CODE
 * displays the player's own code and shares it to Facebook, Twitter or VK; the other two modes
 * read a typed code and send it to the server, with MODE_PRESENT_CODE flagged as a present code.
 * The constructor picks the layout from the mode, initDialog fills texts and typefaces per mode,
 * initListeners wires clicks, and onClick routes each tap to dismiss, sendCode or sendToSocNet.
 * Every successful share post triggers the CALL_FRIEND achievement check.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.social.SocialPost;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.twitter.TwitterDialogListener;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

public class SocialServiceWindow extends BaseWindow {

	/**
	 * The two connectors and three share texts are created only in MODE_GET_CODE by initDialog;
	 * sendToSocNet relies on them.
	 */
	private TwitterConnector twitter; 
	private FacebookConnector facebook;
	private String facebookMessage;
	private String twitterMessage;
	private String vkMessage;

	/**
	 * Read keys are "mode", an Integer that must be present because the constructor unboxes it,
	 * and "code", a String used in MODE_GET_CODE.
	 */
	HashMap<String, Object> options = null;

	private int mode;

	public final static int MODE_GET_CODE = 0;
	public final static int MODE_FRIEND_CODE = 1;
	public final static int MODE_PRESENT_CODE = 2;

	/**
	 * After Twitter login completes, the share text is posted and check_quest_fin is called with 0
	 * and null; errors and cancel are ignored.
	 */
	private TwitterDialogListener twitterAuthListener = new TwitterDialogListener() {

		public void onComplete(Bundle values) {
			postOnTwitter();
			Quest.check_quest_fin(0, null);
		}

		public void onError() {}

		public void onCancel() {}

		public void onTwitterError() {}
	};

	public SocialServiceWindow(Context context, HashMap<String, Object> opt) {
		// MODE_GET_CODE gets the layout with the code and share icons, the other two modes the
		// layout with an input field.
		super(context, ((Integer) opt.get("mode")) == MODE_GET_CODE ? R.layout.dialog_socsvc_getcode : R.layout.dialog_socsvc_inputcode, false);
		MiscFuncs.scaleAll(view);
		options = opt;
		mode = (Integer)opt.get("mode");
	}

	/**
	 * facebookMessage must already be set by initDialog; the achievement check runs only when the
	 * response carries no error.
	 */
	private void postOnFacebook(){
		Bundle params = new Bundle();

		params.putString("picture", SocialPost.getPictureURL("MHouse_facebook_intro.png"));
		params.putString("link", "http://share.example/fb_post");
		params.putString("name", Lang.text("wall_pos.0.wall.header"));
		params.putString("caption", "	");

		params.putString("description", facebookMessage);

		facebook.postMessageOnWall(params, new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					Log.d("fb|SocialServiceWindow", "postOnFacebook no error");
					AchievCommand.checkAchiev(AchievGoalData.GoalTypes.CALL_FRIEND.value, "");
				}
			}
		});
	}

	/**
	 * Success checks the achievement and dispatches POST_VK; failure is ignored.
	 */
	private void postOnVkontakte(){
		VKManager.get().postToWall(vkMessage, "http://share.example/vk_post", new VKManager.VKPostListener() {
			@Override
			public void onPostSuccess() {
				AchievCommand.checkAchiev(AchievGoalData.GoalTypes.CALL_FRIEND.value, "");
				GameEvents.dispatchEvent(GameEvents.Events.POST_VK);
			}

			@Override
			public void onPostFailure() {
			}
		});
	}

	private void postOnTwitter() {

		// Every TwitterException, whatever its cause, shows the text keyed twi_code_duplicate.
		twitter.postMessage(twitterMessage, new TwitterAdapter() {
			@Override
			public void updatedStatus(Status status) {
				AchievCommand.checkAchiev(AchievGoalData.GoalTypes.CALL_FRIEND.value, "");
			}

			@Override
			public void onException(TwitterException te, TwitterMethod method) {
				Toast.makeText(LiquidStorage.getCurrentActivity(), Lang.text("twi_code_duplicate"), Toast.LENGTH_SHORT).show();
			}
		});
	}	

	@Override
	protected void initDialog() {
		// Views are gathered into two lists so each typeface is applied once after whichever
		// branch ran.
		ArrayList<TextView> toMedium = new ArrayList<TextView>();
		ArrayList<TextView> toDemi = new ArrayList<TextView>();

		((Button)findViewById(R.id.bttn_cancel)).setText(Lang.text("orw.closeBtn"));

		TextView pTitle = (TextView)findViewById(R.id.socsvc_text_title);
		toDemi.add(pTitle);

		if(mode==MODE_GET_CODE) {
			pTitle.setText(Lang.text("soc.invite.title"));

			TextView pYourCodeLabel = (TextView)findViewById(R.id.socsvc_text_yourcode);
			toMedium.add(pYourCodeLabel);
			pYourCodeLabel.setText(Lang.text("soc.invite.yourcode"));

			TextView pCode = (TextView)findViewById(R.id.socsvc_text_code);
			toMedium.add(pCode);
			pCode.setText((String)options.get("code"));

			TextView pDesc1 = (TextView)findViewById(R.id.socsvc_text_descr1);
			toMedium.add(pDesc1);
			pDesc1.setText(Lang.text("soc.invite.descr1"));

			TextView pDesc2 = (TextView)findViewById(R.id.socsvc_text_descr2);
			toMedium.add(pDesc2);
			pDesc2.setText(Lang.text("soc.invite.descr2"));

			findViewById(R.id.socsvc_image_fb).setOnClickListener(this);
			findViewById(R.id.socsvc_image_tw).setOnClickListener(this);
			// The VK icon is shown only when VKManager reports support, so its click can only
			// arrive then.
			if(VKManager.get().isSupported()) {
				findViewById(R.id.socsvc_image_vk).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.socsvc_image_vk).setVisibility(View.GONE);
			}
			facebook = new FacebookConnector(LiquidStorage.getMapActivity());
			twitter = new TwitterConnector(getContext());
			// Each share text is a Lang format string with the code filled in by String.format.
			facebookMessage = String.format(Lang.text("soc_shareCodeFacebook"), (String)options.get("code"));
			twitterMessage = String.format(Lang.text("soc_shareCodeTwitter"), (String)options.get("code"));
			vkMessage = String.format(Lang.text("soc_shareCodeVk"), (String)options.get("code"));			
		} else {
			// The key prefix becomes fcode for MODE_FRIEND_CODE and pcode otherwise, e.g.
			// soc.fcode.title or soc.pcode.title.
			String smode = "pcode";
			if(mode==MODE_FRIEND_CODE)
				smode = "fcode";

			pTitle.setText(Lang.text("soc."+smode+".title"));

			TextView pInfo = (TextView)findViewById(R.id.socsvc_text_info);
			toMedium.add(pInfo);
			pInfo.setText(Lang.text("soc."+smode+".subject"));

			Button pButton = (Button)findViewById(R.id.bttn_ok);
			pButton.setText(Lang.text("soc.codes.btn"));

			TextView pDesc1 = (TextView)findViewById(R.id.socsvc_text_descr1);
			toMedium.add(pDesc1);
			// Friend-code mode hides the first description and the Facebook icon; present-code
			// mode shows both.
			pDesc1.setText(mode == MODE_FRIEND_CODE ? "" : Lang.text("soc.pcode.descr1"));
			pDesc1.setVisibility(mode == MODE_FRIEND_CODE ? View.GONE : View.VISIBLE);

			TextView pDesc2 = (TextView)findViewById(R.id.socsvc_text_descr2);
			toMedium.add(pDesc2);
			pDesc2.setText(Lang.text("soc."+smode+".descr2"));

			findViewById(R.id.socsvc_image_fb).setVisibility(mode != MODE_FRIEND_CODE ? View.VISIBLE : View.GONE);
		}


		for(TextView tv : toDemi) {
			tv.setTypeface(MapActivity.fgDemiCond);
		}
		for(TextView tv : toMedium) {
			tv.setTypeface(MapActivity.fgMediumCond);
		}

		((Button)findViewById(R.id.bttn_cancel)).setTypeface(MapActivity.fgDemiCond);		
		if(mode!=MODE_GET_CODE) {
			((Button)findViewById(R.id.bttn_ok)).setTypeface(MapActivity.fgDemiCond);
		}		
	}

	/**
	 * In present-code mode the Facebook icon is wired too, but onClick opens the community page
	 * for it rather than sharing.
	 */
	@Override
	protected void initListeners() {
		super.initListeners();

		findViewById(R.id.bttn_cancel).setOnClickListener(this);		
		if (mode == MODE_GET_CODE) {
			findViewById(R.id.socsvc_image_fb).setOnClickListener(this);
			findViewById(R.id.socsvc_image_tw).setOnClickListener(this);
			findViewById(R.id.socsvc_image_vk).setOnClickListener(this);
		} else {
			findViewById(R.id.bttn_ok).setOnClickListener(this);
			if (mode == MODE_PRESENT_CODE) {
				findViewById(R.id.socsvc_image_fb).setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Cancel dismisses without returning; the later checks match other ids, so nothing else
		// runs for it.
		super.onClick(v);

		if (v.getId() == R.id.bttn_cancel) {
			dismiss();
		}

		if (mode != MODE_GET_CODE) {
			if (v.getId() == R.id.bttn_ok) {
				sendCode();
			}
			if (v.getId() == R.id.socsvc_image_fb) {
				LiquidStorage.getMapActivity().openURL("http://community.example/game");
			}
		} else {
			if (v.getId() == R.id.socsvc_image_fb || v.getId() == R.id.socsvc_image_tw || v.getId() == R.id.socsvc_image_vk) {
				sendToSocNet(v.getId());
			}
		}
	}

	/**
	 * An empty field sends nothing. The loading dialog is hidden before either outcome; on "OK"
	 * the response's actions are processed and the window closes even if processing throws,
	 * otherwise the server's textError is shown and the window stays open.
	 */
	private void sendCode() {    
		String code = ((EditText)findViewById(R.id.socsvc_input_code)).getText().toString();
		if (code.length() != 0) {
			Log.d("SocialService", "checking code");
			NetworkProtocol.applyReferralCode(code, mode == MODE_PRESENT_CODE, new IHTTPCallback() {
				@Override
				public void httpCallback(HashMap<String, Object> response) {
					RequestManager.RequestManagerImpl.get().hideDialog();
					if (response.get("status").equals("OK")) {
						try {
							JSONArray actions = ((JSONObject)response.get("response")).getJSONArray("actions");
							// Pack reload state is reset before the actions run, and the amulet
							// pack check runs after them.
							ContentManager.resetReloadPacks();
							StatProtocol.processActions(actions);
							ContentManager.checkUpdateAmuletListForDownLoadPacks();
						} catch(Exception ex) {
							Log.e("SocialService", "Error processing referral code input: " + ex.toString());
						}
						SocialServiceWindow.this.dismiss();
					} else {
						MessageBox.showMessage((String)response.get("textError"));
					}
				}
			});
		}
	}

	/**
	 * Facebook and Twitter log in first when needed and post from the login callback; VK posts
	 * directly.
	 */
	private void sendToSocNet(int viewId) {
		switch (viewId) {
		case R.id.socsvc_image_fb:
			if(!facebook.isSessionValid()) {
				facebook.login(LiquidStorage.getCurrentActivity(), new FacebookConnector.AuthListener() {
					@Override
					public void onAuthSucceed() {
						postOnFacebook();
					}

					@Override
					public void onAuthFail(String error) {
						Log.d("fb|SocialServiceWindow", "onAuthFail error=" + error);
					};
				});
			} else {
				postOnFacebook();
			}
			break;
		case R.id.socsvc_image_tw:
			if (!twitter.isAuthenticated())
				twitter.login(twitterAuthListener);
			else
				postOnTwitter();
			break;
		case R.id.socsvc_image_vk:
			postOnVkontakte();
			break;
		}
	}	
}

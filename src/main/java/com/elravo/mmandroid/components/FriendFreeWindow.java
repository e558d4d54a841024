/*
 * Base dialog for a friend helper: it places the friend_helper_dialogs layout inside the
 * AmuletWindow frame, shows the friend's nickname and round avatar, and routes its two buttons to
 * a caller-supplied OnClickListener. Everything comes from the options map. "listener" enables the
 * buttons and the cancel callback, and "friend_data" supplies the friend. With null options,
 * placeholder avatar 0 and a fixed title are shown.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class FriendFreeWindow extends AmuletWindow implements DialogInterface.OnCancelListener {

	public interface OnClickListener {
		public void onCancelClick();
		public void onOkClick();	
	}
	
	/**
	 * Reached when the dialog is cancelled, including through the red button. It is registered
	 * only when options carry a "listener".
	 */
	@Override
	public void onCancel(DialogInterface arg0) {
		listener.onCancelClick();
	}

	protected HashMap<String,Object> options;
	protected FriendFreeWindow.OnClickListener listener;
	protected UserSocialInfoData friendData;
	protected View layout;
	public FriendFreeWindow(Context context, HashMap<String,Object> options) {
		super(context);
		this.options = options;
		layout = this.setContent(com.elravo.mmandroid.R.layout.friend_helper_dialogs); 
		MiscFuncs.scaleAll(view);
		this.mBlueButton.setText(Lang.text("mfw.help"));
		this.mRedButton.setText(Lang.text("orw.closeBtn"));
		this.setXButtonVisible(false);
		// Fixed pixel size and negative margins place the avatar frame partly outside its parent's
		// bottom-right corner.
		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(174,154);
		params.bottomMargin = -148;
		params.rightMargin = -151;
		mAvatarFrame.setLayoutParams(params);
		this.setTextToTextView(R.id.descr_text, this.layout,Lang.text("mfw.unlock_flavor"),false);
		
		// When options are given, "friend_data" must hold a UserSocialInfoData, since its nickname
		// and avatar are read directly.
		if (options != null){
			if (options.containsKey("listener")) {
				listener = (FriendFreeWindow.OnClickListener) options.get("listener");
				this.setOnCancelListener(this);
				this.mBlueButton.setOnClickListener(onClickListener);
				this.mRedButton.setOnClickListener(onClickListener);
			} 
			friendData = (UserSocialInfoData) options.get("friend_data");				
			this.setGreenTitle(friendData.nickname);
			LoaderImageView.loadRoundAvatar(this.mImage, friendData.avatarResourceId());
		}  else {
			friendData = null;
			LoaderImageView.loadRoundAvatar(this.mImage, UserSocialInfoData.getAvatarResourceId(0));
			setGreenTitle("Friend name");
		}
	}
	
	/**
	 * Red cancels, so onCancel reaches onCancelClick. Blue dismisses first and then calls
	 * onOkClick, which does not pass through onCancel.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bttn_red:
				cancel();
				break;	
			case R.id.bttn_blue:
				dismiss();
				listener.onOkClick();
				break;
			default:
				break;
			}
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


}

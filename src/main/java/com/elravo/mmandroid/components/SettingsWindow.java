/*
 * Settings dialog that switches sound and music and, where VK is supported, shows the VK account
 * and group controls. Each switch flips the SoundManager state, updates a bit in
 * UserStorage.adjustments and marks the settings changed. These are saved through User.user_save
 * when the dialog is cancelled or left for the friends window. The VK area switches between
 * logged-in and logged-out content, and updateVK and updateGroup fill in the user's details and
 * group membership.
 */
package com.elravo.mmandroid.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.social.vksdk.VKFriendsInviteWindow;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.vk.sdk.api.model.VKApiUserFull;

public class SettingsWindow extends BaseWindow implements View.OnClickListener{
	
	/**
	 * Set by either switch, so adjustments are saved only when something actually changed.
	 */
	private boolean adjustmentsChanged = false;		
	private boolean inGroup=false;
	
	/**
	 * Runs on cancel, which the OK and close buttons trigger through cancel(), so changed
	 * adjustments are saved on those paths.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if(adjustmentsChanged)
				saveUserAdjustments();
			SoundManager.playFX("Music_Information_window");
		}
	}; 	
	
	private View root;
	private Button vkGroupButton;
	public SettingsWindow(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The VK layout is used only when VK is supported, and the VK views exist only in it, so
		// all VK view access below is behind the same check.
		root = inflater.inflate(VKManager.get().isSupported() ? R.layout.dialog_settings_with_vk : R.layout.dialog_settings, null);
		MiscFuncs.scaleAll(root);
		setContentView(root);
	}
	
	protected void initDialog(){
		
		// btn_vk_group comes only from the VK layout, so vkGroupButton may be null without VK
		// support and is used only inside isSupported checks.
		vkGroupButton = (Button) root.findViewById(R.id.btn_vk_group);
		setTextToTextView(R.id.dialog_settings_text_title, root, Lang.text("gsw.settings"), true);
		setTextToTextView(R.id.sound_text, root, Lang.text("gsw.sound"), true);
		setTextToTextView(R.id.music_text, root, Lang.text("gsw.music"), true);
		setTextToTextView(R.id.dialog_settings_button_ok, root, Lang.text("gsw.ok"), false);
		
		if(SoundManager.isSoundOn())
			((ImageView)root.findViewById(R.id.sound_tumbler)).setBackgroundResource(R.drawable.tumbler_on);
		else
			((ImageView)root.findViewById(R.id.sound_tumbler)).setBackgroundResource(R.drawable.tumbler_off);
		
		if(SoundManager.isMusicOn())
			((ImageView)root.findViewById(R.id.music_tumbler)).setBackgroundResource(R.drawable.tumbler_on);
		else
			((ImageView)root.findViewById(R.id.music_tumbler)).setBackgroundResource(R.drawable.tumbler_off);
		
		if(VKManager.get().isSupported()){
			setTextToTextView(R.id.connect_vk_text, root, "Подключение", true);
			if(VKManager.get().isLoggedIn()){
				initContentLoggedInVK();
			}else initContentNotLoggedInVK();
		}
	}	

	/**
	 * Fills the VK user block with the avatar from photo_50 and the first and last name of the
	 * given user.
	 */
	public void updateVK(VKApiUserFull me)
	{
		VKManager.get().loadAvatar(me.id, me.photo_50, (ImageView) findViewById(R.id.avatar), true);
		setTextToTextView(R.id.text_surname, root, me.last_name, false);
		setTextToTextView(R.id.text_name, root, me.first_name, false);
	}

	protected void initListeners(){
		super.initListeners();
		
		setOnCancelListener(cancelListener);
		
		if(VKManager.get().isSupported())
		{
			// Listeners and labels for the VK buttons are set only when VK is supported, because
			// these views come only from the VK layout.
			vkGroupButton.setOnClickListener(this);
			((Button) root.findViewById(R.id.btn_vk_friends)).setOnClickListener(this);
			((Button) root.findViewById(R.id.btn_vk_exit)).setOnClickListener(this);
			
			((Button) root.findViewById(R.id.btn_vk_friends)).setText(Lang.text("bosswall.btn.friends"));
			((Button) root.findViewById(R.id.btn_vk_exit)).setText(Lang.text("logout"));
		}
		((Button) root.findViewById(R.id.dialog_settings_button_ok)).setOnClickListener(this);
		((ImageView) root.findViewById(R.id.sound_tumbler)).setOnClickListener(this);
		((ImageView) root.findViewById(R.id.music_tumbler)).setOnClickListener(this);
	}
	
	
	private void onSound(){
		SoundManager.setSoundOn(!SoundManager.isSoundOn());
		
		// Bit value 2 is set while sound is off and cleared while it is on; for example,
		// adjustments 0 becomes 2 when sound is turned off.
		UserStorage.adjustments = SoundManager.isSoundOn() ? UserStorage.adjustments & ~2 : UserStorage.adjustments | 2;
		adjustmentsChanged = true;
		if(SoundManager.isSoundOn())
			((ImageView)root.findViewById(R.id.sound_tumbler)).setBackgroundResource(R.drawable.tumbler_on);
		else
			((ImageView)root.findViewById(R.id.sound_tumbler)).setBackgroundResource(R.drawable.tumbler_off);
	}

	private void onMusic(){
		// Set from the state before the toggle: 0 when music is being turned on and 2 when it is
		// being turned off.
		SoundManager.stopAppKostil=(byte) (!SoundManager.isMusicOn() ? 0 : 2);
		SoundManager.setMusicOn(!SoundManager.isMusicOn());
		// Bit value 1 is set while music is off and cleared while it is on, for example 3 becomes
		// 2 when music is turned on.
		UserStorage.adjustments = SoundManager.isMusicOn() ? UserStorage.adjustments & ~1 : UserStorage.adjustments | 1;
		adjustmentsChanged = true;
		if(SoundManager.isMusicOn())
			((ImageView)root.findViewById(R.id.music_tumbler)).setBackgroundResource(R.drawable.tumbler_on);
		else
			((ImageView)root.findViewById(R.id.music_tumbler)).setBackgroundResource(R.drawable.tumbler_off);
	}
	
	/**
	 * Sends the whole adjustments value under the key "adjustments".
	 */
	private void saveUserAdjustments(){
		ContentValues map = new ContentValues();
		map.put("adjustments", Integer.valueOf(UserStorage.adjustments));
		User.user_save(map);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.sound_tumbler:
			onSound();
			break;
		case R.id.music_tumbler:
			onMusic();
			break;
		case R.id.bttn_close:
		case R.id.dialog_settings_button_ok:
			cancel();
			break;
		case R.id.btn_vk_group:
			if (VKManager.get().isLoggedIn())
			{
				// inGroup stays false until updateGroup is called, so before that a click tries
				// enterToGroup.
				if (inGroup) VKManager.get().openGroupInBrowser();
				else VKManager.get().enterToGroup(this);
			}
			else VKManager.get().login(new VKManager.VKLoginListener() {
				@Override public void onSuccess(String id) {
					initContentLoggedInVK();
				}
				@Override public void onFailure() {}
			});
			break;
		case R.id.btn_vk_friends:
			// dismiss() does not run the cancel listener, so tumbler changes are saved here.
			if(adjustmentsChanged)
				saveUserAdjustments();
			dismiss();
			// The friends window is queued with the enqueue policy after this dialog is dismissed.
			VKFriendsInviteWindow w = new VKFriendsInviteWindow(LiquidStorage.getActivity());
			DialogManager.getInstance().showDialog(w, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
			break;
		case R.id.btn_vk_exit:
			VKManager.get().logout();
			initContentNotLoggedInVK();
			break;
			default: break;
		}
		
	}
	
	/**
	 * Hides the user info, friends and logout buttons and makes the group button a login button.
	 */
	private void initContentNotLoggedInVK()
	{
		findViewById(R.id.vk_user_info).setVisibility(View.GONE);
		findViewById(R.id.btn_vk_friends).setVisibility(View.GONE);
		findViewById(R.id.btn_vk_exit).setVisibility(View.GONE);
		vkGroupButton.setVisibility(View.VISIBLE);
		vkGroupButton.setText(Lang.text("MBunker_enter_btn"));
	}
	
	private void initContentLoggedInVK()
	{
		findViewById(R.id.vk_user_info).setVisibility(View.VISIBLE);
		// The friends invite button is shown only to admins.
		if (UserStorage.isAdmin())
		{
			findViewById(R.id.btn_vk_friends).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.btn_vk_friends).setVisibility(View.GONE);	
		}
		findViewById(R.id.btn_vk_exit).setVisibility(View.VISIBLE);
		vkGroupButton.setText(Lang.text("group"));
		// Passes this window to VKManager to load the user's details and group membership.
		VKManager.get().getMe(this);
		VKManager.get().isInGroup(this);
	}

	/**
	 * Records group membership, which decides whether the group button opens the group or joins
	 * it.
	 */
	public void updateGroup(boolean inGroup)
	{
		this.inGroup = inGroup;
	}
}

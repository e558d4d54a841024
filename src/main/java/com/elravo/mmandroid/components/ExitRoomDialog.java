/*
 * Exit-confirmation dialog that also lets the user toggle sound and music. The constructor
 * inflates and scales the layout. initDialog fills in the texts and sets each tumbler image from
 * the current SoundManager state, and initListeners wires the clicks and the cancel listener. The
 * Stay button reports 0 and the Exit button reports 1 to the listener, then each calls cancel().
 * Cancelling runs cancelListener, which saves the adjustments only if a toggle changed and then
 * plays a sound. The toggles mirror their state into UserStorage.adjustments: bit 0x02 is set when
 * sound is off and bit 0x01 when music is off.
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
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;

public class ExitRoomDialog extends BaseWindow
{
	public static interface IOnExitRoomDialogListener
	{
		void onClose(int result);
	}
	
	private View root = null;
	/**
	 * Set by either toggle. It keeps a dialog that was opened and closed without changes from
	 * saving the user record.
	 */
	private boolean adjustmentsChanged = false;
	/**
	 * Receives 0 for Stay or 1 for Exit, before the dialog is cancelled.
	 */
	private IOnExitRoomDialogListener listener = null;
	
	public ExitRoomDialog(Context context, IOnExitRoomDialogListener listener)
	{
		super(context);
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = factory.inflate(R.layout.exit_room_dialog, null);
		setContentView(root);
		MiscFuncs.scaleAll(root);
		this.listener = listener;		
	}	
	
	/**
	 * Runs whenever the dialog is cancelled, which includes after both buttons, because they call
	 * cancel().
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
            if (adjustmentsChanged)
            {
            	saveUserAdjustments();
            }
            SoundManager.playFX("Music_Information_window");
		}
	};
	
	@Override
	protected void initDialog()
	{
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.exit_room_bkg), "gfx/drawable_resources/exit_room_bkg.jpg");
		
		setTextToTextView(R.id.message_text_title, root, Lang.text("ercw.header"), true);
		setTextToTextView(R.id.message_text_message, root, Lang.text("ercw.flavor"), true);
		
		setTextToTextView(R.id.exit_room_settings, root, Lang.text("gsw.settings"), true);
		setTextToTextView(R.id.exit_room_settings_sound, root, Lang.text("gsw.sound"), true);
		setTextToTextView(R.id.exit_room_settings_music, root, Lang.text("gsw.music"), true);		
		
		setTextToTextView(R.id.bttn_ok, root, Lang.text("ercw.stay"), false);
		setTextToTextView(R.id.bttn_cancel, root, Lang.text("ercw.exit"), false);
		
		// Each tumbler starts out showing the actual SoundManager state when the dialog opens.
		if (SoundManager.isSoundOn())
			((ImageView)root.findViewById(R.id.exit_room_sound_tumlr)).setBackgroundResource(R.drawable.tumbler_on);
		else 
			((ImageView)root.findViewById(R.id.exit_room_sound_tumlr)).setBackgroundResource(R.drawable.tumbler_off);
		
		if (SoundManager.isMusicOn())
			((ImageView)root.findViewById(R.id.exit_room_music_tumlr)).setBackgroundResource(R.drawable.tumbler_on);
		else 
			((ImageView)root.findViewById(R.id.exit_room_music_tumlr)).setBackgroundResource(R.drawable.tumbler_off);
	}	

	@Override
	protected void initListeners()
	{
		super.initListeners();
		// Without this listener, changes made through the toggles would never be saved when the
		// buttons cancel the dialog.
		setOnCancelListener(cancelListener);
		((Button)root.findViewById(R.id.bttn_ok)).setOnClickListener(this);
		((Button)root.findViewById(R.id.bttn_cancel)).setOnClickListener(this);
		((ImageView)root.findViewById(R.id.exit_room_sound_tumlr)).setOnClickListener(this);
		((ImageView)root.findViewById(R.id.exit_room_music_tumlr)).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View clickedView)
	{
		switch (clickedView.getId())
		{
		case R.id.bttn_ok:
			// The listener is called before cancel(), so it gets the result before the cancel
			// listener saves anything.
			listener.onClose(0);
			cancel();
			break;
		case R.id.bttn_cancel:
			listener.onClose(1);
			cancel();
			break;
		case R.id.exit_room_sound_tumlr:
			onSound();
			break;
		case R.id.exit_room_music_tumlr:
			onMusic();
			break;			
		default:
			break;
		}		
	}
	
	private void onSound()
	{
		SoundManager.setSoundOn(!SoundManager.isSoundOn());
		// Reads the state after the flip. Turning sound off sets bit 0x02 (for example, 0 becomes
		// 2), and turning it back on clears that bit.
		UserStorage.adjustments = SoundManager.isSoundOn() ? UserStorage.adjustments & ~(byte)0x02 : UserStorage.adjustments | (byte)0x02;
		adjustmentsChanged = true;
		if (SoundManager.isSoundOn())
			((ImageView)root.findViewById(R.id.exit_room_sound_tumlr)).setBackgroundResource(R.drawable.tumbler_on);
		else 
			((ImageView)root.findViewById(R.id.exit_room_sound_tumlr)).setBackgroundResource(R.drawable.tumbler_off);
	}
	
	private void onMusic()
	{
		// Computed from the state before the flip: 2 when music was on and is being turned off, 0
		// when it was off and is being turned on.
		SoundManager.stopAppKostil = (byte)(!SoundManager.isMusicOn() ? 0 : 2);
		SoundManager.setMusicOn(!SoundManager.isMusicOn());
		// Bit 0x01 mirrors music being off, in the same way that bit 0x02 mirrors sound being off.
		UserStorage.adjustments = SoundManager.isMusicOn() ? UserStorage.adjustments & ~(byte)0x01 : UserStorage.adjustments | (byte)0x01;
		adjustmentsChanged = true;
		if (SoundManager.isMusicOn())
			((ImageView)root.findViewById(R.id.exit_room_music_tumlr)).setBackgroundResource(R.drawable.tumbler_on);
		else 
			((ImageView)root.findViewById(R.id.exit_room_music_tumlr)).setBackgroundResource(R.drawable.tumbler_off);
	}
	
	private void saveUserAdjustments()
	{
		ContentValues map = new ContentValues();
		// Sends the whole adjustments value under the single key adjustments, so both toggle bits
		// are saved together.
		map.put("adjustments", UserStorage.adjustments);
		User.user_save(map);
	}
}

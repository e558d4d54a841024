/*
 * Dialog for entering a player name, either as a free first registration or as a paid rename
 * (MODE_PLAYER_NAME). initDialog falls back to MODE_ALL_NAMES when there is no saved social info
 * with a nonzero id, then fills the texts. OK builds new social info from the input and sends a
 * register request with this dialog as the HTTP callback. On success httpCallback saves the
 * returned uid, and namesChanged either charges for the rename or opens the avatar dialog, then
 * notifies the optional listener.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterDialog extends  BaseWindow implements IHTTPCallback {
	public static final int MODE_ALL_NAMES = 0;
	public static final int MODE_PLAYER_NAME = 1;

	private static final String NULL_AVATAR = "0";
	/**
	 * Real-money price of a rename: shown in rename mode, checked before the request and charged
	 * only after the server accepts the name.
	 */
	private static final int PRICE_CHANGE_NAME = 5;
	
	private int _mode = MODE_ALL_NAMES;
	private OnNamesChangeListener _listener = null;
	
	public RegisterDialog(Context context, HashMap<String,Object> param) {
		super(context, R.layout.dialog_register, false);
		MiscFuncs.scaleAll(view);
		// param must hold "mode" as an Integer; "listener" is optional.
		_mode = (Integer)param.get("mode");
		if (param.containsKey("listener"))
			_listener = (OnNamesChangeListener)param.get("listener");
	}
	
	@Override
	protected void initDialog() {
		UserSocialInfoData si = UserStorage.getSocialInfo();
		// Rename mode needs an existing nickname to prefill, so without a registered social id the
		// dialog acts as a first registration.
		if ( si == null || si.id == 0)
			_mode = MODE_ALL_NAMES;
		// Box title and text
		setTextToTextView( R.id.register_text_title, Lang.text("register.player_title"), true );
		setTextToTextView( R.id.register_text_info, Lang.text("register.player_description"), true );
		// Inputs and price label and info
		EditText ed;
		ed = (EditText)findViewById(R.id.register_input_player);
		ed.setTypeface(MapActivity.fgMediumCond);

		if (_mode == MODE_PLAYER_NAME) {
			ed.setText(si.nickname);
			ed.selectAll();
			setTextToTextView( R.id.register_text_price, String.valueOf(PRICE_CHANGE_NAME), true );
		} else {
			findViewById(R.id.register_image_price).setVisibility(View.GONE);
			setTextToTextView( R.id.register_text_price, Lang.text("register.price.free"), true );
		}
		setTextToTextView( R.id.register_text_player, Lang.text("register.input_player"), true );
		setTextToTextView( R.id.register_text_price_message, Lang.text("register.price"), true );
		// Buttons
		setTextToButton( R.id.bttn_ok, Lang.text("gsw.ok"), true );		
		setTextToButton( R.id.bttn_cancel, Lang.text("orw.closeBtn"), true );
	}
	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.bttn_cancel).setOnClickListener(this);
		findViewById(R.id.bttn_ok).setOnClickListener(this);
	}
	/**
	 * The avatar is taken from registered social info if there is one; otherwise
	 * UserStorage.avatar is used, or "0" when that is empty. Stats are copied from any saved info,
	 * else defaults with status 1. Returns null when the typed name equals the saved nickname; the
	 * new record has id 0, the name as both nickname and house name, and a freshly generated
	 * profession id.
	 */
	private UserSocialInfoData getNewSocialInfo() {
		UserSocialInfoData si = UserStorage.getSocialInfo();
		String uname = ((EditText)findViewById(R.id.register_input_player)).getText().toString();
		String avatar;
		if (si!=null && si.id != 0)
			avatar = si.avatar;
		else if ( UserStorage.avatar.length() == 0 )
			avatar = NULL_AVATAR;
		else 
			avatar = UserStorage.avatar;
		
		int 
			exp = 0,
			level = 0,
			totalMoney = 0,
			status = 1,
			rating = 0,
			friendliness = 0;

		if ( si != null ) {
			exp = si.exp;
			level = si.level;
			totalMoney = si.totalMoney;
			status = si.status;
			rating = si.rating;
			friendliness = si.friendliness;
		}
		// If user havent made any changes then return null
		if ( si!=null && si.nickname.equals(uname)  )
			return null;
		
		
		// Make new Struct
		return new UserSocialInfoData(0, uname, uname, avatar,exp,level,UserStorage.generateProfessionId(), totalMoney, status, rating, friendliness);
		
	}
	@Override
	public void onClick(View v) {
		// Any other click, or OK with an unchanged name, just closes the dialog.
		if (v == findViewById(R.id.bttn_ok)) {
			UserSocialInfoData si = getNewSocialInfo(); 
			if ( si != null ) {
				// Only renames are paid, so first registration skips the balance check.
				if ( UserStorage.getRealMoney() < PRICE_CHANGE_NAME && _mode == MODE_PLAYER_NAME )
				{
					
					DialogManager.getInstance().addNewLayer("registerNeedMoney");
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
					return ;
					
				}			
				NetworkProtocol.register(si.nickname,si.houseName,si.avatar,si.professionId,this);
				return ;
			}
		}
		dismiss();
	}
	/**
	 * The UI work is posted to the current activity's thread, while sendShortInfo runs right away
	 * on the calling thread.
	 */
	public void namesChanged() {
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( _mode == MODE_PLAYER_NAME ) {
					// Снять деньги с юзера
					if ( User.user_make_payment(2, -PRICE_CHANGE_NAME) ) {
						UserStorage.setRealMoney( UserStorage.getRealMoney() - PRICE_CHANGE_NAME );
						UserStorage.sendDevToDevItemPurchase("name_change", "name_change",  1, PRICE_CHANGE_NAME, 2);
					}
					else
						Log.e("RegisterDialog.httpCallback","Cant get money for name change");
				} else {
					HashMap<String,Object> options = new HashMap<String, Object>();
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_AVATAR, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
				 if (_listener!=null)
					 _listener.onNamesChanged();					
			}
		});
		UserInfoDumper	.sendShortInfo(true, false);
	}
	
	@Override
	public void httpCallback(HashMap<String, Object> response) 
	{
		RequestManager.RequestManagerImpl.get().hideDialog();
		Log.v("RegisterDialog.httpCallback","resp=" + response.toString());
		// On status OK, the uid from the JSON response becomes the new record's id. Any exception
		// while reading or saving falls through to the generic cannot-save message at the end.
		if ( response.get("status") == "OK" ) 
		{
			try 
			{
				RequestManager.RequestManagerImpl.get().hideDialog();
				JSONObject resp = (JSONObject)response.get("response");
				UserSocialInfoData si = getNewSocialInfo();
				si.id = resp.getInt("uid");
				
				// Запись в БД новой инфы о юзере
				if(	UserStorage.setSocialInfo(si) || User.user_save_social_id(si.id) )
				{
					namesChanged();
					dismiss();
				}	else {
					MessageBox.showMessage( Lang.text("register.cant_save_message") );
				}
				return ;
			} catch (Exception ex) {
				Log.e("RigisterDialog.httpCallback","error setting UserSocialInfo : " + ex.toString() );
			}
		} else {
			//Error
			MessageBox.showMessage( (String)response.get("textError") );
			return ;
		}
		// Error
		MessageBox.showMessage( Lang.text("register.cant_save_message") );
	}
	public interface OnNamesChangeListener {
		public void onNamesChanged();
	}

}

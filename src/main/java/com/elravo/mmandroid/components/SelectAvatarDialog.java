/*
 * Lets the player pick one of eight avatar slots and saves the choice. Each slot position maps to
 * a stored avatar id through avatarToIndex, and getAvatarPosition maps an id back to a slot.
 * initDialog highlights the saved avatar, and clicks on the slots move the highlight. On OK, a
 * player with social info sends the change to the server and applies it in httpCallback; otherwise
 * it is stored locally at once. Either way the avatar is saved, the listener is notified and an
 * avatar-change event is raised.
 */
package com.elravo.mmandroid.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.ui.widgets.AvatarItem;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class SelectAvatarDialog extends BaseWindow implements IHTTPCallback{
	
	public interface OnAvatarChangeListener{
		public void onAvatarChange(int avatarId);
	}
	/**
	 * View ids of the eight slots, indexed by position 0 to 7; onClick looks a clicked id up here
	 * with Arrays.binarySearch, which needs this array sorted ascending.
	 */
	private int avatarIds[]=new int[]{R.id.avatar_1, R.id.avatar_2, R.id.avatar_3, R.id.avatar_4, R.id.avatar_5, R.id.avatar_6, R.id.avatar_7, R.id.avatar_8};
	private OnAvatarChangeListener listener = null;
	
	private AvatarItem selected;
	
	/**
	 * Avatar id for each slot position, so position 0 holds avatar 6 and position 5 holds avatar
	 * 1.
	 */
	private int avatarToIndex[] = new int[]{6,5,8,7,3,1,2,4};
	/**
	 * Slot of the avatar saved before the dialog opened; -1 when there is none or it could not be
	 * parsed.
	 */
	private int oldAvatarPosition=-1;
	private int currentAvatarPosition=-1;
	/**
	 * Set when the player clicks the slot of the saved avatar, so OK still submits even though the
	 * position did not change.
	 */
	private boolean returnDefault=false;
	
	/**
	 * Constructor
	 * optional options["listener"] - OnAvatarChangeListener
	 * @param context
	 * @param options
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Deprecated
    public SelectAvatarDialog(Context context, HashMap<String,Object> options) {
        // The options map must not be null, because containsKey is called on it below.
        super(context, R.layout.dialog_avatar_select, false);
        LoaderImageView.loadDownloadableBitmapToUi((ImageView)this.findViewById(R.id.avatar_selection_bkg), "gfx/drawable_resources/select_avatar_bg.jpg");
        MiscFuncs.scaleAll(view);
        // On a 552-pixel-high screen the content is shrunk to 95% and pulled up by 10 pixels.
        if(LiquidStorage.SCR_HEIGHT == 552){
        	this.findViewById(R.id.content).setScaleX(0.95f);
        	this.findViewById(R.id.content).setScaleY(0.95f);
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((RelativeLayout)this.findViewById(R.id.content)).getLayoutParams();
        	lp.topMargin = -10;
        	this.findViewById(R.id.content).setLayoutParams(lp);
        }
        if(options.containsKey("listener"))
        	listener = (OnAvatarChangeListener)options.get("listener");
        
    }
	@Override
	protected void initDialog(){
		super.initDialog();
		setTextToTextView(R.id.avatar_text_title, Lang.text("avatar.title"), true);
		setTextToTextView(R.id.bttn_ok, Lang.text("avatar.ok"), true);
		
    	String avatar = UserStorage.avatar;
    	
    	if(UserStorage.getSocialInfo()!=null){
	    	String userAva = UserStorage.getSocialInfo().avatar;
	    	// A non-numeric avatar throws in parseInt and is ignored, leaving oldAvatarPosition at
	    	// -1; an id missing from avatarToIndex also gives -1.
	    	if(userAva!=null && userAva.length()!=0){
	    		try{
	    			oldAvatarPosition = getAvatarPosition(Integer.parseInt(userAva));
	    		}catch(Exception e){
	    			
	    		}
	    	}
    	}else{
    		oldAvatarPosition = -1;
    	}
    	currentAvatarPosition = oldAvatarPosition;
    	// With setDefault true, the saved slot shows the default image and its avatarToIndex entry
    	// becomes -1, so confirming that slot again submits -1.
    	setSelection(oldAvatarPosition, true);
	}
	
	/**
	 * Linear search for the slot holding avatarId: id 6 gives 0, id 4 gives 7, and an unknown id
	 * gives -1.
	 */
	public int getAvatarPosition(int avatarId){
		for(int i=0;i < avatarToIndex.length;i++){
			if(avatarToIndex[i]==avatarId)
				return i;
		}
		return -1;
	}
	
	/**
	 * currentAvatarPosition is stored even when out of range. Out-of-range positions, such as -1,
	 * only skip the highlight change.
	 */
	private void setSelection(int position, boolean setDefault){
		currentAvatarPosition = position;
		// Positions outside 0 to 7 change only currentAvatarPosition and leave the highlight as it
		// was.
		if(position<0 || position>7)
			return;
		// Clears the previous highlight so that only one slot is marked selected.
		if(selected!=null)
			selected.setSelected(false);
		selected = (AvatarItem) this.findViewById(avatarIds[position]);
		if(setDefault){
			avatarToIndex[position] = -1;
			selected.setImageResource(R.drawable.avatar_default);
		}
		selected.setSelected(true);
	}
	
	@Override
	protected void initListeners(){
		super.initListeners();
		this.findViewById(R.id.bttn_ok).setOnClickListener(this);
		for(int resId : avatarIds){
			this.findViewById(resId).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = v.getId();
		if(viewId == R.id.bttn_ok){
			if(currentAvatarPosition!=oldAvatarPosition || returnDefault){
				// Reads the avatar id for the chosen slot; after a return to the saved slot this
				// is the -1 written by setSelection.
				final int avatarIdx = avatarToIndex[currentAvatarPosition];
				UserSocialInfoData si = UserStorage.getSocialInfo();
				if(si!=null && !returnDefault){
					String name = si.nickname;
					String house = si.houseName;
					int gameJob = UserStorage.getProfessionId();
					// the dialog is dismissed in httpCallback once the server accepts the change
					NetworkProtocol.register(name, house, String.valueOf(avatarIdx), gameJob, this);
					return;
				}else{
					// Without social info, or when returning to the saved slot, the avatar is
					// stored locally and the dialog closes without a server call.
					UserStorage.setAvatar(avatarIdx);
					if(listener!=null){
						listener.onAvatarChange(avatarIdx);
						
					}
					dispatchEventChangAvatar();
				}
			}
			// Reached also when nothing changed, so OK simply closes the dialog.
			dismiss();
		}else{
			// A clicked slot id is turned into its position, and a click on the saved slot turns
			// on returnDefault.
			int id = Arrays.binarySearch(avatarIds, viewId);
			returnDefault = (oldAvatarPosition == id);
			setSelection(id, false);
		}
	}
	@Override
	public void httpCallback(HashMap<String, Object> response) {
		// Hides the request progress dialog before the response is handled.
		RequestManager.RequestManagerImpl.get().hideDialog();
		if(response.get("status").equals("OK")){
            try{
            	JSONObject resp = (JSONObject)response.get("response");
                // An OK status without a JSON body counts as a failure and shows the save error
                // message, leaving the dialog open.
                if(resp==null){
                    throw new Exception("Bad JSON response");
                }
                final int avatarIdx = avatarToIndex[currentAvatarPosition];
    			UserStorage.setAvatar(avatarIdx);
    			if(listener!=null){
					// The listener is posted to the current activity's UI thread, unlike the
					// direct call in onClick.
					LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAvatarChange(avatarIdx);
						}
					});						
				}
    			dispatchEventChangAvatar();
                dismiss();
            } catch (Exception ex) {
                Log.e("RigisterDialog.httpCallback", "error setting UserSocialInfo : " + ex.toString());
                MessageBox.showMessage(Lang.text("avatar.cant_save_message"));
            }
		}else{
			// On a failed status the server's error text is shown and the dialog stays open, so
			// the player can try again.
			MessageBox.showMessage((String)response.get("textError"));
		}
	}
	
	private void dispatchEventChangAvatar(){
		// Posts the AVATAR_CHANGE event to the UI thread and then sends a short user-info update.
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameEvents.dispatchEvent(GameEvents.Events.AVATAR_CHANGE);
			}
		});
		UserInfoDumper.sendShortInfo(true,false);
	}
	
	/**
	 * Players with no social info or a zero id get the register dialog in mode 0, with the
	 * listener passed along; all others get the avatar dialog with the given options.
	 */
	static public void tryShow(HashMap<String, Object> dialogOptions){
		DialogManager dm = DialogManager.getInstance();
		UserSocialInfoData si = UserStorage.getSocialInfo();
		if(si==null || si.id==0){
			HashMap<String, Object> registerOptions = new HashMap<String, Object>();
			registerOptions.put("mode", 0);
			if(dialogOptions.containsKey("listener")){
				registerOptions.put("listener", dialogOptions.get("listener"));
			}
			dm.showDialog(DialogManager.DIALOG_REGISTER, registerOptions, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}else{
			dm.showDialog(DialogManager.DIALOG_AVATAR, dialogOptions, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}
}

/*
 * An amulet-style window that tells the player more friends are needed and offers a single invite
 * button. Invite opens the friends dialog directly when the user has social info with a non-zero
 * id. Otherwise it opens the register dialog in mode 1, with a listener that opens the friends
 * dialog once the names change. The window dismisses itself after either path.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class NeedMoreFriendsWindow extends AmuletWindow implements View.OnClickListener {

	public NeedMoreFriendsWindow(Context context, String contentDesr) {
		super(context);
		
		mBlueButton.setVisibility(View.GONE);
		
		// The raw ints are pixels, so the red button keeps this size whatever the screen density.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, 30);
		mRedButton.setLayoutParams(lp);
		mRedButton.setText(Lang.text("mfw.invite"));
		mRedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UserSocialInfoData socialInfo = UserStorage.getSocialInfo();
				// Missing social info and an id of 0 are both treated as not registered.
				if(socialInfo!=null&&socialInfo.id!=0) {
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				} else {
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("mode", 1);
					options.put("listener", new RegisterDialog.OnNamesChangeListener() {
						
						@Override
						public void onNamesChanged() {
							DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIENDS, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
						}
					});
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
				// The register or friends dialog is requested before this window closes, so the
				// click leads straight on to it.
				NeedMoreFriendsWindow.this.dismiss();
			}
		});
		
		// Reuses the unlock_text layout, hiding its price row and showing the caller's description
		// instead.
		View layout = setContent(R.layout.unlock_text);
		((LinearLayout)layout.findViewById(R.id.unlock_text_price_layout)).setVisibility(View.GONE);
		((TextView)layout.findViewById(R.id.unlock_text)).setText(contentDesr);
		
		setTitle(Lang.text("biw.needFriends.title"));
		
		setImage("gfx/images/data/npc/Quests_Avatar_Katarina.png");
	}

}

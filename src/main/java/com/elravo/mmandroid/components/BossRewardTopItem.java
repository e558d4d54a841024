/*
 * Builds one row of a boss reward ranking: the player's name, damage dealt, avatar, a cup for the
 * top three places and a downloaded reward image. The setters return the row, so a caller can
 * chain init, setAva and setPosition in one expression. A tap on the blacklist button opens a
 * confirmation dialog. Confirming sends a blacklist request for the id given to setUserId, and the
 * server reply decides whether the button is hidden and which message is shown. setMeSate marks
 * the row as the viewing player's own and removes the button.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.ServerConstans;
import com.elravo.mmandroid.social.ConfirmWindow;

import java.util.HashMap;

public class BossRewardTopItem extends FrameLayout implements View.OnClickListener {
	 @Override
	public void onClick(View view) {
		// Only the blacklist button is registered with this listener, so no other view reaches
		// this branch.
		if(view == blackListAdd) {
			DialogManager.showConfirmDialog("soc_timecheatMessageTitle", 
					String.format(Lang.text("wallboss.blacklist.add.descr"), name.getText()), 
					"Quests_Avatar_Katarina.png",
					 new ConfirmWindow.OnConfirmListener() {						
						// Declining is a no-op, so nothing is sent.
						@Override
						public void onRedButtonClick() {
						}
						@Override
						public void onBlueButtonClick() {
							// Confirming is the only path that sends the blacklist request.
							addBlacklist();
						}
					});
		}
	}

	private TextView name;
	 private TextView you;
	 private ImageView ava;
	 private TextView damage;
	 private TextView damageValue;
	 private TextView reward;
	 private ImageView rewardArtefact;
	 private ImageView topCup;
	 private View blackListAdd;
	 /**
	  * Target of the blacklist request; it stays 0 until setUserId is called, so the row needs its
	  * id before the button can be confirmed.
	  */
	 private int userId;
	 public BossRewardTopItem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the attributes on the layout's root that describe its placement in a
		// parent are not applied; addView then gives the inflated view default FrameLayout
		// parameters.
		View v = inflater.inflate(R.layout.top_boss_item, null);
		this.addView(v);
		
		rewardArtefact 	=(ImageView)findViewById(R.id.boss_reward_image_artifact);	
		topCup			=(ImageView)findViewById(R.id.top_image_cup);
		ava 			=(ImageView)findViewById(R.id.top_image_ava);
		
		name 			=(TextView)findViewById(R.id.top_text_name);
		 you 			=(TextView)findViewById(R.id.top_text_you);
		 damage			=(TextView)findViewById(R.id.top_label_damage);
		 damageValue 	=(TextView)findViewById(R.id.top_text_damage);
		 reward 		=(TextView)findViewById(R.id.text_reward);
		 blackListAdd =	findViewById(R.id.black_list_add_btn);
		 // Registering this row as the listener routes button taps to onClick.
		 blackListAdd.setOnClickListener(this);
		 
		 name.setTypeface(MapActivity.fgDemiCond);
		 you.setTypeface(MapActivity.fgDemiCond);
		 damage.setTypeface(MapActivity.fgMediumCond);
		 damageValue.setTypeface(MapActivity.fgDemiCond);
		 reward.setTypeface(MapActivity.fgMediumCond);
		 
	 }

	public final BossRewardTopItem setPosition(int position){
		// Example: 1 shows cup_1, 2 shows cup_2 and 3 shows cup_3. Any other value of 3 or less, 0
		// included, also gets cup_3. Above 3 the cup view is left as the layout defines it.
		if(position <= 3){
			topCup.setVisibility(VISIBLE);
			topCup.setImageResource(position == 1?R.drawable.cup_1:(position == 2?R.drawable.cup_2:R.drawable.cup_3));
		}
		return this;
	 }
	 public final BossRewardTopItem setAva(int avatarId){
		 ava.setImageResource(UserSocialInfoData.getAvatarResourceId(avatarId));
		 return this;
	 }
	 public final BossRewardTopItem init(String user,int impactBoss,String downloudableRewardImage){
		 
		 damage.setText(Lang.text("bossTop3WndH.losses_txt"));
		 damageValue.setText(Integer.toString(impactBoss));
		 reward.setText(Lang.text("bossTop3Wnd.prize_txt"));
		 you.setText(Lang.text(""));
		 name.setText(user);
		 
		 // The "you" label is hidden for every row and setMeSate shows it again, so setMeSate must
		 // run after init or this line undoes it.
		 you.setVisibility(GONE);
		 
		 // The reward image is loaded from the given file path into the row's artefact view.
		 LoaderImageView.LoaderImageViewToExist(rewardArtefact, downloudableRewardImage);
		 
		 return this;
	 }
	 public final void setMeSate(){
		 you.setVisibility(VISIBLE);
		 blackListAdd.setVisibility(GONE);
	 }
	 
	public void setUserId(int userId) {
		this.userId = userId;
	}
	private void addBlacklist() {
		NetworkProtocol.blackListAdd(userId,
				new IHTTPCallback() {
					public void httpCallback(HashMap<String, Object> args) {
						// The progress dialog is hidden before any branch, so every reply, error
						// or success, dismisses it.
						RequestManager.RequestManagerImpl.get().hideDialog();
						if(args.get("status").equals("error")) {
							Log.w("blackListAdd", "Bad response status: " + args.toString());
							Integer error = (Integer) args.get("error");
							if(error != null) {
								// The target is a friend: the button is hidden and the player is
								// shown the "blackfriend" text.
								if(error == ServerConstans.E_SRV_ADD_FRIEND_TO_BLACKLIST) {
									hideBlackListAddButton();
									MessageBox.showMessage(Lang.text("blackfriend"));
								} else if(error == ServerConstans.E_SRV_BADUSER_ALREADY_ADDED) {
									hideBlackListAddButton();
								} else {
									// Any other code shows the server's text with the numeric code
									// appended.
									MessageBox.showMessage((String) args.get("textError") + " error=" + error);
								}
							} else {
								MessageBox.showMessage((String) args.get("textError"));
							}
							// Returning here keeps the success message and its button hiding from
							// running after an error.
							return;
						}
						hideBlackListAddButton();
						MessageBox.showMessage(Lang.text("wallboss.blacklist.add.ok"), Lang.text("soc_timecheatMessageTitle"));
					}
				});
	}

	private void hideBlackListAddButton() {
		// Posting to the main looper makes the visibility change run on the UI thread, whichever
		// thread delivers the HTTP callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				blackListAdd.setVisibility(GONE);
			}
		});
	}
}

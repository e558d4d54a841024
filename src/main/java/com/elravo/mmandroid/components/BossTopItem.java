/*
 * Shows one participant of a boss fight as a ranked row, built through the XML constructor so it
 * can sit in a layout file. initData stores the participant and rank, then calls update, which
 * redraws name, avatar, hit count, cup, background and button visibility. Only first place shows a
 * loot button, which opens the item info dialog for the boss's loot. The blacklist button, shown
 * for everyone but the current user, asks for confirmation and then sends a blacklist request
 * whose reply decides whether the button is hidden.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserBossPartnerData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.ServerConstans;
import com.elravo.mmandroid.social.ConfirmWindow;

import java.util.HashMap;

public class BossTopItem extends FrameLayout  implements View.OnClickListener {
	
	public BossTopItem(Context context , AttributeSet attrs){
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this row as root attaches the layout directly to it.
		inflater.inflate(R.layout.boss_top_item, this);	
		bkg 			= findViewById(R.id.boss_top_bkg);
		ava 			= (ImageView)	findViewById(R.id.boss_top_avatar);
		name 			= (TextView)	findViewById(R.id.boss_top_name);
		damage 			= (TextView)	findViewById(R.id.boss_top_damage);
		damageCount 	= (TextView)	findViewById(R.id.boss_top_damage_count);
		cup				= 				findViewById(R.id.boss_top_cup);
		loot			= 				findViewById(R.id.boss_top_loot);
		blackListAdd	=				findViewById(R.id.black_list_add_btn);
		// preInit uses the views found above, so it must come after them.
		preInit();
	}
	public void initData(UserBossPartnerData data, int pos) {
		partnerData = data;
		position = pos;
		update();
	}
	public void update() {
		// Until initData supplies a participant, update does nothing.
		if (partnerData == null) {return;}
		ava.setImageResource(UserSocialInfoData.getAvatarResourceId(partnerData.userAvatar));
		name.setText(partnerData.userName);
		damageCount.setText(Integer.toString(partnerData.hits));

		// Visibility is reset on every update so a row whose rank changes drops the old rank's
		// state. Example: a row redrawn from rank 1 to rank 5 ends with both cup and loot hidden.
		cup.setVisibility(View.VISIBLE);
		loot.setVisibility(View.GONE);
		
		// Ranks 1 to 3 set a matching cup and background; beyond 3 the cup is hidden and the
		// background is left unchanged.
		if (position == 1) {
			cup.setBackgroundResource(R.drawable.cup_1);
			bkg.setBackgroundResource(R.drawable.boss_top_item_bg_1);
			loot.setVisibility(View.VISIBLE);
		} else if (position == 2) {
			cup.setBackgroundResource(R.drawable.cup_2);
			bkg.setBackgroundResource(R.drawable.boss_top_item_bg_2);
		} else if (position == 3) {
			cup.setBackgroundResource(R.drawable.cup_3);
			bkg.setBackgroundResource(R.drawable.boss_top_item_bg_3);
		} else {
			cup.setVisibility(View.GONE);
		}
		
		// Users cannot blacklist themselves, so the button shows only on other players' rows.
		if(partnerData.userId != UserStorage.socialInfoId) {
			blackListAdd.setVisibility(View.VISIBLE);
		} else {
			blackListAdd.setVisibility(View.GONE);
		}
	}
	private void preInit() {
		name.setTypeface(MapActivity.fgMediumCond);
		damage.setTypeface(MapActivity.fgMediumCond);
		damageCount.setTypeface(MapActivity.fgDemiCond);
		damage.setText(Lang.text("bossTop3WndH.losses_txt"));
		loot.setOnClickListener(this);
		blackListAdd.setOnClickListener(this);
	}
	public void onClick(View v) {
		if (v == loot) {
			// The loot is looked up by the boss type id, and if no artikul comes back nothing
			// opens.
			final ArtikulData art = BossUtils.getLootArtikul(partnerData.tbossId);
			if (art != null)
			{
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("artikul", art);
				params.put("listener", null);
				params.put("goto_collection", true);
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		}
		// A separate check from the loot branch; each click matches at most one of the two views.
		if(v == blackListAdd) {
			DialogManager.showConfirmDialog("soc_timecheatMessageTitle", 
					String.format(Lang.text("wallboss.blacklist.add.descr"), partnerData.userName), 
					"Quests_Avatar_Katarina.png",
					 new ConfirmWindow.OnConfirmListener() {						
						// Declining is a no-op, so nothing is sent.
						@Override
						public void onRedButtonClick() {
						}
						@Override
						public void onBlueButtonClick() {
							addBlacklist();
						}
					});
		}
	}
	private void addBlacklist() {
		// partnerData.userId is read when confirm is pressed, so the row must hold data by then.
		NetworkProtocol.blackListAdd(partnerData.userId,
				new IHTTPCallback() {
					public void httpCallback(HashMap<String, Object> args) {
						// The progress dialog is hidden first, so every reply dismisses it.
						RequestManager.RequestManagerImpl.get().hideDialog();
						if(args.get("status").equals("error")) {
							Log.w("blackListAdd", "Bad response status: " + args.toString());
							Integer error = (Integer) args.get("error");
							if(error != null) {
								// The target is a friend: the button is hidden and the
								// "blackfriend" text is shown.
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

	private View		bkg;
	private ImageView 	ava;
	private TextView 	name;
	private TextView 	damage;
	private TextView 	damageCount;
	private View 		cup;
	private View		loot;
	private View		blackListAdd;

	/**
	 * Rank from initData, counted from 1.
	 */
	private int position;
	private UserBossPartnerData partnerData;
}

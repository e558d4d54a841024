/*
 * Displays one social contact as a list row and turns taps on it into listener calls or dialogs.
 * The constructor inflates the layout and registers the row as click handler for its buttons.
 * setData then stores the record and redraws in two passes: initData fills avatar, badges, name,
 * level and reputation, and initButtonsData picks which buttons show and what they say for the
 * given tab. onClick forwards most button taps to OnButtonsClickListener with the record's id, so
 * setData must run before the row can be tapped.
 */
package com.elravo.mmandroid.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.commands.serverlogic.Reputation;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.dataex.ReputationData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.utils.MiscFuncs;

public class SocialFriendItem  extends FrameLayout implements View.OnClickListener {
	
	/**
	 * May be null; every forward in onClick checks it first, so a row without a listener still
	 * shows dialogs but reports nothing.
	 */
	private OnButtonsClickListener listener;
	
	private Button blueButton;
	private Button redButton;
	private Button greenButton;
	private Button deleteButton;
	private TextView waitText;
	private View greenButtonHolder;
	private ImageView visitBadge;
	private ImageView pillow;
	private View avatar;
	

	/**
	 * Replaced on every setData, so a reused row always acts on the latest record it was given.
	 */
	private UserSocialInfoData userSocInfoData;

	public SocialFriendItem(Context context, OnButtonsClickListener listener) {
		super(context);
		this.listener = listener;
		init();
	}

	private void init() {
		initLayout();
		initListener();
	}

	private void initLayout() {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true for attachToRoot adds the layout's children directly under this
		// FrameLayout, which is why findViewById on this row finds them.
		mInflater.inflate(R.layout.social_friend_item, this, true);
		
		blueButton = (Button) findViewById(R.id.social_item_button_blue);
		redButton = (Button) findViewById(R.id.social_item_button_red);
		greenButton = (Button) findViewById(R.id.social_item_button_green);
		deleteButton = (Button) findViewById(R.id.social_item_delete_friend);
		waitText = (TextView) findViewById(R.id.social_item_wait_text);
		greenButtonHolder = findViewById(R.id.green_button_holder);
		visitBadge = (ImageView) findViewById(R.id.social_item_status);
		pillow = (ImageView) findViewById(R.id.pillow);
		avatar = findViewById(R.id.avatar_frame);
		
		blueButton.setTypeface(MapActivity.fgMediumCond);
		redButton.setTypeface(MapActivity.fgMediumCond);
		greenButton.setTypeface(MapActivity.fgMediumCond);
		waitText.setTypeface(MapActivity.fgMediumCond);
	}

	/**
	 * Badge, pillow and avatar click are reset first so a reused row does not keep them from an
	 * earlier record; with a null record only this reset happens.
	 */
	private void initData(int tab_number) {
		
		visitBadge.setVisibility(View.INVISIBLE);
		pillow.setVisibility(View.INVISIBLE);
		avatar.setOnClickListener(null);
		
		if(userSocInfoData!=null) {
			
			// Only tab 1 tells friends apart by isActive: an active friend may get the visit
			// badge, an inactive one gets the pillow and a tappable avatar.
			if (tab_number == 1) {
				if (userSocInfoData.isActive()) {
					
					// Integer division by 60, 60 and 24 turns both times into whole day numbers;
					// e.g. 172800 and 100000 give days 2 and 1, so the badge shows, while two
					// times falling on the same day never show it.
					long timeOfLastVisit = userSocInfoData.lastVisitTime;
					// show the badge when the last visit was on an earlier day
					if (MiscFuncs.getSystemTime() / 60 / 60 / 24 > timeOfLastVisit / 60 / 60 / 24) {
						visitBadge.setVisibility(View.VISIBLE);
						visitBadge.setImageResource(Lang.code == 1 ? R.drawable.visit_badge_rus : R.drawable.visit_badge);
					}
				}
				else {
					pillow.setVisibility(View.VISIBLE);
					
					avatar.setOnClickListener(this);
				}
			}
			
			// The row shows the id of the reputation entry looked up from the rating, not the raw
			// rating, and a level computed from exp.
			ReputationData rep = Reputation.reputation_by_val(userSocInfoData.rating);

			int level = LevelData.levelOnExp(userSocInfoData.exp);
			((ImageView) findViewById(R.id.avatar)).setImageResource(userSocInfoData.avatarResourceId());
			MiscFuncs.setTextToTextView(R.id.social_item_name, this, userSocInfoData.nickname, true);
			MiscFuncs.setTextToTextView(R.id.social_item_level, this, Integer.toString(level), true );
			MiscFuncs.setTextToTextView(R.id.social_item_repa, this, Integer.toString(rep.id), true);
			
			// Cleared on every bind; initButtonsData gives the blue button text again only for tab
			// 2 with status 3.
			Button blueBtn = (Button) findViewById(R.id.social_item_button_blue);
			blueBtn.setText("");
		}
		
	}

	/**
	 * The green button and its holder are reset first because an earlier record may have disabled
	 * them. Tab 3, and tab 2 with a status other than 2 or 3, change nothing further, so the other
	 * buttons keep the state set by the previous bind.
	 */
	private void initButtonsData(int currentTab) {
		greenButtonHolder.setOnClickListener(null);
		greenButton.setEnabled(true);
		greenButton.setClickable(true);
		switch(currentTab) {
		// The red button is reused here, restyled with the blue drawable, to offer friendship;
		// blue and delete are hidden.
		case 0:
			blueButton.setVisibility(View.INVISIBLE);
			redButton.setVisibility(View.VISIBLE);
			
			redButton.setText(Lang.text("soc.btn.friendship"));
			redButton.setBackgroundResource(R.drawable.btn_blue);
			redButton.setPadding(0, 0, 0, 5);
			
			greenButton.setText(Lang.text("soc.btn.guest"));
			deleteButton.setVisibility(View.INVISIBLE);
			waitText.setVisibility(View.GONE);

			break;
		// Tabs 1 and 2 read the record without a null check, so setData must pass a record for
		// them.
		case 1:
			blueButton.setVisibility(View.INVISIBLE);
			redButton.setVisibility(View.VISIBLE);
			
			greenButton.setText(Lang.text("soc.btn.guest")); // for the case when this button hasn't visit logic
			
			// A sleeping friend loses the red button and the green one becomes a wake-up button;
			// the holder's listener only matters once the button is disabled.
			if (!userSocInfoData.isActive()) {
				redButton.setVisibility(View.INVISIBLE);
				
				greenButton.setText(Lang.text("wall.publishBtn.wakeUp"));
				greenButtonHolder.setOnClickListener(this);
				
				// Making the button both disabled and non-clickable lets taps fall through to the
				// holder, whose click shows the already-woken message.
				if(userSocInfoData.isAttemptedToWokeUp()){
					greenButton.setEnabled(false);
					greenButton.setClickable(false);
				}
			}
			
			redButton.setText(Lang.text("soc.btn.present"));
			redButton.setBackgroundResource(R.drawable.btn_orange_sg);
			redButton.setPadding(0, 0, 0, 5);

			deleteButton.setVisibility(View.VISIBLE);
			waitText.setVisibility(View.GONE);
			
			break;
		case 2:
			// Status 3 offers accept and reject; status 2 hides both and shows the waiting text
			// instead.
			if(userSocInfoData.status == 3) {
				blueButton.setVisibility(View.VISIBLE);
				redButton.setVisibility(View.VISIBLE);
				
				blueButton.setText(Lang.text("soc.btn.accept"));
				redButton.setText(Lang.text("soc.btn.reject"));
				redButton.setBackgroundResource(R.drawable.btn_red);
				redButton.setPadding(0, 0, 0, 5);

				greenButton.setText(Lang.text("soc.btn.guest"));
				deleteButton.setVisibility(View.VISIBLE);
				waitText.setVisibility(View.GONE);
			} else if(userSocInfoData.status == 2) {
				blueButton.setVisibility(View.INVISIBLE);
				redButton.setVisibility(View.INVISIBLE);
				
				waitText.setVisibility(View.VISIBLE);
				waitText.setText(Lang.text("soc.wait"));
				
				greenButton.setText(Lang.text("soc.btn.guest"));
				deleteButton.setVisibility(View.VISIBLE);
			}
			
			break;
		case 3:
			
			break;
		}
	}
	
	/**
	 * The avatar and green holder are not wired here; initData and initButtonsData attach or clear
	 * their listeners on each bind.
	 */
	private void initListener() {
		blueButton.setOnClickListener(this);
		redButton.setOnClickListener(this);
		greenButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		findViewById(R.id.social_item_delete_friend_container).setOnClickListener(this);
	}

	/**
	 * The cast needs data to be a UserSocialInfoData or null; initData runs before
	 * initButtonsData.
	 */
	public void setData(int position, int tab_number, Object data) {
		userSocInfoData = (UserSocialInfoData) data;
		initData(tab_number);
		initButtonsData(tab_number);
	}

	/**
	 * Each method receives the record's id; this row ignores the returned boolean.
	 */
	public interface OnButtonsClickListener {
		
		public boolean onBlueButtonClick(int id);
		
		public boolean onRedButtonClick(int id);
		
		public boolean onGreenButtonClick(int id);
		
		public boolean onDeleteButtonClick(int id);	
	}
	
	public void onClick(View v) {
		
		// The builder is made on every tap but shown only for the avatar and holder cases; the
		// cast requires the row's context to be an Activity.
		MessageBox.Builder builder = new MessageBox.Builder((Activity)getContext());
		builder.setMessageColor(R.color.black);
		
		switch (v.getId()) {
		case R.id.social_item_button_blue:
			if(listener != null)
				listener.onBlueButtonClick(userSocInfoData.id);
			break;
		case R.id.social_item_button_red:
			if(listener != null)
				listener.onRedButtonClick(userSocInfoData.id);
			break;
		case R.id.social_item_delete_friend:
		// Both the delete button and its container ask for confirmation; only the confirm window's
		// blue choice forwards the delete, the red one does nothing.
		case R.id.social_item_delete_friend_container:
			DialogManager.showConfirmDialog(new ConfirmWindow.OnConfirmListener() {
				@Override
				public void onRedButtonClick() {
				}
				@Override
				public void onBlueButtonClick() {
					if(listener != null)
						listener.onDeleteButtonClick(userSocInfoData.id);
				}
			});
			break;
		// Reachable only for an inactive friend on tab 1, the only case in which initData gives
		// the avatar a listener.
		case R.id.avatar_frame:
			builder.setTitle(Lang.text("friend.sleeps.title"));
			builder.setMessage(Lang.text("friend.wakeup.description"));
			builder.show();
			break;
		case R.id.green_button_holder:
			builder.setTitle(Lang.text("friend.wakeup.title"));
			builder.setMessage(Lang.text("friend.wakeup.already.wokeup"));
			builder.show();
			break;
		case R.id.social_item_button_green:
			if(listener != null)
				listener.onGreenButtonClick(userSocInfoData.id);
			break;
		}
	}

}

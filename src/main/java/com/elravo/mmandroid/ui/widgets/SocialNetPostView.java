/*
 * Panel that lets the user choose which social networks (Facebook, Twitter, VK) receive a post,
 * built from a layout named by a styleable attribute. Each init method prepares a SocialPost and
 * passes it, with this view, to a SocialNetPost, which then drives the view through the SocialView
 * callbacks. setupWidgets binds the widgets. The set...ButtonState calls show or hide a network's
 * icon and checkbox by authorization, and the set...Checked calls keep each checkbox and its label
 * in step. Button taps and tryPost report back through the listener given to setListener.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.social.SocialNetPost;
import com.elravo.mmandroid.social.SocialPost;
import com.elravo.mmandroid.social.vksdk.VKManager;

public class SocialNetPostView extends FrameLayout implements SocialNetPost.SocialView , View.OnClickListener{
	
	private TextView txtSocialTitle;
	
	private CheckBox mFacebookCheck;
	private CheckBox mTwitterCheck;
	private CheckBox mVkCheck;
	
	public int postType;
	
	private TextView txtFacebook;
	private TextView txtTwitter;
	private TextView txtVk;
	
	public SocialNetPost snp;
	
	
	/**
	 * Icon and checkbox ids in pairs per network: indices 0 and 1 for Facebook, 2 and 3 for
	 * Twitter, 4 and 5 for VK. setVisible addresses them by these indices, and the set...Checked
	 * methods test the icon at the even index.
	 */
	static public int[] checkIds = new int[]{
		R.id.img_social_facebook, R.id.img_check_facebook,
		R.id.img_social_twitter, R.id.img_check_twitter,
		R.id.img_social_vk, R.id.img_check_vk
	};
	
	/**
	 * Receives auth requests and the final choices; it stays null until setListener runs, so
	 * onClick and tryPost need it set first.
	 */
	public SocialNetPost.DialogWallPostListener wallPostListener;

	public SocialNetPostView(Context context, AttributeSet attrs) {
		super(context, attrs, -1);
		// Styleable index 0 holds the layout resource to inflate and index 1 the post type; a
		// missing layout gives -1 and a missing type gives 0.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SocialNetPostView);
		int layoutId = arr.getResourceId(0, -1);
		initUI(layoutId);
		postType = arr.getInt(1,0);
		arr.recycle();		
	}
	
	/**
	 * Maps postType to a SocialPost type, prepares the post, and builds the controller that calls
	 * back into this view.
	 */
	public void initSocial(){
		SocialPost sp = new SocialPost(getContext());
		sp.preparePost(getPostTypeBundle(postType));
		snp = new SocialNetPost(LiquidStorage.getCurrentActivity(), getContext(), this, sp);
	}
	
	/**
	 * Same as initSocial, but the post text comes from the given quest title instead of postType.
	 */
	public void initQuestFinished(String questTitle){
		SocialPost sp = new SocialPost(getContext());
		sp.prepareQuestFinished(questTitle);
		snp = new SocialNetPost(LiquidStorage.getCurrentActivity(), getContext(), this, sp);
	}
	
	public void initScreenshot(){
	}
	
	/**
	 * Attribute values map as 0 to LEVEL_UP, 100 to LEVEL_UP_ENLIGHT and 1 to QUEST_FINISHED; any
	 * other value yields null, which initSocial passes on to preparePost.
	 */
	private SocialPost.PostType getPostTypeBundle(int pt){
		if (pt == 0) {
			return SocialPost.PostType.LEVEL_UP;
		} else if (pt == 100) {
			return SocialPost.PostType.LEVEL_UP_ENLIGHT;
		} else if (pt == 1) {			
			return SocialPost.PostType.QUEST_FINISHED;
		} 
		return null; 
	}
	
	@Override
	public void setupWidgets(){
		Typeface medium = MapActivity.fgMediumCond;
	        
		txtSocialTitle = (TextView)findViewById(R.id.txt_social_title);	        
		txtSocialTitle.setTypeface(MapActivity.fgDemiCond);
		txtSocialTitle.setText(Lang.text("liketoposttext"));

		mFacebookCheck = (CheckBox) findViewById(R.id.img_check_facebook);
		mTwitterCheck  = (CheckBox) findViewById(R.id.img_check_twitter);
		mVkCheck       = (CheckBox) findViewById(R.id.img_check_vk);	        

		// Each checkbox change goes through the matching set...Checked method so the label follows
		// a user tap. That method calls setChecked again, but CompoundButton notifies listeners
		// only when the state actually changes, so the second pass stops there.
		mFacebookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setFacebookChecked(isChecked);
			}
		});
		mTwitterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTwitterChecked(isChecked);
			}
		});
		mVkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setVkChecked(isChecked);
			}
		});

		txtFacebook = (TextView)findViewById(R.id.txt_social_facebook);
		txtFacebook.setTypeface(medium);		
		txtFacebook.setText(Lang.text("soc_fbtext"));

		txtTwitter = (TextView)findViewById(R.id.txt_social_twitter);
		txtTwitter.setTypeface(medium);		
		txtTwitter.setText(Lang.text("soc_twtext"));

		txtVk = (TextView)findViewById(R.id.txt_social_vk);
		txtVk.setTypeface(medium);		
		txtVk.setText(Lang.text("soc_fbtext"));

		// Labels start hidden; the authorization calls toggle only the icons and checkboxes listed
		// in checkIds, not these labels.
		txtFacebook.setVisibility(View.GONE);
		txtTwitter.setVisibility(View.GONE);
		txtVk.setVisibility(View.GONE);
		
		findViewById(R.id.btn_facebook).setOnClickListener(this);
		findViewById(R.id.btn_twitter).setOnClickListener(this);
		findViewById(R.id.btn_vk).setOnClickListener(this);
		
		// The whole VK row is shown only when VKManager reports VK support.
		if (VKManager.get().isSupported()){
			findViewById(R.id.vk_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.vk_container).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Passes the current checked state of all three networks to the listener; setListener must
	 * have run first.
	 */
	public void tryPost(){
		wallPostListener.onPost(mFacebookCheck.isChecked(), mTwitterCheck.isChecked(), mVkCheck.isChecked());
	}

	@Override public void setListener(SocialNetPost.DialogWallPostListener listener){
		wallPostListener = listener;
	}

	/**
	 * When authorized, the Facebook icon and checkbox (indices 0 and 1) are shown and the label is
	 * reset; when not, both are set to GONE.
	 */
	@Override public void setFacebookButtonState(boolean isAuthorized){
		setVisible(isAuthorized, 0, 1);	
		if (isAuthorized){
			txtFacebook.setText(Lang.text("soc_iwant"));
		}
	}

	@Override public void setTwitterButtonState(boolean isAuthorized){
		setVisible(isAuthorized, 2, 3);
		if (isAuthorized){
			txtTwitter.setText(Lang.text("soc_iwant"));
		}
	}

	@Override public void setVkButtonState(boolean isAuthorized){
		setVisible(isAuthorized, 4, 5);
		if (isAuthorized){
			txtVk.setText(Lang.text("soc_iwant"));
		}
	}

	/**
	 * The label changes only while the Facebook icon is visible, that is after an authorized
	 * setFacebookButtonState; otherwise only the checkbox changes.
	 */
	@Override public void setFacebookChecked(boolean checked){
		mFacebookCheck.setChecked(checked);
		if ((findViewById(checkIds[0]).getVisibility() == View.VISIBLE)) {
			txtFacebook.setText(checked ? Lang.text("soc_iwant") : Lang.text("soc_idontwant"));
		}
	}

	@Override public void setTwitterChecked(boolean checked){
		mTwitterCheck.setChecked(checked);
		if ((findViewById(checkIds[2]).getVisibility() == View.VISIBLE)) {
			txtTwitter.setText(checked ? Lang.text("soc_iwant") : Lang.text("soc_idontwant"));
		}
	}

	@Override public void setVkChecked(boolean checked){
		mVkCheck.setChecked(checked);
		if ((findViewById(checkIds[4]).getVisibility() == View.VISIBLE)) {
			txtVk.setText(checked ? Lang.text("soc_iwant") : Lang.text("soc_idontwant"));
		}
	}

	/**
	 * Applies VISIBLE or GONE to each checkIds entry at the given indices; for example (true, 2,
	 * 3) shows the Twitter icon and checkbox.
	 */
	private void setVisible(boolean visible, int... indexes) {
		int visibility;
		if (visible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		for (int index : indexes) {
			findViewById(checkIds[index]).setVisibility(visibility);
		}
	}

	@Override
	public void onClick(View view) {
		// During the tutorial the network buttons do nothing, so no auth flow starts.
		switch(view.getId()){
			case R.id.btn_facebook:{
				if (!TutorialManager.getInstance().inTutorial())
					wallPostListener.onAuthFacebook();
				break;
			}
			case R.id.btn_twitter:{
				if (!TutorialManager.getInstance().inTutorial())
					wallPostListener.onAuthTwitter();
				break;
			}
			case R.id.btn_vk:{
				if (!TutorialManager.getInstance().inTutorial())
					wallPostListener.onAuthVkontakte();
				break;
			}
		}
	}
	
	
	
	
}

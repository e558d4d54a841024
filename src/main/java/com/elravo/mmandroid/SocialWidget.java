/*
 * Compound view for choosing where to share a post. It inflates the small social layout, sends
 * taps on the three network buttons to a DialogWallPostListener as auth requests, and keeps one
 * checkbox per network. The set…ButtonState methods show a network's icon and checkbox only when
 * that network is authorized. tryPost and saveCheckers report the three checkbox states to the
 * listener in Facebook, Twitter, VK order. setListener must be called before any button tap,
 * tryPost or saveCheckers.
 */
package com.elravo.mmandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.social.SocialNetPost;
import com.elravo.mmandroid.social.vksdk.VKManager;

public class SocialWidget extends FrameLayout implements SocialNetPost.SocialView{

	/**
	 * Pairs of icon and checkbox ids, as used by setVisible: indices 0–1 are Facebook, 2–3 Twitter
	 * and 4–5 VK.
	 */
	public static int[] checkIds = {R.id.img_social_facebook, R.id.img_check_facebook,
		R.id.img_social_twitter, R.id.img_check_twitter,
		R.id.img_social_vk,		 R.id.img_check_vk};
	
	private TextView likeToPostText;
	
	private SocialNetPost.DialogWallPostListener listener;
	
	private CheckBox twitterCheck;
	private CheckBox facebookCheck;
	private CheckBox vkCheck;
	
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each button asks the listener to start authorizing its own network.
			switch (v.getId()) {
			case R.id.btn_twitter:
				listener.onAuthTwitter();
				break;
			case R.id.btn_facebook:
				listener.onAuthFacebook();
				break;
				
			case R.id.btn_vk:
				listener.onAuthVkontakte();

			default:
				break;
			}
		}
	};
	
	private ImageView mFacebookButton;
	private ImageView mTwitterButton;
	private ImageView mVkButton;
	
	public SocialWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.social_widget_small;
		
		inflater.inflate(layoutId, this, true);
		
		likeToPostText = (TextView) findViewById(R.id.like_to_post_text);
		likeToPostText.setTypeface(MapActivity.fgDemiCond);
		likeToPostText.setText(Lang.text("liketoposttext"));
		
		mFacebookButton = (ImageView) findViewById(R.id.btn_facebook);
		mFacebookButton.setOnClickListener(onClickListener);
		mTwitterButton = (ImageView) findViewById(R.id.btn_twitter); 
		mTwitterButton.setOnClickListener(onClickListener);
		mVkButton = (ImageView) findViewById(R.id.btn_vk); 
		mVkButton.setOnClickListener(onClickListener);
	
		twitterCheck = (CheckBox) findViewById(R.id.img_check_twitter);
		facebookCheck = (CheckBox) findViewById(R.id.img_check_facebook);
		vkCheck = (CheckBox) findViewById(R.id.img_check_vk);
		
		// The VK container is shown only when VKManager reports support; otherwise GONE removes it
		// from the layout.
		if (VKManager.get().isSupported()){
			findViewById(R.id.vk_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.vk_container).setVisibility(View.GONE);
		}
		
		// Each change listener calls setChecked with the value just set; CompoundButton ignores an
		// unchanged state, so this does not recurse.
		twitterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setTwitterChecked(isChecked);
			}
		});
		facebookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setFacebookChecked(isChecked);		
			}
		});
		vkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setVkChecked(isChecked);

			}
		});
	}

	@Override
	public void setTwitterButtonState(boolean isAuthorized) {
		// Twitter uses checkIds indices 2 and 3.
		setVisible(isAuthorized, 2, 3);
		twitterCheck.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setFacebookButtonState(boolean isAuthorized) {
		setVisible(isAuthorized, 0,1);
		facebookCheck.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);

	}
	
	@Override
	public void setVkButtonState(boolean isAuthorized) {
		setVisible(isAuthorized, 4, 5);
		vkCheck.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setFacebookChecked(boolean checked) {
		facebookCheck.setChecked(checked);
	}

	@Override
	public void setTwitterChecked(boolean checked) {
		twitterCheck.setChecked(checked);

	}
	
	@Override
	public void setVkChecked(boolean checked) {
		vkCheck.setChecked(checked);
	}


	private void setVisible(boolean visible, int... index) {
		// Applies one visibility to each listed checkIds index; GONE also frees the layout space
		// the view would take.
		int visibility = (visible) ? View.VISIBLE : View.GONE;
		for (int curent : index){
			findViewById(checkIds[curent]).setVisibility(visibility);
		}
		
	}
	
	@Override
	public void setListener(SocialNetPost.DialogWallPostListener listener) {
		this.listener = listener;
	}

	public void setText(String text){
		// Empty text hides the label, while non-empty text leaves its visibility as it was.
		if (text.equals("")){
			likeToPostText.setVisibility(View.GONE);
		}
		likeToPostText.setText(text);
	}

	public void tryPost() {
		// Passes the checkbox states in the order Facebook, Twitter, VK.
		listener.onPost(facebookCheck.isChecked(), twitterCheck.isChecked(), vkCheck.isChecked());
		
	}

	public void saveCheckers() {
		listener.onCheckersSave(facebookCheck.isChecked(), twitterCheck.isChecked(), vkCheck.isChecked());
	}

}

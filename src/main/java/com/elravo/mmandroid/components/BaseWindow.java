/*
 * Serves as the abstract base for the game's dialog windows and handles their shared lifecycle. It
 * chooses the open and close sound names and wires the close button and close area to cancel. The
 * Back key is routed into onClick as if the close button had been pressed. onCreate runs the
 * subclass hooks in a fixed order: initDialog, initListeners, then initContent with a null event.
 * onStop plays the close sound, re-queues a parent dialog through DialogManager if one was set,
 * and clears bitmaps from a fixed list of image ids. Helper methods set text and one of two
 * typefaces on views looked up by id.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.scroll.CommonScrollListener;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.ui.widgets.Dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class BaseWindow extends Dialog implements View.OnClickListener
{
	/**
	 * Sound names are passed to SoundManager.playFX, and a null value skips playback.
	 */
	protected String openSound = null;
	protected String closeSound = null;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the window.
	 */
	protected Handler handler = new Handler();
	protected CommonScrollListener onScrollListener = new CommonScrollListener(this);
	
	/**
	 * A value of -1 means there is no parent; any other value is a dialog id that onStop asks
	 * DialogManager to show again.
	 */
	protected int parentWindowId = -1;
	/**
	 * This mirrors the value given to setCanceledOnTouchOutside so the close_area click handler
	 * can honour it.
	 */
	private boolean mCanceledOnTouchOutside;

	public BaseWindow(Context context)
	{
		super(context, R.style.BaseWindowStyle, -1);
		mContext = context;
		closeSound = "Music_Information_window";
		openSound = "Music_Information_window";
	}
	
	/**
	 * shopSound true selects the shop opening and closing sounds; false uses the
	 * information-window sound for both.
	 */
	public BaseWindow(Context context, int layoutFile, boolean shopSound)
	{
		super(context, R.style.BaseWindowStyle, layoutFile);
		if (shopSound) {
			openSound = "Music_Opening_shop";
			closeSound = "Music_Closing_shop";
		}
		else {
			openSound = "Music_Information_window";
			closeSound = "Music_Information_window";
		}
	}
	
	public BaseWindow(Context context, boolean shopSound)
	{
		super(context, R.style.BaseWindowStyle, -1);
		mContext = context;
		if (shopSound) {
			openSound = "Music_Opening_shop";
			closeSound = "Music_Closing_shop";
		}
		else {
			openSound = "Music_Information_window";
			closeSound = "Music_Information_window";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The hooks run after super.onCreate so the content views exist. initListeners runs after
		// initDialog, and initContent always gets a null event on this path.
		super.onCreate(savedInstanceState);
		initDialog();
		initListeners();
		initContent(null);
		if (openSound != null) {
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	protected void initDialog()
	{
	}
	
	protected void initContent(EventMessageData event)
	{
	}
	
	@Override
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) 
	{ 
		super.setCanceledOnTouchOutside(canceledOnTouchOutside);
		mCanceledOnTouchOutside = canceledOnTouchOutside;
	}	

	/**
	 * Both ids are optional, so a layout that lacks either one simply gets no listener for it.
	 * These views use the private onClickListener, not this class's public onClick.
	 */
	protected void initListeners()
	{
		if(findViewById(R.id.bttn_close) != null)
			findViewById(R.id.bttn_close).setOnClickListener(onClickListener);
		if(findViewById(R.id.close_area) != null)
			findViewById(R.id.close_area).setOnClickListener(onClickListener);
		
	}
	

	/*-------------------------------------------------------------------
	 * 				Common functions to set text
	 *-------------------------------------------------------------------*/	
	
	protected TextView setTextToTextViewAndGetIt(int id, String text, boolean big_type)
	{	
		TextView txt = (TextView) this.findViewById(id);

		if (txt != null)
		{
			txt.setText(text);

			if (big_type)
				txt.setTypeface(MapActivity.fgDemiCond);
			else
				txt.setTypeface(MapActivity.fgMediumCond);
		}		
		
		return txt;
	}
	
	protected void setTextToTextView(int id, String text,boolean big_type)
	{	
		TextView txt = (TextView) findViewById(id);

		if (txt != null)
		{
			txt.setText(text);

			if (big_type)
				txt.setTypeface(MapActivity.fgDemiCond);
			else
				txt.setTypeface(MapActivity.fgMediumCond);
		}
	}
	
	/**
	 * This looks up the view inside parentView rather than the whole window, which suits
	 * sub-layouts such as the view setContent returns.
	 */
	protected void setTextToTextView(int id, View parentView, String text,boolean big_type)
	{	
		TextView txt = (TextView) parentView.findViewById(id);

		if (txt != null)
		{
			txt.setText(text);

			if (big_type)
				txt.setTypeface(MapActivity.fgDemiCond);
			else
				txt.setTypeface(MapActivity.fgMediumCond);
		}
	}
	
	/**
	 * The id must name a Button or a subclass of it, otherwise the cast throws.
	 */
	protected void setTextToButton(int id, String text,boolean big_type)
	{
		Button txt = (Button) this.findViewById(id);
		
		if (txt != null)
		{
			txt.setText(text);

			if (big_type)
				txt.setTypeface(MapActivity.fgDemiCond);
			else
				txt.setTypeface(MapActivity.fgMediumCond);
		}
	}

	/**
	 * The order is close sound, then parent dialog re-queued with the default enqueue policy, then
	 * bitmaps released, then super.onStop.
	 */
	@Override
	protected void onStop() 
	{	
		if (closeSound != null)
			SoundManager.playFX(closeSound);
		
		if (parentWindowId != -1)
		{
			DialogManager.getInstance().showDialog(parentWindowId, null, 
					DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
		}
		freeResources();
		super.onStop();	
		
	}
	
	/**
	 * A single list of ids serves every subclass. Ids not present in this window's layout are
	 * skipped by freeImageView, as are views that are not ImageViews.
	 */
	private void freeResources()
	{
		Log.d("dalvikvm","freeResources");
		
		freeImageView(R.id.action_pic);
		freeImageView(R.id.dialog_event_bkg);
		freeImageView(R.id.scale);
		freeImageView(R.id.pic);
		
		
		freeImageView(R.id.item_bkg);
		freeImageView(R.id.img);
		freeImageView(R.id.image);
        freeImageView(R.id.image_zoomed);
		freeImageView(R.id.green_title_bkg);
		freeImageView(R.id.green_title_bkg);
		freeImageView(R.id.bank_window_bkg);
		freeImageView(R.id.bank_img_moneytype);
		freeImageView(R.id.bank_image_coin);
		
		freeImageView(R.id.action_bonus_image);
		freeImageView(R.id.ministore_window_bkg);
		
		freeImageView(R.id.event_image_icon);
		
		freeImageView(R.id.window_top);
		freeImageView(R.id.roompic);
		freeImageView(R.id.user_mastery_progress);
		freeImageView(R.id.icon_price);
		freeImageView(R.id.boss_avatar);
		freeImageView(R.id.boss_reward_image_artifact);
		freeImageView(R.id.top_image_cup);
		freeImageView(R.id.top_image_ava);
		freeImageView(R.id.boss_weapon_image);
		freeImageView(R.id.boss_reward_image_artifact);
		freeImageView(R.id.top_image_cup);
		freeImageView(R.id.top_image_ava);
		
		freeImageView(R.id.collections_window_bg);
		freeImageView(R.id.collection_gathered);
		freeImageView(R.id.collections_set_bkg);
		
		freeImageView(R.id.message_image_avatar);
		
		freeImageView(R.id.window_bkg);
		
		freeImageView(R.id.boss_avatar_1);
		freeImageView(R.id.boss_avatar_2);
		freeImageView(R.id.dialog_action_big_bkg);
		
		freeImageView(R.id.exit_room_bkg);
		freeImageView(R.id.exit_room_sound_tumlr);
		freeImageView(R.id.exit_room_music_tumlr);
		
		freeImageView(R.id.user_reward_exp_star);
		freeImageView(R.id.user_reward_coins_icon);
		freeImageView(R.id.user_mastery_goblet);
		freeImageView(R.id.user_needs_energy_icon);

		freeImageView(R.id.dialog_friend_gift_image);
		
		freeImageView(R.id.giftitem_image_icon);
		freeImageView(R.id.giftitem_image_btn);
		freeImageView(R.id.giftitem_image_friend_big);
		freeImageView(R.id.giftitem_image_friend);
		freeImageView(R.id.giftitem_image);
		
		freeImageView(R.id.gifts_window_bg);
		
		freeImageView(R.id.information_window_bg);
		
		freeImageView(R.id.inventory_window_bg);
		freeImageView(R.id.inventory_image_avatar);
		freeImageView(R.id.inventory_item_image_icon);
		freeImageView(R.id.inventory_image_avatar);
		freeImageView(R.id.iteminfo_image_icon);
		freeImageView(R.id.top_main);
		freeImageView(R.id.stats_energy_icon);

		freeImageView(R.id.window_mode);
		freeImageView(R.id.window_quest_top);
		freeImageView(R.id.avatar_npc);
		freeImageView(R.id.quest_icon);
		freeImageView(R.id.quest_complete_image);	
		freeImageView(R.id.quest_icon);
		freeImageView(R.id.icon_coins);
		freeImageView(R.id.icon_experience);
		
		freeImageView(R.id.real_chest_item_bkg);
		freeImageView(R.id.real_chest_articul_image);
		freeImageView(R.id.real_chest_icon);
		freeImageView(R.id.real_chest_image);
		
		freeImageView(R.id.avatar_selection_bkg);
	}


	/**
	 * Any exception is logged and swallowed so that one failing view does not stop the rest of the
	 * freeResources list.
	 */
	protected void freeImageView(int id)
	{
		try
		{
			View obj = findViewById(id);
	
			if ((obj != null) && (obj instanceof ImageView))
			{
				freeImage((ImageView)obj);
			}
		}
		catch (Exception ex)
		{
			Log.d("dalvikvm", "error");
			ex.printStackTrace();
		}
	}

	/**
	 * This drops the drawing cache and the bitmap reference so the bitmap is no longer held by
	 * this view; the bitmap itself is not recycled here.
	 */
	protected void freeImage(ImageView image)
	{
		try 
		{	
			image.destroyDrawingCache();
			image.setImageBitmap(null);
		}
		catch (Exception ex)
		{
			Log.d("dalvikvm", "error");
			ex.printStackTrace();
		}
	}
	
	/**
	 * bttn_close always cancels, while close_area cancels only when cancel-on-touch-outside was
	 * enabled through the override above.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.bttn_close:
				cancel();
				break;
			case R.id.close_area:
				if (mCanceledOnTouchOutside)
					cancel();
				break;
			}
			
		}
	}; 
	
	/**
	 * A null view reaches this method when Back is pressed in a window whose layout has no
	 * bttn_close. That case is logged with a stack trace and ignored.
	 */
	public void onClick(View v) {
		if (v == null) {
			Log.w("BaseWindow", "Null view onClick!!11 Trace:");
			StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw);
    		new Throwable("").printStackTrace(pw);
    		Log.w("BaseWindow", sw.toString());
			return;
		}
		switch (v.getId()) {
		case R.id.bttn_close:
			cancel();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// While a map activity exists and the tutorial is running, every key is consumed and
		// nothing happens.
		if(LiquidStorage.getMapActivity() != null)
		{
			if(TutorialManager.getInstance().inTutorial())
				return true;
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is handled like a close-button click and returns true; other keys fall through
			// to the default handling.
			onClick(findViewById(R.id.bttn_close));
			break;
		default:
			return super.onKeyDown(keyCode, event);			
		}
		return true;
	}
	
	public void setParentWindow(int parentWindowId)
	{
		this.parentWindowId = parentWindowId;
	}
}

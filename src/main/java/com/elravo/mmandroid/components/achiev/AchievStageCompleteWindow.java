/*
 * Shows a dialog announcing that one stage of an achievement is complete, with the reward item
 * and, unless it was the final stage, a preview of the next stage. All content is filled in the
 * constructor from the completed goal, its achievement and the shared goal and bonus storages. The
 * view fields it uses are assigned in setupWidgets, which must have run by the time the
 * constructor reaches them. Both close controls go through cancel and dismiss, and dismiss
 * notifies an optional listener passed in the options map.
 */
package com.elravo.mmandroid.components.achiev;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.ItemOut;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class AchievStageCompleteWindow extends BaseWindow {

	/**
	 * Indexed by stage order_id minus one, so order_id must be 1 to 5: order_id 3 picks the third
	 * drawable. STAGES holds the lit image for the completed stage and STAGES_OFF the unlit one
	 * used for the next stage.
	 */
	private static final int STAGES[]={R.drawable.achiev_stage_on_1, R.drawable.achiev_stage_on_2, R.drawable.achiev_stage_on_3, R.drawable.achiev_stage_on_4,R.drawable.achiev_stage_on_5};
	private static final int STAGES_OFF[]={R.drawable.achiev_stage_off_1, R.drawable.achiev_stage_off_2, R.drawable.achiev_stage_off_3, R.drawable.achiev_stage_off_4,R.drawable.achiev_stage_off_5};
	private TextView mCaption;
	private TextView mDescription1;
	private TextView mDescription2;
	private TextView mHeaderText;
	private Button mButtonClose;
	
	private ImageView completeStageImage;
	private ImageView nextStageImage;
	
	/**
	 * Set only from the "listener" entry of the options map and stays null when that entry is
	 * absent.
	 */
	private MessageBox.MessageBoxListener listener = null;
	
	public AchievStageCompleteWindow(Context context, AchievGoalData achievGoal, AchievData achiev, HashMap<String, Object> options) {
		
		super(context);		
		    	
		initUI(R.layout.dialog_achiev_stage_complete);
    	setCanceledOnTouchOutside(true);
		
    	MiscFuncs.scaleAll(view);
		
		((TextView)findViewById(R.id.header)).setText(Lang.text("achiev.reward.header"));
		
		LinearLayout layoutContent = (LinearLayout)findViewById(R.id.content_bonus);		
		
		mCaption.setText(Lang.text("achiev.congrats"));
		
		String descr = Lang.text("achiev.reward.flavor");
		// The localized format string receives the stage number first and the localized goal title
		// second, so its placeholders must match that order and those types.
		descr = String.format(descr, achievGoal.order_id, Lang.text(achievGoal.title));
		mDescription1.setText(descr);

		completeStageImage.setImageDrawable(getContext().getResources().getDrawable(STAGES[achievGoal.order_id - 1]));
		
		int bonusId = 0;
		
		// Stage 5 is the final one: its reward comes from the achievement's own bonus_id rather
		// than the goal's, and no next stage is shown.
		boolean isLastStage = (achievGoal.order_id == 5);
		
		if (isLastStage)
			bonusId = achiev.bonus_id;
		else
			bonusId = achievGoal.bonus_id;
		
		ArrayList<BonusItemData> lst = new ArrayList<BonusItemData>(Bonus.bonus_item_list(bonusId));
		
		if (!lst.isEmpty()) {
			// Only the first bonus item is displayed and any further items are ignored; a first
			// item that is not an artifact, or an empty list, only logs an error and leaves the
			// content area empty.
			BonusItemData bd = lst.get(0);
			
			if (bd.type.equals("ARTIFACT")) {
				// For artifact bonuses the item's int field is the artikul id that is used to look
				// up the item graphic.
				int artikulId = bd.intField();
				ArtikulData artikulData = ArtikulStorage.getArtikul(artikulId);
				ItemOut item = new ItemOut(mContext, artikulData.getFullFileName(), 0);
				item.setCount(1, R.color.red, false);
				item.removeCountBkg();
				layoutContent.addView(item);
			} else
				Log.e("vvv", "ЭЛЕМЕНТ НЕ ЯВ-СЯ АРТЕФАКТОМ ДЛЯ БОНУСА bonusId=" + bonusId);				
		} else
			Log.e("vvv", "НЕТ ЭЛЕМЕНТОВ БОНУСА ДЛЯ bonusId=" + bonusId);				
				
		if (!isLastStage) {
			// The UserAchievGoalData stored under this achievement id names the next goal through
			// achiev_goal_id, and that goal's order_id selects the unlit preview image.
			UserAchievGoalData nextGoal = UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(0, achiev.id);
			int nextGoalId = nextGoal.achiev_goal_id;		
			AchievGoalData nextAchievGoalData = AchievGoalData.AchievGoalDataStorage.get().getData(nextGoalId);
			
			descr = Lang.text("achiev.next.descr");
			descr = String.format(descr, Lang.text(nextAchievGoalData.description));
			mDescription2.setText(descr);
			
			nextStageImage.setImageDrawable(getContext().getResources().getDrawable(STAGES_OFF[nextAchievGoalData.order_id - 1]));
		} else
			findViewById(R.id.stage_next_layout).setVisibility(View.GONE);
			
		if(options.containsKey("listener"))
			listener = (MessageBox.MessageBoxListener)options.get("listener");
		
		mButtonClose.setText(Lang.text("orw.closeBtn"));
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog.cancel ends in dismiss, so both close controls reach the listener
				// notification in dismiss.
				cancel();
			}
		});
		
		findViewById(R.id.close_x).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();				
			}
		});

	}
	
	public void setupWidgets() {
		mCaption = (TextView)findViewById(R.id.caption);
		mHeaderText = (TextView)findViewById(R.id.header);
		mButtonClose = (Button)findViewById(R.id.bttn_close);				
		mDescription1 = (TextView)findViewById(R.id.stage_complete_text);
		mDescription2 = (TextView)findViewById(R.id.stage_next_text);
		
		completeStageImage = (ImageView)findViewById(R.id.stage_complete_image);
		nextStageImage = (ImageView)findViewById(R.id.stage_next_image);		
	}

	public void setupTypefaces() {
		mCaption.setTypeface(MapActivity.fgMediumCond);
		mHeaderText.setTypeface(MapActivity.fgDemiCond);		
		mButtonClose.setTypeface(MapActivity.fgDemiCond);
		mDescription1.setTypeface(MapActivity.fgMediumCond);
		mDescription2.setTypeface(MapActivity.fgMediumCond);
	}
	
	/**
	 * The listener is called after the window has been dismissed, always with the value 0.
	 */
	@Override
	public void dismiss() {		   
		super.dismiss();
		if (listener != null)
			listener.onClose(0);
	}	

}

/*
 * Shows an achievement's adventure map as a dialog: six stage slots, with the optional timed stage
 * at index 3 of every per-stage view array, plus a big final chest. The constructor reads a
 * listener, the just-finished goal and the achievement from the options map. init works out the
 * last finished main stage from stored user progress and paints finished, current and optional
 * stages. It then hands the last finished index to initMapStatus, which places the highlight frame
 * and, through initArrowsAndBubbles, the next arrow and prize bubble. dismiss stops the
 * optional-stage countdown, notifies the listener, may prompt for a rating and may refresh the
 * amulet list.
 */
package com.elravo.mmandroid.components.achiev;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.dataex.UserAchievOptionalGoalData;
import com.elravo.mmandroid.integration.rate.Rate;
import com.elravo.mmandroid.integration.rate.RateStore;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.Collection;
import java.util.HashMap;

public class AchievMapWindow extends BaseWindow {
	/**
	 * Bubble prize keys, indexed by the slot of the next stage to play; initArrowsAndBubbles only
	 * ever reads indices 1, 2, 4 and 5.
	 */
	private static final String[] PRIZE_TEXTS = {
		"map.bubble.prize1",
		"map.bubble.prize2",
		"map.bubble.prize3",
		"map.bubble.error",
		"map.bubble.prize5",
		"map.bubble.prize6"
	};
	/**
	 * Left and top margins for the highlight frame, by slot; initMapStatus only passes 1, 2, 4, 5
	 * or 6 to setObodokPosition, so entries 0 and 3 are never read.
	 */
	private static final Point[] OBODOK_POS = {
		new Point(275, 290),
		new Point(272, 138),
		new Point(415, 109),
		new Point(0,0),
		new Point(559,  131),
		new Point(567,  296),
		new Point(424,  338)
	};	
	
	private Resources res = null;
	private MessageBox.MessageBoxListener listener = null;
	/**
	 * Goal the caller just finished; init replaces it with the last finished main goal when it is
	 * null or optional, and a non-null value later drives the chest bubble text and the rate
	 * prompt in dismiss.
	 */
	private AchievGoalData completedGoalData = null;
	private UserAchievGoalData userAchievGoalData = null;
	
	private ImageView obodok;
	private ImageView obodokOptional;
	private TextView[] stagesLabel;
	private TextView[] stagesPrizeLabel;
	private ImageView[] stagesImage;
	private Drawable[] stageDrawables;
	private Drawable[] stageDrawablesFin;
	private ImageView[] stepsImage;
	private ImageView[] arrowsImage;
	private Button mClose ;
	/**
	 * Set by init while the optional stage countdown is still running; makes initMapStatus show
	 * the optional frame and stops dismiss from refreshing amulets after a full completion.
	 */
	private boolean optionStageIsRunning = false;
	private TextView stageTimer;
	private Timer timer;
	/**
	 * True when the goal passed in was the optional one; switches the final bubble text and forces
	 * an amulet refresh in dismiss.
	 */
	private boolean justCompleteOptionalStage = false;
	/**
	 * True when the last main stage (order 6) was just finished and the passed goal was not the
	 * optional one; read by dismiss.
	 */
	private boolean justCompleteAllStages = false;
	
	public AchievMapWindow(Context context, HashMap<String, Object> options) {
		super(context, true);						
		
		res = getContext().getResources();
		setCancelable(true);
				
		LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflator.inflate(R.layout.dialog_achiev_map, null );
		setContentView(layout);
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_bkg), "gfx/drawable_resources/achiev_map_window_bg.png");
		MiscFuncs.scaleAll(layout);
		
		if (LiquidStorage.SCR_HEIGHT == 552) {
			findViewById(R.id.content).setScaleX(0.9f);
			findViewById(R.id.content).setScaleY(0.9f);
		}
				
		stageTimer = (TextView)findViewById(R.id.map_stage_timer);
					
		((TextView)findViewById(R.id.map_title)).setText(Lang.text("achiev.map.title"));
		((TextView)findViewById(R.id.map_red_label1)).setText(Lang.text("achiev.map.label1"));
		
		// Both close controls call cancel, which dismisses the dialog, so the dismiss override
		// below runs for either of them.
		Button btClose = (Button)findViewById(R.id.close_button);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {						
				cancel();
			}
		});
		
		mClose = (Button) layout.findViewById(R.id.bttn_close);
		mClose.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	                cancel();
	        }
	});		
		
		listener = (MessageBox.MessageBoxListener) options.get("listener");
		completedGoalData = (AchievGoalData) options.get("goal_data");
		// The caption follows the goal as passed in; init may later null the field for an optional
		// goal, but the caption is not changed again.
		if (completedGoalData != null) btClose.setText(Lang.text("map.get.prize"));
		else btClose.setText(Lang.text("achiev.map.close"));
		
		AchievData achievData = (AchievData) options.get("achiev_data");
		
		// Without achievement data no views are collected and the map stays as inflated.
		if (achievData != null) {
			initResources();
			init(achievData);
		}
	}
		
	/**
	 * Collects the per-stage views and drawables into parallel arrays; stage arrays have six
	 * entries with the optional stage at index 3, while arrowsImage holds only the four arrows
	 * leading into slots 1, 2, 4 and 5.
	 */
	private void initResources() {
		obodok = (ImageView)findViewById(R.id.map_obodok1); 
		obodokOptional = (ImageView)findViewById(R.id.map_obodok2);
		
		stagesLabel = new TextView[] {
			(TextView)findViewById(R.id.map_stage1_label),
			(TextView)findViewById(R.id.map_stage2_label),
			(TextView)findViewById(R.id.map_stage3_label),
			(TextView)findViewById(R.id.map_stage_opt1_label),
			(TextView)findViewById(R.id.map_stage4_label),
			(TextView)findViewById(R.id.map_stage5_label),
		};	
		stagesPrizeLabel = new TextView[] {
				(TextView)findViewById(R.id.map_stage1_label_bottom),
				(TextView)findViewById(R.id.map_stage2_label_bottom),
				(TextView)findViewById(R.id.map_stage3_label_bottom),
				(TextView)findViewById(R.id.map_stage_opt1_label_bottom),
				(TextView)findViewById(R.id.map_stage4_label_bottom),
				(TextView)findViewById(R.id.map_stage5_label_bottom),
			};	
		stagesImage = new ImageView[] {
			(ImageView)findViewById(R.id.map_stage1_image),
			(ImageView)findViewById(R.id.map_stage2_image),
			(ImageView)findViewById(R.id.map_stage3_image),
			(ImageView)findViewById(R.id.map_stage_opt1_image),
			(ImageView)findViewById(R.id.map_stage4_image),
			(ImageView)findViewById(R.id.map_stage5_image),
		};		
		stageDrawables = new Drawable[] {
			res.getDrawable(R.drawable.achiev_map_stage1),
			res.getDrawable(R.drawable.achiev_map_stage2),
			res.getDrawable(R.drawable.achiev_map_stage3),
			res.getDrawable(R.drawable.achiev_map_stage4),
			res.getDrawable(R.drawable.achiev_map_stage5),
			res.getDrawable(R.drawable.achiev_map_stage6),
		};
		
		stageDrawablesFin = new Drawable[] {
			res.getDrawable(R.drawable.achiev_map_stage1_fin),
			res.getDrawable(R.drawable.achiev_map_stage2_fin),
			res.getDrawable(R.drawable.achiev_map_stage3_fin),
			res.getDrawable(R.drawable.achiev_map_stage4_fin),
			res.getDrawable(R.drawable.achiev_map_stage5_fin),				
			res.getDrawable(R.drawable.achiev_map_stage6_fin),				
		};
		
		// Step markers share the stage index, except that index 3 has no main stage of its own and
		// is lit together with index 2.
		stepsImage = new ImageView[] {
			(ImageView)findViewById(R.id.map_step1_image),				
			(ImageView)findViewById(R.id.map_step2_image),
			(ImageView)findViewById(R.id.map_step3_image),
			(ImageView)findViewById(R.id.map_step4_image),
			(ImageView)findViewById(R.id.map_step5_image),
			(ImageView)findViewById(R.id.map_step6_image),
		};
		
		arrowsImage = new ImageView[] {
			(ImageView)findViewById(R.id.map_arrow2),				
			(ImageView)findViewById(R.id.map_arrow3),				
			(ImageView)findViewById(R.id.map_arrow5),				
			(ImageView)findViewById(R.id.map_arrow6),				
		};										
	}
	
	/**
	 * Clears the images of the frames, stage images, step markers and arrows when the dialog
	 * stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		obodok.setImageBitmap(null);
		obodokOptional.setImageBitmap(null);
		
		for (ImageView image : stagesImage) {
			image.setImageBitmap(null);
		}
		for (ImageView image : stepsImage) {
			image.setImageBitmap(null);
		}
		for (ImageView image : arrowsImage) {
			image.setImageBitmap(null);
		}
	}
	
	/**
	 * Goals are iterated in storage order and each one takes the next array slot, so that order
	 * must match the six-slot layout.
	 */
	private void init(AchievData achievData) {
		final Collection<AchievGoalData> goals = AchievGoalData.AchievGoalDataStorage.get().listByIndex(achievData.id);
		userAchievGoalData = UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(achievData.id);
		
		// An optional goal is not a map position: remember it and derive the last finished main
		// goal below instead.
		if (completedGoalData != null && completedGoalData.optional ) {
			justCompleteOptionalStage = true;
			completedGoalData = null;
		}
		
		Log.d("vvv", "completedGoalData="+completedGoalData);
						
		// Walks goals up to the user's current one, keeping the last non-optional goal seen.
		// Example: order stage1, stage2, stage3, optional, stage4, stage5 with current stage4
		// gives stage3; if the current goal is the first one, nothing is found and the field stays
		// null.
		if (completedGoalData == null) {			
			Integer currentGoalId = userAchievGoalData.achiev_goal_id;
			Log.d("vvv", "currentGoalId="+currentGoalId);
			for (AchievGoalData goal : goals) {
				Log.d("vvv", "goal.id="+goal.id+" currentGoalId="+currentGoalId);
				if (currentGoalId.intValue() == goal.id.intValue()) break;
				if (!goal.optional) completedGoalData = goal;
			}
			Log.d("vvv", "completedGoalData="+completedGoalData);
		}
					
		int i = 0;
		int indexOfLastCompletedStage = 0;
		final String prizes[] = {
				"map.stage1.prize",
				"map.stage2.prize",
				"map.stage3.prize",
				"map.stage4.prize",
				"map.stage5.prize",
				"map.stage6.prize"
			};
		((TextView)findViewById(R.id.map_stage_super_label)).setText(Lang.text("map.super.prize"));
		
		for (AchievGoalData goal : goals) {
			stagesLabel[i].setText(Lang.text(goal.title));
			final String title = Lang.text(goal.title);
			final String description = Lang.text(goal.description);			
			initItemInfo(stagesImage[i], title, description);
			String text = Lang.text(prizes[i]);
			// An empty text, or one equal to its own key, is shown as a single space.
			if (text.length() == 0 || text.equals(prizes[i])) text = " ";
			stagesPrizeLabel[i].setText(text);			
						
			// Stage states are only painted once some main goal is finished; otherwise every slot
			// keeps its layout default.
			if (completedGoalData != null) {				
				if (goal.optional == true) {										
					// Optional progress is keyed by achievement id; -2 is also what
					// AchievOptionalStageTimer stores when the time runs out, and a lapsed time
					// not yet marked is treated the same way.
					final UserAchievOptionalGoalData userAchievOptionalGoalData = UserAchievOptionalGoalData.UserAchievOptionalGoalDataStorage.getInstance().itemByUniqueIndex(goal.achiev_id);					
					if (userAchievOptionalGoalData != null) {												
						if (userAchievOptionalGoalData.achiev_goal_id == -1) { // юзер закрыл доп, этап
							stagesImage[3].setImageDrawable(stageDrawablesFin[3]);							
							setVisibleTimer(false);							
						} 
						else if (userAchievOptionalGoalData.achiev_goal_id == -2) { // игровое время вышло
							optionalStageIsOver(userAchievOptionalGoalData);
						}
						else if (userAchievOptionalGoalData.isTimeOut()) {
							optionalStageIsOver(userAchievOptionalGoalData);
						}
						else {  // ВРЕМЯ ДОП. ЭТАПА ЕЩЕ НЕ ВЫШЛО
							stagesImage[3].setImageDrawable(stageDrawables[3]);
							obodokOptional.setVisibility(View.VISIBLE);
							setVisibleTimer(true);
							// Time left is timeEnd minus now, narrowed to int for the Timer; any
							// earlier countdown is stopped first so only one updates the label.
							long timeExist = userAchievOptionalGoalData.timeEnd - MiscFuncs.getSystemTime(); 
							if (timer != null) timer.stop();
							timer = new Timer((int)timeExist, false, new Timer.OnTimerTimeOutListener() {													
								@Override public void onTimeOut(int second) {
									stageTimer.setText(MiscFuncs.getTime2StringBig(second));																										
								}
								@Override public void onTimeEnd(int second) {
									// On expiry the optional slot switches to its ended image and
									// the optional frame is hidden.
									optionalStageIsOver(userAchievOptionalGoalData);	
									obodokOptional.setVisibility(View.INVISIBLE);
								}
							});
							optionStageIsRunning = true;
						}													
					}						
					else {
						setVisibleTimer(false);					
					}
				}
				else {
					// Every main goal up to the finished one by order_id gets its finished image
					// and step marker; at slot 2 the marker past the optional slot (index 3) is
					// lit too.
					if (goal.order_id <= completedGoalData.order_id) {
						stagesImage[i].setImageDrawable(stageDrawablesFin[i]);
						if (i == 2) {
							stepsImage[2].setVisibility(View.VISIBLE);
							stepsImage[3].setVisibility(View.VISIBLE);
						}
						else stepsImage[i].setVisibility(View.VISIBLE);
						
						if (goal.order_id == completedGoalData.order_id) {
							// The slot of the exact finished goal becomes the index handed to
							// initMapStatus.
							indexOfLastCompletedStage = i;
						}					
					}			
				}
			}			
			i++;
		}
		
		final String title = Lang.text("map.main.prize.title");
		final String description = Lang.text("map.main.prize.descr");		
		initItemInfo(findViewById(R.id.map_big_chest), title, description);
				
		Log.d("vvv", "indexOfLastCompletedStage="+indexOfLastCompletedStage);
		initMapStatus(indexOfLastCompletedStage);				
		
		if (completedGoalData != null) {		
			// order_id 6 marks the final stage: the big chest image is swapped and the bubble
			// names the optional or the main prize.
			if (completedGoalData.order_id == 6) {
				((ImageView)findViewById(R.id.map_big_chest)).setImageDrawable(res.getDrawable(R.drawable.achiev_map_big_chest));
				if (justCompleteOptionalStage) {				
					((TextView)findViewById(R.id.map_bubble_max_text1)).setText(Lang.text("map.optional.prize"));
					((TextView)findViewById(R.id.map_bubble_max_text2)).setText(Lang.text("map.optional.prize.list"));
				}
				else {
					((TextView)findViewById(R.id.map_bubble_max_text1)).setText(Lang.text("map.main.prize"));
					((TextView)findViewById(R.id.map_bubble_max_text2)).setText(Lang.text("map.main.prize.list"));
					justCompleteAllStages = true;
				}
			}
			else {
				((TextView)findViewById(R.id.map_bubble_max_text1)).setText(Lang.text("map.bubble.label"));
			}
		}
	}
	
	/**
	 * Places the highlight on the slot after the last finished one, skipping the optional slot 3.
	 * Example: last finished 2 gives slot 4, drawing the frame at (559, 131); 0 gives 1 and 4
	 * gives 5.
	 */
	private void initMapStatus(int lastCompletedIndex) {
		if (lastCompletedIndex < 2) {
			setObodokPosition(lastCompletedIndex + 1);						
		}		
		else {
			if (optionStageIsRunning) obodokOptional.setVisibility(View.VISIBLE);
			if (lastCompletedIndex == 2) setObodokPosition(lastCompletedIndex + 2);			
			else setObodokPosition(lastCompletedIndex + 1);	
		}
		
		initArrowsAndBubbles(lastCompletedIndex);
	}
	
	/**
	 * Moves the frame by rewriting its RelativeLayout margins, so the frame must sit in a
	 * RelativeLayout.
	 */
	private void setObodokPosition(int i) {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)obodok.getLayoutParams();
		params.leftMargin = OBODOK_POS[i].x;
		params.topMargin = OBODOK_POS[i].y;
		obodok.setLayoutParams(params);
	}
	
	/**
	 * Clicking a stage or the chest posts to the current activity's UI thread and opens a message
	 * box with the given title and description through DialogManager.
	 */
	private void initItemInfo(View view, final String title, final String description) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Log.d("vvv", "click on "+title);
				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						final HashMap<String, Object> options = new HashMap<String, Object>();						
						options.put("title", title);
						options.put("message", description);																		
						DialogManager.getInstance().showDialog(DialogManager.DIALOG_MESSAGE_BOX, options, DialogManager.ShowPolicy.getDefaultTouchPolicy());	
					}
				});
				
			}
		});
	}
	
	/**
	 * Shows the arrow and current image of the next slot and puts its prize key in the bubble.
	 * Indices 3 and 5 match no branch, so nothing is added. Example: 1 lights arrowsImage[1], sets
	 * slot 2 to its current image and shows PRIZE_TEXTS[2].
	 */
	private void initArrowsAndBubbles(int lastCompletedIndex) {		
		if (lastCompletedIndex < 5) {
			if (lastCompletedIndex < 2) {
				((TextView)findViewById(R.id.map_bubble_max_text2)).setText(Lang.text(PRIZE_TEXTS[lastCompletedIndex+1]));
				arrowsImage[lastCompletedIndex].setVisibility(View.VISIBLE);								
				stagesImage[lastCompletedIndex + 1].setImageDrawable(stageDrawables[lastCompletedIndex+1]);				
			}							
			else if (lastCompletedIndex == 2) {
				((TextView)findViewById(R.id.map_bubble_max_text2)).setText(Lang.text(PRIZE_TEXTS[lastCompletedIndex+2]));
				arrowsImage[2].setVisibility(View.VISIBLE);				
				stagesImage[lastCompletedIndex + 2].setImageDrawable(stageDrawables[lastCompletedIndex + 2]);				
			}
			else if (lastCompletedIndex == 4) {
				arrowsImage[3].setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.map_bubble_max_text2)).setText(Lang.text(PRIZE_TEXTS[lastCompletedIndex+1]));
				stagesImage[lastCompletedIndex + 1].setImageDrawable(stageDrawables[lastCompletedIndex+1]);
			}									
		}					
	}

	/**
	 * Marks the optional slot as ended and hides its countdown; the passed data is not read.
	 */
	private void optionalStageIsOver(final UserAchievOptionalGoalData userAchievOptionalGoalData) {				
		setVisibleTimer(false);					
		stagesImage[3].setImageDrawable(res.getDrawable(R.drawable.achiev_map_stage4_end));
	}
	
	/**
	 * The timer icon and the countdown text are always shown or hidden together.
	 */
	private void setVisibleTimer(boolean flag) {		
		findViewById(R.id.map_stage_timer_image).setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.map_stage_timer).setVisibility(!flag ? View.INVISIBLE : View.VISIBLE);		
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The countdown is stopped so it no longer updates this window, and the listener always
		// receives 0.
		if (timer != null) timer.stop();
		if (listener != null) listener.onClose(0);
		// When a goal was finished and the user's current goal is of type RATE_GAME, an already
		// rated game reports the rating achievement, otherwise the rate prompt opens.
		if (completedGoalData != null && userAchievGoalData.goal_type_id == AchievGoalData.GoalTypes.RATE_GAME.value) {
			if (RateStore.isRated(LiquidStorage.getMapActivity())) AchievCommand.checkAchiev(AchievGoalData.GoalTypes.RATE_GAME.value, "");
			else Rate.show(LiquidStorage.getMapActivity());
		}
		
		// Amulets refresh after a fresh full completion unless the optional countdown is still
		// going, or after the optional stage was just finished.
		if ((justCompleteAllStages && !optionStageIsRunning) || justCompleteOptionalStage) {			
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		}
	};	
}

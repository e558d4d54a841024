/*
 * Runs the cellar tutorial on the shared TutorialManager flow, behind a gate. It is offered only
 * while the user quest with unique index 1671 exists and is not finished. Once that check fails,
 * the result is cached in noQuest for the life of this object. Progress goes to LiquidStorage as a
 * coarse status derived from the current step. Resuming at step 0 or 1 also resets the room and
 * hands out the key item if it is missing.
 */
package com.elravo.mmandroid.components.tutorial.cellar;

import android.util.Log;

import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialScenario;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserQuestData;

public class TutorialCellarManager extends TutorialManager {

	/**
	 * Once set to true it is never reset, so the quest lookup stops running and inTutorial keeps
	 * returning false.
	 */
	private boolean noQuest=false;
	@Override
	public boolean inTutorial() {
		// The cached flag skips the storage lookup on later calls.
		if (noQuest || isNoQuest()){
			return false;
		}
		if (!isInitStep)
			this.initStepFromBase();

		return inTutorial;
	}
	
	private boolean isNoQuest(){
		
		
		UserQuestData userQuest = UserQuestData.UserQuestDataStorage.getInstance()
				.itemByUniqueIndex(Integer.valueOf(1671));
		// A missing quest and a finished quest both close the tutorial.
		if (userQuest == null) {
			Log.d("vvv|isNoQuest", "userQuest==null");
			noQuest=true;
			return true;
		} else if (userQuest.status == Quest.QUEST_STATUS_FIN) {
			// 3 - quest finished
			Log.d("vvv|isNoQuest", "userQuest.statu=Quest.QUEST_STATUS_FIN");
			noQuest=true;
			return true;
		}
		
		Log.d("vvv|isNoQuest","userQuest.status="+userQuest.status);		
		return false;
	}
	@Override
	public void stopTutorial() {
		getCurrentStep().removeTutorailView();
		if (inTutorial) {
			if (this.steps != null) {
				if (this.isTutorialCompleted()) {
					 Log.d("vvv","tutor is complete!");	
					this.setStatus(-1);
				} else {
					
					this.saveCheckPointStep();
				}
				inTutorial = false;
				handler = null;
				
				this.steps.clear();
				this.steps=null;
			}
		}
	}
	
	@Override
	protected void initTutorScenario() {
		if (this.steps != null) {
			this.steps.clear();
		}
		steps = new TutorialScenario().getScenario(TutorialScenario.SCENARIO.CELLAR);		
	}
	
	@Override
	protected void saveCheckPointStep() {
		// Maps stepId to the stored status: 0 stores 0, any other value below 9 stores 1, 9 to 11
		// store 10, and 12 or more store -1, the same value used for completion. For example,
		// stepId 10 stores 10.
		if (stepId == 0) {
			this.setStatus(0);
		} else if (this.stepId < 3) {
			this.setStatus(1);
		} else if (this.stepId < 9) {
			this.setStatus(1);
		} else if (this.stepId < 12) {
			this.setStatus(10);
		} else
			this.setStatus(-1);
	}

	@Override
	protected int getCheckPointByStep(int step) {
		// Resuming at step 0 or 1 closes the open room. It then grants one key only when the
		// inventory has none, so repeated resumes do not stack copies. The Throwable makes the log
		// entry carry a stack trace.
		if (step == 0 || step == 1) {
			OpenRoomCommand.closeRoom();
				
			Log.d("userlevelUp","addKey",new Throwable());
			// the cellar key item
			if (InventoryStorage.getItem(10060) == null)
				InventoryStorage.addItem(10060,1,true);
			
		}
		return step;
	}

	@Override
	public void setStatus(int status) {
		LiquidStorage.setTutorCellarStatus(status);
		
	}
	@Override
	protected int getTutorialStatus() {
		return LiquidStorage.getTutorCellarStatus();
	}
	
}

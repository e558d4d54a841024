/*
 * Runs the boss-wall tutorial on the shared TutorialManager flow. Its steps come from the
 * BOSS_WALL scenario and its status is stored through LiquidStorage. A stop that finds the
 * scenario complete writes -1. An unfinished stop stores nothing, because saveCheckPointStep is
 * empty here, and checkpoints equal step numbers.
 */
package com.elravo.mmandroid.components.tutorial.bosswall;

import android.util.Log;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialScenario;
import com.elravo.mmandroid.data.LiquidStorage;

public class TutorialBossWallManager extends TutorialManager {

	@Override
	public boolean inTutorial() {
		// Stored progress is loaded lazily: initStepFromBase runs on a query only while isInitStep
		// is false.
		if (!isInitStep)
			this.initStepFromBase();

		return inTutorial;
	}
	@Override
	public void stopTutorial() {
		getCurrentStep().removeTutorailView();
		if (inTutorial) {
			if (this.steps != null) {
				if (this.isTutorialCompleted()) {
					 Log.d("vvv","tutor is complete!");	
					// Status -1 marks the tutorial as complete.
					this.setStatus(-1);
				} else {
					
					this.saveCheckPointStep();
				}
				inTutorial = false;
				handler = null;
				
				// The step list is cleared and dropped, so the scenario is gone until
				// initTutorScenario builds it again.
				this.steps.clear();
				this.steps=null;
			}
		}
	}
	@Override
	protected void saveCheckPointStep() {
	}
	@Override
	protected void initTutorScenario() {
		if (this.steps != null) {
			this.steps.clear();
		}
		steps = new TutorialScenario().
				getScenario(TutorialScenario.SCENARIO.BOSS_WALL);		
	}
	
	@Override
	protected int getCheckPointByStep(int step) {
		return step;
	}

	@Override
	public void setStatus(int status) {
		LiquidStorage.setTutorBossWall(status);
		
	}
	@Override
	protected int getTutorialStatus() {
		return LiquidStorage.getTutorBossWallStatus();
	}
	
}

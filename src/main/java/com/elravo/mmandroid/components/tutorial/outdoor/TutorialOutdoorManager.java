/*
 * Runs the outdoor tutorial on the shared TutorialManager flow. Its steps come from the OUTDOOR
 * scenario and its status is stored through LiquidStorage, with -1 written on a completed stop.
 * Otherwise the inherited checkpoint save runs, and checkpoints equal step numbers.
 */
package com.elravo.mmandroid.components.tutorial.outdoor;

import android.util.Log;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialScenario;
import com.elravo.mmandroid.data.LiquidStorage;

public class TutorialOutdoorManager extends TutorialManager {
	public static int TUTOR_BONUS_ID = 3689;
	@Override
	public boolean inTutorial() {
		// initStepFromBase runs on a query only while isInitStep is false.
		if (!isInitStep)
			this.initStepFromBase();

		return inTutorial;
	}
	
	@Override
	protected void initTutorScenario() {
		if (this.steps != null) {
			this.steps.clear();
		}
		steps = new TutorialScenario().
				getScenario(TutorialScenario.SCENARIO.OUTDOOR);		
	}

	@Override
	public void stopTutorial() {
		getCurrentStep().removeTutorailView();
		// Both conditions sit in one test; the effect matches the nested checks in the sibling
		// managers.
		if (inTutorial && this.steps != null) {
			if (this.isTutorialCompleted()) {
				 Log.d("vvv","tutor is complete!");	
				this.setStatus(-1);
			} else {
				// This calls the inherited checkpoint save, as this class does not override
				// saveCheckPointStep.
				this.saveCheckPointStep();
			}
			inTutorial = false;
			handler = null;
			
			// The list is cleared and nulled, so the next start needs initTutorScenario to rebuild
			// it.
			this.steps.clear();
			this.steps=null;
			
		}
	}
	@Override
	protected int getCheckPointByStep(int step) {
		return step;
	}

	@Override
	public void setStatus(int status) {
		LiquidStorage.setTutorOutdoorStatus(status);
		
	}
	@Override
	protected int getTutorialStatus() {
		return LiquidStorage.getTutorOutdoorStatus();
	}
	
}

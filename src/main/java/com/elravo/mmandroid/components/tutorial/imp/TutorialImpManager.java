/*
 * Runs the imp tutorial on the shared TutorialManager flow. Its steps come from the IMP scenario
 * and its status is stored through LiquidStorage, with -1 written when a stop finds the scenario
 * complete. Steps 0 and 1 share checkpoint 0.
 */
package com.elravo.mmandroid.components.tutorial.imp;

import android.util.Log;

import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialScenario;
import com.elravo.mmandroid.data.LiquidStorage;

public class TutorialImpManager extends TutorialManager {

	@Override
	public boolean inTutorial() {
		// initStepFromBase runs on a query only while isInitStep is false.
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
					this.setStatus(-1);
				} else {
					
					// This calls the inherited checkpoint save, since this class does not override
					// saveCheckPointStep.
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
		steps = new TutorialScenario().
				getScenario(TutorialScenario.SCENARIO.IMP);		
	}
	
	@Override
	protected int getCheckPointByStep(int step) {
		// For example, step 1 gives 0 and step 3 gives 3; negative steps also give 0.
		if (step<2) return 0;
		return step;
	}


	
	@Override
	public void setStatus(int status) {
		LiquidStorage.setTutorImpStatus(status);
		
	}
	@Override
	protected int getTutorialStatus() {
		return LiquidStorage.getTutorImpStatus();
	}
	
}

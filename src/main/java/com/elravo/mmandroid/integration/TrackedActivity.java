/*
 * Base game activity that wires third-party services into the lifecycle. onCreate syncs OpenUDID,
 * starts Fyber with the device UDID as the user id, creates an Analytics helper and configures
 * AdColony. Each lifecycle callback is then forwarded to the helper, and pause and resume also go
 * to AdColony. onTutorialStep shows the next tutorial step inside the layout's root
 * RelativeLayout.
 */
package com.elravo.mmandroid.integration;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.fyber.Fyber;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.ITutorialActivity;
import com.elravo.mmandroid.components.tutorial.TutorStep;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.utils.openUDID.OpenUDID_manager;
import com.jirbo.adcolony.AdColony;

import org.anddev.andengine.ui.activity.LayoutGameActivity;

public abstract class TrackedActivity extends LayoutGameActivity  implements ITutorialActivity {

	protected Analytics analytics;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// A failed UDID sync is only logged, so startup still continues.
		try {
			OpenUDID_manager.sync(this);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		Log.d("SponsorPay", "SponsorPay.start uuid=" + DeviceUuidFactory.getBigUdid());
    	Fyber.with("YOUR_FYBER_APP_ID", this)
    	.withUserId(DeviceUuidFactory.getBigUdid())
    	.withSecurityToken("YOUR_FYBER_SECURITY_TOKEN")
    	.start();

		// analytics is assigned only here, so the other lifecycle callbacks rely on onCreate
		// having run first.
		this.analytics = new Analytics(this);
		analytics.onCreate();
        
        AdColony.configure(this, "version:2.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID_1", "YOUR_ADCOLONY_ZONE_ID_2");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		analytics.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		analytics.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		analytics.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		analytics.onPause();
		AdColony.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        analytics.onResume();
        AdColony.resume(this);
	}
	
	public Analytics getAnalytics() {
		return analytics;
	}

	@Override
	public void onTutorialStep() {
		final TutorStep step = TutorialManager.getInstance().getNextStep();
		// A step meant for another activity type returns early, leaving the current step and its
		// view in place.
		if (!step.isValidClass(TutorialParams.Class.AndEngineLayoutActivity))
		{
			return;
		}
		
		//clear current view
		TutorialManager.getInstance().getCurrentStep().removeTutorailView();
		// The old view is removed before the manager advances. The new step's view is then added
		// to the root and made visible only after TUTOR_STEP_DELAY_ACTIVITY.
		TutorialManager.getInstance().toNextStep();
		//init and add to root View
		step.initTutorialView(this);
		((RelativeLayout) findViewById(R.id.root)).addView(step.tutorialView);
		//show view with delay
		step.tutorialView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// If the view was cleared before the delay elapsed, the manager is asked to
				// rebuild it. Inside this Runnable, this refers to the Runnable, not the activity.
				if (step.tutorialView != null) {
					step.tutorialView.setVisibility(View.VISIBLE);
				} else {
					TutorialManager.getInstance().tryToReInitStepView(this);
				}

			}
		}, TutorialParams.TUTOR_STEP_DELAY_ACTIVITY);
		
	}
	
}

/*
 * Activity base that, on a tutorial step, replaces the current step's overlay with the next step's
 * overlay, but only when that next step belongs to the room activity. The engine, scene, layout
 * and surface hooks return null or 0, and the load hooks do nothing, so onTutorialStep carries the
 * behaviour.
 */
package com.elravo.mmandroid.components.tutorial;

import android.view.View;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.ui.activity.LayoutGameActivity;

public class LayoutGameActivityTutorial extends LayoutGameActivity implements ITutorialActivity {

    @Override
    public Engine onLoadEngine() {
        return null;
    }

    @Override
    public void onLoadResources() {
    }

    @Override
    public Scene onLoadScene() {
        return null;
    }

    @Override
    public void onLoadComplete() {
    }

    @Override
    protected int getLayoutID() {
        return 0;
    }

    @Override
    protected int getRenderSurfaceViewID() {
        return 0;
    }

    @Override
    public void onTutorialStep() {
        TutorStep nextStep = TutorialManager.getInstance().getNextStep();
        // Steps meant for other classes are ignored here, and the current step stays in place.
        if (nextStep.isValidClass(TutorialParams.Class.Activity_Room)) {
            // Order matters: the old step's view is removed before toNextStep makes nextStep
            // current. The new view is then built with this activity as its context and attached
            // to the root RelativeLayout.
            TutorialManager.getInstance().getCurrentStep().removeTutorailView();
            TutorialManager.getInstance().toNextStep();
            nextStep.initTutorialView(this);
            ((RelativeLayout) findViewById(R.id.root)).addView(nextStep.tutorialView);
            nextStep.tutorialView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Full-screen overlay that shows one tutorial step: highlighted targets, a dimming background cut
 * around them, an NPC and a speech bubble. It starts hidden until the caller makes it visible.
 * initTutorial may run more than once on the same view. The NPC survives between calls, while the
 * targets are replaced and a new background and bubble are added each time.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;

import java.util.HashMap;

public class TutorialView extends RelativeLayout {

    public TutorBubbleView   bubble;
    public TutorPurpose[]    purposes;
    private Context          context;

    private TutorBackground  background;

    private TutorNPCView     npc;

    public TutorialView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.tutorial, this);

        // Sized from the manager's measured screen, so a manager must have been constructed first.
        LayoutParams lp = new LayoutParams(TutorialManager.SCR_WIDTH, TutorialManager.SCR_HEIGHT);
        setLayoutParams(lp);
        setVisibility(INVISIBLE);
    }

    /**
     * currentLocation is stored on the manager first because the NPC constructor reads it from
     * there. datas and arrows run parallel to targets and need at least as many entries. The
     * purposes are built before the background because the cut-outs come from them.
     */
    public void initTutorial(Object[] targets, 
                            int[] datas, 
                            TutorialParams.Arrow[] arrows,
                            String bubbleText, 
                            String bubbleBtnText,
                            TutorBubbleView.OnTutorBubbleButtonClickListener bubbleCallback, 
                            TutorialParams.Npc npcId,
                            final TutorialParams.Location currentLocation) {
    	
    	
    	TutorialManager.getInstance().currentLocation = currentLocation;
    	
    	if (targets != null) {
        	
    		initTutorPurposeList(targets, datas, arrows);
        	initTutorBackground(false);
        	
        } else {
        	// Without targets the background has no cut-outs, and an earlier call's purposes go.
        	purposes = null;
        	initTutorBackground(true);
        }
        
        setVisibileAllPurpose();
        initTutorNPC(npcId);
        initTutorBubble(bubbleText, bubbleBtnText, bubbleCallback);
    }

    /**
     * Only drops the references, so the next initTutorial creates a new NPC instead of reusing the
     * old one.
     */
    public void removeAll() {
        npc = null;
        bubble = null;
        background = null;
    }

    private void initTutorPurposeList(Object[] targets, int[] datas, TutorialParams.Arrow[] arrows) {
        purposes = new TutorPurpose[targets.length];
        for (int i = 0; i < targets.length; i++) {
            purposes[i] = new TutorPurpose(targets[i], datas[i], arrows[i]);
        }
    }

    private void setVisibileAllPurpose() {
        if (purposes != null) {
            for (TutorPurpose purpose : purposes) {
                purpose.addToDisplay(this);
            }
        }
    }

    private void initTutorBackground(boolean blackScreen) {
    	if (blackScreen){
    		background = new TutorBackground();
    	} else {
    		background = new TutorBackground(purposes);	
    	}
        if (background != null) {
            // Just beneath the NPC that an earlier call left in place; with no NPC yet the index is
            // -1, which adds it last.
            addView(background, indexOfChild(npc));
        }
    }

    /**
     * Created once per view; a later call with another npcId keeps the first NPC and its location.
     */
    private void initTutorNPC(TutorialParams.Npc npcId) {
        if (npc == null) {
            npc = new TutorNPCView(context, npcId, TutorialManager.getInstance().currentLocation);
            addView(npc);
        }
    }

    /**
     * The callback key is left out when the callback is null.
     */
    private void initTutorBubble(String bubbleText, String bubbleButtonText, TutorBubbleView.OnTutorBubbleButtonClickListener bubbleCallback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", bubbleText);
        params.put("textBtn", bubbleButtonText);
        if (bubbleCallback != null) {
            params.put("callback", bubbleCallback);
        }
        bubble = new TutorBubbleView(context, params);
        addView(bubble);
    }
    
    

    /**
     * Does nothing when the step had no targets.
     */
    public void stopAllAnimation() {
        if (purposes != null) {
            for (TutorPurpose purpose : purposes) {
                purpose.stopAnimation();
            }
        }
    }
}

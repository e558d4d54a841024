/*
 * Speech-bubble view that holds a tutorial message and an optional button, positioned by the
 * current location's bubble margins. The constructor inflates a mirrored or normal layout
 * depending on the location, and scales it unless the action id is in a fixed set. It then reads
 * text, button text and callback from the params map, fills the views and applies the margins.
 * Touches on the bubble or its button work like the background overlay: on a press, a step with no
 * target starts its action.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class TutorBubbleView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    private View root;
    private String text;
    private String textBtn = null;
    private Button button = null;
    private OnTutorBubbleButtonClickListener callback = null;

    public TutorBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expected params keys are text (String), textBtn (String) and callback
     * (OnTutorBubbleButtonClickListener). A value of another type throws ClassCastException in
     * parseParams.
     */
    public TutorBubbleView(Context context, HashMap<String, Object> params) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        if(TutorialManager.getInstance().currentLocation.getIsMirror())
        	root = layoutInflater.inflate(R.layout.tutor_bubble_mirror, null );
        else
        	root = layoutInflater.inflate(R.layout.tutor_bubble, null );
        addView(root);
        
        int actionId = TutorialManager.getInstance().getCurrentStep().actionId;
        // For example, actionId 5 is not listed, so the layout is scaled; actionId 42 is listed
        // and keeps its inflated sizes.
        if(actionId!=3
        		&&actionId!=8
        		&&actionId!=9
        		&&actionId!=11
        		&&actionId!=14
        		&&actionId!=16
        		&&actionId!=14
        		&&actionId!=17
        		&&actionId!=33
        		&&actionId!=32
        		&&actionId!=8
        		&&actionId!=14
        		&&actionId!=42
        		&&actionId!=51
        		&&actionId!=52
        		&&actionId!=53
        		&&actionId!=54
        		&&actionId!=55
        		&&actionId!=56
        		&&actionId!=57
        		)
        	MiscFuncs.scaleAll(root);

        button = (Button) root.findViewById(R.id.tutor_bubble_button);
        ImageView bkg = (ImageView)root.findViewById(R.id.tutor_bubble_bkg);
        // This int form of setAlpha uses a 0–255 range, so 150 is about 59% opacity.
        bkg.setAlpha(150);
        // parseParams must precede initData, which reads text and textBtn. Margins are applied
        // last, after the content is set.
        parseParams (params);
        initData ();
        setLocationOnScreen ();
        button.setOnTouchListener(this);
        this.setOnTouchListener(this);
    }

    private void parseParams (HashMap<String, Object> params) {
        if (params != null) {
            if (params.containsKey ("text")) {
                text = (String)params.get ("text");
            }
            if (params.containsKey ("textBtn")) {
                textBtn = (String)params.get ("textBtn");
            }
            if (params.containsKey("callback")) {
                callback = (OnTutorBubbleButtonClickListener)params.get ("callback");
            }
        } else {
            // With a null map, text stays null and textBtn stays null, so the button is hidden.
            Log.e ("TutorBubbleView|parseParams", "bad params");
        }
    }

    private void initData () {
        MiscFuncs.setTextToTextView(R.id.tutor_bubble_text, root, text, true);

        button.setTypeface(MapActivity.fgMediumCond);
        // Without textBtn the button is GONE and getButtonRect returns an empty Rect.
        if (textBtn != null) {
            button.setText(textBtn);
            button.setPadding(0, 0, 0, 5);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void setMargins (int left, int top) {
        // Copies root's params to keep its size, then sets left and top margins on this bubble
        // itself.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(root.getLayoutParams());
        params.setMargins(left, top, 0, 0);
        this.setLayoutParams(params);

    }

    private void setLocationOnScreen () {
        setMargins(
                TutorialManager.getInstance().currentLocation.getMarginBubbleLeft(),
                TutorialManager.getInstance().currentLocation.getMarginBubbleTop()
        );
    }

    /**
     * Screen coordinates: a button at (120,600) sized 200x80 gives Rect(120,600,320,680). Before
     * layout, width and height are 0.
     */
    public Rect getButtonRect() {
        Rect buttonRect = new Rect();
        if (button != null && textBtn != null) {
            int loc[] = {0,0};
            button.getLocationOnScreen(loc);
            buttonRect.set (loc[0], loc[1], loc[0]+button.getWidth(), loc[1]+button.getHeight());
        }
        return buttonRect;
    }

    @Override
    public void onClick(View v) {
    }
    
    public interface OnTutorBubbleButtonClickListener {
        void onTutorBubbleButtonClick ();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("tutor","bubble touch");
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{		
			try {
				TutorStep currentStep = TutorialManager.getInstance ().getCurrentStep ();
				if (currentStep.targetIds[0] == Tutor.NONE_TARGET) {
					TutorialAction.startAction (currentStep.actionId);
					TutorialAction.pause();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}
}

/*
 * Shows a dialog that offers a one-item reward for visiting the game's Facebook page. The
 * constructor loads the bonus item's icon from the event message, reads the countdown end from
 * stored event 521, and subscribes to the per-second timer event; dismiss unsubscribes and drops
 * the message id from EventMessageWindow.alreadyShowingWindows. The take button stays disabled
 * until FacebookRewardManager records a group visit, which the Facebook button sets after opening
 * the page. Taking the reward closes the window, adds one item to the inventory, animates the drop
 * on the UI thread and marks the reward taken.
 */
package com.elravo.mmandroid.social.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.EventMessageData.EventMessageStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class FacebookRewardWindow extends BaseWindow implements IGameEvent
{
    private TextView timerText;
    /**
     * Stays -1 when no event 521 is stored; otherwise it holds that event's end, in the same units
     * as MiscFuncs.getSystemTime.
     */
    private long timeEnd = -1;
    private EventMessageData emData = null;
    private Button takeButton;
    private Button fbButton;
    
    public FacebookRewardWindow(Context context, EventMessageData EventMessage)
    {
        super(context, R.layout.dialog_fb_reward, false);
        emData = EventMessage;
        
        MiscFuncs.scaleAll(view);
        // The countdown end comes from the stored event 521, not from emData.
        EventMessageData currentData = EventMessageStorage.getEvent(521);
        if (currentData!=null)
        {
        	timeEnd = currentData.timeEnd;
        }
                
    	ArtikulData artikul = ArtikulStorage.getArtikul(emData.bonusArtikulId);
    	ImageView iconImage = (ImageView) findViewById(R.id.item_image);
    	LoaderImageView.LoaderImageViewToExist(iconImage, artikul.getFullFileName());
        
    	takeButton = (Button)findViewById(R.id.take_btn);
    	takeButton.setOnClickListener(this);
    	
    	fbButton = (Button)findViewById(R.id.fb_button);
    	fbButton.setOnClickListener(this);
    	         
        timerText = (TextView) findViewById(R.id.dragon_timer_text);
        timerText.setTypeface(MapActivity.fgMediumCond);

        initText();
        
        // Paired with removeListener in dismiss; without that call, ticks would keep reaching this
        // window after it closes.
        GameEvents.addListener(Events.UPDATE_SECOND_TIMER, this);

    }
    
    
    @Override
    public void dismiss()
    {
        GameEvents.removeListener(Events.UPDATE_SECOND_TIMER, this);
        super.dismiss();
    	if (emData!=null)
        {
        	if (EventMessageWindow.alreadyShowingWindows.contains(emData.id))
        	{
        		// Looks up the index first so that the first entry equal to this id is removed.
        		EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(emData.id));
        	}
        }        
    }


	private void initText() 
	{
		TextView title = (TextView) findViewById(R.id.title);
		TextView text1 = (TextView) findViewById(R.id.text1);
		TextView text2 = (TextView) findViewById(R.id.text2);
		
		title.setTypeface(MapActivity.fgMediumCond);
		text1.setTypeface(MapActivity.fgMediumCond);
		text2.setTypeface(MapActivity.fgMediumCond);
		
		title.setText(Lang.text("fb.rw.title"));
		text1.setText(Lang.text("fb.rw.text1"));
		text2.setText(Lang.text("fb.rw.text2"));
		takeButton.setText(Lang.text("fb.rw.take"));
		fbButton.setText(Lang.text("fb.rw.go.fb"));
		// Restores the enabled state from the saved visit flag, so reopening the window after
		// visiting lets the player take the reward at once.
		takeButton.setEnabled(FacebookRewardManager.get().isWentToGroup());
	}	
	
	
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
	        case R.id.take_btn:
	            giveBonus();
	        	break;
	        case R.id.fb_button:
	        	//открываем страничку в фейсбуке
	        	String url = "https://social.example/game-page/";
	        	Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setData(Uri.parse(url));
        		LiquidStorage.getActivity().startActivity(i);
        		// The visit is recorded as soon as the view intent starts; nothing checks that the
        		// page was viewed.
        		FacebookRewardManager.get().setWentToGroup(true);
        		takeButton.setEnabled(true);
	        	break;
        }    	
    }

	private void giveBonus() 
	{
		// Closing first unsubscribes the timer listener and frees the message id before the reward
		// is granted.
		dismiss();
        HashMap<String, Object> add = new HashMap<String, Object>();
        // Requests exactly one copy of the bonus item under the "artifacts_add" key that
        // InventoryCollection reads.
        add.put("artifacts_add", Artifact.artifact_create(emData.bonusArtikulId, 1));
        final InventoryCollection invUpdate = new InventoryCollection(add);
        invUpdate.addToInventory(false);
		// invUpdate is final so this Runnable can capture it; the drop animation uses the items
		// the update added and starts at the camera centre.
		LiquidStorage.getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Point p = MapActivity.getCenterCamera();
				MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
			}
		});        
        // The taken flag is set after the inventory update; UPDATE_AMULETS_LIST then tells
        // listeners to refresh.
        FacebookRewardManager.get().setRewardTaken(true);
        GameEvents.dispatchEvent(Events.UPDATE_AMULETS_LIST);
    }

    @Override
    public void onGameEvent(Events eventType)
    {
        if (eventType == Events.UPDATE_SECOND_TIMER)
        {
            long now = MiscFuncs.getSystemTime();
            // Example: timeEnd 1000 and now 940 leave 60, which getTimeLeft formats; the spaces
            // are stripped to fit the label.
            long secondsRemain = timeEnd - now;
            timerText.setText(MiscFuncs.getTimeLeft(secondsRemain).replace(" ", ""));
            // Invalidates the enclosing layout so the new timer text is redrawn.
            findViewById(R.id.timer_text_layout).invalidate();
        } 
    }	
    
}

/*
 * Custom LinearLayout that inflates the level-up "you unlocked" panel, stacks one view per
 * unlocked room or tool, and builds a styled header that names which kinds were unlocked. addItem
 * picks a room or tool view and records that kind in a flag. setupLabelText reads those flags, so
 * it gives the full header only when called after the items are added.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.ui.text.CustomTypefaceSpan;

public class UnlockedList extends LinearLayout {

	Context mContext;
	private LinearLayout mContainer;
	private TextView txtYouUnlocked;
	
	public UnlockedList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public UnlockedList(Context context) {
		super(context);
		init(context);
	}
	
	// inflate the unlocked list view
	private void init(Context context) {
		mContext = context;
		View.inflate(mContext, R.layout.levelup_unlocked, this);
	
		// get reference to the item-container
		mContainer = (LinearLayout) findViewById(R.id.item_container);
                txtYouUnlocked = (TextView) findViewById(R.id.txt_you_unlocked);
                txtYouUnlocked.setTypeface(MapActivity.fgMediumCond);
	}
	
	public void addItem( ItemLevelUp item ) {
		addItem(item, false);
	}


        /**
         * Set by addItem and read by setupLabelText; once set, a flag is never cleared.
         */
        private boolean unlockedRoom = false;
        private boolean unlockedTools = false;
	/**
	 * add item to container
	 * 
	 * @param tool the item-object to add to container
	 */
	public void addItem( ItemLevelUp tool, boolean isRoomItem ) {
	       
                ItemAvailable ila;
		// The flag picks the view class, and the matching unlocked flag is set for the header.
		if( isRoomItem )
                    {
		        ila = new RoomItemLevelUp(mContext);
                        unlockedRoom = true;
		    }
		else
                    {
		        ila = new ToolItemLevelUp(mContext); 
                        unlockedTools = true;
		    }
		
		// set icon and description
		ila.setIcon(tool.imagepath);
		ila.setDescription(tool.description);
		
		// add to container
		mContainer.addView(ila);
	}

        /**
         * Joins four parts: the capitalised header with its colons removed, the room phrase, an
         * "and" word used only when both kinds were unlocked, and the tool phrase. Kinds that were
         * not unlocked add empty strings, and TextUtils.concat keeps the spans of the styled
         * parts.
         */
        public void setupLabelText()
        {
            Typeface typeface = MapActivity.fgDemiCond;            
            
            String text = Lang.text("lu.availHeader").replace(":", "");
            String availText = capitalizeStr(text);
                        
            Spannable roomSpan = new SpannableString("");
            if(unlockedRoom)
            {
                // the leading space stays outside the styled span
                text = " " + Lang.text("lu.availRoom");
                text = text.replace(":", "");
                text = text.toLowerCase();
                int len = text.length();
                Spannable span = new SpannableString(text);
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.crimson)), 1, len,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new AbsoluteSizeSpan(17), 1, len,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		span.setSpan(new CustomTypefaceSpan("sans-serif", typeface), 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		roomSpan= span;
            }
            
            String and = "";
            if(unlockedRoom && unlockedTools )
            {
                and = " " + Lang.text("and_word");
            } 
            
            Spannable toolSpan = new SpannableString("");
            if(unlockedTools)
            {
                // Same layout as the room phrase, but in black instead of crimson.
                text = " " + Lang.text("lu.availInstr");
                text = text.replace(":", "");
                text = text.toLowerCase();
                int len = text.length();
                Spannable span = new SpannableString(text);
                span.setSpan(new ForegroundColorSpan(Color.BLACK), 1, len,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new AbsoluteSizeSpan(17), 1, len,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		span.setSpan(new CustomTypefaceSpan("sans-serif", typeface), 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		toolSpan = span;
            }
            
            CharSequence[] data = {availText, roomSpan, and, toolSpan};
            
            txtYouUnlocked.setText(TextUtils.concat(data));
        }

        /**
         * Expects a non-empty value, since substring(0, 1) fails on an empty string. The rest of
         * the string is lowercased, so "AVAILABLE" becomes "Available".
         */
        private String capitalizeStr(String value)
        {
            return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
        }
}

/*
 * Compound room button. It inflates its own layout, gives the label and the counter the typeface
 * held in a static field on MapActivity, and registers itself as the click listener for the inner
 * button.
 */
package com.elravo.mmandroid.components.roomui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;

public class RoomButtonHelp extends FrameLayout implements View.OnClickListener {

	private Button btnHelp;
	private TextView helpText;
	private TextView helpCount;
	
	public RoomButtonHelp(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.room_button_help, this);
		btnHelp = 		(Button)findViewById(R.id.room_button_find);
		helpText = 		(TextView)findViewById(R.id.room_button_find_text);
		helpCount = 	(TextView)findViewById(R.id.room_button_find_count);
		
		// The typeface is read from MapActivity's static field at construction time.
		helpText.setTypeface(MapActivity.fgDemiCond);
		helpCount.setTypeface(MapActivity.fgDemiCond);
		
		btnHelp.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
	}
	
}
